package com.Dravenix.laylaylayJoker;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An ordered list of tracks with a current track and the rules that move it: previous and advance
 * follow the repeat mode, and in shuffle mode a shuffled order instead of the list order.
 */
public class Playlist {
    public enum PlaylistSource {
        AUTOMATIC
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    /**
     * MANUAL is a user's next, COMPLETED the end of the current track.
     */
    public enum AdvanceReason {
        MANUAL, COMPLETED
    }

    private static final Random sRandom = new Random();

    public String id;
    public String key;
    public String folder;
    public String name;
    public String type;
    public String options;
    public String metadata;
    public String title;
    public String description;
    public String artist;
    public String trackType;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * A copy of the list given, so later changes to that list do not reach this playlist.
     */
    private final List<AudioItem> items;
    // Item indices in shuffled play order; used while shuffleMode is SHUFFLE.
    private final List<Integer> shuffleOrder = new ArrayList<Integer>();
    /**
     * -1 means no current track. setCurrentIndex keeps the value either -1 or a valid index.
     */
    private int currentIndex = -1;

    Playlist(List<AudioItem> items) {
        this.items = new ArrayList<AudioItem>(items);
        for (int i = 0; i < this.items.size(); i++) {
            // The order starts as 0, 1, 2 … and must hold each item index exactly once, because
            // previous and advance look the current index up in it.
            shuffleOrder.add(i);
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isIndexPlayable(int index) {
        // A track with a null or empty uri exists in the list but cannot be played.
        return isValidIndex(index) && !TextUtils.isEmpty(items.get(index).uri);
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the list clears the current track.
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Sequential mode builds a fresh 0..size-1 list on each call. In shuffle mode shuffleOrder
     * itself is returned, not a copy, so callers must not change it.
     */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            return shuffleOrder;
        }
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the track before the current one in play order; before the first track it wraps
     * to the last with ALL_TRACKS and stays on the first otherwise. Returns the new current index,
     * -1 for an empty list.
     */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        List<Integer> order = playOrder();
        // indexOf gives -1 when there is no current track.
        int position = order.indexOf(currentIndex);
        if (position > 0) {
            position--;
        } else if (position == 0 && repeatMode == RepeatMode.ALL_TRACKS) {
            // With four tracks, position 0 under ALL_TRACKS wraps to position 3.
            position = order.size() - 1;
        } else {
            // This also covers no current track: the first track in play order becomes current.
            position = 0;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /**
     * Moves to the next track in play order. A completed track plays again with ONE_TRACK; after
     * the last track it wraps with ALL_TRACKS, and otherwise there is no next track: -1 is
     * returned and the current track is kept.
     */
    public int advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return -1;
        }
        // Only a natural completion repeats the track. A manual next still moves on under
        // ONE_TRACK.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        List<Integer> order = playOrder();
        // With no current track, indexOf gives -1, so play starts at position 0 of the play order.
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                // The current index is left unchanged.
                return -1;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /**
     * Makes a new shuffled order that starts with the current track, so shuffling never skips or
     * changes what is playing.
     */
    public void shuffle() {
        // For example, order [2,0,3,1] with current track 3 becomes [3,2,0,1].
        Collections.shuffle(shuffleOrder, sRandom);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes remove drop the value rather than the element at that
            // position.
            shuffleOrder.remove(Integer.valueOf(currentIndex));
            shuffleOrder.add(0, currentIndex);
        }
    }

    /**
     * The same tracks at the same places of the list.
     */
    public boolean hasSameTracks(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            // Tracks are compared position by position, so the same tracks in another order do not
            // match.
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The same playlist by its id, whatever tracks each copy holds now.
     */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists that both have a null id count as the same.
        return other != null && TextUtils.equals(id, other.id);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first matching position is returned.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Whether any entry of the resource arrays is a list to expand into tracks.
     */
    static boolean loadExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Entries are paired by position, and the loop stops at the end of the shorter array.
        for (int i = 0; i < types.length && i < files.length; i++) {
            // An expandable entry with an empty file name does not count.
            if (PlaylistExpander.isExpandable(types[i]) && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Forgets the track lists read while expanding, so the next expansion reads them again.
     */
    static void clearCache() {
        PlaylistExpander.clearCache();
    }

    /**
     * Collects the tracks and settings of a playlist.
     */
    public static class PlaylistBuilder {
        public String id;
        public String key;
        public String folder = "";
        public String name;
        public String type;
        public String options;
        public String metadata;
        public String title;
        public String description;
        public String artist;
        public String trackType;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        final List<AudioItem> items = new ArrayList<AudioItem>();

        public PlaylistBuilder(Context context) {
        }

        PlaylistBuilder() {
        }

        /**
         * Adds one track per entry of the four parallel arrays: file (an asset path or a uri),
         * title, description and track type.
         */
        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            for (int i = 0; i < files.length; i++) {
                // The files array sets the count. Missing titles, descriptions or types read as
                // empty strings.
                items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), AudioItem.Source.fromType(entry(types, i))));
            }
            return this;
        }

        static String entry(String[] values, int index) {
            return index < values.length ? values[index] : "";
        }

        public Playlist build() {
            Playlist playlist = new Playlist(items);
            playlist.id = id;
            playlist.key = key;
            playlist.folder = folder;
            playlist.name = name;
            playlist.type = type;
            playlist.options = options;
            playlist.metadata = metadata;
            playlist.title = title;
            playlist.description = description;
            playlist.artist = artist;
            playlist.trackType = trackType;
            playlist.source = source;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // No current track exists yet, so shuffle moves no track to the front.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }
    /**
     * A playlist saved as a JSON file in the app's files dir: tracks, modes, current index and the
     * time it was written. A read or write can be cancelled by setting state to CANCELLED.
     */
    public static class PlaylistFile {
        public enum State {
            IDLE, READING, WRITING, DONE, CANCELLED, FAILED
        }

        /**
         * volatile so a cancel set on another thread is seen by the reading or writing loop.
         */
        public volatile State state = State.IDLE;
        public long timestamp;
        private final Playlist playlist;
        private JSONObject json;

        public PlaylistFile() {
            this(null);
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isReading() {
            return state == State.READING;
        }

        public boolean isWriting() {
            return state == State.WRITING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        /**
         * Reads the file and its timestamp; FileNotFoundException when there is no such file.
         */
        public void readHeader(Context context, String fileName) throws IOException {
            state = State.READING;
            StringBuilder text = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"));
            try {
                String line;
                // State is checked per line, so a cancel stops the read at the next line.
                while ((line = reader.readLine()) != null && state == State.READING) {
                    text.append(line).append('\n');
                }
            } finally {
                reader.close();
            }
            // A cancelled read leaves json and timestamp as they were and state CANCELLED.
            if (state != State.READING) {
                return;
            }
            try {
                json = new JSONObject(text.toString());
                timestamp = json.getLong("timestamp");
                // IDLE rather than DONE: only readPlaylist finishes the load.
                state = State.IDLE;
            } catch (JSONException e) {
                state = State.FAILED;
            }
        }

        /**
         * The playlist of the file read by readHeader.
         */
        public Playlist readPlaylist(Context context) throws IOException {
            // Relies on json set by an earlier readHeader that succeeded.
            try {
                PlaylistBuilder builder = new PlaylistBuilder(context);
                builder.id = json.optString("id", null);
                builder.key = json.optString("key", null);
                builder.folder = json.optString("folder", "");
                builder.name = json.optString("name", null);
                builder.type = json.optString("type", null);
                builder.options = json.optString("options", null);
                builder.metadata = json.optString("metadata", null);
                builder.title = json.optString("title", null);
                builder.description = json.optString("description", null);
                builder.artist = json.optString("artist", null);
                builder.trackType = json.optString("trackType", null);
                // A missing key or an unknown enum name throws, and is reported below as not a
                // playlist file.
                builder.source = PlaylistSource.valueOf(json.getString("source"));
                builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                            track.optString("description", null), AudioItem.Source.valueOf(track.getString("source")));
                    item.album = track.optString("album", null);
                    item.artist = track.optString("artist", null);
                    item.year = track.optString("year", null);
                    builder.items.add(item);
                }
                Playlist result = builder.build();
                // Set after build so that build does not shuffle. The saved order is restored
                // below instead.
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                // An index outside the loaded tracks becomes -1.
                result.setCurrentIndex(json.getInt("currentIndex"));
                result.playbackState = AudioService.PlaybackState.valueOf(json.getString("playbackState"));
                JSONArray order = json.getJSONArray("shuffleOrder");
                // A saved order of another length is ignored, and the 0, 1, 2 … order is kept.
                if (order.length() == result.size()) {
                    for (int i = 0; i < order.length(); i++) {
                        result.shuffleOrder.set(i, order.getInt(i));
                    }
                }
                state = State.DONE;
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Not a playlist file", e);
            }
        }

        /**
         * Writes the playlist with the current time as its timestamp.
         */
        public void write(Context context, String fileName) throws IOException {
            state = State.WRITING;
            try {
                JSONObject out = new JSONObject();
                // The timestamp is the time of this write, set before the file is written.
                timestamp = System.currentTimeMillis();
                out.put("timestamp", timestamp);
                out.put("id", playlist.id);
                out.put("key", playlist.key);
                out.put("folder", playlist.folder);
                out.put("name", playlist.name);
                out.put("type", playlist.type);
                out.put("options", playlist.options);
                out.put("metadata", playlist.metadata);
                out.put("title", playlist.title);
                out.put("description", playlist.description);
                out.put("artist", playlist.artist);
                out.put("trackType", playlist.trackType);
                out.put("source", playlist.source.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("currentIndex", playlist.currentIndex);
                out.put("playbackState", playlist.playbackState.name());
                // Saved in every mode. readPlaylist restores it when its length matches the
                // tracks.
                out.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("album", item.album);
                    track.put("artist", item.artist);
                    track.put("year", item.year);
                    track.put("source", item.source.name());
                    tracks.put(track);
                }
                out.put("items", tracks);
                // MODE_PRIVATE replaces any earlier file of this name.
                Writer writer = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), "UTF-8");
                try {
                    writer.write(out.toString());
                } finally {
                    writer.close();
                }
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from the four resource arrays, replacing each entry whose type is an
     * expandable list by the tracks that list names. A list is an M3U file, bundled or on a server;
     * "#EXTINF:seconds,title" gives the title of the track on the next line.
     */
    public static class PlaylistExpander extends PlaylistBuilder {
        static final String EXPANDABLE_TYPE = "playlist";
        // Bundled lists, which cannot change while the app runs; a list on a server is read anew.
        private static final Map<String, List<AudioItem>> sListCache = new ConcurrentHashMap<String, List<AudioItem>>();

        private enum State {
            PENDING, RUNNING, DONE, CANCELLED
        }

        private final Context context;
        private volatile State state = State.PENDING;

        public PlaylistExpander(Context context, String id, String name) {
            this.context = context;
            this.id = id;
            this.name = name;
        }

        static boolean isExpandable(String type) {
            // Compared ignoring case, so "Playlist" also expands.
            return EXPANDABLE_TYPE.equalsIgnoreCase(type);
        }

        static void clearCache() {
            sListCache.clear();
        }

        private static boolean isRemote(String file) {
            return file.startsWith("http://") || file.startsWith("https://");
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        /**
         * This builder, holding the expanded tracks, or those expanded until a cancel.
         */
        public PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Runs only once. A second call, or a call after cancel, returns the builder as it is.
            if (state != State.PENDING) {
                return this;
            }
            state = State.RUNNING;
            // State is checked per entry, and per line inside readList, so a cancel stops both.
            for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                String track_type = entry(types, i);
                if (!isExpandable(track_type)) {
                    items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), AudioItem.Source.fromType(track_type)));
                    continue;
                }
                List<AudioItem> listed = sListCache.get(files[i]);
                if (listed == null) {
                    try {
                        listed = readList(files[i]);
                    } catch (IOException e) {
                        // A list that cannot be read is skipped and nothing is cached for it. The
                        // remaining entries are still added.
                        e.printStackTrace();
                        continue;
                    }
                    // Only bundled lists are cached. A list on a server is read again on the next
                    // expansion.
                    if (!isRemote(files[i])) {
                        sListCache.put(files[i], listed);
                    }
                }
                // The cached AudioItem objects themselves are added, so playlists built from the
                // same bundled list share them.
                items.addAll(listed);
            }
            // The state becomes DONE only if no cancel came meanwhile.
            if (state == State.RUNNING) {
                state = State.DONE;
            }
            return this;
        }

