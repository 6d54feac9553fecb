/*
 * Shows one fixed list of audio tracks with play, pause, seek, skip, shuffle and repeat controls,
 * while AudioService does the playback and AudioCacheService holds download state. onCreate builds
 * the list from resource arrays, or asks Audio163720_PlaylistManager to load or expand it, and
 * that service answers with broadcasts that PlaylistManagerReceiver turns into a new playlist
 * field. onStart binds both services and registers four receivers, and onStop undoes them, so the
 * service fields can be null and their uses check for it. Shuffle and repeat modes persist in
 * shared preferences, and CacheSyncTask matches each row's cache state to the player off the main
 * thread.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import android.Manifest;
import android.app.Dialog;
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

import com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioService.PlaybackState;
import com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.CacheItem.CacheState;
import com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Playlist.AdvanceReason;
import com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Playlist.PlaylistExpander;
import com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Playlist.PlaylistSource;
import com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Playlist.RepeatMode;
import com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, row click and row context menu listener; refreshPlaylistView
 * passes it three times to the PlaylistAdapter it creates, so row taps reach onItemClick and long
 * presses reach onCreateContextMenu.
 */
public class Audio163720 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean sFirstRun = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.AppChecker parentChecker = new AndromoActivity.AppChecker();
    /**
     * Background colour from the toolbar swatch, painted onto the music controls bar by
     * onToolbarSwatchReady; -1 there leaves the bar unchanged.
     */
    private int toolbarColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set when playerConnection reports the bound service and set to null in onDestroy; until
     * binding completes it is null, which is why every caller tests it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set by cacheConnection; while it is null syncCache starts no pass, and the context menu
     * cache actions fall back to sending intents to the cache service.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Non-null exactly while a sync pass is running; cleared by the task itself in onPostExecute,
     * or by onStop when it cancels the pass.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Records that syncCache was called during a running pass, so that onPostExecute starts
     * exactly one more pass instead of dropping the request; several calls while busy still lead
     * to a single extra pass.
     */
    boolean cacheSyncPending;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, saved from the live ScrollView in
     * onSaveInstanceState and applied again in onPrepareDialog, so a rotation keeps the reading
     * position.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the content of dialog 2; hideTrackInfoDialog fills them,
     * onPrepareDialog shows each non-empty one, and they travel through the instance state bundle
     * so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being loaded behind progress dialog 3; non-null means a load is pending.
     * It is saved under GettingTrackInfo, and a restored value makes onCreate reload the playlist
     * at once.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    BaseMetadataTask trackInfoTask;
    /**
     * Volatile because metadata callbacks may touch it from another thread; hasNewErrorHtml
     * compares against it, and it is carried across recreation in the bundle.
     */
    volatile String lastErrorHtml;
    /**
     * True when Playlist.isExpandable says the track resources need the playlist manager service;
     * then the list comes from LOAD or EXPAND broadcasts, onStop saves it, and onRestart reloads
     * it.
     */
    private boolean playlistExpandable;
    /**
     * True only after a create without saved state; the first of onServiceConnected and
     * refreshPlaylistView that has both a playlist and the service decides whether to start track
     * 0 and then clears it.
     */
    private boolean pendingRefresh;
    /**
     * Non-null only while the inflated options menu still contains the refresh item;
     * startRefreshAnimation and stopRefreshAnimation act on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation that was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts it once the item is found, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; set for
     * expandable playlists and restored from the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be on screen; its OK button and cancel clear it, and a
     * restored true value makes onCreate reload the playlist immediately.
     */
    boolean showingTrackInfo;

    /**
     * Receives the player service binding requested in onStart and in playTrackAt, and reconciles
     * the local playlist with whatever the service already holds.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service instance through serviceRef, so the service runs in
            // this process and its methods are called directly rather than through intents.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs first so the seek bar, times and play or pause buttons reflect the service
            // state as soon as it is known.
            updateSeekBar();
            // A service already paused when the activity connects gets the blinking current time,
            // the same cue the Paused broadcast gives.
            if (audioService.getState() == PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already plays a list matching ours, the activity adopts the
                    // service's own Playlist object and gives it to the adapter, so rows show the
                    // service's current index and later changes on either side touch the same
                    // object.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // The pair startIndex = 0 and setAutoStart(false) is set at each point
                        // where the activity gives or adopts a playlist for the service.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Service has no playlist yet
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // pendingRefresh is true only after a fresh create. Whichever of this callback and
                // refreshPlaylistView first sees both a playlist and the service consumes it. Both
                // play track 0 only when the service is stopped or paused on another list.
                if (pendingRefresh) {
                    boolean sameAsService = playlist.matches(audioService.getPlaylist());
                    // Worked cases: service stopped gives track 0; service paused on another list
                    // gives track 0; service paused on this list, or playing anything, is left
                    // untouched so returning to the screen does not restart playback.
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !sameAsService)) {
                        playTrackAt(0);
                    }
                    pendingRefresh = false;
                }
            }
            // Indicators are redrawn from the stored preferences now that the service is known,
            // after applyToolbarColors has given both a neutral tint.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService field keeps its last value until
            // onDestroy.
            serviceBound = false;
        }

    };

    /**
     * Receives the cache service binding from onStart and starts the first cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // The cache is requested under this activity's own file name before syncing, so the
            // pass works against this screen's cache entries; audioCacheService must already be
            // set, because syncCache does nothing while it is null.
            audioCacheService.requestCache("Audio163720_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // The flag is also cleared so onStart binds again next time.
            cacheTask = null;
        }
    };

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Ticks while playback is paused: each tick shows or hides the current time and flips blinkOn.
     * From blinkOn false the first tick hides the time, the second shows it, and so on; onStop and
     * the Stopped, Preparing and Playing states stop it and force the time visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Polls the service position once a second and reposts itself only while the service is
     * playing, so pausing or stopping ends the loop; updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    // A position of -1 means the service has none to report, so the time text
                    // falls back to 0:00.
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText("0:00");
                    }
                    // Posted on the seek bar, so the callback runs on the main thread that owns
                    // the views.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The list this screen shows: built in onCreate, replaced by PlaylistManagerReceiver after a
     * load or expansion, or replaced by the service's own matching object in onServiceConnected.
     */
    private Playlist playlist;
    private Toast toast = null;
    /**
     * Starting tints for buttons and text; applyToolbarColors overwrites both during onCreate and
     * again when the toolbar swatch arrives.
     */
    private int accentColor = -536870913;
    private int normalColor = -536870913;
    private CacheBinder cacheTask;
    /**
     * serviceBound is set by the connection callback, serviceBinding while a bind request is
     * outstanding; onStart binds only when both are false, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Last text shown in the track title; saved as StatusText, restored in onCreate, and compared
     * with no_track to decide whether a stopped player clears the title.
     */
    private String statusText;
    /**
     * These flags gate both the context menu entries and their handlers; shareActionEnabled
     * decides whether share appears as a toolbar action or is removed from the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean blinkOn = false;

    /**
     * Created with no looper argument, so it posts to the thread that builds the activity, the
     * main thread; metadata callbacks use it to touch dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * -1 means no source chosen yet; onCreate fills it from AppNames, and share texts fall back to
     * that name when nothing else is known.
     */
    int shareSourceId = -1;

    /**
     * A ringtone request waiting on permission: the action code (1 ringtone, 2 notification, 3
     * alarm) and the row. -1 in either means nothing is pending; every refusal and every completed
     * request resets both.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * Read from podcast preferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio163720_activity_title);

        // The controls layout is inflated into the stub; keeping NO_ID as inflated id leaves the
        // inflated root with the id from its own layout.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflatedView = musicControlsStub.inflate();
            if (inflatedView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Button references are cached here and looked up again lazily by updatePlayPauseButtons
        // if still null.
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

        ImageButton imageButton;
        imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // No null check: the audio_main layout must contain the recycler, and many later methods
        // call recyclerView directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (shareSourceId == -1) {
            shareSourceId = AppNames.getDefaultId(this);
        }

        boolean haveRestoredInfoPage = false;

        // A saved bundle means recreation, typically after rotation; the info dialog state, status
        // text and menu flags come back from it.
        if (savedInstanceState != null) {
            // Chained assignment: the local flag and the field both get the saved ShowingTrackInfo
            // value.
            haveRestoredInfoPage = showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState
                    .getParcelable("GettingTrackInfo");
            // A pending metadata load also counts as an open info page, so the playlist is
            // reloaded at once below.
            if (pendingTrackInfoItem != null) {
                haveRestoredInfoPage = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }

        // Set before the playlist is built, because refreshPlaylistView, called just below for
        // resource playlists, reads it.
        pendingRefresh = savedInstanceState == null;
        // When the manager is not already loading, decide whether this list needs the manager or
        // can be built right here.
        if (!Audio163720_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist
                    .isExpandable(
                            this,
                            R.array.Audio163720_track_types,
                            R.array.Audio163720_track_files);
            if (playlistExpandable) {
                // Keeps the refresh item in the options menu for lists the manager expands; the
                // LOAD result comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
                // triggers an expansion.
                needRefreshAction = true;
                // Load autogenerated playlist; reload immediately while track info is shown
                loadPlaylist(showingTrackInfo || haveRestoredInfoPage ? 0L
                        : 86400000L);
            } else {
                // Simple lists are assembled at once from the four resource arrays, carrying the
                // stored shuffle and repeat modes and this class name, then shown without any
                // broadcast round trip.
                PlaylistExpander ex = new PlaylistExpander(this);
                ex.name = "Audio163720/playlist_634957_647135_163720";
                PlaylistExpander withTracks = ex.withResources(
                        this,
                        R.array.Audio163720_track_files,
                        R.array.Audio163720_track_titles,
                        R.array.Audio163720_track_descriptions,
                        R.array.Audio163720_track_types);
                withTracks.source = PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.className = getClass().getName();
                playlist = withTracks.build();
                refreshPlaylistView();
            }
        } else { // Playlist is currently loading
            // A load is already running, so only the flags are set; after recreation they came
            // from the bundle instead.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist
                        .isExpandable(
                                this,
                                R.array.Audio163720_track_types,
                                R.array.Audio163720_track_files);
            }
            // Reopening during an expansion shows the spinner again; if the menu is not built yet,
            // startRefreshAnimation defers it through startProgressWhenReady.
            if (Audio163720_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager
                .attach(this,
                        (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation at creation is recorded in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's text colour; onToolbarSwatchReady may call this again
        // with a real colour.
        applyToolbarColors(-1);
    }

    private int lastRotation = -1;
    private boolean retainingInstance;


    /**
     * Starts a cache sync pass. While one runs, no second one starts: one more follows when it ends.
     */
    void syncCache() {
        // Example: a broadcast arrives while a pass runs, so only the flag is set; when the pass
        // ends it calls syncCache again and a fresh pass starts with current state.
        if (cacheSyncTask != null) {
            cacheSyncPending = true;
        } else if (audioCacheService != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Background pass over every playlist row that keeps cache flags and play states in the cache
     * service consistent with files on disk and with the player; it returns a Boolean telling
     * onPostExecute whether rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
        /**
         * Must be set before execute, since every callback reads activity fields through it.
         */
        Audio163720 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean notifyDataSetChanged = (Boolean) result;
            // Cleared before calling syncCache so the pending pass is allowed to start instead of
            // being queued again.
            activity.cacheSyncTask = null;
            if (activity.cacheSyncPending) {
                activity.cacheSyncPending = false;
                activity.syncCache();
            }
            // A pass cancelled after doInBackground finished still reaches here, so the redraw is
            // skipped once cancelled.
            if (!isCancelled()) {
                if (notifyDataSetChanged && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Synchronizes the cache states of the playlist items with the player
            {
                boolean changed = false;
                // Fields are copied to locals once, so a playlist or service swap on the main
                // thread cannot change them halfway through the loop.
                Playlist playlist = activity.playlist;
                AudioService audioService = activity.audioService;
                if (playlist != null && activity.audioCacheService != null) {
                    // Cache and auto-download preferences are read once per pass.
                    boolean cacheEnabled = CachePreferences.isCacheEnabled();
                    boolean queueEnabled = CachePreferences.isAutoDownloadEnabled();
                    if (audioService != null) {
                        boolean serviceCurrent;
                        // Only when the service plays this very list can its current item and
                        // state be attributed to a row here.
                        if (playlist.matches(audioService.getPlaylist())) {
                            serviceCurrent = true;
                        } else {
                            serviceCurrent = false;
                        }
                        // When the service plays another list, AudioItem.empty() is what rows are
                        // compared with.
                        AudioItem currentAudioItem = serviceCurrent ? audioService.getCurrentItem() : AudioItem.empty();
                        int itemCount = playlist.size();
                        // The loop checks isCancelled on every row, so onStop ends a long pass
                        // early.
                        for (int i = 0; i < itemCount && !isCancelled(); i++) {
                            AudioItem item = playlist.getItem(i);
                            if (item != null) {
                                String uri = item.uri;
                                boolean isCurrentItem = item.isSameTrack(currentAudioItem);
                                if (activity.audioCacheService.contains(uri)) {
                                    CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                    // A row flagged cached is checked against its file; with
                                    // caching disabled or an empty uri it counts as not cached.
                                    // Example: cacheEnabled false gives cached false, so
                                    // setCached(uri, false) runs and the row is marked changed.
                                    if (cacheItem.cached) {
                                        boolean cached;
                                        cached = cacheEnabled && activity.audioCacheService != null &&
                                                uri != null && uri.length() > 0 ?
                                                new File(activity.audioCacheService.getFilePath(uri)).exists() : false;
                                        if (!cached) {
                                            activity.audioCacheService.setCached(uri, false);
                                            changed = true;
                                        }
                                    }
                                    CacheState status = cacheItem.state;
                                    // Queued rows are downloaded only with auto-download on, and
                                    // only when downloadable and not live.
                                    if (queueEnabled && status == CacheState.QUEUED) {
                                        if (item.isDownloadable() && !item.source.isLive()) {
                                            activity.audioCacheService.download(item.uri, false, false);
                                        }
                                    } else if (status == CacheState.PLAYING || status == CacheState.STREAMING) {
                                        if (!serviceCurrent || !isCurrentItem) {
                                            activity.audioCacheService.setStatus(uri, CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                                // The current row takes its state from the service: STREAMING or
                                // PLAYING while playing, PAUSED when paused; changed is set each
                                // time, so every pass over a playing list ends in a redraw.
                                if (serviceCurrent && isCurrentItem) {
                                    if (audioService.isPlaying()) {
                                        if (audioService.isStreaming()) {
                                            activity.audioCacheService.setStatus(uri, CacheState.STREAMING);
                                            changed = true;
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheState.PLAYING);
                                            changed = true;
                                        }
                                    } else if (audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(uri, CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    } else {
                        // Without the audio service only the cached flags are checked
                        int itemCount = playlist.size();
                        for (int i = 0; i < itemCount && !isCancelled(); i++) {
                            AudioItem item = playlist.getItem(i);
                            if (item != null) {
                                String itemUri = item.uri;
                                if (activity.audioCacheService.contains(itemUri)) {
                                    CacheItem cacheItem =
                                            activity.audioCacheService.getItem(itemUri);
                                    if (cacheItem.cached) {
                                        boolean cached;
                                        cached = cacheEnabled && activity.audioCacheService != null &&
                                                itemUri != null && itemUri.length() > 0 ?
                                                new File(activity.audioCacheService.getFilePath(itemUri)).exists() : false;
                                        if (!cached) {
                                            activity.audioCacheService.setCached(itemUri, false);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // The boxed result is what onPostExecute casts back to Boolean.
                return new Boolean(changed);
            }
        }
    }

    /**
     * Asks the playlist manager to load this screen's saved JSON list if it is newer than maxAge
     * milliseconds; the answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163720.PlaylistManager.action.LOAD", null, this,
                Audio163720_PlaylistManager.class);
        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME", "Audio163720_playlist.json");
        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Ends a metadata load for item: pending state is cleared on the calling thread, and the rest
     * is posted so the dialogs are swapped on the main thread, progress dialog 3 removed and info
     * dialog 2 shown with the new fields.
     */
    void hideTrackInfoDialog(AudioItem item, LoadedTrack metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // Without metadata only the item title is shown. With it, title "A" and song
                    // "B" give "A", a blank line and "B"; an empty song title leaves just "A".
                    if (metadata == null || metadata == LoadedTrack.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String ls = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + ls + ls + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Stream figures become one block: online or offline, current and unique
                        // listeners, peak, maximum and bitrate, each on its own line.
                        trackInfoShoutcast =
                                (metadata.online != 0 ? getString(
                                        R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) +
                                        ls +
                                        getString(R.string.metadata_current_listeners,
                                                metadata.currentListeners, metadata.uniqueListeners) +
                                        ls +
                                        getString(R.string.metadata_peak_listeners,
                                                metadata.peakListeners) + ls +
                                        getString(R.string.metadata_max_listeners,
                                                metadata.maxListeners) + ls +
                                        getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // This path only knows stream metadata, so the tag fields are emptied and
                    // their sections hidden by onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new info page starts at the top, unlike a restored one.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * Hands the current list to the manager through its static slot before starting the SAVE
     * action, so the service has something to write when it runs.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163720.PlaylistManager.action.SAVE", null, this,
                Audio163720_PlaylistManager.class);
        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME", "Audio163720_playlist.json");
        Audio163720_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Applies a shuffle mode to the local list and the service's list, redraws the indicator,
     * stores the mode and optionally shows a toast; SEQUENTIAL only sets the mode and does not
     * reorder either list here.
     */
    private void setPlaylistMode(ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playerPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // The service list is shuffled only when hasSameOrder reports it differs from
                    // the local list, or when there is no local list; after onServiceConnected
                    // adopted the service object, both fields are one list.
                    if (!playerPlaylist.hasSameOrder(playlist)) {
                        playerPlaylist.shuffle();
                    }
                } else {
                    playerPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // These preferences are shared with setRepeatMode and both getters, and commit writes
        // synchronously.
        SharedPreferences settings = getSharedPreferences("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu callers pass null, so they change the mode silently; the indicator buttons pass a
        // message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE tints the shuffle icon with the accent colour; every other mode restores the plain
     * shuffle drawable and tints it with the normal colour.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(
                R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode before the local list, and the stored preference follows, so the
     * next getRepeatMode returns it.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences settings = getSharedPreferences("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon in accent; ALL_TRACKS shows the repeat icon in accent;
     * OFF and anything else show the repeat icon in the normal colour.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(
                R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(
                            ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused, so quick repeated taps replace the text on screen instead of queueing
     * several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Resolves accentColor, from the argument or from the toolbar theme when it is -1, and
     * normalColor, starting from accent and refined from the theme, then tints the controls:
     * accent for play, pause, skip and texts, normal for both indicators.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            // No explicit color: take the text color of the toolbar theme
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, toolbarTheme));
            }
        } else {
            accentColor = textColor;
        }
        normalColor = accentColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            normalColor = ThemeUtils.getColorFromTheme(ThemeUtils.getTheme(this, toolbarTheme), accentColor);
        }
        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators get the neutral tint here regardless of mode; updateShuffleIndicator and
        // updateRepeatIndicator apply the mode tint and must run after this to show it.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor,
                                        int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    /**
     * Stores the text in statusText, which is saved and restored, and caches the view; onStop and
     * playTrackAt clear the cached view so the next call finds it again.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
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
     * Reads REPEAT_MODE, defaulting to OFF; Enum.valueOf throws for a stored name that is not a
     * constant. The playlist and service fallbacks are used only if getSharedPreferences returns
     * null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            String modeName = settings.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(modeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences settings = getSharedPreferences(
                "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            String modeName = settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(modeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Looks the seek bar up again on every call, because onStop drops the reference. It is enabled
     * only while the service plays this list; then it takes the duration as its maximum, shows
     * position and total, starts the one-second updater if playing and installs the drag listener.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached, which
                    // is the case after onStop or playTrackAt.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        // A position of -1 or a duration of -1 means the service has none to
                        // report and is shown as 0:00.
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only drags by the user seek; setProgress calls from the updater and
                        // broadcasts also fire this callback but are ignored here.
                        if (fromUser && audioService != null) {
                            // A drag while the service plays another list only moves the time text
                            // and does not seek.
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Disabled while the service is missing or busy with another list, so drags cannot
                // seek a track that is not shown.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * True only when the service is known, a local list exists and the service's list matches it;
     * skip buttons, seeking and broadcast handling all depend on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Keeps exactly one of the two buttons visible. Example: the service is playing a different
     * list, so showPause is false and the play button shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only for a non-null value that differs from lastErrorHtml; null gives false.
     */
    private boolean hasNewErrorHtml(String html) {
        boolean hasNew = false;
        if (html != null) {
            if (!html.equals(lastErrorHtml)) {
                hasNew = true;
            }
        }
        return hasNew;
    }

    /**
     * Ticks the submenu entries for the stored modes before each display, so the menu agrees with
     * changes made through the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
            if (shuffleSubmenu != null) {
                MenuItem shuffleModeItem = shuffleSubmenu
                        .findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if (repeatSubmenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int repeatModeItemId = R.id.repeat_mode_off;
                // ONE_TRACK maps to the single item, ALL_TRACKS to the all item, every other mode
                // to off.
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatModeItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatModeItem = repeatSubmenu.findItem(repeatModeItemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 shows the track info, dialog 3 is the progress while loading it
        if (id == 2) {
            // The view only exists after onCreateDialog(2), and the fields are shown only while
            // the info page is meant to be open.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv;
                View heading;
                View line;
                tv = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView
                        .findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                // Each section below follows the same rule: a non-empty value shows its heading,
                // divider and text, while null or empty hides all three with GONE so no blank rows
                // remain.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView
                        .findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView
                        .findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView
                        .findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView
                        .findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView sv = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (sv != null) {
                            // Scrolling is posted so it runs after the new text is laid out;
                            // trackInfoScrollY is the restored offset, or 0 after a fresh load.
                            sv.post(new Runnable() {
                                @Override
                                public final void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams read stream metadata through HtmlMetadataTask; other items read tags
            // from an asset descriptor or from a file path.
            AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.source.isLive()) {
                    // When hasNewErrorHtml reports no new value for the uri, no request is made
                    // and the page shows the title only.
                    if (hasNewErrorHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        HtmlMetadataTask htmlTask = new HtmlMetadataTask(
                                new TrackDownloadListener(this, item));
                        trackInfoTask = htmlTask;
                        htmlTask.execute(new String[]{item.uri});
                    } else {
                        hideTrackInfoDialog(item, LoadedTrack.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoListener callback = new TrackInfoReadyListener(this, item);
                    // Asset paths are prefixed with the playlist folder when one is set. Example:
                    // folder "music" and uri "a.mp3" open "music/a.mp3"; a null or empty folder
                    // opens "a.mp3".
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String assetPath = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets()
                                    .openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        FileMetadataTask fileTask = new FileMetadataTask(callback);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item, nothing is loaded and a runnable is posted to the handler.
                if (handler != null) {
                    handler.post(new Audio163720$19(this));
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog and
                // onSaveInstanceState read it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(null)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int whichButton) {
                                // OK and cancel both clear the flag, so the dialog is not reopened
                                // after the next recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        // Cancelling while a task runs stops it, forgets the item and removes the
                        // dialog, so the next showDialog(3) builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ok = false;
        Intent intent;
        switch (item.getItemId()) {
            // Refresh stores the scroll position first, then asks the manager to expand the list
            // anew and shows the spinner.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                ok = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                ok = true;
                break;
            case R.id.goto_current_track:
                // This item has no lookup of the current track and always shows the
                // no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                ok = true;
                break;
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String audioTitle = audioService.getNowPlayingText();
                    if (audioTitle != null && audioTitle.length() > 0
                            && !audioTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, audioTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUri()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    message = buildNowPlayingText(currentItem);
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppNames.getName(this, shareSourceId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                ok = true;
                break;
            // Mode items leave ok false, so the base class also receives them after the mode is
            // changed.
            case R.id.shuffle_mode_on:
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Without a playlist, repeat items are not handled here and go to the base class.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    ok = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    ok = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    ok = true;
                }
                break;
        }
        if (!ok) {
            ok = super.onOptionsItemSelected(item);
        }
        return ok;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView
                    .findViewById(R.id.scrollview);
            if (sv != null) {
                int scrollY = sv.getScrollY();
                trackInfoScrollY = scrollY;
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and playback state are stored each time the activity leaves the
        // foreground.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Stores the first fully visible row, the playlist's playback state name and its current index
     * in this activity's private preferences; refreshPlaylistView scrolls back to the stored row.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisibleItemPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 comes back when no row is fully visible, such as an empty list or a row taller
            // than the screen, and is stored as row 0.
            if (firstVisibleItemPos == -1) {
                firstVisibleItemPos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItemPos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist
                                .playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * stored scroll position, consumes pendingRefresh when the service is known and requests a
     * cache sync for the new rows.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                adapter = new PlaylistAdapter(
                        this, this, this, playlist, R.layout.audio_list_row_audio163720);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                playlistAdapter.setPlaylist(playlist);
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            // Same decision as in onServiceConnected; whichever runs first with both a playlist
            // and the service starts track 0 if needed.
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean sameAsService = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameAsService)) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
            syncCache();
        }
    }

    /**
     * Places a playlist carrying only name, source, modes and class name in the manager's slot,
     * and sends the track resource arrays in the EXPAND intent for the manager to build the tracks
     * and save the result; the spinner runs until PLAYLIST_EXPANDED, ERROR_EXPANDING or onStop.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163720.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Audio163720_PlaylistManager.class);
        PlaylistExpander ex = new PlaylistExpander(this);
        ex.name = "Audio163720/playlist_634957_647135_163720";
        ex.source = PlaylistSource.AUTOMATIC;
        ex.shuffleMode = getShuffleMode();
        ex.repeatMode = getRepeatMode();
        ex.className = getClass().getName();
        Audio163720_PlaylistManager.setCurrentPlaylist(ex.build());
        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio163720_track_files);
        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio163720_track_titles);
        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio163720_track_descriptions);
        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio163720_track_types);
        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME", "Audio163720_playlist.json");
        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * If the refresh item is not available yet, the request is remembered and onCreateOptionsMenu
     * starts the spinner later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The deferred flag is also cleared, so a stopped expansion does not restart the spinner at
     * the next menu build.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // bindService reports whether the bind request was accepted; the flag is set from that
            // at once and set true again in the connection callback.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.STATE_CHANGED");
            intentFilter
                    .addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // Receivers are registered here and unregistered in onStop, so broadcasts only
                // arrive while the screen is started.
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.broadcast.LOADED");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163720.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter
                    .addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163720.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163720.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163720.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163720.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio163720_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // serviceBinding is checked as well, so a bind request still waiting for its callback is
        // released too.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                Intent playIntent;
                if (audioService != null) {
                    // Play hands the local list to the service and starts at its current index, or
                    // index 0 when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    playIntent = new Intent(
                            audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else {
                if (id == R.id.pause) {
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null,
                                Audio163720.this, audioService.getClass()));
                    }
                } else {
                    if (id == R.id.stop) {
                        if (audioService != null) {
                            startService(new Intent(audioService.getStopAction(), null,
                                    Audio163720.this, audioService.getClass()));
                        }
                    } else {
                        if (id == R.id.prev) {
                            if (isPlayingCurrentPlaylist()) {
                                Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                                        Audio163720.this, audioService.getClass());
                                startService(prevIntent);
                            } else if (playlist != null) {
                                // Without the service playing this list, skipping only moves the
                                // highlighted row; nothing starts playing.
                                playlist.previous();
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                Toast.makeText(Audio163720.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            if (id == R.id.next) {
                                if (isPlayingCurrentPlaylist()) {
                                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                                            Audio163720.this, audioService.getClass());
                                    startService(nextIntent);
                                } else if (playlist != null) {
                                    playlist.advance(AdvanceReason.MANUAL);
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                } else {
                                    Toast.makeText(Audio163720.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                if (id == R.id.indicator_shuffle) {
                                    if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                                        setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                                    } else {
                                        setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                                    }
                                } else {
                                    if (id == R.id.indicator_repeat) {
                                        // Repeat steps OFF to ONE_TRACK to ALL_TRACKS and back to
                                        // OFF, each step with its own toast.
                                        RepeatMode repeatMode = getRepeatMode();
                                        switch (repeatMode) {
                                            case OFF:
                                                setRepeatMode(RepeatMode.ONE_TRACK,
                                                        getString(R.string.repeating_current_song));
                                                break;
                                            case ONE_TRACK:
                                                setRepeatMode(RepeatMode.ALL_TRACKS,
                                                        getString(R.string.repeating_all_songs));
                                                break;
                                            case ALL_TRACKS:
                                                setRepeatMode(RepeatMode.OFF,
                                                        getString(R.string.repeat_is_off));
                                            default:
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row that is no longer in the adapter, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            eventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Sets the current index, then starts playback only when the adapter has a row at the index
     * and the service is known; the title view is dropped so updateSeekBar takes the title from
     * the service. An unbound service is bound with the same play intent.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a phone radio; notification and alarm entries do not.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // The cache menu helper adds the download and playback entries for the row from the
            // cache service's view of the item.
            CacheMenu.addEntries(menu, position, item, audioCacheService);
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a reported phone type of none
     * counts as having none.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager == null) {
            return true;
        }
        return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static String eventName() {
        return "Audio".toLowerCase() + '_' +
                'e' + 'v' + 'e' + 'n' + 't';
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // The static checker decides with this activity and the "material" key whether the parent
        // screen can be reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio163720_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean ok = true;
        String message;
        AudioItem audioItem;
        Intent intent;
        int position = item.getItemId();
        if (position != -1) {
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneMenuEnabled) {
                    // Setting a sound needs system settings write access first; only with it does
                    // the storage permission step follow.
                    if (canWriteSettings()) {
                        requestWriteStorageAndSet(1, position);
                    } else {
                        requestWriteSettingsAndSet(1, position);
                    }
                }
                ok = true;
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestWriteStorageAndSet(2, position);
                    } else {
                        requestWriteSettingsAndSet(2, position);
                    }
                }
                ok = true;
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestWriteStorageAndSet(3, position);
                    } else {
                        requestWriteSettingsAndSet(3, position);
                    }
                }
                ok = true;
                break;
            case 4:
                if (shareMenuEnabled) {
                    message = "";
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem rowItem = playlist.getItem(position);
                        if (rowItem != null) {
                            message = buildNowPlayingText(rowItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppNames.getName(this, shareSourceId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(Audio163720.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio163720.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                ok = true;
                break;
            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.source.isLive();
                        // The item is stored before showDialog so onPrepareDialog(3) finds it and
                        // starts the load.
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null &&
                            audioItem.isDownloadable()
                            && !audioItem.source.isLive()
                            ) {
                        // With the cache service bound it is called directly; otherwise a DOWNLOAD
                        // intent through the application context starts it, with AUTOPLAY matching
                        // the direct call's choice.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true);
                        } else {
                            intent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        eventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (
                            audioItem != null &&
                                    audioItem.isDownloadable()
                                    && !audioItem.source.isLive()
                            ) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false,
                                    false);
                        } else {
                            intent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
                playTrackAt(position);
                eventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrackAt(position);
                eventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                if (audioService != null && playlist != null) {
                    // Pause and stop only act when this row is the service's current track on this
                    // list; other rows are ignored.
                    boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    if (isCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null,
                                Audio163720.this, audioService.getClass()));
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    if (isCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null,
                                Audio163720.this, audioService.getClass()));
                    }
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    boolean stateChanged = false;
                    if (isCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        // Rewinding the current track seeks the player and resets the stored cache
                        // position; any other row only has its stored position reset.
                        audioService.seekTo(0);
                        // Reset the cached track position as well
                        if (audioCacheService != null) {
                            String uri = playlist.getUri(position);
                            audioCacheService.setPosition(uri, 0);
                        }
                        stateChanged = true;
                    } else if (audioCacheService != null) {
                        String uri = playlist.getUri(position);
                        audioCacheService.setPosition(uri, 0);
                        stateChanged = true;
                    }
                    if (stateChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        } else { // -1
            ok = super.onContextItemSelected(item);
        }
        return ok;
    }

    /**
     * Maps the three RingtoneManager types to their labels and throws for anything else; callers
     * only pass those three.
     */
    private String getTypeLabel(int whichSound) {
        String typeLabel;
        switch (whichSound) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + whichSound);
        }
        return typeLabel;
    }

    /**
     * Needs mounted external storage, refuses live streams, and refuses the ringtone type without
     * telephony; otherwise SetRingtoneService receives the item, the playlist folder and the sound
     * type.
     */
    private void startSetRingtone(int trackIndex, int whichSound) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ?
                        playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.source.isLive()) {
                        String text = getString(R.string.unable_to_set_live_stream,
                                getTypeLabel(whichSound));
                        Toast.makeText(Audio163720.this, text, Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && whichSound == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Audio163720.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(Audio163720.this, SetRingtoneService.class);
                            intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.RINGTONE_TYPE", whichSound);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(Audio163720.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio163720.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(whichSound));
            Toast.makeText(Audio163720.this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before Android M writing system settings needs no runtime grant, so it always counts as
     * allowed there.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        // Request code 50 is the write settings screen opened by requestWriteSettingsAndSet; if
        // access was granted, the pending request moves on to the storage step, otherwise it is
        // dropped.
        switch (requestCode) {
            default:
                break;
            case 50:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                        requestWriteStorageAndSet(permissionRequestCode, permissionTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the pending request, then asks the user before sending them to the system screen for
     * write settings access; the result returns through onActivityResult with code 50.
     */
    private void requestWriteSettingsAndSet(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // Every answer except positive, and cancelling, drops the pending
                            // request.
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri opens the write settings page for this app
                                // instead of the general list.
                                Uri uri = Uri.parse("package:com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers");
                                intent.setData(uri);
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Stores the request, then checks the storage permission: when missing, either explains first
     * or asks directly, using the action code as permission request code; when granted, the sound
     * is set at once and the pending request cleared.
     */
    private void requestWriteStorageAndSet(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int option) {
                                switch (option) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio163720.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4
            switch (requestCode) {
                case 1:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Yes and no share one listener, which tells them apart by the button constant; back or
     * outside taps go to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.yes, clickListener)
                .setNegativeButton(R.string.no, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a shared resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds the share line: the title, then album, artist and year in brackets where present,
     * then the uri. For title T, album A, no artist, year Y and uri U, this gives T (A, Y) U.
     * Without a title only the uri is used, and with neither the name is empty. A non-empty
     * result is wrapped in listening_to, and an empty one is returned as it is.
     */
    private String buildNowPlayingText(AudioItem item) {
        boolean shouldAppendMetadata;
        String artist, album, year;
        String itemTitle = "";
        if (item != null) {
            itemTitle = item.title;
            shouldAppendMetadata = itemTitle != null && itemTitle.length() > 0;
            if (shouldAppendMetadata) {
                album = item.album;
                artist = item.artist;
                year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    itemTitle = itemTitle + " (";
                    if (hasAlbum) {
                        itemTitle = itemTitle + album;
                        if (hasArtist) {
                            itemTitle = itemTitle + ", " + artist;
                        }
                        if (hasYear) {
                            itemTitle = itemTitle + ", " + year;
                        }
                    } else if (hasArtist) {
                        itemTitle = itemTitle + artist;
                        if (hasYear) {
                            itemTitle = itemTitle + ", " + year;
                        }
                    } else if (hasYear) {
                        itemTitle = itemTitle + year;
                    }
                    itemTitle = itemTitle + ")";
                }
                if (item.hasUri()) {
                    if (itemTitle.length() > 0) {
                        itemTitle = itemTitle + " ";
                    }
                    itemTitle = itemTitle + item.uri;
                }
            } else {
                // With no title the uri alone is used, and any album, artist or year is left out.
                itemTitle = item.uri;
                shouldAppendMetadata = itemTitle != null && itemTitle.length() > 0;
                if (shouldAppendMetadata) {
                    itemTitle = item.uri;
                } else {
                    itemTitle = "";
                }
            }
        }
        itemTitle = itemTitle.length() > 0 ? getString(R.string.listening_to, itemTitle) : "";
        return itemTitle;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Updates the controls from player broadcasts, but only while the service plays this list;
     * broadcasts about another list are ignored entirely.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.STATE_CHANGED".equals(action)) {
                    // Each state change also re-runs the cache sync, so row badges follow the
                    // player.
                    syncCache();
                    String stateName = intent
                            .getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.STATE");
                    intent.getIntExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.PLAYER_TYPE", 0);
                    PlaybackState state = PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Stopped resets progress and time, shows the play button, stops the
                        // blink, and clears the title unless it already reads no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Paused shows the play button and starts blinking the current time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        // Preparing shows the service's now playing text and the pause button and
                        // resets progress to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            // Playing goes through updateSeekBar, which sets the new duration and
                            // restarts the one-second progress loop.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so the playing marker moves.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int progress = intent.getIntExtra(
                                "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                } else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent
                            .getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. Example: the player is stopped, the title reads
                    // a song name, and new text arrives; the title is cleared instead.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if (audioService.getState() == PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.ERROR".equals(action)) {
                    String message = intent
                            .getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.ERROR_MESSAGE");
                    // Player error messages replace the track title.
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The saved cache index has been loaded.
            syncCache();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the current track if the service plays the same tracks
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                // When the service list is equal to the local list, no index search is needed and
                // only the playback state is copied.
                if (!audioServicePlaylist.isEqualTo(playlist)) {
                    // A service busy with a list that does not match returns here, so the service
                    // keeps its own list.
                    if (!audioServicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept only while the new list's row at it holds the
                    // track the service is playing. Otherwise the playing item is looked up in the
                    // new list, first as an item and then by its uri.
                    int trackIndex = audioServicePlaylist
                            .getCurrentIndex();
                    if (!newPlaylist.isValidIndex(trackIndex)
                            || !AudioItem.isSameTrack(newPlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // Example: service index 3, but row 3 of the new list is another track found
                    // at row 5, so index 5 is set; if neither item nor uri is found, the index
                    // stays as it was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes the service's current state, so saved and shown state agree
                // with the player.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies manager results: a loaded or expanded list becomes the playlist with the stored
         * modes, is synced with the service and shown; a failed load triggers an expansion, and an
         * expansion error stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163720.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service with the list
                // shown until now.
                boolean syncWithService = Audio163720.this.audioService != null &&
                        (Audio163720.this.audioService.getPlaylist() == null ||
                        Audio163720.this.audioService.getPlaylist().matches(Audio163720.this.playlist));
                RepeatMode repeatMode = Audio163720.this.getRepeatMode();
                ShuffleMode shuffleMode = Audio163720.this.getShuffleMode();
                Playlist loadedPlaylist = Audio163720_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio163720.this.playlist = loadedPlaylist;
                    Audio163720.this.playlist.repeatMode = repeatMode;
                    Audio163720.this.playlist.shuffleMode = shuffleMode;
                    Audio163720.this.syncWithServicePlaylist(Audio163720.this.playlist);
                    Audio163720.this.refreshPlaylistView();
                    Audio163720.this.updateShuffleIndicator(Audio163720.this.getShuffleMode());
                    Audio163720.this.updateRepeatIndicator(Audio163720.this.getRepeatMode());
                    // A freshly loaded list is saved again right away through the manager.
                    Audio163720.this.savePlaylist();
                    if (syncWithService) {
                        // The service receives the list here as well, even when
                        // syncWithServicePlaylist returned without handing it over.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    Audio163720.this.updateSeekBar();
                    if (audioService != null
                            && Audio163720.this.isPlayingCurrentPlaylist()
                            && audioService.getState() == PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163720.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded is rebuilt by expansion instead.
                Audio163720.this.expandPlaylist();
            } else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163720.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncWithService = Audio163720.this.audioService != null &&
                        (Audio163720.this.audioService.getPlaylist() == null ||
                        Audio163720.this.audioService.getPlaylist().matches(Audio163720.this.playlist));
                RepeatMode repeatMode = Audio163720.this.getRepeatMode();
                ShuffleMode shuffleMode = Audio163720.this.getShuffleMode();
                Playlist loadedPlaylist = Audio163720_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio163720.this.playlist = loadedPlaylist;
                    Audio163720.this.playlist.repeatMode = repeatMode;
                    Audio163720.this.playlist.shuffleMode = shuffleMode;
                    Audio163720.this.syncWithServicePlaylist(Audio163720.this.playlist);
                    Audio163720.this.refreshPlaylistView();
                    Audio163720.this.updateShuffleIndicator(Audio163720.this.getShuffleMode());
                    Audio163720.this.updateRepeatIndicator(Audio163720.this.getRepeatMode());
                    if (syncWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops whether or not the manager had a list to give.
                Audio163720.this.stopRefreshAnimation();
            } else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163720.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163720.PlaylistManager.broadcast.ERROR".equals(action)) {
                String extra = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.STATUS");
                if (extra != null) {
                    // Enum.valueOf throws when the status string is not a known name.
                    PlaylistStatus status = PlaylistStatus.valueOf(extra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio163720.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio163720_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

}
