/*
 * Keeps an in-memory audio cache map, downloads audio URIs into it, and saves or restores it
 * through separate saver, loader and updater services. Requests arrive as start intents or as
 * direct calls on the service, and binding returns an AudioBinder that wraps it. Results come back
 * as local broadcasts to four inner receivers. These update item statuses and send the service's
 * own broadcasts. A static map from cache filename to AudioCacheMap keeps maps across cache
 * switches. Each started download holds the service in the foreground until activeDownloads falls
 * back to zero, and the service then saves if any status changed after the last confirmed save
 * started.
 */
package com.Dravenix.laylaylayJoker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements Cache {
    /**
     * Registered once in onCreate and set back to null in onDestroy; the null check in onCreate
     * keeps it from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Every event this service receives or sends goes through this in-process broadcaster, so none
     * of these broadcasts leave the app's process.
     */
    LocalBroadcastManager localBroadcast;
    /**
     * Name of the cache file the live map belongs to; empty until selectCache or switchCache sets
     * it. It is the default for SAVE_CACHE and LOAD_CACHE, and it is stamped on each download so
     * that results can be matched back to the live map.
     */
    private String currentFilename = "";
    /**
     * A load waiting for the running save to finish; each saver result starts it and clears it,
     * and startLoader also clears it when it starts that same file.
     */
    private String pendingLoadFilename = "";
    /**
     * Set to the current time on each status change and after each load or merge; compared with
     * lastSavedTime in hasChangedSinceSave.
     */
    private long lastChangedTime;
    /**
     * Copied from savingTime only when SAVED arrives for the file being saved, so a cancelled or
     * failed save leaves it unchanged and the next saveIfChanged tries again.
     */
    private long lastSavedTime;
    /**
     * Taken when a save starts, not when it ends. Example: a save starts at 100, a status changes
     * at 150 and SAVED arrives at 200. lastSavedTime becomes 100, and 150 > 100 still counts as
     * changed, so the change made during the save is saved later.
     */
    private long savingTime;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so each progress update rewrites the same notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Filename of the save in flight, or empty when none; startSaver refuses this same name until
     * a saver result for it clears the field.
     */
    private String savingFilename;
    /**
     * Filename of the plain load in flight, or empty; startLoader refuses the same name while it
     * is set.
     */
    private String loadingFilename;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Static, so it is shared by every instance and outlives any single service. It is created
     * lazily by putCache. As a ConcurrentHashMap it cannot hold null values, which is why putCache
     * removes the entry instead of storing null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Receives each status change after the local STATUS_CHANGE broadcast has been sent, when set.
     */
    private Cache.StatusListener externalListener;
    /**
     * Number of downloads that hold the foreground; it is raised only in startDownload and clamped
     * at zero whenever it drops, so an extra end event cannot drive it negative.
     */
    private int activeDownloads;
    /**
     * URIs queued or seen downloading; it is set back to null whenever it empties, so it is always
     * read through isQueued or a null check.
     */
    private Set<String> queuedFiles;
    private AudioCacheUpdaterReceiver updaterReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcast = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; the settings below give a low-importance
        // channel that is hidden on the lock screen and shows no badge, light or vibration. The id
        // "audio_cache" must match the one used in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Replaces a missing map or the shared EMPTY instance with a fresh one, then attaches the
        // status listener, which the constructor is not given.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(cacheListener);
        cache.statusListener = cacheStatusListener;
        if (downloaderReceiver == null) {
            // The filter must list every downloader action that FileDownloaderReceiver handles; an
            // action left out here never reaches it.
            IntentFilter iFilter = new IntentFilter("com.Dravenix.laylaylayJoker.FileDownloader.broadcast.DOWNLOADED");
            iFilter.addAction("com.Dravenix.laylaylayJoker.FileDownloader.broadcast.DOWNLOADING");
            iFilter.addAction("com.Dravenix.laylaylayJoker.FileDownloader.broadcast.PROGRESS");
            iFilter.addAction("com.Dravenix.laylaylayJoker.FileDownloader.broadcast.CANCELLED");
            iFilter.addAction("com.Dravenix.laylaylayJoker.FileDownloader.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcast.registerReceiver(downloaderReceiver, iFilter);
            }
        }
        if (saverReceiver == null) {
            // Saver results are SAVED, CANCELLED and ERROR; savingFilename is reset so that no
            // save counts as in flight.
            IntentFilter iFilter = new IntentFilter("com.Dravenix.laylaylayJoker.AudioCacheSaver.broadcast.SAVED");
            iFilter.addAction("com.Dravenix.laylaylayJoker.AudioCacheSaver.broadcast.CANCELLED");
            iFilter.addAction("com.Dravenix.laylaylayJoker.AudioCacheSaver.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, iFilter);
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            // Loader results, including FILE_NOT_FOUND, which the receiver treats differently for
            // merges and for plain loads.
            IntentFilter iFilter = new IntentFilter("com.Dravenix.laylaylayJoker.AudioCacheLoader.broadcast.LOADED");
            iFilter.addAction("com.Dravenix.laylaylayJoker.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            iFilter.addAction("com.Dravenix.laylaylayJoker.AudioCacheLoader.broadcast.CANCELLED");
            iFilter.addAction("com.Dravenix.laylaylayJoker.AudioCacheLoader.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, iFilter);
                // Reset so that the first startLoader for any file is accepted.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            // Updater results for downloads that finished while a different cache file was
            // current.
            IntentFilter iFilter = new IntentFilter("com.Dravenix.laylaylayJoker.AudioCacheUpdater.broadcast.SAVED");
            iFilter.addAction("com.Dravenix.laylaylayJoker.AudioCacheUpdater.broadcast.CANCELLED");
            iFilter.addAction("com.Dravenix.laylaylayJoker.AudioCacheUpdater.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, iFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.Dravenix.laylaylayJoker.AudioCache.action.START")) {
            // starting the service is all that is needed
        } else if (action.equals("com.Dravenix.laylaylayJoker.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.Dravenix.laylaylayJoker.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current cache file. If both are empty,
            // the name stays empty and startSaver does nothing.
            if ((filename == null ||filename.length() == 0) && currentFilename != null && currentFilename.length()>0)
                    filename = currentFilename;
            boolean onlyIfChanged = intent.getBooleanExtra("com.Dravenix.laylaylayJoker.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped unless a status change has been
            // recorded after the last confirmed save started.
            if (!onlyIfChanged || hasChangedSinceSave())
                saveCache(filename);
        } else if (action.equals("com.Dravenix.laylaylayJoker.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.Dravenix.laylaylayJoker.extra.FILENAME");
            // Same fallback as for saving; startLoader ignores an empty name and a name already
            // being loaded.
            if ((filename == null ||filename.length() == 0) && currentFilename != null && currentFilename.length()>0)
                filename = currentFilename;
            startLoader(filename);
        } else if (action.equals("com.Dravenix.laylaylayJoker.AudioCache.action.SET_ITEM")) {
            // handled elsewhere
        } else if (action.equals("com.Dravenix.laylaylayJoker.AudioCache.action.DOWNLOAD")) {
            // Missing OVERWRITE and AUTOPLAY extras default to false, and a missing
            // AUTOPLAY_INTENT stays null.
            String fromURI = intent.getStringExtra("com.Dravenix.laylaylayJoker.extra.FROM_URI");
            boolean overWrite = intent.getBooleanExtra("com.Dravenix.laylaylayJoker.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.Dravenix.laylaylayJoker.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.Dravenix.laylaylayJoker.extra.AUTOPLAY_INTENT");
            startDownload(fromURI,  overWrite, autoPlay, autoPlayIntent);
        } else if (action.equals("com.Dravenix.laylaylayJoker.AudioCache.action.DELETE")) {
            String fromURI = intent.getStringExtra("com.Dravenix.laylaylayJoker.extra.FROM_URI");
            // The outcome comes back only as DELETED or ERROR broadcasts; the boolean result is
            // dropped here.
            deleteCached(fromURI);
        }
        return START_NOT_STICKY;
    }
    /**
     * Saves the live map under currentFilename only when a status change is newer than the last
     * confirmed save start; startSaver still skips an empty currentFilename or one already being
     * saved.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFilename, cache);
        }
    }
    /**
     * Saves the live map under the given name whether or not anything changed, subject only to the
     * checks in startSaver.
     */
    private void saveCache(String filename) {
        startSaver(filename, cache);
    }
    /**
     * Rejects an empty name, a null map and a name already being saved. Example: two SAVE_CACHE
     * requests for the same file before its SAVED arrives start only one saver. The saver is
     * started through ContextCompat, which uses startForegroundService on API 26 and later.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null  && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);

            // The map is registered under the filename before the saver starts, since the intent
            // passes only the name.
            putCache(filename, cacheMap);

            intent.putExtra("com.Dravenix.laylaylayJoker.extra.FILENAME", filename);
            savingFilename = filename;
            // Start time of this save; it becomes lastSavedTime only if SAVED for this filename
            // arrives.
            savingTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Starts the loader unless the name is empty or already being loaded, and marks the name as
     * loading. A deferred load for the same file is dropped because it is now running.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.Dravenix.laylaylayJoker.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(pendingLoadFilename))
                pendingLoadFilename = "";
        }
    }
    /**
     * Static registry write. An empty or null filename is ignored, and a null map removes the
     * filename's entry instead of storing it.
     */
    public static void putCache(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length()>0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            if (cacheMaps != null) {
                if (cacheMap != null)
                    cacheMaps.put(filename, cacheMap);
                else
                    cacheMaps.remove(filename);
            }
        }
    }
    /**
     * Returns null for an empty name, before any putCache call, or for a name with no registered
     * map.
     */
    public static AudioCacheMap getCache (String filename) {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            result = cacheMaps.get(filename);
        }
        return result;
    }
    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE, so that
     * AudioCacheLoaderReceiver folds it into the live map and deletes it. The request is skipped
     * when the file is flagged as not found or is the current file. filename must not be null,
     * since its length is read first.
     */
    public final void loadAndMerge (String filename) {
        boolean notFound = false;
        if (filename.length() > 0) {
            int filenameLen = filename.length();
            if (filenameLen > 0) {
                SharedPreferences settings = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (settings != null) {
                    // The notfound_ flag is written by markNotFound into private preferences and
                    // survives restarts, so while it is set this method does not ask for that file
                    // again.
                    notFound = settings.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound) {
                if (!filename.equals(currentFilename)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.Dravenix.laylaylayJoker.extra.FILENAME", filename);
                    intent.putExtra("com.Dravenix.laylaylayJoker.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }
    /**
     * Makes filename's map the live one. If no map is registered, a fresh map is created,
     * registered and filled by starting its load. Otherwise the registered map gets this service's
     * listeners and, with andLoad, merge is called on it with the previous live map.
     * currentFilename changes in both cases.
     */
    private void switchCache (String filename, boolean andLoad) {
        AudioCacheMap cacheMap = getCache(filename);
        if (cacheMap == null) {
            cache = new AudioCacheMap(cacheListener);
            cache.statusListener = cacheStatusListener;
            putCache(filename, cache);
            startLoader(filename);
        } else {
            cacheMap.deleteListener = cacheListener;
            cacheMap.statusListener = cacheStatusListener;
            // The identity check keeps a map from being merged with itself when the live map is
            // already the registered one.
            if (andLoad&& cache != null && cacheMap != cache) {
                cacheMap.merge(cache);
            }
            cache = cacheMap;
        }
        currentFilename = filename;
    }
    /**
     * Switches the live cache to another file; the same file is a no-op and filename must not be
     * null. With a current file, the live map is registered and saved under it, then the switch
     * runs without merging, so old entries stay with the old file. With no current file yet, the
     * switch merges, so entries made before any file was chosen carry over. With no live map, it
     * simply switches.
     */
    public final void selectCache (String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                } else {
                    if (currentFilename != null && currentFilename.length() > 0) {
                        putCache(currentFilename, cache);
                        saveCache(currentFilename);
                    } else {
                        switchCache(filename, true);
                        return;
                    }
                }
            }
            switchCache(filename, false);
        }
    }
    /**
     * Both times come from System.currentTimeMillis; lastSavedTime is when the last confirmed save
     * started, and a status change in that same millisecond counts as unchanged.
     */
    private boolean hasChangedSinceSave() {
        // Both times start at 0, so nothing counts as changed until the first status change; after
        // that the map stays changed until a save that started later is confirmed.
        return lastChangedTime > lastSavedTime;
    }
    /**
     * The set is created on first use; adding a URI that is already queued leaves one entry.
     */
    private void addQueued(String filename) {
        if (queuedFiles == null)
            queuedFiles = new ArraySet<String>();
        queuedFiles.add(filename);
    }
    /**
     * False when nothing is queued or the URI is null.
     */
    final boolean isQueued(String fullURI) {
        return (queuedFiles != null && fullURI != null && queuedFiles.contains(fullURI));
    }
    /**
     * Plain download with no overwrite and no autoplay; the result is that of startDownload.
     */
    public final boolean download(String fullURI) {
        return startDownload(fullURI, false, false, null);
    }
    /**
     * Created once on the application context with the "audio_cache" channel. It is ongoing,
     * alerts only once and hides the time, so repeated progress updates stay quiet. Each caller
     * sets its own content text on this shared builder before building.
     */
    private NotificationCompat.Builder getNotificationBuilder () {
        if (notificationBuilder == null)
            notificationBuilder =  new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        return notificationBuilder;
    }
    /**
     * Returns true when the URI is already queued, already cached with its file present (announced
     * by ALREADY_IN_CACHE), or a new download was started. Returns false when there is no live
     * map, the URI is empty, or caching is disabled. Example: calling it twice for one URI starts
     * one download, and the second call returns true straight from the queue check.
     */
    public final boolean startDownload(String fullURI, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        if (isQueued(fullURI))
            return true;

        if (cache == null || fullURI == null || fullURI.length() < 1)
            return false;

        // A cached flag whose file no longer exists falls through and the URI is downloaded again.
        if (! overwrite && cache.isCached(fullURI)) {
            String path = cache.getPath(fullURI);
            if (new File(path).exists()) {
                cache.setStatus(fullURI, CacheItem.Status.READY);
                Intent intent = new Intent();
                intent.setAction("com.Dravenix.laylaylayJoker.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.Dravenix.laylaylayJoker.extra.FROM_URI", fullURI);
                intent.putExtra("com.Dravenix.laylaylayJoker.extra.TO_PATH", path);

                localBroadcast.sendBroadcast(intent);
                return true;
            }
        }

        // Checked after the cached case, so files already in the cache are still reported while
        // caching is off.
        if (! CachePrefs.isCacheEnabled()) {
            return false;
        }

        // The counter is raised only for a download that starts, since only its completion
        // broadcast lowers it again.
        Notification notification = getNotificationBuilder().setContentText("").build();
        activeDownloads += 1;
        // Every download uses the same notification id, so repeated calls update one foreground
        // notification instead of adding new ones.
        startForeground(R.id.audio_download_notification, notification);

        // QUEUED is set before the downloader starts, which lets cancelDownload act on a download
        // that has not yet begun.
        cache.setStatus(fullURI, CacheItem.Status.QUEUED);
        File destDir = new File(cache.getDirectory());
        // The result is not checked; an existing directory is fine.
        destDir.mkdirs();
        // The new path is stored in the entry first and then read back for TO_PATH, so the intent
        // and the entry agree.
        String destPath = cache.createPath(fullURI);
        cache.setPath(fullURI, destPath);
        Intent serviceIntent = new Intent(this, FileDownloader.class);
        serviceIntent.putExtra("com.Dravenix.laylaylayJoker.extra.FROM_URI", fullURI);
        serviceIntent.putExtra("com.Dravenix.laylaylayJoker.extra.TO_PATH", cache.getPath(fullURI));
        serviceIntent.putExtra("com.Dravenix.laylaylayJoker.extra.ACCEPT_HEADER", "audio/*");
        serviceIntent.putExtra("com.Dravenix.laylaylayJoker.extra.AUTOPLAY", autoplay);
        // The receivers compare this with currentFilename when results arrive, to tell whether the
        // download belongs to the map that is live at that point.
        serviceIntent.putExtra("com.Dravenix.laylaylayJoker.extra.AUDIO_CACHE_FILENAME", currentFilename);
        serviceIntent.putExtra("com.Dravenix.laylaylayJoker.extra.TIMESTAMP", System.currentTimeMillis() );
        if (autoplayIntent != null)
            serviceIntent.putExtra("com.Dravenix.laylaylayJoker.extra.AUTOPLAY_INTENT", autoplayIntent);

        serviceIntent.putExtra("com.Dravenix.laylaylayJoker.extra.OVERWRITE", false);
        ArrayList<String> mimeTypeFilter = new ArrayList<String>();
        mimeTypeFilter.add ("text/html");
        serviceIntent.putStringArrayListExtra("com.Dravenix.laylaylayJoker.extra.UNACCEPTABLE_MIME_TYPES", mimeTypeFilter);
        startService(serviceIntent);

        // Queued only after the service is started; from here isQueued makes repeat requests
        // return early.
        addQueued(fullURI);
        return true;
    }
    /**
     * Sends a cancel only for QUEUED or DOWNLOADING items and ignores every other status. The
     * queue and counter are adjusted later, when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String fullURI) {

        if (cache == null || fullURI == null || fullURI.length() < 1)
            return;

        CacheItem.Status status = cache.getStatus(fullURI);
        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
            final Intent intent = new Intent("com.Dravenix.laylaylayJoker.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.Dravenix.laylaylayJoker.extra.FROM_URI", fullURI);
            intent.putExtra("com.Dravenix.laylaylayJoker.extra.TIMESTAMP", System.currentTimeMillis() );
            intent.putExtra("com.Dravenix.laylaylayJoker.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(intent);
        }
    }

    /**
     * Returns false with no map, an empty URI, caching disabled, or an entry not flagged cached.
     * Any cached entry returns true, even when its path is empty and nothing is changed, and even
     * if deleting the file fails; a failure shows only as an ERROR broadcast.
     */
    public final boolean deleteCached(final String fullURI) {
        if (cache == null || fullURI == null || fullURI.length() < 1 || ! CachePrefs.isCacheEnabled()) {
            return false;
        }
        if (cache.isCached(fullURI)) {
            String path = cache.getPath(fullURI);
            if (path != null && path.length () > 0) {
                if (new File(path).exists()) {
                    FileDeleter d = new FileDeleter(new FileDeleter.DeleteListener() {
                        @Override
                        public void onDeleted(boolean deleted) {
                            if (deleted) {
                                // After a successful delete the entry stays in the map, unflagged
                                // and READY, so it can be downloaded again.
                                cache.setCached(fullURI, false);
                                cache.setStatus(fullURI, CacheItem.Status.READY);
                                broadcastDeleted(fullURI, path);
                            } else {
                                broadcastErrorMessage(fullURI, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    d.execute(path);
                } else {
                    // The file is already gone, so only the flags are reset and no DELETED
                    // broadcast is sent.
                    cache.setCached(fullURI, false);
                    cache.setStatus(fullURI, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * With no live map (after onDestroy) this returns CacheItem.empty() instead of null; otherwise
     * it returns whatever the map gives.
     */
    public final CacheItem getItem(String fullURI) {
        CacheItem result = null;
        if (cache != null) {
            result = cache.getItem(fullURI);
        } else
            result = CacheItem.empty();
        return result;
    }
    /**
     * This and the following accessors delegate to the live map; without one they do nothing or
     * return false or "".
     */
    public final boolean hasEntry (String fullURI) {
        boolean result = false;
        if (cache != null) {
            result = cache.hasEntry(fullURI);
        }
        return result;
    }
    public final boolean isCached (String fullURI) {
        boolean result = false;
        if (cache != null) {
            result = cache.isCached(fullURI);
        }
        return result;
    }
    public final void setCacheFlag (String fullURI, boolean flag) {
        if (cache != null) {
            cache.setCached(fullURI, flag);
        }
    }
    public final void setProgress (String fullURI, int progress) {
        if (cache != null) {
            cache.setProgress(fullURI, progress);
        }
    }
    public final void setStatus (String fullURI, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(fullURI, status);
        }
    }
    public final String getPath (String fullURI) {
        String result = "";
        if (cache != null) {
            result = cache.getPath(fullURI);
        }
        return result;
    }

    /**
     * Turns a delete outcome reported by the map into a DELETED broadcast, or into an ERROR
     * broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final  void onDeleted(String fullURI, final String path, final boolean deleted) {
            if (deleted) {
                broadcastDeleted(fullURI, path);
            } else {
                broadcastErrorMessage(fullURI, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    // must be created after cacheListener, which it is given
    AudioCacheMap cache = new AudioCacheMap(cacheListener);
    /**
     * Stamps the change time, broadcasts STATUS_CHANGE with the status name and URI, and then
     * forwards the change to externalListener.
     */
    private Cache.StatusListener cacheStatusListener = new Cache.StatusListener() {
        @Override
        public final void onStatusChanged(String fullURI, CacheItem.Status status) {
            // This stamp is what hasChangedSinceSave compares, so after any status change the next
            // saveIfChanged will save.
            lastChangedTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.Dravenix.laylaylayJoker.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.Dravenix.laylaylayJoker.extra.STATUS", status.name());
            intent.putExtra("com.Dravenix.laylaylayJoker.extra.FILE", fullURI);

            localBroadcast.sendBroadcast(intent);
            if (externalListener != null)
                externalListener.onStatusChanged(fullURI, status);
        }
    };
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before cache is set to null, because startSaver needs the map; a map registered
        // in cacheMaps stays there.
        saveIfChanged();

        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // With the map gone, the delegating accessors become no-ops until a new instance creates
        // one.
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved (Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * DOWNLOADED carries the source URI and the local path; it is sent for downloads into the live
     * map and for updater results alike.
     */
    final void broadcastDownloaded(String fullURI,  String path) {
        Intent intent = new Intent();
        intent.setAction("com.Dravenix.laylaylayJoker.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Dravenix.laylaylayJoker.extra.FROM_URI", fullURI);
        intent.putExtra("com.Dravenix.laylaylayJoker.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(intent);
    }
    /**
     * Sent after a plain load becomes live and after a merge, with the loaded file's name.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Dravenix.laylaylayJoker.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Dravenix.laylaylayJoker.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }
    /**
     * Shared by loader and saver cancellations; the FILENAME extra tells which file it was.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Dravenix.laylaylayJoker.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Dravenix.laylaylayJoker.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }
    /**
     * DELETED is sent from both delete paths: deleteCached's own listener and the map's delete
     * listener.
     */
    final void broadcastDeleted(String fullURI,  String path) {
        Intent intent = new Intent();
        intent.setAction("com.Dravenix.laylaylayJoker.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Dravenix.laylaylayJoker.extra.FROM_URI", fullURI);
        intent.putExtra("com.Dravenix.laylaylayJoker.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Uses the same ERROR action as broadcastErrorMessage, but with no message and an empty FILE,
     * so receivers cannot tie it to an item.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.Dravenix.laylaylayJoker.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Dravenix.laylaylayJoker.extra.FILE", "");
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fullURI, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.Dravenix.laylaylayJoker.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Dravenix.laylaylayJoker.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.Dravenix.laylaylayJoker.extra.FILE", fullURI);
        localBroadcast.sendBroadcast(intent);
    }
    /**
     * Static so it needs only a context; apply writes the flag in the background without blocking.
     * An empty or null name is ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor prefs = settings.edit();
                if (prefs != null) {
                    prefs.putBoolean("notfound_" + filename, true);
                    prefs.apply();
                }
            }
        }
    }

    /**
     * Downloader results are applied when they belong to the current cache file or when the
     * current map already has an entry for the URI. Everything else is ignored, except that
     * DOWNLOADED is passed on to the updater and that CANCELLED or ERROR ends a download queued
     * here.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.Dravenix.laylaylayJoker.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = audioCacheFilename != null
                    && audioCacheFilename.equals(currentFilename);
            // DOWNLOADING is applied when the result matches the live map. It sets the status,
            // queues the URI even if this instance did not start it, and is re-sent as this
            // service's own DOWNLOADING with the target path.
            if ("com.Dravenix.laylaylayJoker.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fullURI = intent.getStringExtra("com.Dravenix.laylaylayJoker.extra.FROM_URI");
                if (fullURI != null && fullURI.length() > 0 && (isCurrent || cache.hasEntry(fullURI))) {
                    String path = intent.getStringExtra("com.Dravenix.laylaylayJoker.extra.TO_PATH");
                    cache.setStatus(fullURI, CacheItem.Status.DOWNLOADING);
                    addQueued(fullURI);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.Dravenix.laylaylayJoker.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.Dravenix.laylaylayJoker.extra.FROM_URI", fullURI);
                    broadcastIntent.putExtra("com.Dravenix.laylaylayJoker.extra.TO_PATH", path);
                    localBroadcast.sendBroadcast(broadcastIntent);
                }
            }
            // DOWNLOADED for the live map flags the entry cached and DOWNLOADED, fires the
            // autoplay intent if asked, removes the URI from the queue, broadcasts it, and ends
            // the download's hold on the foreground.
            if ("com.Dravenix.laylaylayJoker.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String fullURI = intent.getStringExtra("com.Dravenix.laylaylayJoker.extra.FROM_URI");
                if (fullURI != null && fullURI.length() > 0) {
                    if (isCurrent || cache.hasEntry(fullURI)) {
                        String path = intent.getStringExtra("com.Dravenix.laylaylayJoker.extra.TO_PATH");
                        cache.setCached(fullURI, true);
                        cache.setStatus(fullURI, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.Dravenix.laylaylayJoker.extra.AUTOPLAY",false);
                        if (autoplay) {
                            PendingIntent autoplayPendingIntent = intent.getParcelableExtra("com.Dravenix.laylaylayJoker.extra.AUTOPLAY_INTENT");
                            if (autoplayPendingIntent != null) {
                                try {
                                    // A cancelled PendingIntent throws CanceledException, which is
                                    // ignored, so the download result is still recorded.
                                    autoplayPendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before the queue removal below, because afterwards isQueued would
                        // be false for this URI.
                        boolean wasActive = (isCurrent || isQueued(fullURI));
                        if (queuedFiles != null) {
                            queuedFiles.remove(fullURI);
                            if (queuedFiles.isEmpty())
                                queuedFiles = null;
                        }
                        broadcastDownloaded(fullURI, path);
                        if (wasActive) {
                            activeDownloads--;
                            // When the last download ends, the live map is saved if it changed,
                            // and stopForeground(true) also removes the notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This can run after the branch above when the URI also has an entry in the
                    // live map, so both the live map and the other file get the result.
                    if (! isCurrent) {
                        // the download belongs to another cache file: let the updater record it there
                        String path = intent.getStringExtra("com.Dravenix.laylaylayJoker.extra.TO_PATH");
                        // All three values must be non-empty before the updater is started.
                        if (audioCacheFilename != null && ! audioCacheFilename.isEmpty()
                                && fullURI != null && ! fullURI.isEmpty()
                                && path != null && ! path.isEmpty()) {
                            final Intent updaterIntent = new Intent("com.Dravenix.laylaylayJoker.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // The original extras, including AUTOPLAY and AUTOPLAY_INTENT, are
                            // copied first, so the updater's SAVED can carry them back to
                            // AudioCacheUpdaterReceiver.
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.Dravenix.laylaylayJoker.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updaterIntent.putExtra("com.Dravenix.laylaylayJoker.extra.KEY", fullURI);
                            updaterIntent.putExtra("com.Dravenix.laylaylayJoker.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.Dravenix.laylaylayJoker.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fullURI = intent.getStringExtra("com.Dravenix.laylaylayJoker.extra.FROM_URI");
                if (fullURI != null && fullURI.length() > 0) {
                    if (isCurrent || cache.hasEntry(fullURI)) {
                        // Missing byte counts default to 0; the values only feed the progress
                        // notification.
                        long progress = intent.getLongExtra("com.Dravenix.laylaylayJoker.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.Dravenix.laylaylayJoker.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.Dravenix.laylaylayJoker.extra.TO_PATH");
                        String filename = "";
                        if (path != null) {
                            // Takes the part after the last '/', falling back to '\\'. Example:
                            // "/files/audio/song.mp3" gives "song.mp3", and a path with no
                            // separator is shown whole.
                            int idx = path.lastIndexOf('/');
                            if (idx < 0)
                                idx = path.lastIndexOf('\\');
                            if (idx >= 0)
                                filename = path.substring(idx + 1);
                            else
                                filename = path;
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int)total, (int)progress, false)
                                .build();
                        // Same id as startForeground, so the foreground notification is updated in
                        // place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.Dravenix.laylaylayJoker.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String fullURI = intent.getStringExtra("com.Dravenix.laylaylayJoker.extra.FROM_URI");
                if (fullURI != null && fullURI.length() > 0) {
                    if (isCurrent || cache.hasEntry(fullURI)) {
                        // Only the live map records the cancellation; the queue and counter are
                        // handled separately below.
                        cache.setStatus(fullURI, CacheItem.Status.CANCELLED);
                    }
                    // A download queued here ends even when the cache was switched meanwhile.
                    if (isCurrent || isQueued(fullURI)) {
                        if (queuedFiles != null) {
                            queuedFiles.remove(fullURI);
                            if (queuedFiles.isEmpty())
                                queuedFiles = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.Dravenix.laylaylayJoker.FileDownloader.broadcast.ERROR".equals(action)) {

                String fullURI = intent.getStringExtra("com.Dravenix.laylaylayJoker.extra.FROM_URI");
                if (fullURI != null && fullURI.length() > 0) {
                    // Applies to the live map only: the status becomes ERROR, and the downloader's
                    // message is forwarded if present, otherwise a generic ERROR with an empty
                    // FILE is sent.
                    if (isCurrent || cache.hasEntry(fullURI)) {
                        cache.setStatus(fullURI, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.Dravenix.laylaylayJoker.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent messageIntent = new Intent();
                            messageIntent.setAction("com.Dravenix.laylaylayJoker.AudioCache.broadcast.ERROR");
                            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            messageIntent.putExtra("com.Dravenix.laylaylayJoker.extra.ERROR_MESSAGE", errorMessage);
                            messageIntent.putExtra("com.Dravenix.laylaylayJoker.extra.FILE", fullURI);
                            localBroadcast.sendBroadcast(messageIntent);
                        }  else {
                            broadcastError();
                        }
                    }
                    // Same queue and counter handling as CANCELLED, so a failed download also
                    // releases the foreground hold.
                    if (isCurrent || isQueued(fullURI)) {
                        if (queuedFiles != null) {
                            queuedFiles.remove(fullURI);
                            if (queuedFiles.isEmpty())
                                queuedFiles = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    /**
     * Handles loader results. Those with MERGE_AND_DELETE come from loadAndMerge; the others come
     * from startLoader or LOAD_CACHE.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Dravenix.laylaylayJoker.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.Dravenix.laylaylayJoker.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.Dravenix.laylaylayJoker.extra.MERGE_AND_DELETE", false);
                    // Example: the current file is a.cache and loadAndMerge("b.cache") was called.
                    // When LOADED arrives, merge is called on b's registered map with a's map, and
                    // b's map becomes the live map and is registered under a.cache. b.cache is
                    // then deleted, flagged not found and removed from cacheMaps.
                    if (mergeAndDelete) {
                        // merge the loaded cache into the current one, then drop its file
                        boolean deleted = false;
                        // Nothing happens if the loaded file has become current or no map is
                        // registered for it; in those cases LOADED is not re-broadcast.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap otherCache = getCache(filename);
                            if (otherCache != null) {
                                if (otherCache != null) {
                                    otherCache.deleteListener = cacheListener;
                                    otherCache.statusListener = cacheStatusListener;
                                    if (otherCache != cache && cache != null)
                                        otherCache.merge(cache);
                                    cache = otherCache;
                                    putCache(currentFilename, cache);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the outcome of the delete is ignored.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleter d = new FileDeleter(new FileDeleter.DeleteListener() {
                                        @Override
                                        public void onDeleted(boolean deleted) {
                                        }
                                    });
                                    d.execute(path);
                                }
                                // Flagged whether or not the file existed, so loadAndMerge will
                                // not request this file again.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                deleted = true;
                            }
                        }
                        if (deleted) {
                            // Marks the merged map as changed, so the next saveIfChanged stores it
                            // under the current file.
                            lastChangedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load is applied only if its file is still current; switchCache
                        // with andLoad calls merge on the loaded map with the live map before the
                        // loaded map becomes live.
                        if (filename.equals(currentFilename)) {
                            switchCache(filename, true);
                            if (filename.equals(pendingLoadFilename))
                                pendingLoadFilename = "";
                            lastChangedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.Dravenix.laylaylayJoker.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.Dravenix.laylaylayJoker.extra.FILENAME");
                // Cancellations for a file other than the one being loaded are ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.Dravenix.laylaylayJoker.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.Dravenix.laylaylayJoker.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.Dravenix.laylaylayJoker.extra.MERGE_AND_DELETE", false);
                // A missing merge source is only flagged so it is not requested again, while a
                // missing plain load is reported as a generic ERROR and frees loadingFilename.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.Dravenix.laylaylayJoker.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.Dravenix.laylaylayJoker.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.Dravenix.laylaylayJoker.extra.MERGE_AND_DELETE", false);
                // Errors during a merge are not reported; the file stays unflagged, so
                // loadAndMerge may request it again.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }
    /**
     * Accepts results only for the file being saved. Each outcome clears savingFilename and then
     * starts any deferred load, so a deferred load starts only after the save has ended, whatever
     * the outcome.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Dravenix.laylaylayJoker.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.Dravenix.laylaylayJoker.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a confirmed save moves lastSavedTime, and it takes the save's start
                    // time, not the time SAVED arrives.
                    lastSavedTime = savingTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.Dravenix.laylaylayJoker.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.Dravenix.laylaylayJoker.extra.FILENAME", filename);
                    localBroadcast.sendBroadcast(savedIntent);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.Dravenix.laylaylayJoker.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.Dravenix.laylaylayJoker.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.Dravenix.laylaylayJoker.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.Dravenix.laylaylayJoker.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }
    /**
     * Handles updater results for downloads recorded into a cache file that was not live at
     * completion. SAVED fires autoplay if asked and always broadcasts DOWNLOADED. For a URI queued
     * here, it also ends the download's foreground hold.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Dravenix.laylaylayJoker.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.Dravenix.laylaylayJoker.extra.KEY");
                if  (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.Dravenix.laylaylayJoker.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.Dravenix.laylaylayJoker.extra.AUTOPLAY",false);
                    if (autoplay) {
                        PendingIntent autoplayPendingIntent = intent.getParcelableExtra("com.Dravenix.laylaylayJoker.extra.AUTOPLAY_INTENT");
                        if (autoplayPendingIntent != null) {
                            try {
                                autoplayPendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only downloads queued by this instance count toward activeDownloads, so only
                    // those lower it.
                    boolean wasActive = isQueued(key);
                    if (wasActive) {
                        if (queuedFiles != null) {
                            queuedFiles.remove(key);
                            if (queuedFiles.isEmpty())
                                queuedFiles = null;
                        }

                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.Dravenix.laylaylayJoker.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancel and error results send no broadcast; they only release a queued download
                // from the queue and the counter.
                String key = intent.getStringExtra("com.Dravenix.laylaylayJoker.extra.KEY");
                if  (key != null && key.length() > 0) {
                    if (isQueued(key)) {
                        if (queuedFiles != null) {
                            queuedFiles.remove(key);
                            if (queuedFiles.isEmpty())
                            queuedFiles = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.Dravenix.laylaylayJoker.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.Dravenix.laylaylayJoker.extra.KEY");
                if  (key != null && key.length() > 0) {
                    // Same release as for CANCELLED; once the counter reaches zero, the live map
                    // is saved if it changed and the service leaves the foreground.
                    if (isQueued(key)) {
                        if (queuedFiles != null) {
                            queuedFiles.remove(key);
                            if (queuedFiles.isEmpty())
                                queuedFiles = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
