/*
 * Covers the track-info dialog and the Share action of the playlist screen under Robolectric.
 * Tests write the screen's saved playlist with chosen tracks, launch the screen through Host, pick
 * an entry from a row's menu, and check which lines of the dialog are shown. For live streams, a
 * local HttpServer supplies the Shoutcast status. Its handler can serve a page, count requests,
 * hold back its answer or be stopped beforehand. That lets the tests check how the screen
 * remembers bad pages, asks again after a failed connection and handles a cancelled lookup. The
 * after-method stops any server a test left running.
 */
package com.Dravenix.laylaylayJoker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final Host host = new Host();
    private HttpServer server;
    /**
     * Counts hits on the status page, so a test can tell whether a second lookup reached the
     * server.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();

    @After
    public void stopServer() {
        // server is null when a test started none or stopped it itself.
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Saves the screen's playlist with these tracks, so that the screen loads it as it starts.
     */
    static void savePlaylist(Context context, AudioItem... tracks) throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        for (AudioItem track : tracks) {
            builder.items.add(track);
        }
        // The id and file name tie the list to Audio600952, which loads this file as it starts.
        builder.id = Audio600952.class.getName();
        new Playlist.PlaylistFile(builder.build()).write(context, "Audio600952_playlist.json");
    }

    /**
     * A Shoutcast server on the loopback address whose status page has this body.
     */
    private String serveStatusPage(String page) throws Exception {
        return serve(exchange -> {
            // Runs on the server's thread, hence the AtomicInteger.
            statusRequests.incrementAndGet();
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    private String serve(HttpHandler statusPage) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The page is served at /7.html but the returned URL ends in /stream, so a lookup has to
        // ask for /7.html on the stream's host and port.
        server.createContext("/7.html", statusPage);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private static View row(Activity screen, int index) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index);
    }

    private static String shown(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Hidden views give null, so a test can tell a hidden line from an empty one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoOfABundledTrackShowsItsTitleAndDescription() throws Exception {
        Activity screen = host.launch().get();

        host.choose(row(screen, 0), "Track info");
        // The progress dialog is already up before host.run().
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.run();

        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Low Tone", shown(info, R.id.title_text));
        assertEquals("A short low sine tone.", shown(info, R.id.description_text));
        assertNull(shown(info, R.id.artist_text));
        assertNull(shown(info, R.id.shoutcast_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());

        ((android.support.v7.app.AlertDialog) info).getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.choose(row(screen, 1), "Track info");
        host.run();
        // Closing with the positive button and choosing the next row shows the same Dialog object
        // again, now for Middle Tone, with no description line.
        assertTrue(info.isShowing());
        assertEquals("Middle Tone", shown(info, R.id.title_text));
        assertNull(shown(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsShoutcastStatus() throws Exception {
        String stream = serveStatusPage("<html><head></head><body>12,1,30,100,20,128,Some Song</body></html>");
        savePlaylist(host.app, new AudioItem(stream, "Radio", "", AudioItem.Source.LIVE));
        Activity screen = host.launch().get();

        host.choose(row(screen, 0), "Track info");
        host.run();

        Dialog info = ShadowDialog.getLatestDialog();
        // The stream title from the page's last value follows the track title after a blank line.
        assertEquals("Radio\n\nSome Song", shown(info, R.id.title_text));
        // Status 1 reads as Online, and listeners are shown against the fourth value; the fifth
        // value, 20, appears nowhere.
        assertEquals("Online\nListeners: 12 of 100\nPeak listeners: 30\nMax listeners: 100\nBitrate: 128 kbps", shown(info, R.id.shoutcast_text));
    }

    @Test
    public void aStreamWithoutAValidStatusPageIsNotAskedAgain() throws Exception {
        String stream = serveStatusPage("<html>No status here</html>");
        savePlaylist(host.app, new AudioItem(stream, "Radio", "", AudioItem.Source.LIVE));
        Audio600952 screen = (Audio600952) host.launch().get();

        host.choose(row(screen, 0), "Track info");
        host.run();
        // A page with no status body stores the stream URL in lastBadHtml, and the second lookup
        // never reaches the server, so the count stays at 1.
        assertEquals(stream, screen.lastBadHtml);
        assertEquals("Radio", shown(ShadowDialog.getLatestDialog(), R.id.title_text));
        ShadowDialog.getLatestDialog().dismiss();

        host.choose(row(screen, 0), "Track info");
        host.run();
        assertEquals(1, statusRequests.get());
        assertEquals("Radio", shown(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void aStreamThatCannotBeReachedIsAskedAgain() throws Exception {
        String stream = serveStatusPage("");
        // The port is closed before any lookup, so the connection fails; that failure is not
        // stored in lastBadHtml, and the status line stays hidden.
        server.stop(0);
        server = null;
        savePlaylist(host.app, new AudioItem(stream, "Radio", "", AudioItem.Source.LIVE));
        Audio600952 screen = (Audio600952) host.launch().get();

        host.choose(row(screen, 0), "Track info");
        host.run();

        assertNull(screen.lastBadHtml);
        assertEquals("Radio", shown(ShadowDialog.getLatestDialog(), R.id.title_text));
        assertNull(shown(ShadowDialog.getLatestDialog(), R.id.shoutcast_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        CountDownLatch answer = new CountDownLatch(1);
        // The handler waits up to five seconds on the latch, which holds the lookup open while the
        // progress dialog is cancelled, then answers 404 with no body (length -1).
        String stream = serve(exchange -> {
            try {
                answer.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        savePlaylist(host.app, new AudioItem(stream, "Radio", "", AudioItem.Source.LIVE));
        Audio600952 screen = (Audio600952) host.launch().get();

        host.choose(row(screen, 0), "Track info");
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        // Idling the main looper runs the cancel's callbacks before the handler is released.
        shadowOf(Looper.getMainLooper()).idle();
        answer.countDown();
        host.run();

        // After the late answer, no task is kept, the screen is not showing info, and no dialog
        // has replaced the progress dialog.
        assertNull(screen.infoTask);
        assertFalse(screen.showingTrackInfo);
        assertEquals(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void theInfoDialogAndItsScrollSurviveARecreate() throws Exception {
        StringBuilder description = new StringBuilder();
        // Two hundred lines make the description tall enough to scroll down 300 pixels.
        for (int i = 0; i < 200; i++) {
            description.append("line ").append(i).append('\n');
        }
        savePlaylist(host.app, new AudioItem("track_1.wav", "Long", description.toString(), AudioItem.Source.ASSET));
        ActivityController<? extends Activity> controller = host.launch();
        host.choose(row(controller.get(), 0), "Track info");
        host.run();
        ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).scrollTo(0, 300);

        // recreate() rebuilds the activity, and the info dialog must come back showing, at the
        // same scroll position.
        controller.recreate();
        host.run();

        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Long", shown(info, R.id.title_text));
        assertEquals(300, info.findViewById(R.id.scrollview).getScrollY());
    }

    @Test
    public void trackInfoCallbackShowsArtistAlbumAndYear() throws Exception {
        Audio600952 screen = (Audio600952) host.launch().get();
        TrackInfo found = new TrackInfo();
        found.artist = "Artist";
        found.album = "Album";
        found.year = "1999";

        // The callback is called directly with metadata for the item; the item's empty description
        // leaves the description line hidden.
        new Audio600952_TrackInfoCallback(screen, new AudioItem("track_1.wav", "Low Tone", "", AudioItem.Source.ASSET)).onTrackInfo(found);
        host.run();

        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Artist", shown(info, R.id.artist_text));
        assertEquals("Album", shown(info, R.id.album_text));
        assertEquals("1999", shown(info, R.id.year_text));
        assertNull(shown(info, R.id.description_text));
    }

    private static String shared(Host host, Activity screen, int row) {
        host.choose(TrackInfoTest.row(screen, row), "Share");
        host.run();
        // Share starts an ACTION_SEND activity whose EXTRA_TEXT is the line under test.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareSendsTheListeningToLineOfTheRow() throws Exception {
        AudioItem full = new AudioItem("http://h/b.mp3", "B", "", AudioItem.Source.REMOTE);
        full.album = "Al";
        full.artist = "Ar";
        full.year = "1999";
        AudioItem year_only = new AudioItem("http://h/c.mp3", "C", "", AudioItem.Source.REMOTE);
        year_only.year = "2001";
        savePlaylist(host.app, new AudioItem("track_1.wav", "Low", "", AudioItem.Source.ASSET), full, year_only,
                new AudioItem("http://h/d.mp3", "", "", AudioItem.Source.REMOTE));
        Activity screen = host.launch().get();

        // An asset shows only its title; remote tracks add their URL, with album, artist and year
        // in parentheses when they are set.
        assertEquals("Listening to Low", shared(host, screen, 0));
        assertEquals("Listening to B (Al, Ar, 1999) http://h/b.mp3", shared(host, screen, 1));
        assertEquals("Listening to C (2001) http://h/c.mp3", shared(host, screen, 2));
        // A remote track with no title falls back to its URL alone.
        assertEquals("Listening to http://h/d.mp3", shared(host, screen, 3));
    }
}
