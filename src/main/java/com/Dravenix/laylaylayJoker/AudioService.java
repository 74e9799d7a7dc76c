/*
 * Each track gets its own MediaPlayer. playIndex releases the old player, sets the new source and
 * calls prepareAsync; onPrepared starts it; onCompletion asks the playlist for the next index and
 * either loops back into playIndex or stops. onStartCommand turns the play, pause, stop, previous
 * and next actions into these steps, while bound screens call the public getters and setters
 * directly. Every state change goes through setState, which copies the state into the playlist and
 * broadcasts it. The static sPlaylistCache outlives service instances, so a PLAY request can name,
 * by id, a list that a manager loaded earlier.
 */
package com.Dravenix.laylaylayJoker;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays a playlist with MediaPlayer. Screens bind it to hand it their playlist and start it with
 * the play, pause, stop, previous and next actions; it reports what it does by local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    private static final String PREFIX = "com.Dravenix.laylaylayJoker.";
    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

    // Playlists the playlist managers have loaded, by id, for play requests naming one of them.
    private static final Map<String, Playlist> sPlaylistCache = new ConcurrentHashMap<String, Playlist>();

    /**
     * play falls back to this index when the requested one is outside the list, and auto-play
     * starts a newly set list here.
     */
    public int startIndex;
    private boolean autoPlay;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * Changed only through setState, which keeps the playlist's copy and the STATE_CHANGED
     * receivers in step.
     */
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    private LocalBroadcastManager broadcaster;

    static void onPlaylistLoaded(Playlist playlist) {
        if (playlist != null && playlist.id != null) {
            // A list loaded later under the same id replaces the earlier one.
            sPlaylistCache.put(playlist.id, playlist);
        }
    }

    /**
     * A list that was expanded anew replaces the cached copy, which is dropped.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        if (playlist != null && playlist.id != null) {
            sPlaylistCache.remove(playlist.id);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioBinder<AudioService>(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action, so nothing happens.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            String playlist_id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // The cache is looked up only when the request names a list other than the current
            // one; a request with no id plays within the current list.
            if (playlist_id != null && (playlist == null || !playlist_id.equals(playlist.id))) {
                Playlist cached = sPlaylistCache.get(playlist_id);
                if (cached == null) {
                    // The list is not at hand: its manager is asked to load it first.
                    PendingIntent load_intent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                    if (load_intent != null) {
                        try {
                            load_intent.send();
                        } catch (PendingIntent.CanceledException e) {
                            e.printStackTrace();
                        }
                    }
                    // This PLAY request is then dropped, so nothing starts until a later PLAY
                    // arrives once the list is cached.
                    return START_NOT_STICKY;
                }
                setPlaylist(cached);
            }
            // With no TRACK_INDEX extra, the list's current index is used. With no list the index
            // is -1, and playIndex then returns without doing anything.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : -1);
            play(index);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null) {
                // The result goes straight to playIndex, which ignores an index that cannot be
                // played.
                playIndex(playlist.previous());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                int next = playlist.advance(Playlist.AdvanceReason.MANUAL);
                // -1 means there is no next track for a manual skip, and the current playback goes
                // on unchanged.
                if (next != -1) {
                    playIndex(next);
                }
            }
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * With auto-play on, a stopped service starts the new list at startIndex.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Only a stopped service starts the new list; a playing or paused track keeps going.
        if (autoPlay && state == PlaybackState.Stopped && playlist != null) {
            play(startIndex);
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatModeOrDefault() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleModeOrDefault() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public boolean isPlaying() {
        // Preparing counts as playing, so screens show a track as playing while it is still
        // loading.
        return state == PlaybackState.Playing || state == PlaybackState.Preparing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * Whether the current track comes over the network.
     */
    public boolean isStreaming() {
        return currentItem != null && (currentItem.source == AudioItem.Source.REMOTE || currentItem.source.isLive());
    }

    public boolean hasTrack() {
        return state != PlaybackState.Stopped && currentItem != null;
    }

    public String getTrackTitle() {
        if (!hasTrack()) {
            return getString(R.string.no_track);
        }
        return TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The position in the current track in ms, -1 when no track is ready.
     */
    public int getPosition() {
        // isReady excludes Preparing and Stopped, so the player is never asked for a position
        // before it is prepared or after it is released.
        return isReady() ? player.getCurrentPosition() : -1;
    }

    /**
     * The length of the current track in ms, -1 when no track is ready.
     */
    public int getDuration() {
        return isReady() ? player.getDuration() : -1;
    }

    public void seek(int position) {
        if (isReady()) {
            player.seekTo(position);
            Intent intent = broadcastIntent("POSITION_CHANGED");
            intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
            broadcaster.sendBroadcast(intent);
        }
    }

    private boolean isReady() {
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    /**
     * Resumes a paused track at that index, otherwise starts the track; an index outside the
     * list starts at startIndex.
     */
    private void play(int index) {
        // For example, with a five-track list, index 7 becomes startIndex; if startIndex is also
        // out of range, playIndex refuses it.
        if (playlist != null && !playlist.isValidIndex(index)) {
            index = startIndex;
        }
        // A paused track resumes only when the index and the item at that index both match the
        // current track. Otherwise, for example after the list was replaced, the track restarts
        // from the beginning with a new player.
        if (state == PlaybackState.Paused && playlist != null && index == playlist.getCurrentIndex()
                && AudioItem.isSameTrack(playlist.getItem(index), currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        playIndex(index);
    }

    private void playIndex(int index) {
        if (playlist == null || !playlist.isIndexPlayable(index)) {
            return;
        }
        // Only one MediaPlayer exists at a time; the old one is released before the next is made.
        releasePlayer();
        // The index becomes current before the source is set, so even a track that fails to open
        // stays the current one.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // For example, folder "audio" and uri "a.mp3" open "audio/a.mp3" from the assets.
                String path = !TextUtils.isEmpty(folder) ? folder + "/" + currentItem.uri : currentItem.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                // The asset may sit inside the package file, so the player gets the offset and
                // length along with the descriptor; the descriptor is closed once the source is
                // set.
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            } else {
                // Remote, live and device sources all go through Uri.parse.
                player.setDataSource(this, Uri.parse(currentItem.uri));
            }
        } catch (IOException | RuntimeException e) {
            // A source that cannot be opened ends in fail, which stops playback and broadcasts
            // ERROR with the track title.
            fail();
            return;
        }
        broadcaster.sendBroadcast(broadcastIntent("TRACK_CHANGED"));
        setState(PlaybackState.Preparing);
        Intent text = broadcastIntent("NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getTrackTitle());
        broadcaster.sendBroadcast(text);
        // prepareAsync returns at once; onPrepared starts the track and moves the state to Playing
        // later.
        player.prepareAsync();
    }

    private void pause() {
        // A pause during Preparing is ignored, so the track still starts when onPrepared runs.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        // This check avoids a second STATE_CHANGED broadcast when playback is already stopped.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState new_state) {
        state = new_state;
        if (playlist != null) {
            playlist.playbackState = new_state;
        }
        Intent intent = broadcastIntent("STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", new_state.name());
        // This service always sends 0 as the player type.
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        broadcaster.sendBroadcast(intent);
    }

    private Intent broadcastIntent(String name) {
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void fail() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent intent = broadcastIntent("ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.error_unable_to_play, currentItem.title));
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * The playlist's repeat and shuffle modes pick the next track; with none, playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // With no playlist, or no next track under the repeat and shuffle modes, next is -1.
        int next = playlist != null ? playlist.advance(Playlist.AdvanceReason.COMPLETED) : -1;
        if (next == -1) {
            stop();
        } else {
            playIndex(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }
}
