package com.Dravenix.laylaylayJoker;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, as the launcher does, and prints what the screen shows. Run it with
 * the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    /**
     * Prints what a user would see on launch instead of asserting it. Rows are numbered from 1.
     */
    @Test
    public void start() throws Exception {
        Activity screen = new Host().launch().get();
        System.out.println("Title: " + ((AppCompatActivity) screen).getSupportActionBar().getTitle());
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        // getChildCount counts only the rows laid out as views, not every adapter item.
        for (int i = 0; i < rows.getChildCount(); i++) {
            System.out.println("Row " + (i + 1) + ": " + StartTest.text(rows.getChildAt(i), R.id.title)
                    + " - " + StartTest.text(rows.getChildAt(i), R.id.description));
        }
        System.out.println("Now playing: " + StartTest.text(screen, R.id.track_title) + " "
                + StartTest.text(screen, R.id.time_current) + " / " + StartTest.text(screen, R.id.time_total));
    }
}
