package com.Dravenix.laylaylayJoker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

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

        assertEquals(-1, empty.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(-1, empty.previous());
        assertNull(empty.getCurrentItem());
    }

    @Test
    public void afterTheLastTrackEachRepeatModeDecides() {
        Playlist off = threeTracks(Playlist.RepeatMode.OFF);
        off.setCurrentIndex(2);
        assertEquals(-1, off.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, off.getCurrentIndex());

        Playlist one = threeTracks(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(2);
        assertEquals(2, one.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(-1, one.advance(Playlist.AdvanceReason.MANUAL));

        Playlist all = threeTracks(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        assertEquals(0, all.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, all.previous());
        off.setCurrentIndex(0);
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
        visited.add(shuffled.advance(Playlist.AdvanceReason.MANUAL));
        visited.add(shuffled.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(3, visited.size());
        assertEquals(-1, shuffled.advance(Playlist.AdvanceReason.MANUAL));
    }
}
