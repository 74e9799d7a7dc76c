/*
 * Drives playback through the launched main screen the way a user does: tapping rows, pressing
 * transport buttons, dragging the seek bar, advancing the main looper's clock and picking
 * options-menu items. It then checks the audio service's state and the screen's views. Each helper
 * ends with host.run(), so intents the screen starts reach the service and both threads settle
 * before any assertion. The bundled list is expected to hold three ten-second tracks titled Low,
 * Middle and High Tone.
 */
package com.Dravenix.laylaylayJoker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * One Host per test instance, so each test gets a fresh broadcast manager and service cache.
     */
    private final Host host = new Host();
    private ActivityController<? extends Activity> controller;
    private Activity screen;
    private AudioService service;

    @Before
    public void launch() throws Exception {
        // Every bundled track plays for ten seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Launch binds the service's binder before the screen is set up, so the screen connects to
        // the same service instance fetched below.
        controller = host.launch();
        screen = controller.get();
        service = host.service(AudioService.class);
    }

    /**
     * The index counts child views of the RecyclerView, so only rows currently laid out can be
     * tapped.
     */
    private void tapRow(int index) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index).performClick();
        host.run();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    /**
     * Advances the main looper's clock so delayed posts due in that span fire, then lets run()
     * deliver whatever they started.
     */
    private void elapse(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        host.run();
    }

    /**
     * Calls onOptionsItemSelected directly with a fake item that carries only the id, so no menu
     * needs to be inflated.
     */
    private boolean menu(int id) {
        boolean handled = screen.onOptionsItemSelected(new RoboMenuItem(id));
        host.run();
        return handled;
    }

    @Test
    public void tapOnARowPlaysThatTrack() {
        tapRow(1);

        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("track_2.wav", service.getCurrentItem().uri);
        assertEquals("Middle Tone", StartTest.text(screen, R.id.track_title));
        // A total of 10000 ms shows as "0:10" in minutes and seconds.
        assertEquals("0:10", StartTest.text(screen, R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void controlsPauseResumeMoveAndStop() {
        tapRow(1);

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Half a second of main-looper time after pausing is expected to hide the elapsed-time
        // view; after play it is visible again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("track_2.wav", service.getCurrentItem().uri);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(R.id.next);
        assertEquals("High Tone", StartTest.text(screen, R.id.track_title));
        click(R.id.prev);
        assertEquals("Middle Tone", StartTest.text(screen, R.id.track_title));

        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // Stopping is expected to report position -1 while the screen shows "0:00".
        assertEquals(-1, service.getPosition());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", StartTest.text(screen, R.id.time_current));
    }

    @Test
    public void seekBarFollowsThePositionAndADragSeeks() {
        tapRow(0);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);

        elapse(3);
        // The check is a lower bound, 2000 ms after three elapsed seconds, and the time label must
        // match whatever progress is shown.
        assertTrue(bar.getProgress() >= 2000);
        assertEquals(TimeFormat.format(bar.getProgress()), StartTest.text(screen, R.id.time_current));

        // Calls the listener with fromUser true, as a drag would; 7000 ms is expected to seek the
        // service and show "0:07".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 7000, true);
        host.run();
        assertEquals(7000, service.getPosition());
        assertEquals("0:07", StartTest.text(screen, R.id.time_current));
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        tapRow(2);
        // Eleven seconds outlasts the ten-second last track, so it completes, and under the
        // starting repeat mode playback stops.
        elapse(11);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        // The first press gives single-track repeat and the second ALL_TRACKS, so completing the
        // last track then wraps to track_1.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        tapRow(2);
        elapse(11);
        assertEquals("track_1.wav", service.getCurrentItem().uri);

        // With single-track repeat, completion restarts track_1 and playback stays Playing.
        menu(R.id.repeat_mode_single);
        elapse(11);
        assertEquals("track_1.wav", service.getCurrentItem().uri);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void modeButtonsCycleShowAndPersistTheModes() throws Exception {
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatModeOrDefault());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleModeOrDefault());

        // Host caches services, so the relaunched screen binds the same service, and the modes set
        // before are expected back in its playlist and the repeat icon.
        controller.pause().stop().destroy();
        Activity restarted = host.launch().get();
        screen = restarted;

        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertEquals(R.drawable.ic_repeat_black_24dp,
                shadowOf(((ImageView) restarted.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        // The menu entry turns shuffle off, which the service reports as SEQUENTIAL.
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleModeOrDefault());
    }

    @Test
    public void optionsMenuSharesTheTrackAndTellsThereIsNoCurrentOne() {
        tapRow(1);

        // The share entry starts an ACTION_SEND activity whose text names the current track.
        menu(R.id.share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Middle Tone", shared.getStringExtra(Intent.EXTRA_TEXT));

        // The test expects the no_current_track toast here while Middle Tone is playing.
        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTrackThatCannotBePlayedIsReported() {
        // A null media info makes the shadow player treat every source as unplayable, so the tap
        // ends Stopped and the title reports the failure.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);

        tapRow(0);

        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("Unable to play Low Tone", StartTest.text(screen, R.id.track_title));
    }
}
