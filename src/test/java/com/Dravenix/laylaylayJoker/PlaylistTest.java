/*
 * Exercises Playlist under Robolectric: building lists from the app's resource arrays or from an
 * M3U list on a server, moving between tracks under each repeat and shuffle mode, and saving to
 * and loading from a JSON file. Lists come either from PlaylistExpander, which takes parallel
 * arrays of files, titles, descriptions and types, or from a PlaylistBuilder whose public fields
 * the test fills in directly. The server test calls the static clearCache when it is done.
 */
package com.Dravenix.laylaylayJoker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    @Test
    public void expandsTheResourceArraysIntoTheirTracks() {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        // expand takes the four arrays in the order files, titles, descriptions, types; entry i of
        // each array describes track i.
        Playlist playlist = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication(), "id", "name")
                .expand(resources.getStringArray(R.array.Audio600952_track_files), resources.getStringArray(R.array.Audio600952_track_titles),
                        resources.getStringArray(R.array.Audio600952_track_descriptions), resources.getStringArray(R.array.Audio600952_track_types))
                .build();

        // loadExpandable is given the ids of the type and file arrays and is expected to accept
        // the bundled ones.
        assertTrue(Playlist.loadExpandable(RuntimeEnvironment.getApplication(), R.array.Audio600952_track_types, R.array.Audio600952_track_files));
        assertEquals(3, playlist.size());
        assertEquals("A short low sine tone.", playlist.getItem(0).description);
        AudioItem listed = playlist.getItem(1);
        // The second bundled track is a bare asset file name, so its uri stays relative and its
        // source is ASSET.
        assertEquals("track_2.wav", listed.uri);
        assertEquals("Middle Tone", listed.title);
        assertEquals(AudioItem.Source.ASSET, listed.source);
        assertEquals("id", playlist.id);
    }

    /**
     * Three assets t0, t1 and t2 with the given repeat mode; the builder's shuffle mode is left as
     * it is.
     */
    private static Playlist threeTracks(Playlist.RepeatMode repeat) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 3; i++) {
            builder.items.add(new AudioItem("t" + i, "T" + i, "", AudioItem.Source.ASSET));
        }
        builder.repeatMode = repeat;
        return builder.build();
    }

    @Test
    public void anEmptyListHasNoTrackToMoveTo() {
        Playlist empty = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication()).build();

        // A builder with no items still builds, and every move on the result reports -1.
        assertEquals(-1, empty.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(-1, empty.previous());
        assertNull(empty.getCurrentItem());
    }

    @Test
    public void afterTheLastTrackEachRepeatModeDecides() {
        Playlist off = threeTracks(Playlist.RepeatMode.OFF);
        off.setCurrentIndex(2);
        // With repeat OFF, finishing the last track (index 2) returns -1 and leaves the position
        // at 2.
        assertEquals(-1, off.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, off.getCurrentIndex());

        Playlist one = threeTracks(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(2);
        assertEquals(2, one.advance(Playlist.AdvanceReason.COMPLETED));
        // ONE_TRACK replays track 2 when it completes, but a manual skip past the end still
        // returns -1, so the repeat applies only to COMPLETED.
        assertEquals(-1, one.advance(Playlist.AdvanceReason.MANUAL));

        Playlist all = threeTracks(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        // ALL_TRACKS wraps both ways: completing track 2 moves to 0, and previous() from 0 goes
        // back to 2.
        assertEquals(0, all.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, all.previous());
        off.setCurrentIndex(0);
        // Without repeat, previous() at the first track returns 0 and stays put, unlike advance
        // past the end.
        assertEquals(0, off.previous());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndVisitsEveryOther() {
        Playlist shuffled = threeTracks(Playlist.RepeatMode.OFF);
        shuffled.setCurrentIndex(1);
        shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        shuffled.shuffle();

        assertEquals(1, shuffled.getCurrentIndex());
        Set<Integer> visited = new HashSet<Integer>();
        visited.add(shuffled.getCurrentIndex());
        // From track 1, two manual advances must reach tracks 0 and 2 in some order, giving {0, 1,
        // 2}; a third returns -1 because repeat is OFF.
        visited.add(shuffled.advance(Playlist.AdvanceReason.MANUAL));
        visited.add(shuffled.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(3, visited.size());
        assertEquals(-1, shuffled.advance(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void aListOnAServerIsReadTheSameWay() throws Exception {
        // Port 0 lets the system choose a free loopback port; the second 0 keeps the default
        // connection backlog.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/lists/tones.m3u", exchange -> {
            byte[] body = "#EXTM3U\n#EXTINF:3,Near\nnear.mp3\nhttp://elsewhere.invalid/far.mp3\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String list = "http://127.0.0.1:" + server.getAddress().getPort() + "/lists/tones.m3u";
            // A single entry of type "playlist" is fetched and replaced by the tracks of the list
            // it points to.
            Playlist playlist = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication(), "id", "name")
                    .expand(new String[]{list}, new String[]{"Tones"}, new String[]{""}, new String[]{"playlist"})
                    .build();

            assertEquals(2, playlist.size());
            // The relative near.mp3 is resolved against the list's URL, so /lists/tones.m3u gives
            // /lists/near.mp3 on the same host and port, and its title comes from the #EXTINF
            // line.
            assertEquals("http://127.0.0.1:" + server.getAddress().getPort() + "/lists/near.mp3", playlist.getUri(0));
            assertEquals("Near", playlist.getItem(0).title);
            assertEquals(AudioItem.Source.REMOTE, playlist.getItem(0).source);
            assertEquals("http://elsewhere.invalid/far.mp3", playlist.getUri(1));
        } finally {
            server.stop(0);
            // Runs in finally, so the server stops and the cache is cleared even when an assertion
            // fails.
            Playlist.clearCache();
        }
    }

    @Test
    public void aSavedPlaylistLoadsBackWithEveryField() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 4; i++) {
            // Each item takes a different Source by position from values(), so the round trip
            // covers the first four sources.
            AudioItem item = new AudioItem("t" + i, "T" + i, "D" + i, AudioItem.Source.values()[i]);
            item.album = "A" + i;
            item.artist = "R" + i;
            item.year = "19" + i;
            builder.items.add(item);
        }
        builder.id = "id";
        builder.key = "key";
        builder.folder = "folder";
        builder.name = "name";
        builder.type = "type";
        builder.options = "options";
        builder.metadata = "metadata";
        builder.title = "title";
        builder.description = "description";
        builder.artist = "artist";
        builder.trackType = "trackType";
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Playlist saved = builder.build();
        // The position and playback state are set after build(), so the file has to take them from
        // the Playlist itself, not from the builder.
        saved.setCurrentIndex(2);
        saved.playbackState = AudioService.PlaybackState.Paused;
        Playlist.PlaylistFile writer = new Playlist.PlaylistFile(saved);
        writer.write(RuntimeEnvironment.getApplication(), "round.json");

        Playlist.PlaylistFile reader = new Playlist.PlaylistFile();
        // readPlaylist takes no file name, so it is called after readHeader on the same reader.
        reader.readHeader(RuntimeEnvironment.getApplication(), "round.json");
        assertEquals(writer.timestamp, reader.timestamp);
        Playlist loaded = reader.readPlaylist(RuntimeEnvironment.getApplication());

        for (String field : new String[]{"id", "key", "folder", "name", "type", "options", "metadata", "title", "description", "artist", "trackType",
                "source", "repeatMode", "shuffleMode", "playbackState"}) {
            // getField finds only public fields, so every listed name must be a public field of
            // Playlist; the name also serves as the failure message.
            assertEquals(field, Playlist.class.getField(field).get(saved), Playlist.class.getField(field).get(loaded));
        }
        assertEquals(2, loaded.getCurrentIndex());
        assertTrue(loaded.hasSameTracks(saved));
        for (int i = 0; i < 4; i++) {
            AudioItem item = loaded.getItem(i);
            assertEquals("D" + i + "A" + i + "R" + i + "19" + i, item.description + item.album + item.artist + item.year);
            // Both lists advance in step from index 2, so matching results show the loaded list
            // keeps the saved order under SHUFFLE and ALL_TRACKS.
            assertEquals(saved.advance(Playlist.AdvanceReason.MANUAL), loaded.advance(Playlist.AdvanceReason.MANUAL));
        }
    }
}
