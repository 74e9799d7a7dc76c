/*
 * Exercises both playlist managers, once through the launched screen and once through raw intents,
 * by recording the local broadcasts they send and checking their order and status extras. listen()
 * must run before the intents it should catch are delivered. heard() both formats and clears the
 * record, so each assertion sees only what came since the previous call. Saved files are aged by
 * rewriting their timestamp field, which decides whether a load succeeds or is stale.
 */
package com.Dravenix.laylaylayJoker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix shared by every extra name the test reads or writes; the status extra, for example,
     * is EXTRA + "STATUS".
     */
    private static final String EXTRA = "com.Dravenix.laylaylayJoker.PlaylistManager.extra.";
    /**
     * One day in milliseconds, 86,400,000, held as a long so that sums such as now - 2 * DAY stay
     * in long arithmetic.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private final Host host = new Host();
    /**
     * Filled by the receiver that listen() registers and emptied by heard().
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    /**
     * Records every broadcast of the manager whose action prefix is given.
     */
    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        // Broadcasts carrying the default category still match, because every category on an
        // intent must appear in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * "NAME STATUS" of the broadcasts so far, the status extra left out when absent; then forgets
     * them.
     */
    private List<String> heard() {
        List<String> heard = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            // Keeps the text after the last dot, so an action ending in "broadcast.PLAYLIST_SAVED"
            // becomes PLAYLIST_SAVED.
            String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            String status = intent.getStringExtra(EXTRA + "STATUS");
            heard.add(status != null ? name + " " + status : name);
        }
        broadcasts.clear();
        return heard;
    }

    /**
     * Reads the title view of each attached row in order, so only rows laid out on screen count.
     */
    private static List<String> titles(Activity screen) {
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.add(StartTest.text(rows.getChildAt(i), R.id.title));
        }
        return titles;
    }

    /**
     * Replaces only the timestamp field of the saved JSON and keeps the rest; the file must
     * already exist in app-private storage.
     */
    private static void setSavedAt(Context context, String fileName, long timestamp) throws Exception {
        File file = context.getFileStreamPath(fileName);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        json.put("timestamp", timestamp);
        FileWriter writer = new FileWriter(file);
        writer.write(json.toString());
        writer.close();
    }

    @Test
    public void screenExpandsSavesAndNextStartLoadsTheSavedList() throws Exception {
        listen(Audio600952_PlaylistManager.getActionPrefix());
        // The first launch finds no saved file, so it is expected to expand the bundled arrays and
        // then save them.
        ActivityController<? extends Activity> first = host.launch();

        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard());
        assertEquals(List.of("Low Tone", "Middle Tone", "High Tone"), titles(first.get()));
        first.pause().stop().destroy();
        // run() lets the teardown settle, and the bare heard() discards whatever it produced.
        host.run();
        heard();

        ActivityController<? extends Activity> second = host.launch();
        // The second launch is expected to open with PLAYLIST_LOADED from the file saved before.
        assertEquals("PLAYLIST_LOADED", heard().get(0));
        assertEquals(List.of("Low Tone", "Middle Tone", "High Tone"), titles(second.get()));
        second.pause().stop().destroy();
        host.run();
        heard();

        // A saved list older than the screen's one day is stale and expanded again.
        setSavedAt(host.app, "Audio600952_playlist.json", System.currentTimeMillis() - 2 * DAY);
        host.launch();
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard());
    }

    @Test
    public void refreshExpandsAgainWithItsSpinnerUntilExpanded() throws Exception {
        listen(Audio600952_PlaylistManager.getActionPrefix());
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        Activity screen = host.launch().get();
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        host.run();
        heard();
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);

        // The action view, the spinner, expands as soon as refresh is selected and collapses only
        // once the expansion's broadcasts have been delivered.
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());

        host.run();
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard());
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());

        // The track playing before the refresh is still the current one in the new list.
        screen.findViewById(R.id.next).performClick();
        host.run();
        // Next from track_2 gives track_3, so the old current index carried into the refreshed
        // list.
        assertEquals("track_3.wav", host.service(AudioService.class).getCurrentItem().uri);
    }

    /**
     * Queues an action intent for the manager service through startService; nothing happens until
     * host.run() delivers it. The intent is returned so callers can add extras.
     */
    private Intent request(String prefix, Class<? extends Service> manager, String action, String fileName) {
        Intent intent = new Intent(prefix + "action." + action, null, host.app, manager);
        if (fileName != null) {
            intent.putExtra(EXTRA + "FILENAME", fileName);
        }
        host.app.startService(intent);
        return intent;
    }

    /**
     * An empty playlist with id "shell" and SHUFFLE mode, installed before expansion to show that
     * expansion keeps both.
     */
    private Playlist shell() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.id = "shell";
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        return builder.build();
    }

    /**
     * Drives one manager by its intents alone: the error cases, then expand and save, then the
     * load rules by the saved file's age and a file that is not a playlist, then cancel.
     */
    private void drive(String prefix, Class<? extends Service> manager, String preferences) throws Exception {
        listen(prefix);
        String list = manager.getSimpleName() + ".json";

        // Each request lacks what it needs: LOAD and EXPAND have no file name, SAVE has no list to
        // save, and LOAD names a file never written. The four outcomes are expected in request
        // order.
        request(prefix, manager, "LOAD", null);
        request(prefix, manager, "EXPAND", null);
        request(prefix, manager, "SAVE", list);
        request(prefix, manager, "LOAD", list);
        host.run();
        assertEquals(List.of("ERROR ERROR_LOADING", "ERROR ERROR_EXPANDING", "ERROR ERROR_SAVING", "PLAYLIST_NOT_LOADED NOT_FOUND"), heard());

        // Each manager keeps its list in its own static slot, so the shell goes to the one under
        // test.
        if (manager == Audio600952_PlaylistManager.class) {
            Audio600952_PlaylistManager.setSharedPlaylist(shell());
        } else {
            Audio600884_PlaylistManager.setCurrentPlaylist(shell());
        }
        // The four array resources give track files, titles, descriptions and types;
        // SAVE_AFTER_EXPANDING makes a save to the same file follow the expansion.
        Intent expand = request(prefix, manager, "EXPAND", list)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio600952_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio600952_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio600952_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio600952_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        host.run();
        // Copied before heard() clears the record, so the extras can still be read.
        List<Intent> expanded = new ArrayList<Intent>(broadcasts);
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard());
        assertEquals("shell", expanded.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(list, expanded.get(1).getStringExtra(EXTRA + "FILENAME"));
        // The expanded list keeps the shell's shuffle mode, so it is built shuffled.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, (manager == Audio600952_PlaylistManager.class
                ? Audio600952_PlaylistManager.getSharedPlaylist() : Audio600884_PlaylistManager.getCurrentPlaylist()).shuffleMode);
        // The manager's preferences keep the last outcome under STATUS.
        assertEquals("SAVED", host.app.getSharedPreferences(preferences, 0).getString("STATUS", null));

        long now = System.currentTimeMillis();
        // Paired by index with max_age. Half a day old under a one-day limit loads, and two days
        // old is stale. A timestamp a day ahead is stale too. A zero limit loads even a
        // two-day-old file.
        long[] saved_at = {now - DAY / 2, now - 2 * DAY, now + DAY, now - 2 * DAY};
        long[] max_age = {DAY, DAY, DAY, 0};
        for (int i = 0; i < saved_at.length; i++) {
            setSavedAt(host.app, list, saved_at[i]);
            request(prefix, manager, "LOAD", list).putExtra(EXTRA + "MAX_AGE_MILLISECS", max_age[i]);
            host.run();
        }
        List<Intent> loaded = new ArrayList<Intent>(broadcasts);
        assertEquals(List.of("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED"), heard());
        assertEquals("shell", loaded.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));

        // A file that is not a playlist ends the load in an error, not in LOADING.
        FileWriter writer = new FileWriter(host.app.getFileStreamPath(list));
        writer.write("not a playlist");
        writer.close();
        request(prefix, manager, "LOAD", list);
        host.run();
        assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), heard());
        assertEquals("ERROR_LOADING", host.app.getSharedPreferences(preferences, 0).getString("STATUS", null));

        // CANCEL is delivered first, so the LOAD and EXPAND after it end as cancelled errors, and
        // the list still holds the three expanded tracks.
        request(prefix, manager, "CANCEL", null);
        request(prefix, manager, "LOAD", list);
        request(prefix, manager, "EXPAND", list);
        host.run();
        assertEquals(List.of("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), heard());
        assertEquals(3, (manager == Audio600952_PlaylistManager.class
                ? Audio600952_PlaylistManager.getSharedPlaylist() : Audio600884_PlaylistManager.getCurrentPlaylist()).size());
    }

    @Test
    public void eachManagerWorksFromItsIntents() throws Exception {
        Audio600952_PlaylistManager.setSharedPlaylist(null);
        Audio600884_PlaylistManager.setCurrentPlaylist(null);
        drive(Audio600952_PlaylistManager.getActionPrefix(), Audio600952_PlaylistManager.class, "com.Dravenix.laylaylayJoker.Audio600952.PlaylistManager");
        drive(Audio600884_PlaylistManager.getActionPrefix(), Audio600884_PlaylistManager.class, "com.Dravenix.laylaylayJoker.Audio600884.PlaylistManager");
    }
}
