/*
 * Repeats a step on the looper of the thread that builds the helper: start posts the loop once,
 * each run calls the step and reposts itself while running is set, and stop clears the flag and
 * drops the pending post.
 */
package com.Dravenix.laylaylayJoker;

import android.os.Handler;

/**
 * Runs a toggle step every half second on the main thread between start and stop.
 */
final class BlinkHelper {
    private static final long INTERVAL_MILLIS = 500L;
    private final Handler handler = new Handler();
    private final Runnable step;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public final void run() {
            // Checked again on each run, so a loop already dequeued when stop is called does not
            // run the step or repost.
            if (running) {
                step.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    BlinkHelper(Runnable step) {
        this.step = step;
    }

    void start() {
        // Without this guard, a second start would post a second loop and the step would run twice
        // as often.
        if (!running) {
            running = true;
            handler.postDelayed(loop, INTERVAL_MILLIS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