        /**
         * The tracks of a list: on a server when the file is a URL, else a bundled asset. Relative
         * entries are beside the list.
         */
        private List<AudioItem> readList(String file) throws IOException {
            boolean remote = isRemote(file);
            // Only http and https count as remote. Anything else is opened as an asset path.
            InputStream in = remote ? new URL(file).openStream() : context.getAssets().open(file);
            // Everything up to and including the last slash: "lists/rock.m3u" gives "lists/", and
            // a name without a slash gives "".
            String folder = file.substring(0, file.lastIndexOf('/') + 1);
            List<AudioItem> listed = new ArrayList<AudioItem>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                String line;
                String track_title = null;
                while ((line = reader.readLine()) != null && state == State.RUNNING) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // "#EXTINF:215,Song" gives "Song", and the seconds are not used. Without a
                        // comma there is no title.
                        track_title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        boolean absolute = line.contains("://");
                        // A server list resolves relative entries against its own URL. A bundled
                        // list prefixes its folder, so "a.mp3" in "lists/x.m3u" becomes
                        // "lists/a.mp3".
                        String uri = absolute ? line : remote ? new URL(new URL(file), line).toString() : folder + line;
                        // An entry with a scheme is REMOTE even inside a bundled list.
                        AudioItem.Source track_source = remote || absolute ? AudioItem.Source.REMOTE : AudioItem.Source.ASSET;
                        // Without an #EXTINF title, the entry line itself becomes the title.
                        listed.add(new AudioItem(uri, track_title != null ? track_title : line, "", track_source));
                        // A title applies only to the one track that follows it.
                        track_title = null;
                    }
                }
            } finally {
                reader.close();
            }
            return listed;
        }
    }
}
