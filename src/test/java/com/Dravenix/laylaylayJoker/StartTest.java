/*
 * Launches the app as the launcher would and checks the first screen: its class, its title, the
 * idle player controls and their colours, and the three bundled tracks in the list. The two text
 * helpers read a TextView's text by id from a screen or from a row, and other tests use them too.
 */
package com.Dravenix.laylaylayJoker;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensThePlaylistScreenWithTheBundledTracks() throws Exception {
        Activity screen = new Host().launch().get();

        assertEquals(Audio600952.class, screen.getClass());
        assertEquals("laylaylay Joker", ((AppCompatActivity) screen).getSupportActionBar().getTitle());
        // Before anything plays, the player area shows its idle text, with play visible and pause
        // gone.
        assertEquals("No track", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals("0:00", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        // The controls take the toolbar's colour, and their text the toolbar theme's.
        assertEquals(0xFF00695C, ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
        assertEquals(0xFFFFFFFF, ((TextView) screen.findViewById(R.id.track_title)).getCurrentTextColor());
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(3, rows.getAdapter().getItemCount());
        // Rows are read by child position, so child 1 is the second bundled track.
        assertEquals("Middle Tone", text(rows.getChildAt(1), R.id.title));
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
