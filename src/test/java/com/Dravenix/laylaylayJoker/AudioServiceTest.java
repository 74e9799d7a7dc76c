/*
 * Checks how the audio service handles a play request naming a playlist other than its own. An id
 * it has never seen leaves it with no playlist and starts the request's pending load intent. An id
 * already handed over through onPlaylistLoaded is taken up at once and plays from the requested
 * track. The Host supplies the application and the created service, and its run() drains queued
 * work before the last checks.
 */
package com.Dravenix.laylaylayJoker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    @Test
    public void playNamingAnotherPlaylistTakesItFromTheCacheOrAsksItsManager() {
        // Every source reports ten seconds, so preparing any track succeeds and playback can reach
        // Playing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        Host host = new Host();
        AudioService service = host.service(AudioService.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        for (int i = 1; i <= 3; i++) {
            builder.items.add(new AudioItem("track_" + i + ".wav", "Tone " + i, "", AudioItem.Source.ASSET));
        }
        builder.id = "loaded";
        // Registers the three-track list under the id "loaded" before any request, so the second
        // request can find it without a manager.
        AudioService.onPlaylistLoaded(builder.build());
        Intent load = Audio600952_PlaylistManager.createLoadIntent(host.app, "Audio600952_playlist.json");

        Intent unknown = new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra("com.Dravenix.laylaylayJoker.extra.PLAYLIST_ID", "elsewhere")
                .putExtra("com.Dravenix.laylaylayJoker.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, 0));
        // The id "elsewhere" is unknown, so the service is expected to keep no playlist and to
        // fire the load intent, which appears as the next started service with the same action.
        service.onStartCommand(unknown, 0, 1);
        assertNull(service.getPlaylist());
        assertEquals(load.getAction(), shadowOf(host.app).getNextStartedService().getAction());

        Intent cached = new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra("com.Dravenix.laylaylayJoker.extra.PLAYLIST_ID", "loaded")
                .putExtra("com.Dravenix.laylaylayJoker.extra.TRACK_INDEX", 2);
        service.onStartCommand(cached, 0, 2);
        // The Playing state is checked only after queued work has run.
        host.run();
        assertEquals("loaded", service.getPlaylist().id);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Tone 3", service.getTrackTitle());
    }
}
