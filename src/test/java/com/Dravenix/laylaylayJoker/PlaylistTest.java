package com.Dravenix.laylaylayJoker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    @Test
    public void buildsOneTrackPerEntryOfTheResourceArrays() {
        Playlist playlist = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication())
                .fromResources(RuntimeEnvironment.getApplication(), R.array.Audio600952_track_files, R.array.Audio600952_track_titles,
                        R.array.Audio600952_track_descriptions, R.array.Audio600952_track_types)
                .build();

        assertEquals(3, playlist.size());
        AudioItem second = playlist.getItem(1);
        assertEquals("track_2.wav", second.uri);
        assertEquals("Middle Tone", second.title);
        assertEquals("A short middle sine tone.", second.description);
        assertEquals(AudioItem.Source.ASSET, second.source);
        assertEquals(-1, playlist.getCurrentIndex());
        assertFalse(Playlist.loadExpandable(RuntimeEnvironment.getApplication(), R.array.Audio600952_track_types, R.array.Audio600952_track_files));
    }
}
