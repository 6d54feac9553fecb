/*
 * Shows one audio playlist as a scrolling list with play, pause, previous, next, shuffle and
 * repeat controls, and keeps those controls in step with a bound playback service and a bound
 * cache service. The list is built at once from resource arrays, or, when it is expandable, a
 * separate manager service loads or expands it and hands it back through its static
 * current-playlist slot, announced by a broadcast. onStart binds both services and registers four
 * receivers, and onStop saves, cancels the cache pass, unbinds and unregisters, so service and
 * receiver fields are only live between those calls. Shuffle and repeat modes live in a shared
 * preferences file, while scroll position and playback state go to this activity's own
 * preferences. Context-menu group ids route rows to sound setting (behind write-settings and
 * storage permission prompts), sharing, a track-info dialog and cache actions.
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
import android.content.res.Resources;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

/**
 * The activity is its own click listener for the control buttons and its own row click and row
 * context-menu listener; setupList passes this instance to the adapter in all three roles.
 */
public class Audio163585 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sEnabled = true;

    /**
     * Set up in onCreate and never null afterwards; the adapter is created later by setupList, so
     * the adapter itself can still be null.
     */
    protected RecyclerView recyclerView;
    /**
     * savePosition reads the first fully visible row from this manager, and setupList scrolls it
     * back to the stored row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Registered in onStart and unregistered in onStop. Every broadcast is ignored unless the
     * service's playlist matches this screen's playlist, so playback started from another audio
     * screen never drives these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio163585.this.isPlayingPlaylist()) {
                // A state change first requests a cache pass, which re-marks the rows as playing,
                // streaming or paused, and then updates the seek bar, time label and buttons for
                // the new state.
                if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.STATE_CHANGED".equals(action)) {
                    Audio163585.this.syncCache();
                    String stateText = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.STATE");
                    intent.getIntExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold the exact name of a PlaybackState constant;
                    // valueOf throws for any other string and for a null extra.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateText);
                    switch (playbackState) {
                        case Stopped:
                            // The seek bar is looked up again here because onStop clears the field
                            // and this broadcast can arrive before updateProgress runs again.
                            if (Audio163585.this.seekBar == null) {
                                Audio163585.this.seekBar = (SeekBar)Audio163585.this.findViewById(R.id.seekbar);
                            }
                            if (Audio163585.this.seekBar != null) {
                                Audio163585.this.seekBar.setProgress(0);
                            }
                            Audio163585.this.setCurrentTime("0:00");
                            Audio163585.this.updatePlayButtons(false);
                            // Every state except Paused stops the blink timer and forces the time
                            // label visible, so a label caught in its hidden phase does not stay
                            // hidden.
                            if (Audio163585.this.blinkTimer != null && Audio163585.this.currentTimeView != null) {
                                Audio163585.this.blinkTimer.stop();
                                Audio163585.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is cleared only when a status text exists and is not the
                            // no-track message; a null status or the no-track message is left on
                            // screen.
                            if (Audio163585.this.statusText == null || Audio163585.this.statusText.equals(Audio163585.this.getString(R.string.no_track))) {
                            } else {
                                Audio163585.this.setTrackTitle("");
                            }
                            break;
                        case Preparing:
                            if (Audio163585.this.audioService != null) {
                                // While preparing, the title comes from the service, and the pause
                                // button is shown at once so the controls match the playback that
                                // is starting.
                                Audio163585.this.setTrackTitle(Audio163585.this.audioService.getNowPlayingText());
                            }
                            Audio163585.this.updatePlayButtons(true);
                            if (Audio163585.this.blinkTimer != null && Audio163585.this.currentTimeView != null) {
                                Audio163585.this.blinkTimer.stop();
                                Audio163585.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Audio163585.this.seekBar != null) {
                                Audio163585.this.seekBar.setProgress(0);
                            }
                            Audio163585.this.setCurrentTime("0:00");
                            break;
                        case Playing:
                            // updateProgress reloads duration and position from the service and,
                            // while playing, starts the one-second progress updater.
                            Audio163585.this.updateProgress();
                            Audio163585.this.updatePlayButtons(true);
                            if (Audio163585.this.blinkTimer != null && Audio163585.this.currentTimeView != null) {
                                Audio163585.this.blinkTimer.stop();
                                Audio163585.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            Audio163585.this.updatePlayButtons(false);
                            if (Audio163585.this.blinkTimer != null) {
                                // While paused the timer keeps flipping the current-time label
                                // between visible and invisible, so the frozen time blinks.
                                Audio163585.this.blinkTimer.start();
                            }
                            break;
                    }
                    // Rows are redrawn after any state change because each row's look depends on
                    // the cache states that the pass above may change.
                    RecyclerView.Adapter adapter = Audio163585.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio163585.this.seekBar != null) {
                        // The position defaults to 0 when the extra is absent; the label shows the
                        // same value through TimeFormatter.
                        int position = intent.getIntExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.SEEK_POSITION", 0);
                        Audio163585.this.seekBar.setProgress(position);
                        String seekText = Audio163585.this.getTimeText(position);
                        Audio163585.this.setCurrentTime(seekText);
                    }
                } else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.NOW_PLAYING_TEXT");
                    // An empty text falls back to no_track. A non-empty text while the service is
                    // stopped blanks the title unless the current status is null or no_track; for
                    // example, status "Song A", service stopped and text "Song A" give an empty
                    // title.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Audio163585.this.getString(R.string.no_track);
                    } else {
                        if (Audio163585.this.audioService != null && Audio163585.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (Audio163585.this.statusText == null || Audio163585.this.statusText.equals(Audio163585.this.getString(R.string.no_track))) {
                            } else {
                                nowPlayingText = "";
                            }
                        }
                    }
                    Audio163585.this.setTrackTitle(nowPlayingText);
                } else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.ERROR".equals(action)) {
                    // A null message leaves the current title in place.
                    String message = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.ERROR_MESSAGE");
                    if (message != null) {
                        Audio163585.this.setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Registered for the cache service's LOADED broadcast, so rows pick up cache states once the
     * saved cache index is available.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The saved cache index has been loaded.
            syncCache();
        }
    }

    /**
     * Receives the playlist manager's results. The playlist itself never travels in the intent: it
     * is read from the manager's static current-playlist slot.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean attachPlaylist;
            String status;
            String action = intent.getAction();
            if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163585.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: true when the service has no list
                // or holds the same list as the old one, so a list belonging to other playback is
                // never overwritten.
                if ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)))) {
                    attachPlaylist = true;
                } else {
                    attachPlaylist = false;
                }
                // Repeat and shuffle are read from preferences and copied onto the new list so
                // that a reload keeps the user's modes instead of whatever the stored list
                // carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio163585_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // attachToService runs before setupList so the service's current index is
                    // already on the new list when the adapter draws it, and before any autostart
                    // that setupList may trigger.
                    attachToService(playlist);
                    setupList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Unlike the expanded branch, a loaded list is saved back through the manager,
                    // which republishes it from the static slot.
                    savePlaylist();
                    if (attachPlaylist) {
                        // attachPlaylist is only true when audioService was non-null, so this call
                        // cannot see a null service.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateProgress();
                    // If the service is paused on this list the time label starts blinking again,
                    // matching the Paused branch of the audio receiver.
                    if ((audioService != null) && (isPlayingPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163585.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list could be loaded, the list is expanded from the resource
                // arrays instead, which also starts the refresh spinner.
                expandPlaylist();
            } else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163585.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded branch, except nothing is saved here, because
                // expandPlaylist already asks the manager to save after expanding, and the seek
                // bar is not refreshed.
                if ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)))) {
                    attachPlaylist = true;
                } else {
                    attachPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio163585_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachToService(playlist);
                    setupList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (attachPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the slot held no playlist, so a failed hand-off does
                // not leave it spinning.
                stopRefreshing();
            } else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163585.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163585.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra holds a PlaylistStatus name. Only ERROR_EXPANDING stops the
                // spinner; other error kinds leave it as it is.
                status = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered and unregistered together with the other receivers for the ringtone service's
     * result broadcasts; neither action changes any state here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Starts a cache sync pass. While one runs, no second one starts: one more follows when it ends.
     */
    void syncCache() {
        // cacheStatusTask is non-null exactly while a pass runs. A request during a pass only sets
        // the flag, and onPostExecute replays it once, so any burst of requests costs at most one
        // extra pass. With no bound cache service the request is dropped; cacheConnection requests
        // a pass once it connects.
        if (cacheStatusTask != null) {
            cacheSyncPending = true;
        } else if (cacheService != null) {
            cacheStatusTask = new CacheStatusTask();
            cacheStatusTask.owner = this;
            cacheStatusTask.execute();
        }
    }

    /**
     * Runs off the main thread. It reads the owner's playlist, playback service and cache service,
     * rewrites cache entries, and returns a Boolean telling onPostExecute whether any row needs
     * redrawing.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio163585 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // References are copied once at the start, so a playlist swapped in during the pass
            // does not change which list is walked.
            Playlist playlist = owner.playlist;
            AudioService audioService = owner.audioService;
            if ((playlist != null) && (owner.cacheService != null)) {
                boolean downloaded;
                boolean cachingEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (audioService != null) {
                    // With a playback service bound, each row is checked against both its cache
                    // file and the live playback state.
                    boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    // When the service is playing another list the empty item stands in for the
                    // current track, so no row of this list counts as current.
                    AudioItem currentTrack = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentTrack = track.isSameTrack(currentTrack);
                            if (owner.cacheService.contains(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                downloaded = cacheItem.cached;
                                // A downloaded entry is marked as not downloaded unless
                                // caching is enabled and its cache file still exists.
                                if (downloaded && ((!cachingEnabled) || (owner.cacheService == null) || (uri == null) || (uri.length() <= 0) || (!new File(owner.cacheService.getFilePath(uri)).exists()))) {
                                    owner.cacheService.setCached(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries are downloaded here only when auto-download is on
                                // and the track is downloadable and not a live source.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.source.isLive()) {
                                        owner.cacheService.download(track.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrentTrack) {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current row takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and no change when
                            // stopped. changed is set even when the state was already the same, so
                            // such a pass always redraws.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no playback service bound, only the cache-file check runs; no row state
                    // is touched.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean inCache = owner.cacheService.contains(uri);
                            if (inCache) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                downloaded = cacheItem.cached;
                                if (downloaded && ((!cachingEnabled) || (owner.cacheService == null) || (uri == null) || (uri.length() <= 0) || (!new File(owner.cacheService.getFilePath(uri)).exists()))) {
                                    owner.cacheService.setCached(uri, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The task field is cleared before the pending check, so the replayed syncCache starts
            // a new task instead of only setting the flag again.
            owner.cacheStatusTask = null;
            if (owner.cacheSyncPending) {
                owner.cacheSyncPending = false;
                owner.syncCache();
            }
            Boolean changedResult = (Boolean) result;
            // Rows are redrawn only when the pass reported a change and the list view exists.
            if (!isCancelled() && changedResult && (owner.recyclerView != null)) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * -1 means not yet chosen; onCreate fills in the default id, and sharing uses it to name the
     * app when no track text is available.
     */
    int appLabelId = -1;
    /**
     * These two hold the sound kind (1 ringtone, 2 notification, 3 alarm) and the row position
     * across the permission prompts; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    /**
     * Refreshed in onStart from the podcast preferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting tint for controls; applyColors replaces both values from the toolbar colors or
     * theme.
     */
    private int highlightColor = 0xdfffffff;
    private int iconColor = 0xdfffffff;
    /**
     * serviceBound is set when the connection arrives and serviceStarting from the bind call until
     * onStop. Together they keep onStart and playTrack from binding a second time and let onStop
     * unbind even before the connection has arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * These flags gate which context-menu entries are added and which selected actions run.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotification = true;
    private boolean canSetAlarm = true;
    private boolean canShare = true;
    private boolean showShareAction = true;
    private int toolbarColor;
    /**
     * Mirrors the text last put into the title view; it is saved in the instance state and
     * restored in onCreate.
     */
    private String statusText;
    /**
     * The visibility the next blink tick applies; each tick applies it and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so work posted from metadata callbacks runs on
     * the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read once in onCreate; -1 until then.
     */
    private int rotation = -1;

    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private Playlist playlist;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheBinder cacheBinder;
    private boolean cacheBound;
    private View trackInfoView;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Non-null only while a cache pass runs; see syncCache.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Set when a cache pass was requested during a running one; onPostExecute clears it and starts
     * one more pass.
     */
    boolean cacheSyncPending;

    /**
     * True while the track-info dialog is meant to be showing; saved and restored so the dialog
     * can return after the activity is recreated.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog's text, captured in onSaveInstanceState and reapplied when
     * the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * Text for each section of the info dialog; an empty or null value hides that section in
     * onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; set when the progress dialog opens and cleared when
     * results arrive or the fetch is cancelled.
     */
    AudioItem pendingTrack;
    /**
     * The running metadata fetch, kept so cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    BaseMetadataTask metadataTask;
    /**
     * The uri of the last failed stream metadata fetch; isNewHtml uses it to skip fetching that
     * uri again.
     */
    volatile String lastBadHtml;

    /**
     * True when the track arrays need the manager to expand them; it decides whether the refresh
     * action exists and whether onStop and onRestart save or reload.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh start; the first track then plays automatically once both the list and
     * the service are ready, and the flag is cleared after that attempt.
     */
    private boolean playlistPending;
    private boolean retainingInstance;
    /**
     * The refresh menu item, or null when the menu is not built yet or the action was removed.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu starts the
     * spinner when this is set.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh action stays in the options menu; saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Looked up lazily and kept; updatePlayButtons shows exactly one of the two buttons.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Cleared in onStop and looked up again by updateProgress and the audio receiver.
     */
    private SeekBar seekBar;

    /**
     * Connection to the playback service. On connect it refreshes the controls and reconciles this
     * screen's list with the service's list.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service object itself, so later calls go
            // straight to the service instance.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateProgress();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no list, or an empty one, takes this screen's list without
                // starting playback.
                if ((serviceList == null) || (serviceList.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    // When both lists match, the screen adopts the service's instance, so index,
                    // order and playback state are shared, and the adapter is pointed at it.
                    boolean same = playlist.matches(serviceList);
                    if (same) {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                // playlistPending is only true on a fresh start, when onCreate had no saved state.
                // The first track then starts as soon as the service is reachable, only once, and
                // only if the service is stopped or paused on a different list, as in setupList.
                if (playlistPending) {
                    if ((audioService.isStopped()) || ((audioService.isPaused()) && (!playlist.matches(audioService.getPlaylist())))) {
                        playTrack(0);
                    }
                    playlistPending = false;
                }
            }
            // Icons are refreshed after binding so they reflect the stored modes once the service
            // is available.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; each connection requests this screen's cache file and then
     * a sync pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Every connection, including reconnects after onStop, points the cache at this
            // screen's file; a file that is already loaded is kept.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.requestCache("Audio163585_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag so the next onStart binds again.
            cacheBound = false;
            cacheBinder = null;
        }
    };

    /**
     * Each tick toggles the current-time label; the timer is started only while the playing list
     * is paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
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
     * Builds the share text for one item. For example, title "Intro", artist "Band" and album
     * "Live" give "Intro (Band, Live)". A remote item then gets a space and its uri appended. The
     * result is wrapped in the listening_to string, and empty details give an empty string.
     */
    private String describeTrack(AudioItem track) {
        String details = "";
        if (track != null) {
            String title = track.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // The title always comes first; for example, title "Intro" with only year "1999"
                // gives "Intro (1999)", and album "Live" plus year "1999" without an artist gives
                // "Intro (Live, 1999)".
                details = details + title;
                if (hasArtist || hasAlbum || hasYear) {
                    details = details + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    details = details + ")";
                }
                // A uri is appended after a single space, for example "Intro (Band) " followed by
                // the track's uri.
                if (track.hasUri()) {
                    if (details.length() > 0) {
                        details = details + " ";
                    }
                    details = details + track.uri;
                }
            } else {
                // An item with no title is described by its uri. With no uri either, the details
                // stay empty.
                String description = track.uri;
                if ((description != null) && (description.length() > 0)) {
                    details = details + track.uri;
                }
            }
        }
        // Non-empty details go into the listening_to format string; an empty result lets callers
        // fall back to the app name.
        details = details.length() > 0 ? getString(R.string.listening_to, details) : "";
        return details;
    }

    /**
     * Asks the manager service to load the saved JSON list, passing the age limit. onCreate passes
     * 0 when a track-info dialog is being restored and one day otherwise; onRestart passes one
     * day. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163585.PlaylistManager.action.LOAD", null, this, Audio163585_PlaylistManager.class);
        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME", "Audio163585_playlist.json");
        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called with the fetch result; the dialog work is posted to the main-thread handler. The task
     * and pending item are cleared first, so a later onPrepareDialog for the progress dialog does
     * not start the fetch again.
     */
    void showTrackInfo(final AudioItem track, final LoadedTrack loadedTrack) {
        metadataTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(3);
                    // With no loaded data only the playlist title is shown and the stream section
                    // is empty, which hides it in the dialog.
                    if ((loadedTrack == null) || (loadedTrack == LoadedTrack.empty())) {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSep = System.getProperty("line.separator");
                        if (loadedTrack.getSongTitle().length() > 0) {
                            // For example, title "Radio X" and song "Tune" give "Radio X", two
                            // line separators, then "Tune".
                            trackInfoTitle = track.title + lineSep + lineSep + loadedTrack.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }
                        // The stream section is built as five lines: online or offline status,
                        // current and unique listeners, peak listeners, maximum listeners, and
                        // bitrate, with no separator after the last.
                        trackInfoShoutcast = "";
                        String shoutcastInfo = loadedTrack.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast = trackInfoShoutcast + shoutcastInfo + lineSep;
                        String listenerInfo = getString(R.string.metadata_current_listeners, loadedTrack.currentListeners, loadedTrack.uniqueListeners);
                        trackInfoShoutcast = trackInfoShoutcast + listenerInfo + lineSep;
                        listenerInfo = getString(R.string.metadata_peak_listeners, loadedTrack.peakListeners);
                        trackInfoShoutcast = trackInfoShoutcast + listenerInfo + lineSep;
                        listenerInfo = getString(R.string.metadata_max_listeners, loadedTrack.maxListeners);
                        trackInfoShoutcast = trackInfoShoutcast + listenerInfo + lineSep;
                        shoutcastInfo = getString(R.string.metadata_bitrate, loadedTrack.bitrate);
                        trackInfoShoutcast = trackInfoShoutcast + shoutcastInfo;
                    }
                    // Artist, album and year are always emptied here, so those sections stay
                    // hidden for these results.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The progress dialog is removed and the info dialog is shown; onPrepareDialog
                    // fills it from the fields just set.
                    showDialog(2);
                    isNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * False for a null uri and for the uri whose fetch last failed, true otherwise.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && (!html.equals(lastBadHtml));
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the parent screens come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Shared by all instances; isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.AppChecker parentChecker = new AndromoActivity.AppChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio163585_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Always yields "audio_event".
     */
    private static String getEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons; a null view is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int itemId = v.getId();
            if (itemId == R.id.play) {
                if (audioService != null) {
                    // Play hands this list to the service and starts it at the list's current
                    // index, or 0 with no list; for example, a current index of 3 sends
                    // TRACK_INDEX 3 with PLAYER_TYPE 0.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.TRACK_INDEX", index);
                    intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (itemId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (itemId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (itemId == R.id.prev) {
                // When this list is in the service, previous and next go through the service;
                // otherwise only the local current index moves and the rows redraw, without
                // starting playback.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (itemId == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (itemId == R.id.indicator_shuffle) {
                // The shuffle button toggles between sequential and shuffled order, with a toast
                // naming the new mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlayMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (itemId == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row position given in onCreateContextMenu and the group id selects the
     * action; an id of -1 or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        int itemId = item.getItemId();
        if (itemId != -1) {
            AudioItem track;
            // Group ids: 1-3 set as sound, 4 share, 6 track info, 11-13 and 19 cache, 14-15 play, 16-18 player control
            switch (item.getGroupId()) {
                // Track info stores the row as the pending item and opens the progress dialog;
                // onPrepareDialog then starts the matching metadata fetch.
                case 6:
                    if (playlist != null) {
                        track = playlist.getItem(itemId);
                        if (track != null) {
                            track.source.isLive();
                            pendingTrack = track;
                            showDialog(3);
                            break;
                        }
                    }
                    break;
                case 14:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 1:
                    // Setting a sound first needs the system write-settings permission; without it
                    // the prompt opens, and onActivityResult with code 50 resumes the pending
                    // request.
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            setAsSound(1, itemId);
                        } else {
                            requestWriteSettings(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            setAsSound(2, itemId);
                        } else {
                            requestWriteSettings(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            setAsSound(3, itemId);
                        } else {
                            requestWriteSettings(3, itemId);
                        }
                    }
                    break;
                case 4:
                    // Sharing uses describeTrack; an empty description falls back to the
                    // listening_to text with the app name.
                    if (canShare) {
                        Intent intent = null;
                        if (playlist != null) {
                            track = playlist.getItem(itemId);
                            if (track != null) {
                                String subject = describeTrack(track);
                                if (subject.length() == 0) {
                                    subject = getString(R.string.listening_to, AppNames.getName(this, appLabelId));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, subject);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Groups 11 and 12 both download a downloadable, non-live track, with autoplay on
                // and off respectively; with no bound cache service the cache service is started
                // with a DOWNLOAD intent instead.
                case 11:
                    if (playlist != null) {
                        track = playlist.getItem(itemId);
                        if ((track != null) && track.isDownloadable() && (!track.source.isLive())) {
                            String trackUri = track.uri;
                            if (cacheService != null) {
                                cacheService.download(trackUri, false, true);
                            } else {
                                Intent intent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.FROM_URI", trackUri);
                                intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        track = playlist.getItem(itemId);
                        if ((track != null) && track.isDownloadable() && (!track.source.isLive())) {
                            String trackUri = track.uri;
                            if (cacheService != null) {
                                cacheService.download(trackUri, false, false);
                            } else {
                                Intent intent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.FROM_URI", trackUri);
                                intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs the bound cache service; without it the
                    // selection does nothing.
                    if ((playlist != null) && (cacheService != null)) {
                        track = playlist.getItem(itemId);
                        if (track != null) {
                            String trackUri = track.uri;
                            cacheService.cancelDownload(trackUri);
                        }
                    }
                    break;
                case 16:
                    // Pause and stop apply only to the row that is current in the list the service
                    // is playing; any other row is ignored.
                    if ((audioService != null) && (playlist != null)) {
                        boolean isPlaying = isPlayingPlaylist();
                        if (isPlaying && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null)) {
                        boolean isPlaying = isPlayingPlaylist();
                        if (isPlaying && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 18:
                    // Rewind seeks the playing current row to 0 and clears its stored cache
                    // position; for any other row only the stored position is cleared, and only
                    // when the cache service is bound. Rows redraw only if something changed.
                    boolean dirty = false;
                    if ((audioService != null) && (playlist != null)) {
                        boolean isPlaying = isPlayingPlaylist();
                        if (isPlaying && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            dirty = true;
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getUri(itemId), 0);
                            }
                        } else if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(itemId), 0);
                            dirty = true;
                        }
                        if (dirty) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete removes the track's cache file through the bound service, or starts
                    // the cache service with a DELETE intent for the track's uri.
                    if (playlist != null) {
                        track = playlist.getItem(itemId);
                        if (track != null) {
                            String obsoleteFile;
                            if (cacheService != null) {
                                cacheService.deleteFile(track.uri);
                            } else {
                                Intent intent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                obsoleteFile = track.uri;
                                intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.FROM_URI", obsoleteFile);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Selects the row, then, if the adapter has an item there and the service is known, gives the
     * service this list and asks it to play that position. titleView is cleared so the title is
     * looked up again on the next update.
     */
    private void playTrack(int position) {
        if( playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = adapter.getItem(position);
        }
        if ((track != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.TRACK_INDEX", position);
            startService(intent);

            titleView = null;

            // If the service is not bound yet the play intent is also used to bind;
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateProgress();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the write-settings screen. If writing is now allowed, the
        // stored request continues into setAsSound, which clears the pending values when it
        // finishes; otherwise they are cleared here.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingPosition != -1)) {
                    setAsSound(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A background of -1 means no swatch color, and the control bar keeps its color; the text
     * color is always passed on to applyColors.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(textColor);
    }

    /**
     * A text color of -1 means none was given, and the toolbar theme's primary color is used; with
     * no toolbar theme either, highlightColor keeps its previous value. Play, pause, previous,
     * next, title and times use highlightColor, while shuffle and repeat use iconColor, computed
     * from the toolbar theme with highlightColor passed in.
     */
    private void applyColors(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Resources.Theme textTheme = ThemeUtils.getTheme(this, toolbarTheme);
                textColor = ThemeUtils.getPrimaryColor(textTheme);
                highlightColor = textColor;
            }
        } else {
            highlightColor = textColor;
        }
        iconColor = highlightColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Resources.Theme baseTheme = ThemeUtils.getTheme(this, toolbarTheme);
            this.iconColor = ThemeUtils.getColorFromTheme(baseTheme, highlightColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(highlightColor);
        }

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(highlightColor);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(highlightColor);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio163585_activity_title);
        // The music_controls id belongs to the stub at this point. NO_ID lets the inflated layout
        // keep its own id, so later lookups of music_controls find the inflated bar rather than
        // the stub.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View stubView = musicControlsStub.inflate();
            if (stubView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain the recycler view; it is used without a null check here and in
        // later calls.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = AppNames.getDefaultId(this);
        }

        boolean isTrackAvailable = false;
        // Restores the track-info dialog state and flags; isTrackAvailable is true when a fetch
        // was pending or the info dialog was showing.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            isTrackAvailable = pendingTrack != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // A restored status is put back on the title view right away.
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh start, with no saved state, arms automatic playback of the first track.
        playlistPending = savedInstanceState == null;
        // If the manager is already loading or expanding, no new request is made; its broadcast
        // will deliver the list to the receiver.
        boolean isExpanding = Audio163585_PlaylistManager.isLoadingOrExpanding(this);
        if (!isExpanding) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio163585_track_types, R.array.Audio163585_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The saved list may be up to a day old; when a track-info dialog is being
                // restored the limit is 0.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || isTrackAvailable) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // A non-expandable list is built here from the resource arrays with the stored
                // modes and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio163585/playlist_634957_647135_163585";
                expander = expander
                    .withResources(this, R.array.Audio163585_track_files, R.array.Audio163585_track_titles, R.array.Audio163585_track_descriptions, R.array.Audio163585_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                setupList();
            }
        } else {
            // After recreation the restored flags are kept; only a fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio163585_track_types, R.array.Audio163585_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion restarts the spinner, or marks it to start once the menu exists.
            if (Audio163585_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attach(this, mainLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Theme colors are applied at once; onToolbarSwatchReady can replace them later.
        applyColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 3 is the indeterminate progress shown while metadata is fetched; cancelling
            // it cancels the fetch, forgets the pending item and removes the dialog so it is
            // rebuilt next time.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            // Dialog 2 is the info dialog; its view is inflated once per creation and filled in
            // onPrepareDialog. OK and cancel both clear showingTrackInfo so it is not shown again
            // after recreation.
            case 2:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setTitle(null).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing enabled the share item is always shown as an action with the share icon;
        // otherwise it is removed.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needed, and a spinner requested before the menu
        // existed starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // The current-track item always shows the same toast and reports the selection
            // handled.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                // Refresh stores the scroll position and asks the manager to expand the list
                // again.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            // The repeat entries apply only when a list exists; otherwise the selection goes to
            // the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            // Sharing prefers the service's now-playing text, unless it is no_track, followed by
            // the current track's uri; without a service track it describes the local current
            // item; with neither it names the app.
            case R.id.share:
                String subject = "";
                if ((audioService != null) && (audioService.hasTrack())) {
                    String songName = audioService.getNowPlayingText();
                    if ((songName != null) && (songName.length() > 0) && (!songName.equals(getString(R.string.no_track)))) {
                        subject = getString(R.string.listening_to, songName);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if ((currentTrack != null) && (currentTrack.hasUri())) {
                        if (subject.length() > 0) {
                            subject = subject + " ";
                        }
                        subject = subject + currentTrack.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem track = playlist.getCurrentItem();
                    subject = describeTrack(track);
                }
                if (subject.length() == 0) {
                    subject = getString(R.string.listening_to, AppNames.getName(this, appLabelId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, subject);
                startActivity(intent);
                result = true;
                break;
            case R.id.shuffle_mode_off:
                setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlayMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Stop asks the service to stop and is reported handled even when no service is known.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Only valid rows get a menu. Each entry carries the row position as its item id and the
        // action as its group id; the ringtone entry appears only on devices with a phone radio,
        // and CacheMenu adds the cache entries.
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ((canSetRingtone) && (hasCellularPhone())) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            CacheMenu.addEntries(menu, position, track, cacheService);
        }
    }

    @Override
    protected void onPause() {
        // Scroll position and playback state are stored each time the screen leaves the front.
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the stored fields: each section's heading, line and text are hidden
     * when its value is null or empty and shown otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView titleText;
                View heading;
                View line;
                TextView textView;
                titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text.
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts a fetch that matches the item's source: live items use the stream
            // metadata task unless their uri failed before, assets use an asset descriptor, and
            // anything else is read as a file path.
            final AudioItem track = pendingTrack;
            if (track != null) {
                if (track.source.isLive()) {
                    String html = track.uri;
                    if (isNewHtml(html)) {
                        pendingTrack = track;
                        // A failed fetch records the uri as failed. The dialog still opens, showing
                        // only the playlist title.
                        HtmlMetadataTask.DownloadListener callback = new Audio163585$16(this, track);
                        HtmlMetadataTask task = new HtmlMetadataTask(callback);
                        metadataTask = task;
                        task.execute(html);
                    } else {
                        showTrackInfo(track, LoadedTrack.empty());
                    }
                } else {
                    pendingTrack = track;
                    TrackInfoListener callback = new Audio163585$17(this, track);
                    if (track.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        metadataTask = task;
                        try {
                            String mediaFileSpec = track.uri;
                            String rootFolder = playlist != null ? playlist.folder : null;
                            // An asset path is prefixed with the playlist folder; for example,
                            // folder "music" and uri "a.mp3" give "music/a.mp3".
                            if ((rootFolder != null) && (!"".equals(rootFolder))) {
                                mediaFileSpec = rootFolder + "/" + mediaFileSpec;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(mediaFileSpec);
                            task.execute(fd);
                        } catch (IOException io) {
                            // If the asset cannot be opened, the fetch state is cleared and a
                            // runnable is posted instead of starting a task.
                            io.printStackTrace();
                            metadataTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Audio163585$18(this, track));
                            }
                        }
                    } else {
                        FileMetadataTask task = new FileMetadataTask(callback);
                        metadataTask = task;
                        task.execute(track.uri);
                    }
                }
            } else if (handler != null) {
                handler.post(new Audio163585$19(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = null;
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int modeId;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    modeId = R.id.shuffle_mode_off;
                } else {
                    modeId = R.id.shuffle_mode_on;
                }

                item = subMenu.findItem(modeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int modeId;
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        modeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    default:
                        modeId = R.id.repeat_mode_off;
                        break;
                }

                item = subMenu.findItem(modeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound kinds passed to setAsSound. pendingPosition holds
        // the list position chosen before the prompt.
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSoundType(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSoundType(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSoundType(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending request is cleared whether or not permission was granted.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        // Only expandable lists are refreshed on return: an EXPANDED status expands again, a SAVED
        // status reloads with a one-day limit, and any other status does nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio163585_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is about to be recreated for a configuration change; onPause
        // resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only while a fetch was in progress; onCreate uses its presence
        // to reload the list with no age limit.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll offset is read from the live view only while the info dialog is
                // showing; otherwise the stored value is kept.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read from the podcast preferences on every start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The playback service is bound at most once per start cycle; PLAYER_TYPE 0 goes with the
        // START action.
        if ((!serviceBound) && (!serviceStarting)) {
            serviceStarting = true;
            Intent intent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes the bind result, so a bind that fails is tried again on the next
            // start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // nulls the field, so registrations stay paired.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.STATE_CHANGED");
            filter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.POSITION_CHANGED");
            filter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.TRACK_CHANGED");
            filter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }
        if( ringtoneReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if( ringtoneReceiver != null ) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163585.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163585.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163585.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163585.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163585.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Controls are refreshed at once; if the service is not yet bound the seek bar is disabled
        // until the connection arrives.
        updateProgress();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The list is saved only if expandable and the manager is not already saving or expanding,
        // so a save does not overlap the manager's own work.
        if ((playlistExpandable) && (!Audio163585_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        // A running cache pass is cancelled; the next pass starts when the cache service connects
        // again.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Unbinding also covers a bind still in progress, which is why serviceStarting is checked
        // too.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if( ringtoneReceiver != null ) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // View references are dropped so the next lookups read the current views.
        titleView = null;
        seekBar = null;

        // The spinner is collapsed while the activity is hidden.
        stopRefreshing();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The list reaches the manager through its static slot, which must be set before the service
     * starts; the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163585.PlaylistManager.action.SAVE", null, this, Audio163585_PlaylistManager.class);
        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME", "Audio163585_playlist.json");
        Audio163585_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Records the request, then checks storage write permission. If a rationale is due a confirm
     * dialog comes first; otherwise the request goes out with the sound kind as its code, and
     * onRequestPermissionsResult finishes the job. With permission already held the sound is set
     * at once and the pending values are cleared.
     */
    private void setAsSound(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            boolean shouldAsk = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldAsk) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio163585.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingPosition = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingPosition = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1: {
                    setAsSoundType(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSoundType(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSoundType(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Checks in order that external storage is mounted, a list exists, the position is valid, the
     * track is not live and, for ringtones, that the device has a phone radio; each failure shows
     * its own toast. Only then is the ringtone service started with the item, the list folder and
     * the sound type.
     */
    private void setAsSoundType(int position, int soundType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem track = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (track != null) {
                    if (track.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasCellularPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String typeName(int soundType) {
        String typeName = "";

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return typeName;
    }

    /**
     * The mode comes from the shared preferences file used by the audio screens under REPEAT_MODE,
     * defaulting to OFF; the stored string must be a RepeatMode name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * The mode goes to the service, the local list, the icon and the preferences; commit writes
     * synchronously, so getRepeatMode sees it at once. A null or empty message skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getSharedPreferences("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in iconColor; ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both tinted highlightColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            switch (mode) {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    icon.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    icon.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }

    }

    /**
     * Reads the PLAYLIST_MODE key of the same shared file, defaulting to SEQUENTIAL; the stored
     * string must be a ShuffleMode name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * The local list is reshuffled when shuffle is chosen. The service's list is reshuffled only
     * when its order differs from the local one, so when both are the same instance the list is
     * not shuffled twice.
     */
    private void setPlayMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || (!serviceList.hasSameOrder(playlist))) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getSharedPreferences("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * For SHUFFLE only the tint changes and the current drawable stays; the other modes set the
     * shuffle icon with iconColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton icon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            switch (mode) {
                case SEQUENTIAL:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    icon.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * statusText is updated even when no title view is found, so onSaveInstanceState still stores
     * the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String display) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(display);
        }
    }

    private void setTotalTime(String display) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(display);
        }
    }

    /**
     * Positions and durations are passed to TimeFormatter as given by the service.
     */
    private String getTimeText(int position) {
        String timeText = TimeFormatter.format(position);
        return timeText;
    }

    /**
     * The seek bar is enabled only while the service holds this list. With a track loaded, its
     * maximum is the duration, and a position or duration of -1 shows "0:00". A drag by the user
     * seeks only while this list is the service's list.
     */
    private void updateProgress() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if( seekBar != null ) {
            if( (audioService != null) && (isPlayingPlaylist()) ) {
                seekBar.setEnabled(true);
                if( audioService.hasTrack() ) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // A null title view means playTrack or onStop dropped it, so the title is
                    // taken from the service again.
                    if( titleView == null ) {
                        String currentTrack = audioService.getNowPlayingText();
                        setTrackTitle(currentTrack);
                    }
                    int position = audioService.getPosition();
                    if( position != -1 ) {
                        seekBar.setProgress(position);
                        String elapsedTimeText = getTimeText(position);
                        setCurrentTime(elapsedTimeText);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    duration = audioService.getDuration();
                    if( duration != -1 ) {
                        String totalTimeText = getTimeText(duration);
                        setTotalTime(totalTimeText);
                    } else {
                        setTotalTime("0:00");
                    }
                    if( audioService.isPlaying() ) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
                    {
                        if( fromUser )
                        {
                            if( audioService != null ) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                String elapsedTimeText = getTimeText(progress);
                                setCurrentTime(elapsedTimeText);
                            }
                        }
                    }

                    @Override
                    public void onStopTrackingTouch( SeekBar seekBar ) { }

                    @Override
                    public void onStartTrackingTouch( SeekBar seekBar ) { }
                } );
                // The buttons follow the service's playing flag; updatePlayButtons also requires
                // this list to be the one playing.
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * True when the service holds a list matching this one, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlayingPlaylist() {
        boolean playing = false;
        if( (audioService != null) && (playlist != null) ) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if( playlist.matches(servicePlaylist) ) {
                playing = true;
            }
        }
        return playing;
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track selected.
    private void attachToService(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service holds a list equal to the old one, the index step is skipped;
                // when it holds an unrelated list the method returns early and the service keeps
                // that list.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept while that row of the new list holds the
                    // item being played. If it is -1 or points elsewhere, the played item is looked
                    // up in the new list: first as an item, then by uri.
                    if ((!newPlaylist.isValidIndex(index)) || !AudioItem.isSameTrack(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            index = newPlaylist.indexOf(currentTrack);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's state so that later checks on its
                // playbackState, such as the one in savePosition, see the real playback state.
                newPlaylist.playbackState = audioService.getState();
            }
            // A service with no list also receives the new list here, with startIndex reset to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Re-posts itself every second while the service is playing; it stops once playback stops or
     * onStop clears the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String elapsedTimeText = getTimeText(position);
                        setCurrentTime(elapsedTimeText);
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000 );
                    }
                }
            }
        }
    };

    private boolean hasCellularPhone() {
        // The default is true, so a device with no TelephonyManager is treated as having a phone.
        boolean hasCellularPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasCellularPhone = false;
            }
        }
        return hasCellularPhone;
    }

    /**
     * A single toast is reused, so quick repeated messages replace the shown text instead of
     * queueing new toasts.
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
     * Stores in this activity's private preferences the first fully visible row (0 when none is
     * fully visible), and, with a list, its playback state name and current index.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        String name = playlist.playbackState.name();
                        editor.putString("playerState", name);
                        int currentIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The adapter is created on the first call and reused afterwards with the new list; the stored
     * scroll row is restored each time.
     */
    private void setupList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio163585));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int itemIndex = 0;
                itemIndex = prefs.getInt("listIndex", itemIndex);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(itemIndex);
                }
            }

            if (playlistPending) {
                if (playlist != null) {
                    if (audioService != null) {
                        boolean same = playlist.matches(audioService.getPlaylist());
                        // The first track plays only when the service is stopped, or paused on a
                        // different list, so playback already running on this list is not
                        // restarted.
                        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!same))) {
                            playTrack(0);
                        }
                        // pendingPosition is not involved here. The flag stays set while the
                        // service is unbound, so onServiceConnected can start playback instead.
                        playlistPending = false;
                    }
                }
            }
            // Each new or reloaded list triggers a cache pass so its rows show current cache
            // states.
            syncCache();
        }
    }

    /**
     * Without a refresh item the request is remembered in progressWhenReady and carried out by
     * onCreateOptionsMenu.
     */
    private void startRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * The static slot gets a list carrying only the name, source, stored modes and class name,
     * while the resource array ids travel in the intent; the manager is asked to save after
     * expanding. The result arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163585.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio163585_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio163585/playlist_634957_647135_163585";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Playlist tempPlaylist = expander.build();
        Audio163585_PlaylistManager.setCurrentPlaylist(tempPlaylist);
        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILES_RES_ID", R.array.Audio163585_track_files);
        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio163585_track_titles);
        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio163585_track_descriptions);
        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio163585_track_types);
        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME", "Audio163585_playlist.json");
        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshing();
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before Android 6.0 writing system settings needs no runtime grant, so the check always
        // passes there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Stores the request and asks for confirmation; a yes opens the system write-settings page for
     * this package with request code 50, while no or cancel clears the pending request.
     */
    private void requestWriteSettings(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingPosition = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
            }
        );
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by the which argument.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.yes, listener).setNegativeButton(R.string.no, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when playing is true and this list is the service's list; in
     * every other case the play button shows.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = false;
        if ((playing) && (isPlayingPlaylist())) {
            showPause = true;
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
}
