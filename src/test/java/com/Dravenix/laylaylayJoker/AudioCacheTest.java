/*
 * Runs the audio cache service under Robolectric against a loopback HTTP server that can delay or
 * fail chosen paths. A receiver records every cache broadcast, both as the last segment of its
 * action in heard and as the full intent. The tests cover downloading once, deleting, refusing
 * error and HTML replies, cancelling and switching caches mid-download, and saving, reloading and
 * merging cache tables. They also cover AudioCacheMap's own rules and the screen's context-menu
 * cache actions, with and without a bound service.
 */
package com.Dravenix.laylaylayJoker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String EXTRA = "com.Dravenix.laylaylayJoker.extra.";
    /**
     * 100 KB, filled with the low byte of each index, so a byte-by-byte comparison catches a
     * truncated or reordered copy.
     */
    private static final byte[] SONG = new byte[100 * 1024];
    private final Host host = new Host();
    private final List<String> heard = new ArrayList<String>();
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    /**
     * requested opens when a /slow request reaches the server; answer holds that request until the
     * test releases it, or for at most 10 seconds.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    private final CountDownLatch answer = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws Exception {
        for (int i = 0; i < SONG.length; i++) {
            SONG[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Any path beginning with /slow blocks, including "/slow-broken.mp3", which then also
            // fails with 500.
            if (path.startsWith("/slow")) {
                requested.countDown();
                try {
                    answer.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // /page.mp3 answers 200 with an HTML body and a text/html type; paths containing
            // "broken" answer 500 but still send the song as their body.
            byte[] body = path.equals("/page.mp3") ? "<html></html>".getBytes("UTF-8") : SONG;
            exchange.getResponseHeaders().add("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(path.contains("broken") ? 500 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        // Lists CATEGORY_DEFAULT so that broadcasts sent with that category match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction("com.Dravenix.laylaylayJoker.AudioCache.broadcast." + name);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the part after the last dot, e.g. "...AudioCache.broadcast.DOWNLOADED" is
                // recorded as "DOWNLOADED".
                heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void stop() {
        // Releases any handler still held on answer, so its thread does not wait out the 10
        // seconds after the server stops.
        answer.countDown();
        server.stop(0);
    }

    /**
     * Starts the service with the given action and source URI, runs pending work, and returns the
     * service instance for inspection.
     */
    private AudioCacheService request(String action, String uri) {
        host.app.startService(new Intent("com.Dravenix.laylaylayJoker.AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", uri));
        host.run();
        return host.service(AudioCacheService.class);
    }

    @Test
    public void downloadPutsTheTrackInTheCacheOnce() throws Exception {
        AudioCacheService cache = request("DOWNLOAD", base + "song.mp3");

        assertEquals(List.of("DOWNLOADED"), heard);
        String path = broadcasts.get(0).getStringExtra(EXTRA + "TO_PATH");
        // The downloaded file lies directly in the cache directory.
        assertEquals(cache.cache.getDirectory(), new File(path).getParent());
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.isCached(base + "song.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(base + "song.mp3").state);

        // A second request for a cached track only reports ALREADY_IN_CACHE, and the test expects
        // no foreground notification to have been posted.
        request("DOWNLOAD", base + "song.mp3");
        assertEquals(List.of("DOWNLOADED", "ALREADY_IN_CACHE"), heard);
        assertNull(shadowOf(cache).getLastForegroundNotification());

        request("DELETE", base + "song.mp3");
        assertEquals("DELETED", heard.get(2));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(base + "song.mp3"));
    }

    @Test
    public void aServerErrorOrAPageEndsInErrorWithNoFile() {
        // Neither reply may leave a file at the track's path or mark it cached; each item's state
        // is ERROR.
        AudioCacheService cache = request("DOWNLOAD", base + "broken.mp3");
        request("DOWNLOAD", base + "page.mp3");

        assertEquals(List.of("ERROR", "ERROR"), heard);
        for (String uri : new String[]{base + "broken.mp3", base + "page.mp3"}) {
            assertEquals(CacheItem.Status.ERROR, cache.getItem(uri).state);
            assertFalse(cache.isCached(uri));
            assertFalse(new File(cache.getPath(uri)).exists());
        }
    }

    @Test
    public void aDownloadCanBeCancelledWhileItRuns() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        String uri = base + "slow.mp3";
        // Started by a direct call rather than an intent; waiting on requested puts the cancel
        // while the server still holds the reply.
        cache.download(uri);
        host.deliver();
        assertTrue(requested.await(10, TimeUnit.SECONDS));

        cache.cancelDownload(uri);
        host.deliver();
        // The reply is released only after the cancel, so the body arrives for a download that was
        // already cancelled.
        answer.countDown();
        host.run();

        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(uri).state);
        assertFalse(new File(cache.getPath(uri)).exists());
        // A cancelled download sends no broadcast at all.
        assertTrue(heard.isEmpty());
    }

    @Test
    public void aDownloadThatFailsAfterASwitchToAnotherCacheLeavesTheQueue() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        String uri = base + "slow-broken.mp3";
        cache.download(uri);
        host.deliver();
        assertTrue(requested.await(10, TimeUnit.SECONDS));

        // The cache is switched while the request is held; the later 500 must still take the track
        // out of the queue and leave no foreground notification.
        cache.selectCache("other_cache.dat");
        answer.countDown();
        host.run();

        assertFalse(cache.isQueued(uri));
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void aSavedTableLoadsBackAndAnOldOneIsMergedOnce() throws Exception {
        // Downloads, saves the table as audio_cache.dat and destroys the service; the name's held
        // table is then set to null before a new instance selects the same name.
        AudioCacheService first = request("DOWNLOAD", base + "song.mp3");
        String path = first.getPath(base + "song.mp3");
        host.app.startService(new Intent("com.Dravenix.laylaylayJoker.AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", "audio_cache.dat"));
        host.run();
        first.onDestroy();
        AudioCacheService.putCache("audio_cache.dat", null);

        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.selectCache("audio_cache.dat");
        host.run();
        assertTrue(fresh.isCached(base + "song.mp3"));
        assertEquals(path, fresh.getPath(base + "song.mp3"));
        // A further LOAD_CACHE yields a second LOADED, so heard ends with two of them.
        fresh.onStartCommand(new Intent("com.Dravenix.laylaylayJoker.AudioCache.action.LOAD_CACHE"), 0, 1);
        host.run();
        assertEquals(List.of("DOWNLOADED", "SAVED", "LOADED", "LOADED"), heard);

        // A table with one queued track is saved under another name. Merging it adds that entry,
        // keeps the cached song and deletes the saved file.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setStatus("http://old/track.mp3", CacheItem.Status.QUEUED);
        AudioCacheSaver.save(host.app, "Audio600952_cache.dat", old, null);
        fresh.loadAndMerge("Audio600952_cache.dat");
        host.run();
        assertEquals(CacheItem.Status.QUEUED, fresh.getItem("http://old/track.mp3").state);
        assertTrue(fresh.isCached(base + "song.mp3"));
        assertFalse(host.app.getFileStreamPath("Audio600952_cache.dat").exists());

        // The same file saved and merged again starts no service.
        AudioCacheSaver.save(host.app, "Audio600952_cache.dat", old, null);
        fresh.loadAndMerge("Audio600952_cache.dat");
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void theTableMergesCreatesPathsAndReportsChanges() {
        List<String> changes = new ArrayList<String>();
        AudioCacheMap map = new AudioCacheMap(null);
        // The listener hears only changes: the repeated QUEUED for "a" is reported once.
        map.statusListener = (uri, status) -> changes.add(uri + " " + status);
        map.setStatus("a", CacheItem.Status.QUEUED);
        map.setStatus("a", CacheItem.Status.QUEUED);
        map.setStatus("a", CacheItem.Status.DOWNLOADED);
        assertEquals(List.of("a QUEUED", "a DOWNLOADED"), changes);

        AudioCacheMap other = new AudioCacheMap(null);
        other.setStatus("a", CacheItem.Status.ERROR);
        other.setCached("b", true);
        // The merge keeps "a" as DOWNLOADED despite the other table's ERROR, and adds "b" as
        // cached.
        map.merge(other);
        assertEquals(CacheItem.Status.DOWNLOADED, map.getStatus("a"));
        assertTrue(map.isCached("b"));

        // The space and '?' in the name become underscores, giving "My_Song_.mp3"; the same name
        // from another host must get a different path.
        String path = map.createPath("http://h/x/My Song?.mp3");
        assertEquals(map.getDirectory(), new File(path).getParent());
        assertTrue(new File(path).getName().endsWith("My_Song_.mp3"));
        assertNotEquals(path, map.createPath("http://other/x/My Song?.mp3"));
    }

    /**
     * A menu item whose group id selects the cache action and whose item id is the track index;
     * the tests below check the outcome of each group.
     */
    private RoboMenuItem action(int group, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        return item;
    }

    private Activity launchWithSong() throws Exception {
        // Every media source reports a 10000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // A one-track playlist whose only item points to the local server.
        TrackInfoTest.savePlaylist(host.app, new AudioItem(base + "song.mp3", "Song", "", AudioItem.Source.REMOTE));
        return host.launch().get();
    }

    @Test
    public void theScreensCacheActionsWorkWhenBound() throws Exception {
        Activity screen = launchWithSong();
        AudioCacheService cache = host.service(AudioCacheService.class);
        AudioService player = host.service(AudioService.class);
        String uri = base + "song.mp3";

        // After group 12 the track is cached, and after group 19 it is no longer cached.
        screen.onContextItemSelected(action(12, 0));
        host.run();
        assertTrue(cache.isCached(uri));
        screen.onContextItemSelected(action(19, 0));
        host.run();
        assertFalse(cache.isCached(uri));

        // After group 11 the track is cached and playing; group 16 then pauses it.
        screen.onContextItemSelected(action(11, 0));
        host.run();
        assertTrue(cache.isCached(uri));
        assertEquals(AudioService.PlaybackState.Playing, player.getState());
        screen.onContextItemSelected(action(16, 0));
        host.run();
        assertEquals(AudioService.PlaybackState.Paused, player.getState());
        // Progress and position are set to 5000; after group 18 the saved progress is 0 and the
        // player is back under one second.
        cache.setProgress(uri, 5000);
        player.seek(5000);
        host.run();
        screen.onContextItemSelected(action(18, 0));
        host.run();
        assertEquals(0, cache.getItem(uri).progress);
        assertTrue(player.getPosition() < 1000);
        screen.onContextItemSelected(action(17, 0));
        host.run();
        assertEquals(AudioService.PlaybackState.Stopped, player.getState());
    }

    @Test
    public void theScreensCacheActionsWorkUnbound() throws Exception {
        // bindService fails for the cache service's START action, so the same actions must work
        // without a binding.
        shadowOf(host.app).declareActionUnbindable("com.Dravenix.laylaylayJoker.AudioCache.action.START");
        Activity screen = launchWithSong();

        screen.onContextItemSelected(action(12, 0));
        host.run();
        assertTrue(host.service(AudioCacheService.class).isCached(base + "song.mp3"));
        screen.onContextItemSelected(action(19, 0));
        host.run();
        assertFalse(host.service(AudioCacheService.class).isCached(base + "song.mp3"));
    }

    @Test
    public void cacheSyncFollowsTheFilesAndPlayback() throws Exception {
        // The table claims track_1.wav is cached at a path that does not exist; after launch the
        // service no longer reports it cached.
        AudioCacheMap table = new AudioCacheMap(null);
        table.setCached("track_1.wav", true);
        table.setPath("track_1.wav", "/gone/track_1.wav");
        AudioCacheService.putCache("audio_cache.dat", table);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        ActivityController<? extends Activity> controller = host.launch();
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertFalse(cache.isCached("track_1.wav"));

        ((RecyclerView) controller.get().findViewById(R.id.recycler)).getChildAt(1).performClick();
        host.run();
        controller.pause().stop().restart().start().resume();
        host.run();
        assertEquals(CacheItem.Status.PLAYING, cache.getItem("track_2.wav").state);

        // After pausing and another stop and restart, the cache state follows as PAUSED.
        controller.get().findViewById(R.id.pause).performClick();
        host.run();
        controller.pause().stop().restart().start().resume();
        host.run();
        assertEquals(CacheItem.Status.PAUSED, cache.getItem("track_2.wav").state);
    }
}
