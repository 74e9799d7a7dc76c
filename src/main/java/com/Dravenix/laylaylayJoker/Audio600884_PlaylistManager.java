/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests act at once in onStartCommand on the main thread. Each request moves a
 * PlaylistStatus that setStatus also writes to private SharedPreferences, so other components can
 * poll it through readStatus and the is… helpers. Results go out as local broadcasts carrying the
 * status, filename or playlist id. A load stores its result in the static currentPlaylist, which
 * an expand reads and replaces and a save writes out, so expand and save need an earlier load or
 * setCurrentPlaylist.
 */
package com.Dravenix.laylaylayJoker;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio600884_PlaylistManager extends IntentService {

    /**
     * Incoming actions and outgoing broadcasts are both built from this prefix, and extras use a
     * second one; receivers must filter on these exact strings.
     */
    private static final String ACTION_PREFIX = "com.Dravenix.laylaylayJoker.Audio600884.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.Dravenix.laylaylayJoker.PlaylistManager.";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String PREF_KEY_STATUS = "STATUS";
    /**
     * Strips trailing dots, so the preferences file is named after the prefix, e.g. "a.b." becomes
     * "a.b".
     */
    private static final String PREFERENCES_NAME = ACTION_PREFIX.replaceAll("\\.+$", "");

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
     * onHandleIntent runs on the worker thread and replaces playlistStore and playlistExpander.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Once a cancel sets it, nothing here clears it, so later load and expand requests in the same
     * service instance end as cancelled.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistFile playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so it outlives each service instance and is shared with the package-level accessors
     * below.
     */
    private static volatile Playlist currentPlaylist;

    public Audio600884_PlaylistManager() {
        super("Audio600884_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel a running playlist file operation unless a save is in progress
        if ((this.status != PlaylistStatus.SAVING) && (this.playlistStore != null) &&
                (this.playlistStore.isReading() || this.playlistStore.isWriting()))
        {
            this.playlistStore.state = Playlist.PlaylistFile.State.CANCELLED;
        }

        // An expander that is still running or pending is cancelled whatever the status.
        if ((this.playlistExpander != null) && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
            this.playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // Cancel is handled here and not in onHandleIntent because queued intents wait behind
            // the running job; the flags stop the current store or expander before stopSelf is
            // called.
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;

                if (this.playlistStore != null) {
                    this.playlistStore.state = Playlist.PlaylistFile.State.CANCELLED;
                }

                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }

                this.stopSelf();
            }
        }

        // Every intent, cancel included, is still queued for onHandleIntent, which ignores cancel.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is one day; zero or a negative value turns off the
                // staleness check in loadPlaylist.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;

                // A null or empty filename is an immediate load error.
                if ((filename != null) && !"".equals(filename)) {
                    playlist = this.loadPlaylist(filename, maxAgeMillisecs);
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }

                // This is checked after loading, so a cancel that arrives mid-load discards any
                // playlist that was read and reports CANCELLED_LOADING.
                if (this.cancelled || (this.playlistStore != null && this.playlistStore.isCancelled())
                        || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }

                // No playlist: the status extra tells receivers why, e.g. NOT_FOUND, STALE or
                // ERROR_LOADING.
                if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcaster.sendBroadcast(broadcastIntent);
                    return;
                }

                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is set before broadcasting so receivers that call
                    // getCurrentPlaylist see the new one.
                    this.setCurrentPlaylist(playlist);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcaster.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on whatever an earlier load or setCurrentPlaylist left; with
                // none it fails at once.
                Playlist playlistToExpand = this.getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                String playlistId = null;

                if (playlistToExpand != null) {
                    playlistId = playlistToExpand.id;
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }

                // Resource ids of the four string arrays handed to the expander; a missing extra
                // yields 0.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off; otherwise the extra decides, defaulting to
                // false.
                boolean savePlaylist = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistToExpand.id);
                    return;
                }
                else if (playlistToExpand != null) {
                    Resources res = this.getResources();

                    if (res != null) {
                        // The expander is kept in a field so onStartCommand and onDestroy can
                        // cancel it while expand runs.
                        this.playlistExpander = new Playlist.PlaylistExpander(this, playlistToExpand.id, playlistToExpand.name);

                        if (this.playlistExpander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // Metadata of the source playlist is copied onto the expander before
                            // expand and build.
                            this.playlistExpander.title = playlistToExpand.title;
                            this.playlistExpander.description = playlistToExpand.description;
                            this.playlistExpander.artist = playlistToExpand.artist;
                            this.playlistExpander.trackType = playlistToExpand.trackType;
                            this.playlistExpander.shuffleMode = playlistToExpand.shuffleMode;

                            expandedPlaylist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel during expansion outranks any result.
                if ((this.playlistExpander != null) && this.playlistExpander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }

                // Status becomes EXPANDED and AudioService is given the source playlist before the
                // broadcast goes out.
                if (expandedPlaylist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlistToExpand);
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is replaced before broadcasting, as after a load.
                    this.setCurrentPlaylist(expandedPlaylist);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    this.broadcaster.sendBroadcast(broadcastIntent);
                }

                // Saving runs in the same worker job after the EXPANDED broadcast, so its SAVING,
                // SAVED or error status follows EXPANDED.
                if (savePlaylist) {
                    this.savePlaylist(expandedPlaylist, filename);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current; savePlaylist reports ERROR_SAVING if there
                // is none or the filename is missing.
                Playlist playlist = this.getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                this.savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Reads the file header first and reads the whole playlist only when the header's timestamp is
     * fresh enough; the outcome is reported through the status, and the result is null unless the
     * full playlist was read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Kept in the field so a cancel can mark it while it reads.
        this.playlistStore = new Playlist.PlaylistFile();
        Playlist playlist = null;

        if (this.playlistStore != null) {
            try {
                long timestamp = System.currentTimeMillis();

                this.playlistStore.readHeader(this, filename);

                if (this.playlistStore.isCancelled() || this.playlistStore.hasFailed()) {
                    // nothing loaded; a file that is not a playlist is a load error
                    if (this.playlistStore.hasFailed()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else {
                    // Example: with maxAgeMillisecs of one day, a header written 25 hours ago
                    // gives an age above the limit and status STALE; a header timestamp later than
                    // now gives a negative age and is also stale.
                    long age = (timestamp - this.playlistStore.timestamp);

                    if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // Only a fresh playlist is read in full and passed to AudioService.
                        playlist = this.playlistStore.readPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Every path that misses the SAVED broadcast falls through to ERROR_SAVING and an error
     * broadcast: a null playlist, a null or empty filename, or an IOException from write.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            // SAVING is set again because expansion calls this directly; onDestroy leaves the
            // store alone while this status holds.
            this.setStatus(PlaylistStatus.SAVING);
            this.playlistStore = new Playlist.PlaylistFile(playlist);

            if (this.playlistStore == null) {
                return;
            }

            try {
                this.playlistStore.write(this, filename);
                this.setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                this.broadcaster.sendBroadcast(broadcastIntent);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Keeps the status in memory for broadcasts and in preferences for readStatus; commit writes
     * synchronously on the calling thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREF_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored; a stored name is turned back into its enum
     * constant with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if ((prefs != null) && prefs.contains(PREF_KEY_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * A max age of 0 turns off the staleness check, so a load started with this intent never ends
     * as STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio600884_PlaylistManager.ACTION_LOAD, null, context, Audio600884_PlaylistManager.class);
        intent.putExtra(Audio600884_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio600884_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The status extra is always present; filename and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        this.broadcaster.sendBroadcast(broadcastIntent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
