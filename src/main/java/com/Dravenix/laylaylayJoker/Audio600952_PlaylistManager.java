/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a saved file's header, checks
 * its age against a limit and only then reads the whole playlist. An expand builds a larger
 * playlist from four string-array resources plus the properties of the current shared playlist,
 * and may save the result afterwards. A save writes the shared playlist to a named file. The last
 * playlist loaded or expanded lives in a static field, and every status change is committed to
 * private shared preferences so other components can query progress through the static helpers.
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

public class Audio600952_PlaylistManager
  extends IntentService
{
  private LocalBroadcastManager broadcaster;
  /**
   * Status of this instance, volatile because onHandleIntent writes it on the worker thread while
   * onDestroy reads it on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Outlives each service instance; set after a successful load or expansion and read by EXPAND
   * and SAVE, so a SAVE before any playlist was stored finds null and ends in ERROR_SAVING.
   */
  private static volatile Playlist sharedPlaylist = null;
  /**
   * Set by a CANCEL request on the main thread and never cleared here, so it stays set for the
   * rest of this instance's life.
   */
  private volatile boolean cancelled;
  /**
   * The current read or write job, replaced by each load and save; kept in a field so the
   * main-thread cancel paths can reach it.
   */
  private volatile Playlist.PlaylistFile playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  
  public Audio600952_PlaylistManager()
  {
    // IntentService uses this string as the name of its worker thread.
    super("Audio600952_PlaylistManager");
  }
  
  static void setSharedPlaylist(Playlist playlist)
  {
    sharedPlaylist = playlist;
  }
  
  static Playlist getSharedPlaylist()
  {
    return sharedPlaylist;
  }
  
  public void onCreate()
  {
    super.onCreate();
    // onCreate runs before any intent is handled, so every broadcast below can rely on this being
    // set.
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  public void onDestroy()
  {
    // A read or write in progress is marked cancelled unless the status is SAVING, which lets a
    // save finish even while the service is being destroyed.
    if ((this.status != PlaylistStatus.SAVING) && 
      (this.playlistLoader != null) && ((this.playlistLoader.isReading()) || (this.playlistLoader.isWriting()))) {
      this.playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
    }
    if ((this.playlistExpander != null) && ((this.playlistExpander.isPending()) || (this.playlistExpander.isRunning()))) {
      this.playlistExpander.cancel();
    }
    super.onDestroy();
  }
  
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // CANCEL must be handled here on the main thread, because onHandleIntent takes queued intents
    // one after another and would reach it only after the running job ended; super still queues
    // it, and that copy does nothing in onHandleIntent.
    if ((intent != null) && 
      ("com.Dravenix.laylaylayJoker.Audio600952.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistLoader != null) {
        this.playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
      }
      if (this.playlistExpander != null) {
        this.playlistExpander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
  protected void onHandleIntent(Intent intent)
  {
    // A null intent carries no action and is dropped.
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ("com.Dravenix.laylaylayJoker.Audio600952.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.Dravenix.laylaylayJoker.PlaylistManager.extra.FILENAME");
      // A missing max-age extra defaults to one day.
      long maxAgeMillis = intent.getLongExtra("com.Dravenix.laylaylayJoker.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
      // A missing or empty file name skips loading and broadcasts ERROR_LOADING with no file name
      // extra.
      if ((fileName != null) && (!"".equals(fileName)))
      {
        Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
        // Cancellation is checked after loading finishes, so even a playlist that loaded in full
        // is discarded and the shared playlist is left unchanged.
        if ((this.cancelled) || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        if (playlist != null)
        {
          if (playlist != null)
          {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction("com.Dravenix.laylaylayJoker.Audio600952.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory("android.intent.category.DEFAULT");
            // The shared playlist is replaced before the broadcast is sent, so receivers that call
            // getSharedPlaylist see the new one.
            sharedPlaylist = playlist;
            loadedIntent.putExtra("com.Dravenix.laylaylayJoker.PlaylistManager.extra.FILENAME", fileName);
            loadedIntent.putExtra("com.Dravenix.laylaylayJoker.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcaster.sendBroadcast(loadedIntent);
          }
        }
        else
        {
          Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction("com.Dravenix.laylaylayJoker.Audio600952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          notLoadedIntent.addCategory("android.intent.category.DEFAULT");
          // The status here is the reason loadPlaylist chose, such as STALE, NOT_FOUND or
          // ERROR_LOADING.
          notLoadedIntent.putExtra("com.Dravenix.laylaylayJoker.PlaylistManager.extra.STATUS", this.status.name());
          notLoadedIntent.putExtra("com.Dravenix.laylaylayJoker.PlaylistManager.extra.FILENAME", fileName);
          this.broadcaster.sendBroadcast(notLoadedIntent);
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
      }
    }
    else if ("com.Dravenix.laylaylayJoker.Audio600952.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist expandedPlaylist = null;
      // Copied to a local so the whole branch works on one playlist even if the static field
      // changes meanwhile.
      Playlist currentPlaylist = sharedPlaylist;
      if (currentPlaylist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = currentPlaylist.id;
      // Each resource id falls back to 0 when its extra is absent, and getStringArray throws
      // Resources.NotFoundException for 0, so callers must supply all four ids.
      int filesResId = intent.getIntExtra("com.Dravenix.laylaylayJoker.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.Dravenix.laylaylayJoker.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.Dravenix.laylaylayJoker.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.Dravenix.laylaylayJoker.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String fileName = intent.getStringExtra("com.Dravenix.laylaylayJoker.PlaylistManager.extra.FILENAME");
      // Saving needs the flag and a non-empty name; a null name passes this test, but savePlaylist
      // then rejects it with ERROR_SAVING.
      boolean saveAfterExpanding = (!"".equals(fileName)) && (intent.getBooleanExtra("com.Dravenix.laylaylayJoker.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
      // A cancel that arrived before expansion starts ends the request with CANCELLED_EXPANDING
      // and the playlist id.
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, currentPlaylist.id);
        return;
      }
      else if (currentPlaylist != null)
      {
        Resources resources = getResources();
        if (resources != null)
        {
          this.playlistExpander = new Playlist.PlaylistExpander(this, currentPlaylist.id, currentPlaylist.name);
          if (this.playlistExpander != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            // The expander receives only an id and a name, so the remaining properties are copied
            // across to carry them into the built playlist.
            this.playlistExpander.type = currentPlaylist.type;
            this.playlistExpander.source = currentPlaylist.source;
            this.playlistExpander.options = currentPlaylist.options;
            this.playlistExpander.metadata = currentPlaylist.metadata;
            this.playlistExpander.shuffleMode = currentPlaylist.shuffleMode;
            expandedPlaylist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      // A cancel that lands during expansion is detected here, after the fact, and the result is
      // thrown away.
      if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expandedPlaylist != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService is told about the playlist the expansion started from, before the shared
        // field is replaced.
        AudioService.onPlaylistExpanded(currentPlaylist);
        if (expandedPlaylist != null)
        {
          Intent expandedIntent = new Intent();
          expandedIntent.setAction("com.Dravenix.laylaylayJoker.Audio600952.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          expandedIntent.addCategory("android.intent.category.DEFAULT");
          sharedPlaylist = expandedPlaylist;
          expandedIntent.putExtra("com.Dravenix.laylaylayJoker.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
          this.broadcaster.sendBroadcast(expandedIntent);
        }
        // The save runs inside the same request, so the status moves on from EXPANDED to SAVING
        // and then to SAVED or ERROR_SAVING.
        if (saveAfterExpanding) {
          savePlaylist(expandedPlaylist, fileName);
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
    }
    else if ("com.Dravenix.laylaylayJoker.Audio600952.PlaylistManager.action.SAVE".equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      String fileName = intent.getStringExtra("com.Dravenix.laylaylayJoker.PlaylistManager.extra.FILENAME");
      // Saves whatever is shared at this moment, which is null if nothing has been loaded or
      // expanded.
      savePlaylist(sharedPlaylist, fileName);
    }
    else if ("com.Dravenix.laylaylayJoker.Audio600952.PlaylistManager.action.CANCEL".equals(action))
    {
      // cancellation is handled in onStartCommand
    }
  }
  
  /**
   * Returns a playlist only when the header reads without failure or cancellation and the file is
   * young enough; otherwise returns null with the status set to the reason. A cancelled read that
   * did not fail leaves the status at LOADING. Example: with the one-day limit of 86,400,000 ms, a
   * file stamped 90,000,000 ms ago gives an age above the limit and ends as STALE.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    Playlist playlist = null;
    this.playlistLoader = new Playlist.PlaylistFile();
    if (this.playlistLoader != null) {
      try
      {
        // The time is read before the header, so the time spent reading does not add to the
        // computed age.
        long now = System.currentTimeMillis();
        this.playlistLoader.readHeader(this, fileName);
        if ((!this.playlistLoader.isCancelled()) && (!this.playlistLoader.hasFailed()))
        {
          // A timestamp in the future gives a negative age, which counts as STALE unless the limit
          // is zero or below.
          long age = now - this.playlistLoader.timestamp;
          // a non-positive maximum age accepts any saved playlist
          if ((maxAgeMillis <= 0L) || (
            (age >= 0L) && (age <= maxAgeMillis)))
          {
            playlist = this.playlistLoader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
          else
          {
            setStatus(PlaylistStatus.STALE);
          }
        }
        else if (this.playlistLoader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException notFound)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  /**
   * Rejects a null playlist or a missing name, otherwise wraps the playlist in a new PlaylistFile
   * stored in playlistLoader and writes it; success broadcasts PLAYLIST_SAVED and an IOException
   * broadcasts an error.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist == null) || (fileName == null) || ("".equals(fileName)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }
    // Set here as well because the expand path arrives with status EXPANDED, and onDestroy checks
    // for SAVING to leave the write alone.
    setStatus(PlaylistStatus.SAVING);
    this.playlistLoader = new Playlist.PlaylistFile(playlist);
    if (this.playlistLoader != null) {
      try
      {
        this.playlistLoader.write(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.Dravenix.laylaylayJoker.Audio600952.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory("android.intent.category.DEFAULT");
        savedIntent.putExtra("com.Dravenix.laylaylayJoker.PlaylistManager.extra.FILENAME", fileName);
        this.broadcaster.sendBroadcast(savedIntent);
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
      }
    }
  }
  
  /**
   * commit writes synchronously, so the static readers see the new status as soon as this returns;
   * it runs on the worker thread, off the main thread.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences preferences = getSharedPreferences("com.Dravenix.laylaylayJoker.Audio600952.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Returns UNKNOWN until setStatus has stored a value in this preferences file.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = contextWrapper.getSharedPreferences("com.Dravenix.laylaylayJoker.Audio600952.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return playlistStatus;
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = readStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = readStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  /**
   * A maximum age of 0 makes loadPlaylist accept a saved playlist of any age, unlike the one-day
   * default used when the extra is missing.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent loadIntent = new Intent("com.Dravenix.laylaylayJoker.Audio600952.PlaylistManager.action.LOAD", null, context, Audio600952_PlaylistManager.class);
    loadIntent.putExtra("com.Dravenix.laylaylayJoker.PlaylistManager.extra.FILENAME", fileName);
    loadIntent.putExtra("com.Dravenix.laylaylayJoker.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return loadIntent;
  }
  
  /**
   * Reports the current status, so callers set it first; the file name and playlist id are added
   * only when non-null, so receivers must check that they are present.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.Dravenix.laylaylayJoker.Audio600952.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory("android.intent.category.DEFAULT");
    errorIntent.putExtra("com.Dravenix.laylaylayJoker.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      errorIntent.putExtra("com.Dravenix.laylaylayJoker.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      errorIntent.putExtra("com.Dravenix.laylaylayJoker.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcaster.sendBroadcast(errorIntent);
  }
  
  /**
   * Every action and broadcast name in this class begins with this prefix, though the extra keys
   * do not.
   */
  public static String getActionPrefix()
  {
    return "com.Dravenix.laylaylayJoker.Audio600952.PlaylistManager.";
  }
}
