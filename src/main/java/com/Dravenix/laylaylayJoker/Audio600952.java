/*
 * Runs a screen that plays a list of audio tracks through a bound playback service and shows the
 * tracks in a recycler list with transport, shuffle and repeat controls. onStart binds the
 * playback service and a cache service and registers three local broadcast receivers, and onStop
 * undoes each of these steps. The list is either built directly from resource arrays or, when
 * expandable, loaded, expanded and saved as a JSON file by a separate playlist manager service;
 * results come back through the manager's shared playlist slot and broadcasts. Service callbacks,
 * broadcasts and button handlers all lead into refreshPlaybackUi and updateTrackList, and into
 * startCacheSync, which runs a background pass once a playlist and both services are present.
 * Context menu actions can also set a track as ringtone, notification or alarm sound after
 * permission checks, and can show a track info dialog filled by background lookups.
 */
package com.Dravenix.laylaylayJoker;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio600952 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuCreateListener {
    private static boolean sEnabled = true;
    /**
     * One checker shared by every instance of the activity; isParentReachable asks it with this
     * activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

    /**
     * Each receiver is non-null exactly while it is registered: onStart creates and registers any
     * that is null, and onStop unregisters and nulls all three, so a repeated onStart cannot
     * register a second copy.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Bar colour from the last toolbar swatch, also painted behind the music controls; it stays 0
     * until a swatch with a colour other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * -1 means not resolved yet; onCreate fills it from the theme once, and the share actions turn
     * it into a display name when there is no track text.
     */
    int themeColor = -1;

    /**
     * Last text given to setTitleText, kept even when no title view exists; it survives recreation
     * through the saved state and is compared with the no_track string to decide whether the title
     * may be overwritten.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set when the playback service connects and cleared only in onDestroy; every use checks it
     * for null.
     */
    private AudioService audioService;
    /**
     * audioServiceBinding is raised before bindService is called, so onStart does not bind a
     * second time while a connection is pending; onStop unbinds when either flag is set and clears
     * both.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private boolean cacheServiceBound;
    private boolean retainingConfig;
    /**
     * True when the track arrays describe a list that the playlist manager must load or expand
     * instead of one built straight from resources; saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * These menu switches start true and are not reassigned in this class; each one gates both
     * adding its context menu entry and acting on it.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Whether the options menu keeps its refresh item; only expandable playlists set it.
     */
    private boolean needRefreshAction;
    /**
     * Set when the refresh animation was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts the animation then, and startRefreshAnimation clears the flag
     * once it can.
     */
    private boolean startProgressPending;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none; it is used once, by whichever
     * of the connection callback and updateTrackList first sees both a playlist and the service.
     */
    private int autoPlayTrack = -1;
    /**
     * When no autoPlayTrack is pending, a true value starts track 0 once playlist and service are
     * both present; it is cleared after use.
     */
    private boolean playOnConnect;

    /**
     * Null until the options menu is built, and whenever the refresh item was removed; the refresh
     * animation helpers treat null as not available yet.
     */
    private MenuItem refreshMenuItem;
    private Playlist playlist;
    private Playlist.PlaylistFile playlistLoader;
    /**
     * startCacheSync only starts a task while this is null, and only onStop cancels and clears it,
     * so at most one sync runs per start of the activity.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Created on the thread that constructs the activity, so posted runnables run on the UI
     * thread; the track info code uses it to touch dialogs from background results.
     */
    private final Handler handler = new Handler();

    /**
     * One toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;
    /**
     * Cached view lookups where null means look the view up again; onStop nulls seekBar and
     * trackTitleView, and the text setters fill the others lazily.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private AudioCacheService audioCacheService;
    /**
     * Accent for active controls and tint for the inactive shuffle and repeat indicators; both
     * keep this initial value until applyToolbarTheme resolves a theme or a swatch accent.
     */
    private int highlightColor = -536870913;
    private int normalColor = -536870913;
    /**
     * Ringtone request (1 ringtone, 2 notification, 3 alarm) and track index waiting for a
     * permission decision; -1 in both means nothing is pending, and every end of the permission
     * flow resets them.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from the podcast preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private boolean blinkVisible = false;
    /**
     * State of the track info dialog: whether it is open, its scroll offset and its section texts;
     * all are written to the saved state so the dialog comes back with the same content after
     * recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info lookup is in flight while the progress dialog is up; null when no lookup is
     * running.
     */
    AudioItem trackInfoItem;
    /**
     * Background lookup for trackInfoItem; cancelled when the progress dialog is cancelled, when
     * cancelTrackInfoLookup runs and in onDestroy.
     */
    BlinkTask infoTask;
    /**
     * URI for which live stream lookups are skipped: onPrepareDialog compares live track URIs with
     * it through hasNewHtml and shows empty info on a match. It is volatile so a write from
     * another thread is seen here.
     */
    volatile String lastBadHtml;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; updateTrackInfoViews and
     * onSaveInstanceState find their views inside it.
     */
    private View trackInfoView;
    /**
     * Rotation of the default display as read in onCreate, -1 if no display was returned.
     */
    private int displayRotation = -1;

    /**
     * Connection for the playback service, bound in onStart and in playTrackAt; on connect it
     * reconciles the shown playlist with the one the service already holds and performs any
     * pending auto play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; audioService can still be null after
            // this line, and each later step checks it.
            audioService = (AudioService) ((AudioBinder) binder).serviceRef.get();
            audioServiceBound = true;
            // Controls are redrawn first so they show the service's current state before any track
            // is started.
            refreshPlaybackUi();
            // Restarts the time blink when the service is already paused on this list, so a
            // reopened screen shows the paused state at once.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }
            if (playlist != null && audioService != null) {
                // A service list with the same identity is adopted, instance and all, so its
                // current index and playback state carry over; a different list stays with the
                // service untouched. With no list or an empty one, the service is given the
                // activity's list.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        // startIndex 0 and auto play off accompany every hand-over of a list to
                        // the service, here and in the other places that do it.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A pending AutoPlayTrack wins over playOnConnect, and both are cleared so the
                // start happens only once. Example: autoPlayTrack 2 plays track 2 and leaves
                // playOnConnect false.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playOnConnect = false;
                } else if (playOnConnect) {
                    playTrackAt(0);
                    playOnConnect = false;
                }
            }
            // The indicators take the persisted modes, and a cache sync starts here if the cache
            // service is already connected and a playlist exists.
            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag drops; audioService keeps its reference until onDestroy.
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Selects the shared cache file and merges this activity's own cache file into it
            // before any sync reads entries.
            audioCacheService = (AudioCacheService) ((AudioBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio600952_cache.dat");
            // The sync needs both services, so whichever connection completes last is the one that
            // actually starts it.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Drops the flag and playlistLoader; audioCacheService itself is not cleared here.
            cacheServiceBound = false;
            playlistLoader = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkHelper blinkController = new BlinkHelper(new Runnable() {
        // Each run flips the current time's visibility: it shows the view when blinkVisible is
        // true and hides it otherwise, then inverts the flag so consecutive runs alternate.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. It reschedules itself only after seeing
     * isPlaying true, so polling ends by itself after a pause or stop, and refreshPlaybackUi posts
     * it again when playback resumes.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the position is unknown; the text falls back to 0:00 and the bar
                    // gets -1, which a SeekBar clamps to its minimum.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activities come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio600952_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen, restores the saved dialog and refresh state, and decides how the playlist
     * is obtained; the services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio600952_activity_title);
        // The transport controls come from a ViewStub; NO_ID as inflated id lets the inflated root
        // keep the id its layout gives it, and a null result hides the stub.
        ViewStub controls_stub = (ViewStub) findViewById(R.id.music_controls);
        if (controls_stub != null) {
            controls_stub.setLayoutResource(R.layout.music_controls);
            controls_stub.setInflatedId(View.NO_ID);
            View layout = controls_stub.inflate();
            if (layout == null) {
                controls_stub.setVisibility(View.GONE);
            }
        }
        // Each control is optional: listeners are attached only to buttons the inflated layout
        // provides, and all of them lead to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // themeColor is resolved only while it still holds the -1 marker.
        if (themeColor == -1) {
            themeColor = ColorUtils.getThemeColor(this);
        }
        boolean restoringTrackInfo;
        // restoringTrackInfo is true when the info dialog was open or a lookup was still pending
        // at save time; it makes the playlist load below pass 0 instead of one day as maximum age.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is written back into the header and into statusText.
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        final Intent intent = getIntent();
        // Only a non-negative extra requests auto play; a missing extra leaves -1.
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        playOnConnect = false;
        // If the manager is already loading or expanding, no new request is started; the running
        // job broadcasts its result to the receiver that onStart registers.
        if (!Audio600952_PlaylistManager.isLoadingOrExpanding(this)) {
            // Otherwise the track arrays decide: an expandable list goes through the manager with
            // a one-day maximum age (24 × 60 × 60 × 1000 = 86,400,000 ms), and a plain list is
            // built from the four resource arrays.
            playlistExpandable = Playlist.loadExpandable(this, R.array.Audio600952_track_types, R.array.Audio600952_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 24L * 60 * 60 * 1000 : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist sets the same key and the class name as id, so a list built here
                // and one expanded by the manager carry identical identifiers.
                builder.key = "Audio600952/playlist_1041984_799988_600952";
                Playlist.PlaylistBuilder resource_builder = builder.fromResources(this, R.array.Audio600952_track_files, R.array.Audio600952_track_titles, R.array.Audio600952_track_descriptions, R.array.Audio600952_track_types);
                resource_builder.source = Playlist.PlaylistSource.AUTOMATIC;
                // The persisted shuffle and repeat modes are applied before the list is built.
                resource_builder.shuffleMode = getShuffleMode();
                resource_builder.repeatMode = getRepeatMode();
                resource_builder.id = getClass().getName();
                playlist = resource_builder.build();
                updateTrackList();
            }
        } else {
            // On a fresh start while the manager is busy, the expandable flag is computed anew;
            // after recreation the saved value is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.loadExpandable(this, R.array.Audio600952_track_types, R.array.Audio600952_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion in progress shows the refresh animation; plain loading does not.
            if (Audio600952_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyToolbarTheme take the accent from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Sets highlightColor from the given accent, or from the toolbar theme's accent when -1 is
     * passed, then derives normalColor through the theme. Play, pause, prev, next, title and both
     * times get the highlight; shuffle and repeat get the normal tint until their update methods
     * mark them active. If the theme attribute resolves to 0, normalColor equals highlightColor.
     */
    private void applyToolbarTheme(int swatch_accent) {
        if (swatch_accent == -1) {
            int toolbar_theme_attr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbar_theme_attr != 0) {
                int toolbar_theme = ThemeUtils.resolveTheme(this, toolbar_theme_attr);
                highlightColor = ThemeUtils.getAccentColor(toolbar_theme);
            }
        } else {
            highlightColor = swatch_accent;
        }
        this.normalColor = highlightColor;
        int toolbar_theme_attr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbar_theme_attr != 0) {
            int toolbar_theme = ThemeUtils.resolveTheme(this, toolbar_theme_attr);
            normalColor = ThemeUtils.getNormalColor(toolbar_theme, highlightColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        TextView track_title = (TextView) findViewById(R.id.track_title);
        if (track_title != null) {
            track_title.setTextColor(highlightColor);
        }
        TextView time_current = (TextView) findViewById(R.id.time_current);
        if (time_current != null) {
            time_current.setTextColor(highlightColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView time_total = (TextView) findViewById(R.id.time_total);
        if (time_total != null) {
            time_total.setTextColor(highlightColor);
        }
    }

    /**
     * Receives the toolbar swatch colours; a bar colour of -1 leaves the controls' background
     * alone, while the accent is always reapplied, -1 again meaning the theme accent.
     */
    @Override
    protected void onToolbarSwatchReady(int bar_color, int swatch_accent) {
        if (bar_color != -1) {
            toolbarColor = bar_color;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(swatch_accent);
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Connects the activity to its services and receivers for the visible period; each step is
     * skipped when an earlier start already did it without a stop in between.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates the
        // service if it is not running.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.Dravenix.laylaylayJoker.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Dravenix.laylaylayJoker.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound separately; its connection callback selects the cache files
        // and may start the cache sync.
        if (!cacheServiceBound) {
            bindService(new Intent("com.Dravenix.laylaylayJoker.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // State, text, position, track and error broadcasts arrive through the local broadcast
        // manager, so only senders in this process reach the receiver.
        if (audioServiceReceiver == null) {
            IntentFilter intent_filter = new IntentFilter("com.Dravenix.laylaylayJoker.broadcast.STATE_CHANGED");
            intent_filter.addAction("com.Dravenix.laylaylayJoker.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intent_filter.addAction("com.Dravenix.laylaylayJoker.broadcast.POSITION_CHANGED");
            intent_filter.addAction("com.Dravenix.laylaylayJoker.broadcast.TRACK_CHANGED");
            intent_filter.addAction("com.Dravenix.laylaylayJoker.broadcast.ERROR");
            intent_filter.addCategory("android.intent.category.DEFAULT");

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intent_filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intent_filter = new IntentFilter("com.Dravenix.laylaylayJoker.SetRingtoneService.RINGTONE_SET");
            intent_filter.addAction("com.Dravenix.laylaylayJoker.SetRingtoneService.ERROR");
            intent_filter.addCategory("android.intent.category.DEFAULT");

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intent_filter);
            }
        }

        // Results of the load, expand and save requests sent to the playlist manager.
        if (playlistManagerReceiver == null) {
            IntentFilter intent_filter = new IntentFilter("com.Dravenix.laylaylayJoker.Audio600952.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent_filter.addAction("com.Dravenix.laylaylayJoker.Audio600952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intent_filter.addAction("com.Dravenix.laylaylayJoker.Audio600952.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent_filter.addAction("com.Dravenix.laylaylayJoker.Audio600952.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent_filter.addAction("com.Dravenix.laylaylayJoker.Audio600952.PlaylistManager.broadcast.ERROR");
            intent_filter.addCategory("android.intent.category.DEFAULT");

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intent_filter);
            }
        }

        // Draws the current state at once when the service was already bound; otherwise the
        // connection callback draws it later.
        refreshPlaybackUi();
    }

    /**
     * Coming back from the stopped state, an expandable list checks the manager's last status:
     * EXPANDED starts a new expansion, SAVED reloads the file allowing one day of age, and any
     * other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio600952_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Scroll position, playback state and current index are stored at every pause;
        // updateTrackList reads the scroll position back.
        savePlaylistState();

        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is written back to its JSON file unless the manager is already saving
        // or expanding it.
        if (playlistExpandable && !Audio600952_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling the sync and nulling the field lets the next start run a fresh sync.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The binding flag counts too, so a bind that never completed is also unbound.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached title view makes refreshPlaybackUi rewrite the title on the next
        // start; the seek bar is looked up again there as well.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // A lookup still running is cancelled so its result cannot try to show a dialog for a
        // destroyed activity; audioService is dropped last.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a recreation for a configuration change; onPause clears the mark again.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Writes the dialog and refresh state that onCreate reads back under the same keys. The
        // scroll offset is taken from the dialog's ScrollView only while the dialog is showing;
        // otherwise it is not written and onCreate defaults it to 0.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager to expand the list from the four resource arrays and then save it to
     * Audio600952_playlist.json. Before the service starts, the manager's shared slot receives a
     * list with key, source, modes and id but no tracks; the receiver later takes the finished
     * list from the same slot on PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Context context_local = getApplicationContext();
        Intent intent = new Intent("com.Dravenix.laylaylayJoker.Audio600952.PlaylistManager.action.EXPAND", null, context_local, Audio600952_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio600952/playlist_1041984_799988_600952";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio600952_PlaylistManager.setSharedPlaylist(builder.build());
        intent.putExtra("com.Dravenix.laylaylayJoker.PlaylistManager.extra.FILES_RES_ID", R.array.Audio600952_track_files);
        intent.putExtra("com.Dravenix.laylaylayJoker.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio600952_track_titles);
        intent.putExtra("com.Dravenix.laylaylayJoker.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio600952_track_descriptions);
        intent.putExtra("com.Dravenix.laylaylayJoker.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio600952_track_types);
        intent.putExtra("com.Dravenix.laylaylayJoker.PlaylistManager.extra.FILENAME", "Audio600952_playlist.json");
        intent.putExtra("com.Dravenix.laylaylayJoker.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The animation runs until PLAYLIST_EXPANDED or an expanding error stops it.
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist, restores the saved scroll position and performs any pending auto
     * play; it does nothing while the recycler view is missing.
     */
    private void updateTrackList() {

        if (recyclerView == null) {
            return;
        }
        startCacheSync();
        // The adapter is created once with this activity as click and context menu listener; later
        // calls only swap the playlist into it.
        if (recyclerView.getAdapter() == null) {

            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio600952);
            recyclerView.setAdapter(adapter);

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex is the first fully visible row stored by savePlaylistState, defaulting to 0.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        int index;
        if (preferences != null) {
            index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            // Auto play starts only when the service is stopped, or paused on a different list,
            // since && binds tighter than ||. Example: paused on this same list, nothing restarts
            // and the paused track is kept; stopped, the requested track starts.
            if (autoPlayTrack >= 0) {
                boolean same_list = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same_list) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending request there is nothing to start, and playOnConnect is left
                // as it is.
                if (!playOnConnect) {
                    return;
                }
                boolean same_list = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same_list) {
                    playTrackAt(0);
                }
            }
            playOnConnect = false;
        }
    }

    @Override
    public final void onItemClicked(int index) {
        // A negative index, such as RecyclerView's NO_POSITION, is ignored.
        if (index < 0) {
            return;
        }

        playTrackAt(index);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Makes index the current track of the local list, hands the whole list to the service and
     * asks it to play that index. Nothing is sent when the adapter has no item there or the
     * service is not connected, though the local index has already moved.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.Dravenix.laylaylayJoker.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling the title view lets refreshPlaybackUi overwrite the title with the new
            // track's.
            trackTitleView = null;
            // If the connection is gone, the same play intent is used to bind again and the UI
            // refresh is left to the connection callback.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Shuffle and repeat modes live in this named file, apart from the per-activity preferences
     * that hold scroll position and playback state.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.Dravenix.laylaylayJoker.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local list, updates the indicator, persists the name
     * under REPEAT_MODE with a synchronous commit and shows the message if one is given; menu
     * choices pass null and show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat_mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat_mode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat_mode;
        }
        updateRepeatButton(repeat_mode);

        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor prefs_editor = preferences.edit();
            if (prefs_editor != null) {
                prefs_editor.putString("REPEAT_MODE", repeat_mode.name());
                prefs_editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the mode to the local list and the service's list and persists it under
     * PLAYLIST_MODE. Turning shuffle on reshuffles the local list, and the service's list only
     * when hasSameTracks says it differs from the local one or when there is no local list.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle_mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffle_mode;
            if (shuffle_mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audio_list = (audioService != null) ? audioService.getPlaylist() : null;
        if (audio_list != null) {
            audio_list.shuffleMode = shuffle_mode;
            if (shuffle_mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !audio_list.hasSameTracks(playlist) : true)) {
                audio_list.shuffle();
            }
        }

        updateShuffleButton(shuffle_mode);

        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor prefs_editor = preferences.edit();
            if (prefs_editor != null) {
                prefs_editor.putString("PLAYLIST_MODE", shuffle_mode.name());
                prefs_editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads the persisted mode name, OFF when none was saved; the fallbacks to the playlist, the
     * service and finally OFF are reached only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getPlayerPreferences();
        Playlist.RepeatMode repeat_mode;
        if (preferences != null) {
            repeat_mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeat_mode = null;
        }
        if (repeat_mode == null) {
            if (playlist != null) {
                repeat_mode = playlist.repeatMode;
            } else if (audioService != null) {
                repeat_mode = audioService.getRepeatModeOrDefault();
            } else {
                repeat_mode = Playlist.RepeatMode.OFF;
            }
        }
        return repeat_mode;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getPlayerPreferences();
        Playlist.ShuffleMode shuffle_mode;
        if (preferences != null) {
            shuffle_mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffle_mode = null;
        }
        if (shuffle_mode == null) {
            if (playlist != null) {
                shuffle_mode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle_mode = audioService.getShuffleModeOrDefault();
            } else {
                shuffle_mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle_mode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (NO_POSITION, -1),
     * together with the playlist's playback state name and current index, in this activity's
     * private preferences.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int first_visible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first_visible == RecyclerView.NO_POSITION) {
                first_visible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first_visible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Keeps the share item as an always-shown action with its icon, or removes it. The refresh
     * item is kept and remembered in refreshMenuItem only when needRefreshAction is set, and an
     * animation requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem share_item = menu.findItem(R.id.share);
            if (share_item != null) {
                share_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share_item != null) {
                    share_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share_item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the submenu entries that match the persisted modes: any shuffle mode other than
        // SEQUENTIAL ticks the on entry, and repeat modes other than ONE_TRACK and ALL_TRACKS tick
        // the off entry.
        MenuItem shuffle_item = menu.findItem(R.id.shuffle_mode);
        if (shuffle_item != null) {
            SubMenu sub_menu = shuffle_item.getSubMenu();
            if (sub_menu != null) {
                MenuItem checked_item = sub_menu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checked_item != null) {
                    checked_item.setChecked(true);
                }
            }
        }
        MenuItem repeat_item = menu.findItem(R.id.repeat_mode);
        if (repeat_item != null) {
            SubMenu sub_menu = repeat_item.getSubMenu();
            if (sub_menu != null) {
                Playlist.RepeatMode repeat_mode = getRepeatMode();
                int checked_id = R.id.repeat_mode_off;
                switch (repeat_mode) {
                    case ONE_TRACK:
                        checked_id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checked_id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checked_item = sub_menu.findItem(checked_id);
                if (checked_item != null) {
                    checked_item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item always answers with the no current track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is stored before expansion starts.
                savePlaylistState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat choices need a playlist; without one the item goes on to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String message = "";
                // Share text prefers the service's track: the listening_to text for its title
                // unless that is the no_track placeholder, then a space and the URI for named
                // items. Otherwise the local current item goes through buildNowPlayingText.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem current_item = audioService.getCurrentItem();
                    if (current_item != null && current_item.isNamed()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + current_item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                // With no text at all, the share uses the listening_to string with the display
                // name of the theme colour.
                String share_text = message.length() == 0
                        ? getString(R.string.listening_to, ColorUtils.getDisplayName(this, themeColor)) : message;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, share_text);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                // Stop is a service command; without a connected service the item still counts as
                // handled.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem track = this.playlist.getItem(index);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a phone radio, matching the check in setAsRingtone.
            if (ringtoneMenuEnabled && hasPhoneRadio()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Dispatches on the group id, always using the item id as track index. Handled groups
        // return true; item id -1 and unknown groups go to the base class.
        int item_id = item.getItemId();
        if (item_id == -1) {
            return super.onContextItemSelected(item);
        }
        int group_id = item.getGroupId();
        // Info takes two steps: the track is remembered and progress dialog 3 opened, and
        // onPrepareDialog for that dialog starts the lookup.
        if (group_id == 6) {
            // Track info
            if (playlist != null) {
                AudioItem track = playlist.getItem(item_id);
                if (track != null) {
                    trackInfoItem = track;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (group_id) {
            // Ringtone, notification and alarm share one path: settings write access first,
            // through requestWriteSettingsPermission and result code 50 in onActivityResult, then
            // storage permission, then setAsRingtone.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, item_id);
                    } else {
                        requestWriteSettingsPermission(1, item_id);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, item_id);
                    } else {
                        requestWriteSettingsPermission(2, item_id);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, item_id);
                    } else {
                        requestWriteSettingsPermission(3, item_id);
                    }
                }
                break;
            case 4:
                // Shares text for the chosen track; a missing playlist or track shows a toast and
                // sends nothing.
                if (shareMenuEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(item_id);
                        if (track != null) {
                            String message = buildNowPlayingText(track);
                            String share_text = message.length() == 0
                                    ? getString(R.string.listening_to, ColorUtils.getDisplayName(this, themeColor)) : message;
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, share_text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            default:
                switch (group_id) {
                    case 11:
                        // Download and play
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(item_id);
                            // Only cacheable tracks that are not live streams can be downloaded;
                            // others are ignored without a message.
                            if (track != null && track.canCache() && !track.source.isLive()) {
                                // The play intent becomes the autoplay PendingIntent for the
                                // download, so it carries what a fresh service start needs: track
                                // index, player type, playlist id, the manager's action prefix,
                                // the title when present, and a second PendingIntent that loads
                                // the playlist file.
                                int request_code = RequestCodes.next();
                                Playlist current_playlist = playlist;
                                String title = track.title;
                                Intent play_intent = new Intent("com.Dravenix.laylaylayJoker.audio.action.PLAY", null, this, AudioService.class);
                                play_intent.putExtra("com.Dravenix.laylaylayJoker.extra.TRACK_INDEX", item_id);
                                play_intent.putExtra("com.Dravenix.laylaylayJoker.extra.PLAYER_TYPE", 0);
                                if (current_playlist != null) {
                                    play_intent.putExtra("com.Dravenix.laylaylayJoker.extra.PLAYLIST_ID", current_playlist.id);
                                }
                                play_intent.putExtra("com.Dravenix.laylaylayJoker.extra.PLAYLIST_MANAGER_PREFIX", Audio600952_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    play_intent.putExtra("com.Dravenix.laylaylayJoker.extra.TITLE", title);
                                }
                                Intent playlist_load_intent = Audio600952_PlaylistManager.createLoadIntent(this, "Audio600952_playlist.json");
                                // Each PendingIntent takes its own code from RequestCodes.next();
                                // with flags 0, an existing PendingIntent with the same code and
                                // an equal intent would otherwise be returned with its old extras.
                                play_intent.putExtra("com.Dravenix.laylaylayJoker.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlist_load_intent, 0));
                                PendingIntent pending_intent = PendingIntent.getService(this, request_code, play_intent, 0);
                                if (pending_intent != null) {
                                    // A connected cache service is called directly; otherwise the
                                    // same request goes out as a DOWNLOAD intent with the URI, the
                                    // autoplay flag and the autoplay intent.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(track.uri, false, true, pending_intent);
                                    } else {
                                        Intent download_intent = new Intent("com.Dravenix.laylaylayJoker.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        download_intent.putExtra("com.Dravenix.laylaylayJoker.extra.FROM_URI", track.uri);
                                        download_intent.putExtra("com.Dravenix.laylaylayJoker.extra.AUTOPLAY", true);
                                        download_intent.putExtra("com.Dravenix.laylaylayJoker.extra.AUTOPLAY_INTENT", pending_intent);
                                        startService(download_intent);
                                    }
                                    getEventKey();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    case 12:
                        // Download only
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(item_id);
                            if (track != null && track.canCache() && !track.source.isLive()) {
                                // Same fallback as above, with autoplay off and nothing to fire
                                // afterwards.
                                if (audioCacheService != null) {
                                    audioCacheService.download(track.uri);
                                } else {
                                    Intent download_intent = new Intent("com.Dravenix.laylaylayJoker.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    download_intent.putExtra("com.Dravenix.laylaylayJoker.extra.FROM_URI", track.uri);
                                    download_intent.putExtra("com.Dravenix.laylaylayJoker.extra.AUTOPLAY", false);
                                    startService(download_intent);
                                }
                            }
                        }
                        break;
                    case 13:
                        // Cancel download
                        if (playlist != null && audioCacheService != null) {
                            AudioItem track = playlist.getItem(item_id);
                            if (track != null) {
                                audioCacheService.cancelDownload(track.uri);
                            }
                        }
                        break;
                    case 14:
                        playTrackAt(item_id);
                        getEventKey();
                        getActivityTitleForAnalytics();
                        break;
                    case 15:
                        playTrackAt(item_id);
                        getEventKey();
                        getActivityTitleForAnalytics();
                        break;
                    case 16:
                        // Pause
                        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isIndexPlayable(item_id)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                        break;
                    case 17:
                        // Stop
                        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isIndexPlayable(item_id)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                        break;
                    case 18:
                        // Seek back to the start
                        if (audioService != null && playlist != null) {
                            // Rewinding touches the player only when this list is playing;
                            // otherwise just the cached progress for the track's URI is reset.
                            // Either change redraws the rows.
                            boolean dirty = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isIndexPlayable(item_id)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seek(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(item_id), 0);
                                }
                                dirty = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(item_id), 0);
                                dirty = true;
                            }
                            if (dirty) {
                                RecyclerView.Adapter recycler_adapter = recyclerView.getAdapter();
                                if (recycler_adapter != null) {
                                    recycler_adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    case 19:
                        // Delete cached file
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(item_id);
                            if (track != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCached(track.uri);
                                } else {
                                    Intent delete_intent = new Intent("com.Dravenix.laylaylayJoker.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    delete_intent.putExtra("com.Dravenix.laylaylayJoker.extra.FROM_URI", track.uri);
                                    startService(delete_intent);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
                break;
        }
        return true;
    }

    /**
     * Records the request, then sets the sound at once when writing to external storage is
     * granted, or asks for the permission. When the system wants a rationale shown, a confirm
     * dialog comes first and only its OK starts the request. The request code is the ringtone type
     * 1 to 3, which onRequestPermissionsResult maps back to a sound type.
     */
    private void ensureStoragePermission(int ringtone_type, int track_index) {
        pendingRingtoneType = ringtone_type;
        pendingTrackIndex = track_index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener on_click = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored pendingRingtoneType serves as request code; it equals
                                // ringtone_type here.
                                ActivityCompat.requestPermissions(Audio600952.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneType);
                                return;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                };
                DialogInterface.OnCancelListener on_cancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, on_click, on_cancel);
                return;
            }
            String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
            ActivityCompat.requestPermissions(this, permissions, ringtone_type);
            return;
        }
        // Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4
        switch (ringtone_type) {
            case 1:
                setAsRingtone(track_index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(track_index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(track_index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Both pending values are cleared after a direct set; the permission paths clear them in
        // their own callbacks.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; dismissing with
     * back or an outside touch goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener on_click, DialogInterface.OnCancelListener on_cancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, on_click)
                .setNegativeButton(android.R.string.cancel, on_click)
                .setOnCancelListener(on_cancel);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int request_code, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from ensureStoragePermission. An empty result array, as after an
        // interrupted request, counts as denied, and the pending values are cleared whatever the
        // outcome, also for codes passed to the base class.
        switch (request_code) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(request_code, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Stores the pending request and explains it in a dialog; OK opens the system screen for
     * modifying system settings for this package with request code 50, which onActivityResult
     * picks up. Declining or cancelling clears the request.
     */
    private void requestWriteSettingsPermission(int ringtone_type, int track_index) {
        pendingRingtoneType = ringtone_type;
        pendingTrackIndex = track_index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener on_click = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permission_intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permission_intent.setData(Uri.parse("package:com.Dravenix.laylaylayJoker"));
                        startActivityForResult(permission_intent, 50);
                        return;
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        };
        DialogInterface.OnCancelListener on_cancel = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, on_click, on_cancel);
    }

    private boolean canWriteSettings() {
        // Below API 23 (M) there is no runtime grant for writing settings, so writing counts as
        // allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Called when a lookup finishes, possibly off the UI thread. It marks the lookup finished at
     * once, then on the UI thread closes progress dialog 3, fills the info fields and opens dialog
     * 2.
     */
    void showTrackInfoDialog(final AudioItem track, final StreamInfo streamInfo) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // Non-empty stream info puts the stream title under the track title after a
                    // blank line, and fills a status block with listener counts and bitrate, one
                    // item per line. Example: track Radio and stream title News give Radio, two
                    // line separators, then News.
                    if ((streamInfo != null) && (streamInfo != StreamInfo.empty())) {
                        String newline = System.getProperty("line.separator");
                        if (streamInfo.getStreamTitle().length() > 0) {
                            trackInfoTitle = track.title + newline + newline + streamInfo.getStreamTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }
                        String status_text = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast = status_text + newline + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.listenerCapacity) + newline + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newline + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newline + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared, so their sections are hidden; the
                    // description comes from the track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    updateTrackInfoViews();
                    showDialog(2);
                    hasNewHtml(track.uri);
                }
            });
        }
    }

    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept so updateTrackInfoViews and onSaveInstanceState can
                // reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                // Both ways of closing clear showingTrackInfo, so a recreation
                                // does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;

            case 3:
                ProgressDialog progress_dialog = new ProgressDialog(this);
                dialog = progress_dialog;
                progress_dialog.setMessage(getString(R.string.getting_track_info));
                progress_dialog.setIndeterminate(true);
                progress_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress stops the lookup and forgets the track, so no
                        // late result opens dialog 2.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            updateTrackInfoViews();
        } else if (id == 3) {
            final AudioItem track = this.trackInfoItem;
            if (track != null) {
                if (track.source.isLive()) {
                    if (hasNewHtml(track.uri)) {
                        this.trackInfoItem = track;
                        ShoutcastInfoTask shoutcast_task = new ShoutcastInfoTask(new Audio600952_StreamInfoCallback(this, track));
                        infoTask = shoutcast_task;
                        shoutcast_task.execute(new String[]{track.uri});
                        return;
                    }
                    showTrackInfoDialog(track, StreamInfo.empty());
                    return;
                }
                this.trackInfoItem = track;
                RemoteInfoHelper remote_info_helper = new RemoteInfoHelper() {
                    @Override
                    public void finished(StreamInfo streamInfo) {
                        showTrackInfoDialog(track, streamInfo);
                    }
                };
                if (track.isAsset()) {
                    LocalAssetInfoTask local_info_task = new LocalAssetInfoTask(remote_info_helper);
                    infoTask = local_info_task;
                    try {
                        String uri = track.uri;
                        String folder = playlist.folder;
                        // Asset paths are relative to the playlist folder when it has one: folder
                        // music and URI a.mp3 give music/a.mp3, while an empty or null folder
                        // gives a.mp3.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        local_info_task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();

                        infoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    showTrackInfoDialog(track, StreamInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask remote_info_task = new RemoteInfoTask(remote_info_helper);
                infoTask = remote_info_task;
                remote_info_task.execute(new String[]{track.uri});
                return;
            }
            // With no remembered track there is nothing to look up, and the progress dialog is
            // removed in a posted runnable, after the current show call returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Fills the info dialog's sections from the trackInfo fields while it is showing, hiding each
     * section whose text is empty.
     */
    void updateTrackInfoViews() {
        if ((showingTrackInfo) && (trackInfoView != null)) {
            TextView text_view = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (text_view != null) {
                // A missing or empty title shows the track_has_no_title text instead of hiding the
                // section.
                String title = trackInfoTitle;
                if ((title != null) && (title.length() > 0)) {
                    text_view.setText(title);
                } else {
                    text_view.setText(getString(R.string.track_has_no_title));
                }
            }
            // Each optional section consists of a heading, a divider line and a text, which are
            // shown or removed together.
            View heading_view = trackInfoView.findViewById(R.id.artist_heading);
            View line_view = trackInfoView.findViewById(R.id.artist_line);
            text_view = (TextView) trackInfoView.findViewById(R.id.artist_text);
            String text = trackInfoArtist;
            if ((text != null) && (text.length() > 0)) {
                if (heading_view != null) {
                    heading_view.setVisibility(View.VISIBLE);
                }
                if (line_view != null) {
                    line_view.setVisibility(View.VISIBLE);
                }
                if (text_view != null) {
                    text_view.setText(text);
                    text_view.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading_view != null) {
                    heading_view.setVisibility(View.GONE);
                }
                if (line_view != null) {
                    line_view.setVisibility(View.GONE);
                }
                if (text_view != null) {
                    text_view.setVisibility(View.GONE);
                }
            }
            heading_view = trackInfoView.findViewById(R.id.album_heading);
            line_view = trackInfoView.findViewById(R.id.album_line);
            text_view = (TextView) trackInfoView.findViewById(R.id.album_text);
            text = trackInfoAlbum;
            if ((text != null) && (text.length() > 0)) {
                if (heading_view != null) {
                    heading_view.setVisibility(View.VISIBLE);
                }
                if (line_view != null) {
                    line_view.setVisibility(View.VISIBLE);
                }
                if (text_view != null) {
                    text_view.setText(text);
                    text_view.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading_view != null) {
                    heading_view.setVisibility(View.GONE);
                }
                if (line_view != null) {
                    line_view.setVisibility(View.GONE);
                }
                if (text_view != null) {
                    text_view.setVisibility(View.GONE);
                }
            }
            heading_view = trackInfoView.findViewById(R.id.year_heading);
            line_view = trackInfoView.findViewById(R.id.year_line);
            text_view = (TextView) trackInfoView.findViewById(R.id.year_text);
            text = trackInfoYear;
            if ((text != null) && (text.length() > 0)) {
                if (heading_view != null) {
                    heading_view.setVisibility(View.VISIBLE);
                }
                if (line_view != null) {
                    line_view.setVisibility(View.VISIBLE);
                }
                if (text_view != null) {
                    text_view.setText(text);
                    text_view.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading_view != null) {
                    heading_view.setVisibility(View.GONE);
                }
                if (line_view != null) {
                    line_view.setVisibility(View.GONE);
                }
                if (text_view != null) {
                    text_view.setVisibility(View.GONE);
                }
            }
            View shoutcast_heading_view = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcast_line_view = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcast_text_view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            String shoutcast_text = trackInfoShoutcast;
            if ((shoutcast_text != null) && (shoutcast_text.length() > 0)) {
                if (shoutcast_heading_view != null) {
                    shoutcast_heading_view.setVisibility(View.VISIBLE);
                }
                if (shoutcast_line_view != null) {
                    shoutcast_line_view.setVisibility(View.VISIBLE);
                }
                if (shoutcast_text_view != null) {
                    shoutcast_text_view.setText(shoutcast_text);
                    shoutcast_text_view.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcast_heading_view != null) {
                    shoutcast_heading_view.setVisibility(View.GONE);
                }
                if (shoutcast_line_view != null) {
                    shoutcast_line_view.setVisibility(View.GONE);
                }
                if (shoutcast_text_view != null) {
                    shoutcast_text_view.setVisibility(View.GONE);
                }
            }
            heading_view = trackInfoView.findViewById(R.id.description_heading);
            line_view = trackInfoView.findViewById(R.id.description_line);
            text_view = (TextView) trackInfoView.findViewById(R.id.description_text);
            text = trackInfoDescription;
            if ((text != null) && (text.length() > 0)) {
                if (heading_view != null) {
                    heading_view.setVisibility(View.VISIBLE);
                }
                if (line_view != null) {
                    line_view.setVisibility(View.VISIBLE);
                }
                if (text_view != null) {
                    text_view.setText(text);
                    text_view.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The saved offset is applied in a posted runnable, so the scroll happens
                        // after the new description text has been laid out.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading_view != null) {
                    heading_view.setVisibility(View.GONE);
                }
                if (line_view != null) {
                    line_view.setVisibility(View.GONE);
                }
                if (text_view != null) {
                    text_view.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Stops a running lookup, so that its late result cannot open the info dialog again.
     */
    void cancelTrackInfoLookup() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
    }

    /**
     * A new track info dialog opens scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    @Override
    protected void onActivityResult(int request_code, int result_code, Intent data) {
        if (request_code == 50) {
            if (canWriteSettings()) {
                if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
                    ensureStoragePermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(request_code, result_code, data);
    }

    private boolean hasPhoneRadio() {
        // A missing telephony manager counts as having a radio; only PHONE_TYPE_NONE counts as
        // none.
        TelephonyManager telephony_manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephony_manager == null || telephony_manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index holds a
     * track, the track is not a live stream and, for the ringtone type only, that the device has a
     * phone radio; the first failed check shows its toast. When all pass, SetRingtoneService
     * receives the track, the playlist folder and the type.
     */
    private void setAsRingtone(int track_index, int ringtone_type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(track_index) ? playlist.getItem(track_index) : null;
                if (item != null) {
                    if (!item.source.isLive()) {
                        if (hasPhoneRadio() || ringtone_type != RingtoneManager.TYPE_RINGTONE) {
                            Intent set_intent = new Intent(Audio600952.this, SetRingtoneService.class);
                            set_intent.putExtra("com.Dravenix.laylaylayJoker.SetRingtoneService.AUDIO_ITEM", item);
                            set_intent.putExtra("com.Dravenix.laylaylayJoker.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            set_intent.putExtra("com.Dravenix.laylaylayJoker.SetRingtoneService.RINGTONE_TYPE", ringtone_type);
                            startService(set_intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtone_type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtone_type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names the three RingtoneManager types; any other value throws, and every caller in this
     * class passes one of the three.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Builds share text for a track: the title followed by album, artist and year in parentheses
     * when present, in that order and comma separated, plus the URI for named items; without a
     * title only the URI is used. Example: title Song, album LP, no artist, year 1999 gives Song
     * (LP, 1999). The result is always wrapped in the listening_to string, even for a null track.
     */
    private String buildNowPlayingText(AudioItem track) {
        String accumulator = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean has_album = (album != null) && (album.length() > 0);
                boolean has_artist = (artist != null) && (artist.length() > 0);
                boolean has_year = (year != null) && (year.length() > 0);
                if (has_album || has_artist || has_year) {
                    StringBuilder params = new StringBuilder(title + " (");
                    if (has_album) {
                        params.append(album);
                        if (has_artist) {
                            params.append(", ");
                            params.append(artist);
                        }
                        if (has_year) {
                            params.append(", ");
                            params.append(year);
                        }
                    } else if (has_artist) {
                        params.append(artist);
                        if (has_year) {
                            params.append(", ");
                            params.append(year);
                        }
                    } else if (has_year) {
                        params.append(year);
                    }
                    params.append(")");
                    title = params.toString();
                }
                if (track.isNamed()) {
                    accumulator = (title.length() > 0 ? title + " " : title) + track.uri;
                } else {
                    accumulator = title;
                }
            } else {
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    accumulator = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, accumulator);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands the local list to the service and plays its current index,
                    // or index 0 when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent play_intent = new Intent(audioService.getPlayAction(), null, Audio600952.this, audioService.getClass());
                    int track_index = playlist != null ? playlist.getCurrentIndex() : 0;
                    play_intent.putExtra("com.Dravenix.laylaylayJoker.extra.TRACK_INDEX", track_index);
                    play_intent.putExtra("com.Dravenix.laylaylayJoker.extra.PLAYER_TYPE", 0);
                    startService(play_intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Audio600952.this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio600952.this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, Audio600952.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, Audio600952.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes with a toast naming the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view to show progress, or records the request for
     * onCreateOptionsMenu when the item is not available yet.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
            return;
        }
        startProgressPending = true;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * Redraws seek bar, times, title and buttons from the service. When the service holds this
     * list, the bar is enabled with the track's duration and position, the title is rewritten when
     * the title view was dropped or no text or the placeholder is showing, and polling restarts if
     * playing. Otherwise every control shows the stopped state and the rows are redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTitleText(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every call; a drag seeks the service only while it
                // still holds this list, but the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seek(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                        // Nothing to do
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                        // Nothing to do
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTitleText(getString(R.string.no_track));
            resetBlink();
            RecyclerView.Adapter recycler_adapter = recyclerView.getAdapter();
            if (recycler_adapter != null) {
                recycler_adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * True when the service's list is the same playlist as the one shown; several actions and
     * every playback broadcast depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Asks the manager to load the JSON file, passing max_age_allowed in milliseconds;
     * PlaylistManagerReceiver handles the LOADED or NOT_LOADED answer.
     */
    private void loadPlaylist(long max_age_allowed) {
        Intent intent = new Intent("com.Dravenix.laylaylayJoker.Audio600952.PlaylistManager.action.LOAD", null, this, Audio600952_PlaylistManager.class);
        intent.putExtra("com.Dravenix.laylaylayJoker.PlaylistManager.extra.FILENAME", "Audio600952_playlist.json");
        intent.putExtra("com.Dravenix.laylaylayJoker.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age_allowed);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.Dravenix.laylaylayJoker.Audio600952.PlaylistManager.action.SAVE", null, this, Audio600952_PlaylistManager.class);
        intent.putExtra("com.Dravenix.laylaylayJoker.PlaylistManager.extra.FILENAME", "Audio600952_playlist.json");
        // The list is published in the manager's shared slot before the save request starts.
        Audio600952_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * When both buttons exist exactly one is visible: pause only while playing and the service
     * holds this list. Example: another list playing still shows play here.
     */
    private void updatePlayPauseButtons(boolean is_playing) {
        boolean controlling_displayed_playback = is_playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (controlling_displayed_playback) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (controlling_displayed_playback) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shuffle on tints the indicator with the highlight colour; sequential and any other mode
     * reset the icon and use the normal tint.
     */
    private void updateShuffleButton(Playlist.ShuffleMode shuffle_mode) {
        ImageButton shuffle_button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle_button != null) {
            switch (shuffle_mode) {
                case SEQUENTIAL:
                    shuffle_button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle_button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    shuffle_button.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    shuffle_button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle_button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain icon, both with the highlight
     * tint; OFF shows the plain icon with the normal tint.
     */
    private void updateRepeatButton(Playlist.RepeatMode repeat_mode) {
        ImageView repeat_button = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat_button != null) {
            switch (repeat_mode) {
                case OFF:
                    repeat_button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat_button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    repeat_button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat_button.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeat_button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat_button.setColorFilter(ThemeUtils.getColorAttr(Audio600952.this, R.attr.colorPrimary));
                    repeat_button.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeat_button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat_button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when no title view exists, so the text is still saved and
     * restored.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Stops the blink and forces the time visible, so a stop or resume never leaves it hidden
     * halfway through a blink.
     */
    private void resetBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False without a cache service or with a null or empty path; otherwise asks the file system
     * whether the file exists.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(path).exists();
    }

    /**
     * Once both services are connected and the playlist is there, brings the cache entries in line
     * with the playlist, the files and what is playing.
     */
    private void startCacheSync() {
        if (playlist != null && audioService != null && audioCacheService != null && cacheSyncTask == null) {
            cacheSyncTask = new CacheSyncTask();
            // The task reads the activity's fields through this reference from its background
            // thread.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Hands a freshly loaded or expanded list to the service. If the service holds a list of a
     * different identity, nothing changes and it keeps playing that one. For a same-identity list
     * the current index is carried over and the playback state copied; a service with no list
     * simply receives the new one.
     */
    private void selectPlaylistAfterLoad(Playlist new_playlist) {
        if (this.audioService != null && new_playlist != null) {
            Playlist audio_list = this.audioService.getPlaylist();
            if (audio_list != null) {
                Playlist.clearCache();
                // A list read or expanded anew does not know which of its tracks is playing, even
                // when it holds the same tracks, so the index is carried over unless the service
                // already holds this very list.
                if (audio_list != new_playlist) {
                    if (!audio_list.isSamePlaylist(new_playlist)) {
                        return;
                    }
                    // The old list's index is kept when it still points at the service's current
                    // item; otherwise the item is searched in the new list, first as an item, then
                    // by URI. Example: the playing track moved from index 3 to 5, so 5 becomes
                    // current; setCurrentIndex runs only when isValidIndex accepts the result.
                    int original_index = audio_list.getCurrentIndex();
                    if (original_index == -1 || !AudioItem.isSameTrack(audio_list.getItem(original_index), this.audioService.getCurrentItem())) {
                        AudioItem current_item = this.audioService.getCurrentItem();
                        if (current_item != null) {
                            original_index = new_playlist.indexOf(current_item);
                            if (original_index == -1) {
                                original_index = new_playlist.indexOfUri(current_item.uri);
                            }
                        } else {
                            original_index = -1;
                        }
                    }
                    if (new_playlist.isValidIndex(original_index)) {
                        new_playlist.setCurrentIndex(original_index);
                    }
                }
                new_playlist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(new_playlist);
            this.audioService.startIndex = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Dravenix.laylaylayJoker.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.Dravenix.laylaylayJoker.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's results. A loaded or expanded list replaces the local one with the
     * persisted modes applied, is offered to the service and shown; a failed load falls back to
     * expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean same_playlist;
            Playlist new_list;
            Playlist.RepeatMode repeat_mode;
            Playlist.ShuffleMode shuffle_mode;
            if ("com.Dravenix.laylaylayJoker.Audio600952.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the local list is replaced: true when the service holds no list
                // or the same list as the old local one, and then the new list is handed to the
                // service afterwards.
                same_playlist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null) {
                        same_playlist = true;
                    } else {
                        same_playlist = audioService.getPlaylist().isSamePlaylist(playlist);
                    }
                }

                repeat_mode = getRepeatMode();
                shuffle_mode = getShuffleMode();

                new_list = Audio600952_PlaylistManager.getSharedPlaylist();
                if (new_list != null) {
                    // Persisted shuffle and repeat modes override whatever the loaded list
                    // carried.
                    playlist = new_list;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;
                    selectPlaylistAfterLoad(playlist);
                    updateTrackList();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    // The loaded list is handed back to the manager to be saved.
                    savePlaylist();
                    if (same_playlist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    // Same blink restart as on connect, for a list the service already has paused.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.Dravenix.laylaylayJoker.Audio600952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Without a usable saved file the list is built by expansion instead.
                expandPlaylist();

            } else if ("com.Dravenix.laylaylayJoker.Audio600952.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                same_playlist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null) {
                        same_playlist = true;
                    } else {
                        same_playlist = audioService.getPlaylist().isSamePlaylist(playlist);
                    }
                }

                repeat_mode = getRepeatMode();
                shuffle_mode = getShuffleMode();

                new_list = Audio600952_PlaylistManager.getSharedPlaylist();
                if (new_list != null) {
                    playlist = new_list;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;
                    selectPlaylistAfterLoad(playlist);
                    updateTrackList();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    if (same_playlist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The animation stops even when the shared slot held no list.
                stopRefreshAnimation();
            } else if ("com.Dravenix.laylaylayJoker.Audio600952.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.Dravenix.laylaylayJoker.Audio600952.PlaylistManager.broadcast.ERROR".equals(action)) {

                String status_text = intent.getStringExtra("com.Dravenix.laylaylayJoker.PlaylistManager.extra.STATUS");
                if (status_text != null) {
                    // Only an expanding error changes the screen, by ending the refresh animation;
                    // saving and loading errors leave it as it is.
                    PlaylistStatus status = PlaylistStatus.valueOf(status_text);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to playback broadcasts only while the service holds this list; broadcasts about any
     * other list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.Dravenix.laylaylayJoker.broadcast.STATE_CHANGED".equals(action)) {
                String state_string = intent.getStringExtra("com.Dravenix.laylaylayJoker.extra.STATE");
                // The state extra is parsed as a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(state_string)) {
                    // Preparing already shows the pause button and resets the time, so the
                    // controls respond before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // The seek bar reference may have been nulled by onStop, so it is looked
                        // up again.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // A real title is cleared when playback stops, while the no_track
                        // placeholder stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    case Playing:
                        // A full refresh picks up the new duration and restarts the once-a-second
                        // polling.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after every state change so each row shows the service's state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.Dravenix.laylaylayJoker.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int new_position = intent.getIntExtra("com.Dravenix.laylaylayJoker.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(new_position);
                    setCurrentTimeText(TimeFormat.format(new_position));
                }
            } else if ("com.Dravenix.laylaylayJoker.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String now_playing = intent.getStringExtra("com.Dravenix.laylaylayJoker.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track placeholder; a text arriving while
                // the service is stopped is blanked when the current title is set and is not the
                // placeholder.
                if (now_playing != null && now_playing.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        now_playing = "";
                    }
                } else {
                    now_playing = getString(R.string.no_track);
                }
                setTitleText(now_playing);
            } else if ("com.Dravenix.laylaylayJoker.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.Dravenix.laylaylayJoker.broadcast.ERROR".equals(action)) {
                // Error text replaces the title; a broadcast without a message changes nothing.
                String error_message = intent.getStringExtra("com.Dravenix.laylaylayJoker.extra.ERROR_MESSAGE");
                if (error_message != null) {
                    setTitleText(error_message);
                }
            }
        }
    }

    /**
     * Background pass over the playlist that brings each cache entry in line with the files on
     * disk, the cache preferences and the playing track; it reports whether any entry changed so
     * the rows can be redrawn.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio600952 activity;

        @Override
        protected final Boolean doInBackground(Void[] unused) {
            boolean modified_cache = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean caching_enabled = CachePrefs.isCacheEnabled();
                boolean resume_queued = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays a different list, current_track is a placeholder and
                    // active_track does not matter, since both checks that use it also depend on
                    // active_playlist_sync_required.
                    boolean active_playlist_sync_required = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current_track = active_playlist_sync_required ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int item_count = activity.playlist.size();
                    // The loop checks isCancelled for each item, so cancelling in onStop ends it
                    // early.
                    for (int i = 0; i < item_count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean active_track = item.isSameAs(current_track);
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheitem = activity.audioCacheService.getItem(uri);
                                // An entry flagged as downloaded loses the flag when caching is
                                // off or its file is gone. An entry in DOWNLOADED state without
                                // the flag gets it when caching is on and the file exists, and
                                // falls back to NONE otherwise.
                                if (cacheitem.downloaded) {
                                    if (!caching_enabled || !activity.cachedFileExists(cacheitem.filePath)) {
                                        activity.audioCacheService.setCacheFlag(uri, false);
                                        modified_cache = true;
                                    }
                                } else if (cacheitem.state == CacheItem.Status.DOWNLOADED) {
                                    if (caching_enabled && activity.cachedFileExists(cacheitem.filePath)) {
                                        activity.audioCacheService.setCacheFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    modified_cache = true;
                                }
                                // The state read before this pass decides the next step: queued
                                // downloads resume when auto-download is on and the track is
                                // cacheable and not live, and a PLAYING or STREAMING mark on any
                                // track other than the active one becomes STOPPED.
                                CacheItem.Status pre_sync_state = cacheitem.state;
                                if (resume_queued && pre_sync_state == CacheItem.Status.QUEUED) {
                                    if (item.canCache() && (!item.source.isLive())) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((pre_sync_state == CacheItem.Status.PLAYING || pre_sync_state == CacheItem.Status.STREAMING) && (!active_playlist_sync_required || !active_track)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    modified_cache = true;
                                }
                            }
                            // The active track is marked STREAMING, PLAYING or PAUSED from the
                            // service; when the service is neither playing nor paused, continue
                            // skips marking the cache as changed.
                            if (active_playlist_sync_required && active_track) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                } else {
                                    continue;
                                }
                                modified_cache = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the download flags are reconciled; playback marks are
                    // left alone.
                    int item_count = activity.playlist.size();
                    for (int i = 0; i < item_count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheitem = activity.audioCacheService.getItem(uri);
                                if (cacheitem.downloaded) {
                                    if (!caching_enabled || !activity.cachedFileExists(cacheitem.filePath)) {
                                        activity.audioCacheService.setCacheFlag(uri, false);
                                        modified_cache = true;
                                    }
                                } else if (cacheitem.state == CacheItem.Status.DOWNLOADED) {
                                    if (caching_enabled && activity.cachedFileExists(cacheitem.filePath)) {
                                        activity.audioCacheService.setCacheFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    modified_cache = true;
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(modified_cache);
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            boolean modified_cache = result;
            if (!isCancelled() && modified_cache && activity.recyclerView != null) {
                RecyclerView.Adapter recycler_adapter = activity.recyclerView.getAdapter();
                if (recycler_adapter != null) {
                    recycler_adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
