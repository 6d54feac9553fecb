/*
 * Drives an audio playlist screen. It lists the tracks in a RecyclerView, controls a bound
 * AudioService for playback, and keeps an AudioCacheService's per-track cache states in step with
 * what is playing. The playlist is either built at once from resource arrays or obtained through
 * Audio163586_PlaylistManager load, expand and save broadcasts. refreshPlaylist,
 * synchronizePlaylists and the connection callbacks then make the activity and the service share
 * one list and cursor. Service broadcasts drive the seek bar, time labels, play/pause buttons and
 * status text, and context-menu groups route row actions such as play, cache, share, track info
 * and setting a ringtone, notification or alarm sound. onStart binds both services and registers
 * four receivers, and onStop saves, cancels the cache sync, unbinds and unregisters.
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
import android.support.v4.content.ContextCompat;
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

/**
 * The activity is also the click listener for the control buttons and the playlist adapter's
 * row-click and context-menu listener, which is why refreshPlaylist passes this activity to the
 * adapter three times.
 */
public class Audio163586 extends AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    @Override
    protected String getActivityTypeForAnalytics() {

        return "Audio";

    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Audio163586_activity_title);

    }

    @Override
    protected boolean getHandleCustomWindowColor() {

        return false;

    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    private static final int CM_RINGTONE = 1;
    /**
     * Context menu group ids: the group id picks the action and the item id carries the row index.
     * CM_RINGTONE, CM_NOTIFICATION_SOUND and CM_ALARM_SOUND are also stored in pendingType and
     * passed as requestPermissions request codes, so onRequestPermissionsResult can map a result
     * back to a sound type. These values must stay distinct.
     */
    private static final int CM_NOTIFICATION_SOUND = 2;
    private static final int CM_ALARM_SOUND = 3;
    private static final int CM_SHARE = 4;
    private static final int CM_TRACK_INFO = 6;

    /**
     * Playback and cache group ids handled in onContextItemSelected. Every group id must differ
     * from every other one because that switch dispatches on the group id alone.
     */
    private static final int CM_GOTO_CURRENT_TRACK = 14;
    private static final int CM_PLAY_NOW = 15;
    private static final int CM_PAUSE_NOW = 16;
    private static final int CM_STOP_NOW = 17;
    private static final int CM_PLAY_FROM_BEGINNING = 18;

    private static final int CM_REMOVE_FROM_CACHE = 19;
    private static final int CM_CACHE_AND_PLAY = 11;
    private static final int CM_CACHE_RIGHT_NOW = 12;
    private static final int CM_STOP_CACHING = 13;

    /**
     * Request code for the system write-settings screen. It comes back through onActivityResult,
     * which is a separate channel from the permission request codes used for the sound ids.
     */
    private static final int REQ_WRITE_SETTINGS = 50;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     * DIALOG_BUSY is shown while metadata loads, and DIALOG_TRACK_INFO shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_BUSY = 3;

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    private static AndromoActivity.AppChecker appChecker = new AndromoActivity.AppChecker();
    private static boolean enabled = true;

    /**
     * Set from the binder in serviceConnection.onServiceConnected and cleared only in onDestroy.
     * Playback paths check it for null because the bind started in onStart completes later and
     * asynchronously.
     */
    private AudioService audioService = null;
    /**
     * Set when cacheConnection connects. While it is null, the cache actions fall back to starting
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService = null;

    /**
     * Last toolbar swatch that was not white, used as the background of the music controls.
     */
    private int toolbarColor;

    /**
     * Texts for the track-info dialog. fillTrackInfo writes them and onPrepareDialog reads them.
     * onSaveInstanceState and onCreate carry them across recreation so a dialog that was showing
     * can be refilled.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the track-info text. It is read from the dialog's scroll view when state
     * is saved and reapplied by a posted scrollTo once the dialog has laid out.
     */
    int trackInfoScrollY;
    /**
     * Item whose track info is being fetched. Non-null means a busy-dialog load is under way; it
     * is saved as a parcelable so the load can resume after recreation.
     */
    AudioItem loadingItem;
    /**
     * Running metadata task, kept so the busy dialog's cancel listener and onDestroy can cancel
     * it. showTrackInfo clears it once a result arrives.
     */
    BaseMetadataTask metadataTask;
    /**
     * Compared by isNewHtml against a live item's uri. It is volatile so that a write made on
     * another thread is visible to the UI thread.
     */
    volatile String lastHtml;
    /**
     * True while the track-info dialog is up. The dialog's OK and cancel listeners clear it, and
     * it is saved with the instance state.
     */
    boolean showingTrackInfo;

    /**
     * View inflated for DIALOG_TRACK_INFO. onPrepareDialog fills it, and onSaveInstanceState reads
     * the scroll position from it.
     */
    private View trackInfoView;
    /**
     * Last text passed to setStatusText. The Stopped handling compares it with the no_track string
     * to decide whether to blank the title.
     */
    private String statusText;
    private boolean retaining = false;
    /**
     * True when the track arrays need Audio163586_PlaylistManager to expand them. It chooses
     * between the manager path and the direct build in onCreate, and it gates the save in onStop
     * and the reload in onRestart.
     */
    private boolean playlistExpandable = false;
    /**
     * Whether the options menu keeps its refresh item. It is restored from the bundle or
     * recomputed in onCreate.
     */
    private boolean needRefreshAction = false;
    /**
     * Set when beginRefresh runs before the menu exists. onCreateOptionsMenu replays the request
     * once refreshItem has been found.
     */
    private boolean refreshPending = false;
    private MenuItem refreshItem;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True only when onCreate ran without saved state. The first of refreshPlaylist and
     * onServiceConnected to see it with both a list and a service may start track 0, and then
     * clears it.
     */
    private boolean firstLaunch;

    /**
     * The activity's own list. After onServiceConnected finds a matching service list, this field
     * refers to the service's object itself, so cursor moves are shared with the service.
     */
    private Playlist playlist;
    private CacheBinder cacheBinder;
    /**
     * Non-null while a sync pass is outstanding. syncCache starts a new pass only when this is
     * null; otherwise it sets cacheSyncPending so one more pass follows.
     */
    private CacheSyncTask cacheSyncTask;
    boolean cacheSyncPending;
    private boolean cacheBound;
    /**
     * These flags gate both the sound and share context-menu entries and their handlers in
     * onContextItemSelected.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotification = true;
    private boolean canSetAlarm = true;
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * Phase of the paused-time blink. Each BlinkTimer tick applies it and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Tints for the controls, replaced by applyColors. The repeat and shuffle indicators use
     * activeColor when the mode is on and inactiveColor when it is off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * A sound request waiting on a permission. pendingType holds a CM_ sound id and pendingIndex a
     * row; -1 in both means nothing is pending. Each path that ends the request resets both
     * fields.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * serviceBound is set once the connection arrives. serviceBinding is set as soon as
     * bindService is called, so onStart does not bind a second time while a connection is still on
     * its way. onStop unbinds if either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * -1 until onCreate takes the default from AppNames. It names the app in the fallback share
     * text.
     */
    int appNameId = -1;
    private int rotation = -1;

    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast, so repeated messages share one Toast object instead of creating a new
     * one each time.
     */
    private Toast toast = null;

    /**
     * Worked: "Audio".toLowerCase() gives "audio", so the result is "audio_event". toLowerCase
     * uses the default locale.
     */
    private static String getEventName() {

        return "Audio"
            .toLowerCase()
            + "_event";

    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    protected RecyclerView recyclerView;
    /**
     * Created in onCreate. savePreferences reads the first fully visible row from it, and
     * refreshPlaylist scrolls it back to that row.
     */
    protected LinearLayoutManager layoutManager;

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    private TextView titleView;
    /**
     * Cached control views. onStop sets titleView and seekBar to null, and playTrack also clears
     * titleView. Each is found again with findViewById when next needed, and a null titleView
     * makes updatePlayerControls rewrite the status text.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Created on the thread that constructs the activity, which is the main thread. Runnables
     * posted to it from task callbacks therefore run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Builds "title (artist, album, year)" from only the parts that are set, then appends the uri
     * when item.hasUri() is true. Worked: title "T", artist "A", no album, year "1999" and uri
     * "t.mp3" give "T (A, 1999) t.mp3". With no title, only the uri is used. A null item, or an
     * item with neither title nor uri, yields "".
     */
    private String getNowPlayingText(AudioItem item) {

        String nowPlaying = "";

        if (item != null) {

            String title = item.title;
            if (title != null && title.length() > 0) {

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parentheses are added only when at least one of artist, album and year is
                // present, so a bare title gets no empty "()".
                if (hasArtist || hasAlbum || hasYear) {

                    nowPlaying = title + " (";

                    // A comma goes before each part after the first present one. Album and year
                    // alone give "(album, year)", and year alone gives "(year)".
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            nowPlaying += album;
                            if (hasYear) {
                                nowPlaying += ", " + year;
                            }
                        } else if (hasYear) {
                            nowPlaying += year;
                        }
                    }

                    nowPlaying += ")";

                } else {

                    nowPlaying = title;

                }

                if (item.hasUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }

            } else {

                // With no title, the uri alone stands for the track; an empty or null uri leaves
                // the text empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }

            }

        }

        // Wrapped in the listening_to format unless empty, so callers can fall back to the app
        // name.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";

    }

    /**
     * Maps a RingtoneManager type to its display name for the toasts in setAs. Any other value
     * throws IllegalArgumentException, so only those three types may reach it.
     */
    private String getTypeName(int type) {

        String typeName = null;

        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;

    }

    /**
     * Does nothing before onCreate has set recyclerView. Otherwise it creates the adapter on first
     * use and afterwards only swaps its list, so the RecyclerView keeps one adapter. It then
     * restores the saved scroll row, may auto-start playback on a first launch, and starts a cache
     * sync so the rows' cache states match the new list.
     */
    private void refreshPlaylist() {

        if (recyclerView != null) {

            if (recyclerView.getAdapter() == null) {

                PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                        this, playlist, R.layout.audio_list_row_audio163586);
                recyclerView.setAdapter(adapter);

            } else {

                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }

            }

            // Row saved by savePreferences in this activity's private preferences; it defaults to
            // 0 when nothing has been saved.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {

                int listIndex = 0;
                listIndex = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }

            }

            // isSameList is true when the service already plays this list. A stopped service
            // always auto-starts. A paused service auto-starts only when it is paused on another
            // list, so a paused track of this list stays paused.
            if (firstLaunch && playlist != null && audioService != null) {

                boolean isSameList = playlist.matches(
                        audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSameList)) {
                    playTrack(0);
                }

                firstLaunch = false;

            }

            syncCache();

        }

    }

    /**
     * Reads the repeat mode name from the named preferences file that setRepeatMode writes; an
     * absent key gives OFF. Enum.valueOf throws IllegalArgumentException if the stored name is not
     * a RepeatMode constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {

        Playlist.RepeatMode savedMode = null;

        SharedPreferences prefs = getSharedPreferences(
                "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            savedMode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (savedMode == null) {
            if (playlist != null) {
                savedMode = playlist.repeatMode;
            } else if (audioService != null) {
                savedMode = audioService.getRepeatMode();
            } else {
                savedMode = Playlist.RepeatMode.OFF;
            }
        }

        return savedMode;

    }

    /**
     * Same as getSavedRepeatMode, but for the shuffle mode stored under PLAYLIST_MODE by
     * setShuffleMode. An absent key gives SEQUENTIAL.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {

        Playlist.ShuffleMode savedMode = null;

        SharedPreferences prefs = getSharedPreferences(
                "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            savedMode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (savedMode == null) {
            if (playlist != null) {
                savedMode = playlist.shuffleMode;
            } else if (audioService != null) {
                savedMode = audioService.getShuffleMode();
            } else {
                savedMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return savedMode;

    }

    /**
     * Called from onPause and before a refresh. findFirstCompletelyVisibleItemPosition returns
     * NO_POSITION (-1) when no row is fully visible, for example with an empty list. That case is
     * stored as 0, so the later scrollToPosition gets a valid row.
     */
    private void savePreferences() {

        if (layoutManager != null) {

            int listIndex
                    = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {

                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {

                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();

                }

            }

        }

    }

    /**
     * True only when a bound service's list matches this activity's list. Most service-driven UI
     * updates are ignored, and the seek bar is disabled, while this is false.
     */
    private boolean isPlayingCurrentPlaylist() {

        boolean isPlayingCurrentList = false;

        if (audioService != null && playlist != null) {

            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.matches(servicePlaylist)) {
                isPlayingCurrentList = true;
            }

        }

        return isPlayingCurrentList;

    }

    /**
     * Before API 23 (M) the WRITE_SETTINGS permission is granted at install, so the result is
     * true. From M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {

        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;

    }

    /**
     * A missing TelephonyManager counts as telephony being present. Otherwise, a device whose
     * phone type is PHONE_TYPE_NONE has no telephony and cannot take a ringtone.
     */
    private boolean hasTelephony() {

        boolean hasTelephony = false;

        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager == null) {
            hasTelephony = true;
        } else {
            hasTelephony = (telephonyManager.getPhoneType() !=
                    TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasTelephony;

    }

    /**
     * Expands the refresh action view. If the menu is not built yet, the request is kept in
     * refreshPending and onCreateOptionsMenu calls this method again.
     */
    private void beginRefresh() {

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }

    }

    /**
     * Collapses the refresh view when it exists, and in every case drops a pending request, so a
     * refresh that ends before the menu appears is not started later.
     */
    private void endRefresh() {

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshPending = false;

    }

    /**
     * Asks Audio163586_PlaylistManager to LOAD the saved playlist JSON file, passing
     * maxAgeMilliseconds as its max-age extra. The answer comes back to PlaylistManagerReceiver as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {

        Intent intent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163586.PlaylistManager.action.LOAD", null,
                this, Audio163586_PlaylistManager.class);

        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME",
                "Audio163586_playlist.json");

        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);

        startService(intent);

    }

    /**
     * Finds the seek bar again on every call. With no service, or with the service on another
     * list, the bar is disabled and nothing else changes. Otherwise it sets the range, position
     * and both time labels, starts the once-a-second progressUpdater while playing, installs the
     * drag listener and sets the play/pause buttons.
     */
    private void updatePlayerControls() {

        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {

            if (audioService == null || !isPlayingCurrentPlaylist()) {

                seekBar.setEnabled(false);

            } else {

                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {

                    seekBar.setMax(audioService.getDuration());

                    if (titleView == null) {
                        setStatusText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    // A value of -1 is treated as no position, and the bar and label fall back to
                    // 0 and 0:00. The duration below follows the same rule.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        // progressUpdater reposts itself while the service plays, so this post
                        // starts the one-second refresh chain.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {

                    seekBar.setProgress(0);

                }

                // A drag seeks the service only when it plays this list, while the time label
                // follows the thumb whenever a service is bound. setProgress calls made by the
                // code arrive with fromUser false and never seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());

            }

        }

    }

    /**
     * Connection callbacks run on the main thread after bindService is called from onStart or
     * playTrack.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            final ServiceBinder
                    binder = (ServiceBinder) service;
            // The binder holds the service through serviceRef, and the cast expects the bound
            // service to be an AudioService.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updatePlayerControls();

            AudioService.PlaybackState state = audioService.getState();
            // A service that is already paused when the connection arrives restarts the time
            // blink, so the paused look returns after recreation.
            if (state == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null) {
                if (audioService != null) {

                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no list, or an empty one, takes this list without auto-start.
                    // A service holding a matching list is adopted instead, so the activity, the
                    // service and the adapter share that one object and its cursor. A service on
                    // some other list is left alone.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                    } else if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // First launch with no saved state starts the first track once, only if the
                    // service is stopped or paused on a different list, as in refreshPlaylist.
                    // refreshPlaylist checks the same flag, so whichever runs first clears it and
                    // the other does nothing.
                    if (firstLaunch) {
                        if (audioService.isStopped() || (audioService.isPaused()
                                && !playlist.matches(audioService.getPlaylist()))) {
                            playTrack(0);
                        }
                        firstLaunch = false;
                    }

                }
            }

            // The indicators show the saved preferences, which are the same source that
            // setShuffleMode and setRepeatMode write.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

    };

    /**
     * Asks the cache service to load its index file, then syncs, so the rows' cache states are
     * correct as soon as the service is bound.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            final ServiceBinder
                    binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            cacheService.requestCache("Audio163586_cache.dat");
            syncCache();

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBinder = null;
        }

    };

    /**
     * Tick action while paused. It shows or hides the current-time label according to blinkVisible
     * and then flips it, so the first tick from a fresh false hides the label. Every place that
     * stops the timer sets the label VISIBLE again, so it is not left hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {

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
     * Copies the service position into the bar and the label, then reposts itself after 1000 ms
     * while the service is playing. Once playback stops, the chain ends by itself.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            if (audioService != null) {

                if (seekBar != null) {

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                }

            }

        }

    };

    /**
     * Registered in onStart for the five service broadcasts. Every broadcast is ignored unless the
     * service is playing this activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {

                if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.STATE_CHANGED".equals(action)) {

                    syncCache();
                    String
                            stateName =
                            intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.STATE");
                    intent.getIntExtra(
                            "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.PLAYER_TYPE",
                            0);

                    // The STATE extra must name a PlaybackState constant. valueOf throws
                    // IllegalArgumentException for an unknown name and NullPointerException when
                    // the extra is absent.
                    AudioService.PlaybackState
                            state =
                            AudioService.PlaybackState.valueOf(stateName);

                    switch (state) {

                        case Preparing:

                            // Preparing shows the now-playing text and the pause button, resets
                            // progress to zero and ends any paused blink with the label left
                            // visible.
                            if (audioService != null) {
                                setStatusText(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (blinkTimer != null &&
                                    currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            break;
                        case Stopped:

                            // Stopped finds the seek bar again, since onStop may have cleared it,
                            // resets progress, shows play and ends the blink. The title is blanked
                            // unless it reads no_track, so a no-track message survives a stop.
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null &&
                                    currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setStatusText("");
                            }

                            break;
                        case Playing:

                            // Playing goes through updatePlayerControls, which re-syncs the bar
                            // and restarts progressUpdater.
                            updatePlayerControls();

                            updatePlayPauseButtons(true);

                            if (blinkTimer != null &&
                                    currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;
                        case Paused:

                            // Paused keeps the last position and starts blinking the time label.
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }

                            break;
                        default:
                            break;
                    }

                    // Every row is rebound after each state change, so the rows reflect the new
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.POSITION_CHANGED"
                        .equals(action)) {

                    if (seekBar != null) {

                        // A position reported by the service moves the bar and the label. An
                        // absent SEEK_POSITION extra counts as 0.
                        int position = intent.getIntExtra(
                                "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));

                    }

                } else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {

                    // Empty text becomes no_track. Non-empty text that arrives while the service
                    // is Stopped is replaced by "" unless the title already shows no_track.
                    // Worked: a stopped service sending "Song" over a title of "Song" sets ""; the
                    // same text over no_track shows "Song".
                    String nowPlaying = intent.getStringExtra(
                            "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.NOW_PLAYING_TEXT");
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                    setStatusText(nowPlaying);

                } else if (!"com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.TRACK_CHANGED"
                        .equals(action)
                        && "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.ERROR"
                        .equals(action)) {

                    // The branch test reduces to the action being ERROR, because an ERROR action
                    // never equals TRACK_CHANGED. A non-null ERROR_MESSAGE replaces the title
                    // text.
                    String error = intent.getStringExtra(
                            "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.ERROR_MESSAGE");

                    if (error != null) {
                        setStatusText(error);
                    }

                }

            }

        }

    }

    /**
     * Registered in onStart for the cache service's LOADED broadcast only.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The saved cache index has been loaded.
            syncCache();
        }

    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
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
     * Handles the manager's replies. LOADED and EXPANDED both take the manager's current playlist,
     * reapply the saved modes, pass the list to the service and redraw. LOADED also saves the list
     * and refreshes the controls, and EXPANDED ends the refresh. NOT_LOADED starts an expansion
     * instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            boolean updateService = true;
            String action = intent.getAction();

            if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163586.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed against the old list before it is replaced. It decides whether the
                // final setPlaylist call below runs: only with a service that holds no list or a
                // list matching the old one.
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist))) {
                    updateService = false;
                }

                // The saved modes override whatever the loaded file held.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // The manager keeps its result in a static slot. Null means nothing usable came
                // back, and the broadcast is then ignored.
                Playlist newPlaylist = Audio163586_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {

                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    synchronizePlaylists(playlist);

                    refreshPlaylist();

                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // Writes the list back with the saved modes applied.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerControls();

                    // The blink is restarted here only when the service, now holding this list, is
                    // paused.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }

                }

            } else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the list is built by expansion instead. The answer
                // arrives later as PLAYLIST_EXPANDED.
                startExpandPlaylist();
            } else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163586.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist))) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist newPlaylist = Audio163586_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {

                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    synchronizePlaylists(playlist);

                    refreshPlaylist();

                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                }

                // Runs even when no playlist came back, so the refresh view closes after every
                // expansion reply.
                endRefresh();

            } else if (!"com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163586.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163586.PlaylistManager.broadcast.ERROR".equals(action)) {

                // As in the service receiver, this branch runs exactly for ERROR, and
                // PLAYLIST_SAVED has no effect. The STATUS extra is parsed with valueOf, so it
                // must name a PlaylistStatus constant.
                String statusString = intent.getStringExtra(
                        "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.STATUS");

                if (statusString != null) {

                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            endRefresh();
                            break;
                        default:
                            break;
                    }

                }

            }

        }

    }

    // Carries the current track position over from the service's playlist
    // and hands the new playlist to the service.
    private void synchronizePlaylists(Playlist newPlaylist) {

        // Nothing happens with no service or no new list. When the service holds no list, the new
        // list goes to it unchanged.
        if (audioService != null && newPlaylist != null) {

            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {

                Playlist.prepare();

                // The cursor is carried over only when the service's list differs from the
                // activity's current list. That is the playlist field, which both callers have
                // already set to newPlaylist. A service list that does not even match returns
                // early, so the service keeps its own list and state.
                if (!servicePlaylist.isEqualTo(playlist)) {

                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Start from the service playlist's own cursor. It is used only if that row of
                    // the new list holds the track the service is actually playing.
                    int index = servicePlaylist.getCurrentIndex();

                    if (!newPlaylist.isValidIndex(index) ||
                            !AudioItem.isSameTrack(newPlaylist.getItem(index), audioService.getCurrentItem())) {

                        // Fallback: search the new list for the service's current item, then for
                        // its uri; the result is -1 if neither is found or the service has no
                        // item. Worked: the service cursor is 3, row 3 of the new list holds
                        // another track, and the service's item sits at row 5, so the cursor
                        // becomes 5.
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {

                            index = newPlaylist.indexOf(serviceItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(serviceItem.uri);
                            }

                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 leaves the new list's cursor as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }

                }

                // The playback state is copied whenever the service has a list, including when the
                // two lists were already equal.
                newPlaylist.playbackState = audioService.getState();

            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;

        }

    }

    /**
     * Called by the adapter with the long-pressed row. Each entry uses the row index as its item
     * id and the action as its group id, so onContextItemSelected can read both back. An invalid
     * row gets no menu, and a null item gets the generic header and no track-info entry.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {

        if (playlist != null && playlist.isValidIndex(index)) {

            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CM_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices with telephony. The notification and
            // alarm entries depend only on their flags.
            if (canSetRingtone && hasTelephony()) {
                menu.add(CM_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (canSetNotification) {
                menu.add(CM_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (canSetAlarm) {
                menu.add(CM_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (canShare) {
                menu.add(CM_SHARE, index, 0, R.string.audio_context_menu_share);
            }
            // CacheMenu adds its entries from the row, the item and the cache service, and the
            // cache service may still be null here.
            CacheMenu.addEntries(menu, index, item, cacheService);

        }

    }

    /**
     * Return from the write-settings screen. The permission is checked again instead of relying on
     * resultCode. A pending sound request continues into the storage-permission step, and a
     * refusal clears it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent intent) {

        switch (requestCode) {

            case REQ_WRITE_SETTINGS:

                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingIndex != -1) {
                        setSoundWithPermission(pendingType, pendingIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingIndex = -1;
                }

                break;

        }

        super.onActivityResult(requestCode, resultCode, intent);

    }

    /**
     * Last step of setting a sound; type is a RingtoneManager type. It shows a toast and stops
     * when external storage is not mounted, the list or row is missing, the item is a live stream,
     * or a ringtone is requested without telephony. Otherwise it passes the item, folder and type
     * to SetRingtoneService.
     */
    private void setAs(int index, int type) {

        if (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {

            AudioItem selectedItem = null;

            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    selectedItem = playlist.getItem(index);
                }
                if (selectedItem != null) {
                    if (selectedItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.AUDIO_ITEM",
                                selectedItem);
                        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

        } else {

            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeName(type)), Toast.LENGTH_LONG).show();

        }

    }

    /**
     * The item id is the row index set in onCreateContextMenu, and the group id is the action.
     * Worked: Share on row 7 arrives with group CM_SHARE (4) and id 7. Unknown groups and
     * NO_POSITION ids go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean handled = false;

        int index = item.getItemId();
        if (index != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {

                case CM_RINGTONE:

                    handled = true;

                    // Each sound entry first needs WRITE_SETTINGS. With it, the request goes
                    // straight to the storage-permission step; without it, the user is asked and
                    // the request resumes from onActivityResult. The notification and alarm
                    // entries below follow the same path.
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(CM_RINGTONE, index);
                        } else {
                            requestWriteSettingsThenSet(CM_RINGTONE, index);
                        }
                    }

                    break;

                case CM_NOTIFICATION_SOUND:

                    handled = true;

                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(CM_NOTIFICATION_SOUND, index);
                        } else {
                            requestWriteSettingsThenSet(CM_NOTIFICATION_SOUND, index);
                        }
                    }

                    break;

                case CM_ALARM_SOUND:

                    handled = true;

                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(CM_ALARM_SOUND, index);
                        } else {
                            requestWriteSettingsThenSet(CM_ALARM_SOUND, index);
                        }
                    }

                    break;

                case CM_SHARE:

                    handled = true;

                    if (canShare) {

                        Intent shareIntent = null;
                        if (playlist != null) {

                            // The share text falls back to a listening_to line naming the app when
                            // getNowPlayingText gives "".
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {

                                String nowPlaying = getNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(
                                            R.string.listening_to, AppNames.getName(this, appNameId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }

                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }

                    }

                    break;

                case CM_TRACK_INFO:

                    handled = true;

                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {

                            audioItem.source.isLive();

                            // Records the row and shows the busy dialog. onPrepareDialog for
                            // DIALOG_BUSY then starts the metadata load from loadingItem.
                            loadingItem = audioItem;
                            showDialog(DIALOG_BUSY);

                        }

                    }

                    break;

                case CM_GOTO_CURRENT_TRACK:

                    handled = true;

                    // Starts the chosen row in the same way as CM_PLAY_NOW.
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();

                    break;

                case CM_PLAY_NOW:

                    handled = true;

                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();

                    break;

                case CM_PAUSE_NOW:

                    handled = true;

                    if (audioService != null) {
                        if (playlist != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            // Pause and stop act only on the row that is current in the list the
                            // service is playing; any other row is ignored.
                            if (playlist.matches(servicePlaylist) && playlist.isCurrentIndex(index)) {

                                // The service's startIndex and auto-start are reset before each
                                // command, as in the other service calls in this class.
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);

                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                        this, audioService.getClass());
                                startService(pauseIntent);

                            }
                        }
                    }

                    break;

                case CM_STOP_NOW:

                    handled = true;

                    if (audioService != null) {
                        if (playlist != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (playlist.matches(servicePlaylist) && playlist.isCurrentIndex(index)) {

                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);

                                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                        this, audioService.getClass());
                                startService(stopIntent);

                            }
                        }
                    }

                    break;

                case CM_PLAY_FROM_BEGINNING:

                    handled = true;

                    if (audioService != null) {
                        if (playlist != null) {

                            // If the row is current in the playing list, the service seeks to 0
                            // and the cached resume point is reset. For any other row, only the
                            // cache service's saved position for its uri is reset, which needs a
                            // bound cache service. Rows are redrawn only when something changed.
                            boolean positionChanged = false;

                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (playlist.matches(servicePlaylist) && playlist.isCurrentIndex(index)) {

                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);

                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setPosition(playlist.getUri(index), 0);
                                }

                                positionChanged = true;

                            } else if (cacheService != null) {

                                cacheService.setPosition(playlist.getUri(index), 0);
                                positionChanged = true;

                            }

                            if (positionChanged) {

                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }

                            }

                        }
                    }

                    break;

                case CM_CACHE_AND_PLAY:

                    handled = true;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Only downloadable, non-live items are cached. With the cache service
                        // bound it is called directly; otherwise the DOWNLOAD action is sent. The
                        // direct call's third argument and the AUTOPLAY extra are both true here
                        // and both false in CM_CACHE_RIGHT_NOW, which is the one difference
                        // between the two entries.
                        if (audioItem != null && audioItem.isDownloadable() &&
                                !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {

                                Intent intent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();

                        }
                    }

                    break;

                case CM_CACHE_RIGHT_NOW:

                    handled = true;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() &&
                                !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {

                                Intent intent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.AUTOPLAY", false);
                                startService(intent);

                            }

                        }
                    }

                    break;

                case CM_STOP_CACHING:

                    handled = true;

                    // Cancelling needs a bound cache service; with none, the entry does nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {

                            cacheService.cancelDownload(audioItem.uri);

                        }
                    }

                    break;

                case CM_REMOVE_FROM_CACHE:

                    handled = true;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Deleting works whether or not the cache service is bound: by a
                            // direct call, or through the DELETE action.
                            if (cacheService != null) {

                                cacheService.deleteFile(audioItem.uri);

                            } else {

                                Intent intent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.FROM_URI", audioItem.uri);
                                startService(intent);

                            }
                        }
                    }

                    break;

                default:

                    handled = super.onContextItemSelected(item);

                    break;

            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;

    }

    @Override
    public void onItemClick(int index) {

        // Negative indexes, such as NO_POSITION (-1), are ignored.
        if (index >= 0) {

            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();

        }

    }

    /**
     * Moves this list's cursor to index. If the adapter has an item there and a service is bound,
     * it passes the list to the service and sends PLAY with TRACK_INDEX. The adapter's item serves
     * as the check, so an index without an item moves the cursor but plays nothing.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ?
                adapter.getItem(index) : null;

        if (audioItem != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing titleView makes the next updatePlayerControls rewrite the status text from
            // the service.
            titleView = null;
            // When serviceBound is false, the same play intent is used to bind and
            // onServiceConnected refreshes the controls. Otherwise the controls are refreshed
            // here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerControls();
            }

        }

    }

    private void setCurrentTime(String time) {

        // The view is found lazily; if the layout lacks it, the call changes nothing.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }

    }

    private void setStatusText(String title) {

        // The text is stored even when the view is missing, because the Stopped handling, the
        // now-playing handling and onSaveInstanceState all read statusText.
        statusText = title;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }

    }

    private void setTotalTime(String time) {

        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }

    }

    /**
     * Asks the manager to EXPAND the playlist from the four resource arrays and save it
     * afterwards. Before starting, it publishes a list built from the name, source, saved modes
     * and class name as the manager's current playlist, and the intent carries the resource array
     * ids. The refresh view stays open until a reply or onStop closes it.
     */
    private void startExpandPlaylist() {

        Intent intent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163586.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio163586_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same key as the non-expandable path in onCreate. A different key would make matches
        // treat the two results as separate lists.
        expander.name = "Audio163586/playlist_634957_647135_163586";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.className = getClass().getName();

        Playlist expanderPlaylist = expander.build();
        Audio163586_PlaylistManager.setCurrentPlaylist(expanderPlaylist);

        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio163586_track_files);
        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio163586_track_titles);
        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio163586_track_descriptions);
        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio163586_track_types);
        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME",
                "Audio163586_playlist.json");
        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        beginRefresh();

    }

    /**
     * Publishes the activity's list as the manager's current playlist and then asks the manager to
     * SAVE it to the JSON file. The publish must come first because the intent carries only the
     * file name.
     */
    private void savePlaylist() {

        Intent savePlaylist = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163586.PlaylistManager.action.SAVE", null,
                this, Audio163586_PlaylistManager.class);

        savePlaylist.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME",
                "Audio163586_playlist.json");

        Audio163586_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylist);

    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return appChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle state) {

        // Saves the track-info dialog state, the refresh flags and the status text. onCreate reads
        // the same keys back.
        super.onSaveInstanceState(state);

        if (loadingItem != null) {
            state.putParcelable("GettingTrackInfo", loadingItem);
        }

        state.putString("LastBad7Html", lastHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live dialog view only while the info dialog is
        // showing; otherwise no scroll value is stored.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", refreshPending);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);

    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {

        super.onRestoreInstanceState(state);

    }

    /**
     * Marks a teardown caused by a configuration change; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * SHUFFLE only changes the tint, so the drawable set by an earlier call stays. The view is
     * found on each call, and a missing view is ignored.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

        ImageButton shuffleIndicator = (ImageButton)findViewById(
                R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {

                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

            }
        }

    }

    /**
     * ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS use the plain repeat icon and
     * end with different tints, inactive and active.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {

        ImageView repeatIndicator = (ImageView)findViewById(
                R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {

                case OFF:

                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:

                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:

                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));

                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this,
                            R.attr.colorPrimary));

                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:

                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

            }
        }

    }

    /**
     * Applies the mode to the service and the activity list, updates the icon, and commits the
     * mode to the named preferences that getSavedRepeatMode reads. A toast appears only for
     * non-empty text, so menu choices, which pass null, stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences(
                "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }

    }

    /**
     * Choosing SHUFFLE reshuffles the activity list. The service's list is reshuffled only when
     * there is no activity list or it lacks the activity list's order. SEQUENTIAL only sets the
     * mode field on both lists.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {

        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }

        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {

            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }

        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getSharedPreferences(
                "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }

    }

    /**
     * One listener serves both buttons and must switch on which. Back or a touch outside the
     * dialog goes to cancelListener.
     */
    private void showConfirm(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.yes, listener)
                .setNegativeButton(R.string.no, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();

    }

    /**
     * Records the pending request, then asks the user. Yes opens the system write-settings page
     * for this package and resumes in onActivityResult under REQ_WRITE_SETTINGS. No, any other
     * button, or a cancel clears the pending request.
     */
    private void requestWriteSettingsThenSet(final int type, int index) {

        pendingType = type;
        pendingIndex = index;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers"));
                        startActivityForResult(intent, REQ_WRITE_SETTINGS);
                        break;

                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }

            }

        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

                pendingType = -1;
                pendingIndex = -1;

            }

        };

        showConfirm(message, listener, cancelListener);

    }

    /**
     * Second step of setting a sound: it needs WRITE_EXTERNAL_STORAGE. If granted, it maps the CM_
     * id to a RingtoneManager type, calls setAs and clears the pending request. If not, it
     * requests the permission with the CM_ id as request code, and pendingIndex carries the row
     * across. A rationale dialog comes first when the system says one should be shown.
     */
    private void setSoundWithPermission(final int type, final int index) {

        pendingType = type;
        pendingIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            boolean shouldRequest = ActivityCompat.
                    shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (shouldRequest) {

                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions = new String[] {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                };
                                // pendingType equals the type set at the top of this method, so
                                // the request code is the CM_ sound id.
                                ActivityCompat.requestPermissions(Audio163586.this, permissions,
                                        pendingType);
                                break;

                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }

                    }

                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }

                };

                showConfirm(message, listener, cancelListener);

            } else {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);

            }

        } else {

            // A type other than the three sound ids only clears the pending request.
            switch (type) {

                case CM_RINGTONE:
                    setAs(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CM_NOTIFICATION_SOUND:
                    setAs(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CM_ALARM_SOUND:
                    setAs(index, RingtoneManager.TYPE_ALARM);
                    break;

            }

            pendingType = -1;
            pendingIndex = -1;

        }

    }

    /**
     * True when html is non-null and differs from lastHtml; the method does not store html.
     * Worked: with lastHtml null, any non-null uri counts as new.
     */
    private boolean isNewHtml(String html) {

        boolean isNewHtml = html != null && !html.equals(lastHtml);

        return isNewHtml;

    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when isPlaying is true and the
     * service plays this list, so a service busy with another list leaves the play button showing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        boolean showPauseButton = isPlaying;
        boolean isPlayingCurrentPlaylist = isPlayingCurrentPlaylist();

        showPauseButton = showPauseButton && isPlayingCurrentPlaylist;

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    private void showToast(String text) {

        // Null or empty text shows no toast.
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

    // A color of -1 means: take the text color of the toolbar theme.
    private void applyColors(int color) {

        // With -1, activeColor comes from the toolbar theme's primary color when the attribute
        // resolves. If the theme id is 0, the previous activeColor stays.
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, toolbarThemeId));
            }
        } else {
            activeColor = color;
        }

        // inactiveColor starts as activeColor and, when a toolbar theme is set, is taken from that
        // theme with activeColor passed along.
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getColorFromTheme(ThemeUtils.getTheme(this, themeResId), activeColor);
        }

        // Play, pause, prev, next and the title and time texts get activeColor. The shuffle and
        // repeat indicators start at inactiveColor until their update methods tint them again.
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }

    }

    /**
     * Managed dialogs are created once per id and reused, with onPrepareDialog run before every
     * showing, until removeDialog drops them.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id) {

            case DIALOG_TRACK_INFO:

                // Inflated with no parent and kept in trackInfoView, so onPrepareDialog and
                // onSaveInstanceState can reach it.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(null)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        })
                        .create();

                break;

            case DIALOG_BUSY:

                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the busy dialog stops the running load and removes the dialog, so the
                // next request creates a fresh one. With no task running, the cancel only
                // dismisses the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            loadingItem = null;
                            removeDialog(DIALOG_BUSY);
                        }
                    }

                });

                dialog = progressDialog;

                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;

    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        // For DIALOG_TRACK_INFO this copies the stored strings into the view; for DIALOG_BUSY it
        // starts the metadata load for loadingItem. Because prepare runs on every showDialog, each
        // showing of the busy dialog starts a load.
        super.onPrepareDialog(id, dialog);

        switch (id) {

            case DIALOG_TRACK_INFO:

                if (showingTrackInfo && trackInfoView != null) {

                    TextView textView;

                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows track_has_no_title. Each optional section below
                        // hides its heading, divider and text together when its string is empty,
                        // so no empty section is drawn.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading =
                            trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine =
                            trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // Posted so scrollTo runs after the dialog has laid out the text.
                                // trackInfoScrollY is 0 for fresh info and holds the saved value
                                // after recreation.
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }

                                });
                            }

                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                }

                break;

            case DIALOG_BUSY:

                final AudioItem audioItem = loadingItem;
                if (audioItem != null) {

                    // Live streams load page metadata from the uri, but only when isNewHtml
                    // reports it differs from lastHtml. Otherwise the dialog opens with
                    // LoadedTrack.empty(), which fillTrackInfo treats as no metadata.
                    if (audioItem.source.isLive()) {

                        if (isNewHtml(audioItem.uri)) {

                            loadingItem = audioItem;
                            // The listener is built from this activity and the item, and the task
                            // runs with the uri as its single argument.
                            HtmlMetadataTask.DownloadListener listener = new Audio163586$16(this, audioItem);

                            HtmlMetadataTask task = new HtmlMetadataTask(listener);
                            metadataTask = task;
                            task.execute(new String[]{audioItem.uri});

                        } else {

                            showTrackInfo(audioItem, LoadedTrack.empty());

                        }

                    } else {

                        loadingItem = audioItem;
                        TrackInfoListener listener = new Audio163586$17(this, audioItem);

                        // Asset items open their file descriptor from the app's assets, with the
                        // playlist folder as a prefix when one is set. Worked: folder "audio" and
                        // uri "t1.mp3" open "audio/t1.mp3", while an empty folder opens "t1.mp3".
                        // Other items are read from the uri through FileMetadataTask.
                        if (audioItem.isAsset()) {

                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            metadataTask = task;

                            try {

                                String path = audioItem.uri;
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                    path = playlist.folder + "/" + path;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[]{afd});

                            } catch (IOException e) {

                                // When the asset cannot be opened, the load state is cleared
                                // before the posted fallback runs.
                                e.printStackTrace();

                                metadataTask = null;
                                loadingItem = null;

                                // The busy dialog is removed by a posted runnable, so removal runs
                                // after showDialog has finished with it; the title and description are shown.
                                if (handler != null) {

                                    handler.post(new Audio163586$18(this, audioItem));
                                }

                            }

                        } else {

                            FileMetadataTask task = new FileMetadataTask(listener);
                            metadataTask = task;
                            task.execute(new String[]{audioItem.uri});

                        }

                    }

                } else {

                    // With no item to load, the work goes to a runnable built with this activity,
                    // which runs after this prepare call returns.
                    if (handler != null) {

                        handler.post(new Audio163586$19(this));
                    }
                }

                break;

        }

    }

    /**
     * Entry point for a finished load. It clears the load state at once, then on the main thread
     * removes the busy dialog, fills the fields, resets the scroll to the top, marks the info
     * dialog as showing and shows it. The busy dialog is removed before the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final LoadedTrack track) {

        metadataTask = null;
        loadingItem = null;

        if (handler != null) {

            handler.post(new Runnable() {

                @Override
                public void run() {

                    removeDialog(DIALOG_BUSY);
                    fillTrackInfo(item, track);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);

                }

            });

        }

    }

    private void fillTrackInfo(AudioItem item, LoadedTrack track) {

        String shoutcastText = "";

        // Track data counts only when it is non-null and not the object returned by
        // LoadedTrack.empty(). The song title goes after a blank line: "Station" and "Tune" become
        // "Station", two line separators, then "Tune".
        if (track != null && track != LoadedTrack.empty()) {

            String lineSeparator = System.getProperty("line.separator");

            if (track.getSongTitle().length() > 0) {

                trackInfoTitle = item.title
                        + lineSeparator + lineSeparator
                        + track.getSongTitle();

            } else {

                trackInfoTitle = item.title;

            }

            // online is an int flag, and any non-zero value reads as online. The block then lists
            // current and unique listeners, peak, maximum and bitrate, one per line.
            shoutcastText = (track.online != 0 ?
                    getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline))
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners,
                    track.currentListeners, track.uniqueListeners)
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners,
                    track.peakListeners)
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners,
                    track.maxListeners)
                    + lineSeparator
                    + getString(R.string.metadata_bitrate,
                    track.bitrate);

        } else {

            trackInfoTitle = item.title;
            shoutcastText = "";

        }

        trackInfoShoutcast = shoutcastText;

        // Artist, album and year are always set to "" here, so onPrepareDialog hides those
        // sections; the description is taken from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = item.description;

    }

    /**
     * Starts a cache sync pass. While one runs, no second one starts: one more follows when it ends.
     */
    void syncCache() {

        // Called from refreshPlaylist, the cache connection, STATE_CHANGED, the cache LOADED
        // broadcast and onPostExecute. With no cache service bound, nothing starts and nothing is
        // queued.
        if (cacheSyncTask != null) {
            cacheSyncPending = true;
        } else if (cacheService != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = this;
            cacheSyncTask.execute();
        }

    }

    /**
     * Background pass over the activity's playlist. It reconciles cache entries with the files on
     * disk and with what the audio service is playing, then redraws the rows on the main thread if
     * anything changed.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute. doInBackground copies the owner's playlist and services
         * once and reads only those copies.
         */
        Audio163586 owner;

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean changed;
            Playlist playlist = owner.playlist;
            AudioCacheService cacheService = owner.cacheService;
            AudioService audioService = owner.audioService;

            if (playlist == null || cacheService == null) {

                changed = false;

            } else {

                // Read once per pass. With caching off, keepCached is false and fileThere stays
                // false, so every entry marked cached is set uncached. With caching on, only
                // entries whose file is gone are set uncached.
                boolean keepCached = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                // Without an audio service only the file check runs, and play states are left
                // untouched.
                if (audioService == null) {

                    changed = false;

                    int max = playlist.size();
                    for (int i = 0; i < max; i++) {

                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (cacheService.contains(uri)) {
                                CacheItem item = cacheService.getItem(uri);
                                if (item.cached) {
                                    boolean fileThere = false;
                                    if (keepCached) {
                                        if (cacheService != null &&
                                                uri != null && uri.length() > 0) {
                                            File file = new File(
                                                    cacheService.getFilePath(uri));
                                            fileThere = file.exists();
                                        }
                                    }
                                    if (!fileThere) {
                                        cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }

                    }

                } else {

                    // serviceItem is the service's current item only when the service plays this
                    // list. Otherwise AudioItem.empty() is compared, so isSameTrack is tested
                    // against that instead.
                    boolean isSame = playlist.matches(
                            audioService.getPlaylist());
                    AudioItem serviceItem = isSame ?
                            audioService.getCurrentItem() : AudioItem.empty();

                    int max = playlist.size();
                    changed = false;

                    for (int i = 0; i < max; i++) {

                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {

                            String uri = audioItem.uri;

                            boolean isSameTrack = audioItem.isSameTrack(serviceItem);

                            if (cacheService.contains(uri)) {

                                CacheItem item = cacheService.getItem(uri);

                                if (item.cached) {

                                    boolean fileThere = false;

                                    if (keepCached) {
                                        if (cacheService != null &&
                                                uri != null && uri.length() > 0) {
                                            File file = new File(
                                                    cacheService.getFilePath(uri));
                                            fileThere = file.exists();
                                        }

                                    }

                                    if (!fileThere) {
                                        cacheService.setCached(uri, false);
                                        changed = true;
                                    }

                                }

                                CacheItem.CacheState cacheState = item.state;

                                // Queued entries start downloading when auto-download is on and
                                // the item is downloadable and not live. A PLAYING or STREAMING
                                // mark on any row other than the service's current track of this
                                // list is reset to STOPPED.
                                if (cacheState == CacheItem.CacheState.QUEUED && autoDownload) {
                                    if (audioItem.isDownloadable() &&
                                            !audioItem.source.isLive()) {
                                        cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isSame || !isSameTrack) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }

                            }

                            // The current track gets STREAMING or PLAYING while playing, depending
                            // on isStreaming, or PAUSED while paused. These writes set changed on
                            // every pass, so the rows redraw after each pass while the current
                            // track plays or is paused.
                            if (isSame && isSameTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }

                        }

                    }

                }

            }

            // Boxed result read back in onPostExecute, where true triggers a redraw.
            return new Boolean(changed);

        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {

            // Clearing the field first lets the queued pass start. One pending flag folds any
            // number of requests made during a pass into a single extra pass. Worked: three
            // syncCache calls while pass A runs set the flag once, so exactly one pass B follows
            // A.
            owner.cacheSyncTask = null;
            if (owner.cacheSyncPending) {
                owner.cacheSyncPending = false;
                owner.syncCache();
            }

            Boolean changed = (Boolean)result;

            // A cancelled task does not redraw.
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int windowColor) {

        // A white primary color (0xffffffff) leaves the controls' background unchanged; any other
        // primary color fills it.
        if (primaryColor != 0xffffffff) {
            toolbarColor = primaryColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        // An all-ones swatch (0xffffffff) is -1 as an int, so for windowColor it makes applyColors
        // fall back to the toolbar theme's text color.
        applyColors(windowColor);

    }

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);

    }

    /**
     * Builds the controls, wires the buttons to onClick and restores the saved dialog and refresh
     * state. It then gets the playlist: while the manager is busy it waits for the manager's
     * broadcast, an expandable list is loaded through the manager, and a plain list is built from
     * the resource arrays and shown at once. Services and receivers are attached later, in
     * onStart.
     */
    @Override
    public void onCreate(Bundle state) {

        super.onCreate(state);

        ViewStub stub = null;
        boolean showTrackInfo = false;

        setToolbarTitle(R.string.Audio163586_activity_title);

        stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated layout keeps its own id instead of taking one from the
            // stub.
            stub.setInflatedId(View.NO_ID);
            View infView = stub.inflate();
            if (infView == null) {
                stub.setVisibility(View.GONE);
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

        ImageButton shuffleIndicator = (ImageButton)findViewById(
                R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton)findViewById(
                R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on adapter changes, so changes to its
        // contents do not relayout the view itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppNames.getDefaultId(this);
        }

        if (state != null) {

            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            lastHtml = state.getString("LastBad7Html");

            loadingItem = (AudioItem)state.getParcelable("GettingTrackInfo");
            // A restored load that was in flight counts as showing track info when choosing the
            // max age below.
            showTrackInfo = loadingItem != null ? true : showingTrackInfo;

            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

            statusText = state.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            refreshPending = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");

        }

        // Only a fresh start, not a recreation, may auto-play track 0.
        firstLaunch = state == null;

        // While the manager is still loading or expanding from an earlier instance, no new request
        // is sent. This instance only sets the refresh flags and waits for the manager's
        // broadcast.
        if (!Audio163586_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio163586_track_types, R.array.Audio163586_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // one day, or no caching while track info is being shown
                long maxAge = !showingTrackInfo && !showTrackInfo ?
                        86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // The non-expandable list is built directly from the four resource arrays, with no
                // manager round trip, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio163586/playlist_634957_647135_163586";
                expander = expander.withResources(this,
                        R.array.Audio163586_track_files,
                        R.array.Audio163586_track_titles,
                        R.array.Audio163586_track_descriptions,
                        R.array.Audio163586_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshPlaylist();
            }
        } else {
            // After recreation the flags came from the bundle, so they are recomputed only on a
            // fresh start.
            if (state == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio163586_track_types, R.array.Audio163586_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio163586_PlaylistManager.isExpanding(this)) {
                beginRefresh();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout linearLayout = (LinearLayout)findViewById(
                R.id.contentAdLayout);
        AdManager.attach(this, linearLayout);

        WindowManager windowManager = (WindowManager)getSystemService(
                Context.WINDOW_SERVICE);
        Display defaultDisplay = windowManager.getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }

        // -1 takes the toolbar theme's color until onToolbarSwatchReady supplies a swatch.
        applyColors(-1);

    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();

    }

    /**
     * Cancels a metadata load that is still running and drops the service reference. Unbinding has
     * already happened in onStop.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        loadingItem = null;

        audioService = null;

    }

    @Override
    protected void onPause() {

        super.onPause();

        // Saves the scroll row so refreshPlaylist can return to it later.
        savePreferences();
        retaining = false;

    }

    @Override
    protected void onRestart() {

        super.onRestart();

        // Only an expandable list is handled here, and the manager's stored status picks the next
        // step. EXPANDED expands again, and SAVED reloads the file with a one-day max age
        // (86,400,000 ms = 24 × 60 × 60 × 1000). Any other status does nothing here.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio163586_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startExpandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {

        // Binds the audio service once and the cache service, and registers each receiver only if
        // it is not already registered. It then refreshes the controls, which stay disabled until
        // the service connects.
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // The two flags stop a second bind while a connection is still pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.PLAYER_TYPE",
                    0);
            bindService(startIntent, serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService's return value is stored, so a failed bind leaves cacheBound false,
            // onStop skips the unbind, and the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.STATE_CHANGED");
            filter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.POSITION_CHANGED");
            filter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.TRACK_CHANGED");
            filter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.ERROR");
            // Adding CATEGORY_DEFAULT lets broadcasts that carry that category match; broadcasts
            // with no category match either way.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163586.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163586.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163586.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163586.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlayerControls();

    }

    @Override
    protected void onStop() {

        // Undoes onStart. It saves an expandable list unless a save is already running, cancels a
        // running cache pass, unbinds both services and unregisters the receivers. It then stops
        // the blink with the time label visible, forgets the cached title and seek bar, and closes
        // the refresh view.
        super.onStop();

        if (playlistExpandable) {
            if (!Audio163586_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBinding covers a bind still waiting for its connection, which must be unbound as
        // well.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (blinkTimer != null) {
            blinkTimer.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        titleView = null;
        seekBar = null;

        endRefresh();

    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Shuffle choices leave handled false, so the base class also sees them. Repeat choices
        // count as handled only when a playlist exists, and otherwise change nothing.
        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:

                handled = true;

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                break;

            case R.id.share:

                handled = true;

                // Share text comes from the service when it has a track: listening_to with its
                // now-playing text (unless that is no_track), plus the item's uri. Otherwise it
                // comes from this list's current item through getNowPlayingText. If both give "",
                // a listening_to line naming the app is used. Worked: service text "T" and uri
                // "t.mp3" give listening_to("T") followed by " t.mp3".
                String nowPlaying = "";

                if (audioService != null && audioService.hasTrack()) {

                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasUri()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying = nowPlaying + " ";
                            }
                            nowPlaying = nowPlaying + currentItem.uri;
                        }
                    }

                } else if (playlist != null &&
                        playlist.getCurrentIndex() != RecyclerView.NO_POSITION) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlaying = getNowPlayingText(currentItem);
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            AppNames.getName(this, appNameId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);

                break;

            case R.id.stop:

                handled = true;

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }

                break;

            case R.id.refresh:

                handled = true;

                // The scroll row is saved first so refreshPlaylist can restore it when the
                // expanded list arrives.
                savePreferences();
                startExpandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                break;

            default:
                break;
        }

        return handled ||
                super.onOptionsItemSelected(item);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The share item is pinned to the toolbar or removed. Refresh is kept only when
        // needRefreshAction is set, and a refresh requested before the menu existed starts now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                beginRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Each time the menu opens, this checks the submenu entries that match the saved modes.
        // The saved preferences are the source, not the playlist fields.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem subItem = subMenu.findItem(
                        getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int repeatId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subItem = subMenu.findItem(repeatId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {

        // requestCode is the CM_ sound id used in setSoundWithPermission, and pendingIndex is the
        // row. A grant calls setAs with the matching RingtoneManager type, and a denial does
        // nothing.
        switch (requestCode) {

            case CM_RINGTONE:

                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAs(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case CM_NOTIFICATION_SOUND:

                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAs(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case CM_ALARM_SOUND:

                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAs(pendingIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;

        }

        // The pending request is cleared after any result, including codes handed to the base
        // class.
        pendingType = -1;
        pendingIndex = -1;

    }

    @Override
    public void onClick(View v) {

        if (v != null) {

            int id = v.getId();

            if (id == R.id.play) {

                if (audioService != null) {

                    // Play passes this list to the service and plays its current track, or track 0
                    // when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.PLAYER_TYPE",
                            0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();

                }

            } else if (id == R.id.pause) {

                if (audioService != null) {

                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);

                }

            } else if (id == R.id.stop) {

                if (audioService != null) {

                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);

                }

            } else if (id == R.id.prev) {

                // Prev and next drive the service when it plays this list. Otherwise they move
                // only this list's cursor and redraw without starting playback, and with no list
                // they show an error toast.
                if (isPlayingCurrentPlaylist()) {

                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);

                } else if (playlist != null) {

                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {

                if (isPlayingCurrentPlaylist()) {

                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);

                } else if (playlist != null) {

                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {

                // The shuffle button toggles between the two modes, starting from the saved value.
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {

                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                // toast naming the new mode.
                Playlist.RepeatMode mode = getSavedRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }

        }

    }

}
