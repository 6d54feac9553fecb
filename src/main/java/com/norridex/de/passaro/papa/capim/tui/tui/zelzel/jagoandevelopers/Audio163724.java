/*
 * Shows an audio playlist in a RecyclerView and controls playback by sending intents to a bound
 * AudioService and reading its state back. The playlist is either built at once from resource
 * arrays or loaded and expanded by Audio163724_PlaylistManager, whose results arrive as
 * broadcasts. A second bound service, AudioCacheService, tracks downloads, and CacheCleanupTask
 * brings each item's cache flags into line with the player. Receivers registered in onStart and
 * removed in onStop update the seek bar, title, play buttons and list. Setting a ringtone first
 * checks the write-settings permission, then the storage permission, then starts
 * SetRingtoneService.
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

import java.io.File;
import java.io.IOException;

/**
 * Activity that is its own click listener for the music controls, its adapter's item-click
 * listener and its context-menu builder. The playlist it shows, mPlaylist, is often the very
 * object the audio service holds: onServiceConnected adopts the service's list when the two match,
 * so index and playback changes made by either side are seen by both.
 */
public class Audio163724 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sControlsEnabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached, passing the fixed key "material".
     */
    private static AndromoActivity.AppChecker sParentChecker = new AndromoActivity.AppChecker();

    // mSwatch is the background color of the music controls.
    private int mSwatch;
    // mStatusText is the text currently shown as the track title.
    private String mStatusText;
    /**
     * Root view of the track info dialog, inflated in onCreateDialog. It stays null until that
     * dialog is first built, and onPrepareDialog and onSaveInstanceState both check it before
     * reading any child view.
     */
    private View mTrackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState reads it from the live
     * scroll view, onPrepareDialog scrolls back to it after layout, and showTrackInfo resets it to
     * 0 so each new track opens at the top.
     */
    int mTrackInfoScrollY;
    /**
     * These six strings are the dialog text built by setTrackInfo. They are saved and restored by
     * name in onSaveInstanceState and onCreate, so the dialog can be rebuilt after a rotation
     * without fetching metadata again.
     */
    String mTrackInfoTitle;
    String mTrackInfoAlbum;
    String mTrackInfoArtist;
    String mTrackInfoYear;
    String mTrackInfoShoutcast;
    String mTrackInfoDescription;
    /**
     * Track whose metadata is being fetched. While it is non-null a fetch is pending:
     * onSaveInstanceState stores it as "GettingTrackInfo", and onCreate treats a restored value as
     * a reason to reload the playlist at once rather than accept stored data.
     */
    AudioItem mTrackInfoItem;
    /**
     * Metadata task now running for the track info dialog. showTrackInfo clears it when a result
     * arrives; cancelling the progress dialog or destroying the activity cancels it with
     * interruption allowed.
     */
    BaseMetadataTask mMetadataTask;
    // mBadHtml holds the last HTML scraping we couldn't parse.
    volatile String mBadHtml;
    // mAllowExpand indicates whether the playlist can be expanded (refreshed).
    private boolean mAllowExpand;
    // mForceLoad indicates whether the first track is played once the list is loaded.
    private boolean mForceLoad;
    // mRetainingInstance indicates whether this activity instance is being
    // retained across a configuration change.
    private boolean mRetainingInstance;
    /**
     * Set in onCreate. Several methods, among them playTrack, onClick and the service receiver,
     * call mRecyclerView.getAdapter() with no null check, so onCreate must have found
     * R.id.recycler before any of them runs.
     */
    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;
    // mExpandMenuItem is the menu item that displays the playlist expansion
    // indicator; it must be stored because it's not always present in the menu.
    private MenuItem mExpandMenuItem;
    // mStartProgressOnCreate indicates whether we should start the refresh
    // animation when the options menu is initially created.
    private boolean mStartProgressOnCreate;
    // mShowExpandOnCreate indicates whether we should show the refresh action in
    // the options menu when it is first created.
    private boolean mShowExpandOnCreate;
    // mShowingTrackInfo indicates whether this activity is showing the TrackInfo
    // dialog for a particular track.
    boolean mShowingTrackInfo;
    /** mPlaylist holds the actual playlist data. */
    private Playlist mPlaylist;
    private CacheBinder mCacheBinder;
    /**
     * These control views are looked up lazily with findViewById and cached. onStop sets
     * mTrackTitle and mSeekBar back to null, and playTrack clears mTrackTitle, so the next
     * updateSeekBar looks the view up again and refreshes the title from the service.
     */
    private SeekBar mSeekBar;
    private TextView mCurrentTime;
    private TextView mTotalTime;
    private TextView mTrackTitle;
    private ImageButton mPlay;
    private ImageButton mPause;

    // mAppNameId is the resource ID for the name of the application.
    // It is filled in when it is first needed.
    int mAppNameId = -1;

    // mPermissionRequestCode indicates what we were doing when we requested
    // file save permission, because it's an asynchronous function and we need
    // to resume what we were doing.
    private int mPermissionRequestCode = -1;

    // mPermissionRingtoneType holds the playlist position of the track we were
    // setting when we requested file save permission.
    private int mPermissionRingtoneType = -1;

    /**
     * mPlayerType keeps track of the type of player to use when (re)creating the
     * player.
     */
    private PlayerType mPlayerType = PlayerType.STREAM;
    // mToast shows the status messages of the shuffle and repeat controls.
    private Toast mToast = null;
    /**
     * Tint for play, pause, prev, next, the title and the time labels, and for shuffle or repeat
     * when they are on. applyColors replaces it; onCreate calls applyColors(-1), so it is set from
     * the theme before the user sees the controls.
     */
    private int mTintColor = ~0x20000000;
    /**
     * Color of the shuffle and repeat indicators when the mode is off. applyColors starts it at
     * the tint and then takes it from the toolbar theme, if one is given, using the tint as the
     * fallback.
     */
    private int mIndicatorColor = ~0x20000000;

    /** mAudioService is the current audio service instance. */
    private AudioService mAudioService;
    /**
     * Each receiver field is null while unregistered. onStart builds and registers a receiver only
     * when its field is null, and onStop unregisters it and sets it back to null, so no receiver
     * is registered twice.
     */
    private AudioServiceReceiver mAudioServiceReceiver;
    private AudioCacheServiceReceiver mAudioCacheServiceReceiver;
    /** mCacheBound indicates whether we are bound to the cache service. */
    private boolean mCacheBound;
    /** mCacheService is the current cache service instance. */
    private AudioCacheService mCacheService;
    private SetRingtoneReceiver mSetRingtoneReceiver;
    private PlaylistManagerReceiver mPlaylistReceiver;
    /** mCacheTask updates the cache states of the playlist items. */
    private CacheCleanupTask mCacheTask;
    /**
     * Set when syncCache is called while a CacheCleanupTask is running. The task's onPostExecute
     * clears it and starts one more pass, so any number of calls during a pass lead to exactly one
     * extra pass.
     */
    boolean cacheSyncPending;
    /** mServiceBound indicates whether we are bound to the audio service. */
    private boolean mServiceBound = false;
    /** mServiceBinding indicates that we're in the process of binding to the service. */
    private boolean mServiceBinding = false;

    /*********************************************
     * Ring tone/audio enablement
     *********************************************/
        // mRingtoneEnabled indicates whether setting ringtones is enabled.
        private boolean mRingtoneEnabled = true;
        // mNotificationEnabled indicates whether setting notification sounds is enabled.
        private boolean mNotificationEnabled = true;
        // mAlarmEnabled indicates whether setting alarm sounds is enabled.
        private boolean mAlarmEnabled = true;

        // mShareEnabled determines whether the share context menu item is enabled.
        private boolean mShareEnabled = true;
        // mShareActionEnabled determines whether the share action item is enabled.
        private boolean mShareActionEnabled = true;
    /*********************************************/

    // mBlinkOn indicates whether the current time is shown in the next blink step.
    private boolean mBlinkOn = false;
    /**
     * Created while the activity is being built, so it posts to that thread's looper.
     * showTrackInfo and onPrepareDialog use it to run dialog work from metadata callbacks later on
     * that same thread.
     */
    private final Handler mHandler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate; -1 until then or if there is no
     * display.
     */
    private int mDisplayRotation = -1;

    /**
     * Request codes used when asking for file save permission.
     */
    private static final int MY_PERMISSION_RINGTONE = 1;
    /**
     * The three request codes are also the values held in mPermissionRequestCode.
     * setSoundWithPermission and onRequestPermissionsResult map them to
     * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private static final int MY_PERMISSION_NOTIFICATION = 2;
    private static final int MY_PERMISSION_ALARM = 3;

    /**
     * Context menu groups.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * The group id says which action a context item is for. The item id always carries the
     * playlist position, as added in onCreateContextMenu, and onContextItemSelected reads the
     * position back with item.getItemId().
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /******************************************
     * Dialog ids and request codes
     ******************************************/
        static final int TRACK_INFO_DIALOG = 2;
        /**
         * Preparing this progress dialog in onPrepareDialog is what starts the metadata fetch, so
         * a track's info is requested by setting mTrackInfoItem and then calling showDialog with
         * this id.
         */
        static final int GETTING_TRACK_INFO_DIALOG = 3;
        /**
         * Request code for the system screen that grants modify-settings access; onActivityResult
         * picks it up and resumes the ringtone, notification or alarm action that was pending.
         */
        private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /*****************************************/

    /*********************************************
     * Service connections and timers
     *********************************************/
        private ServiceConnection mAudioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // The binder is cast to ServiceBinder, and the service is taken from its
                // serviceRef. A different binder type would throw ClassCastException here.
                ServiceBinder binder = (ServiceBinder)service;
                mAudioService = (AudioService)binder.serviceRef.get();
                mServiceBound = true;

                // The seek bar is updated before the playlists are reconciled. So on a first
                // connection, when the service does not yet hold this list, the bar is disabled
                // until a later update.
                updateSeekBar();
                // If the service is already paused, the current time starts blinking at once, just
                // as a Paused broadcast would make it do.
                if (mAudioService.getState() == AudioService.PlaybackState.Paused) {
                    if (mBlinkTimer != null) {
                        mBlinkTimer.start();
                    }
                }
                // Service and local lists are reconciled. If the service holds a non-empty list
                // that matches, the activity adopts the service's object so both share one index
                // and state. If the service list is null or empty, the local list is pushed to it.
                // A non-empty list that does not match is left alone.
                if (mPlaylist != null && mAudioService != null) {
                    Playlist pl = mAudioService.getPlaylist();
                    if (pl != null && pl.size() != 0) {
                        if (mPlaylist.matches(pl)) {
                            mPlaylist = pl;
                            // Every hand-off to the service in this class sets startIndex to 0 and
                            // turns auto-start off, so handing over a list never starts playback
                            // by itself; playback starts only when a play intent is sent.
                            mAudioService.startIndex = 0;
                            mAudioService.setAutoStart(false);
                            // Update the adapter with the service's playlist.
                            PlaylistAdapter playlistAdapter =
                                    (PlaylistAdapter)mRecyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(pl);
                            }
                        }
                    }
                    else {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.startIndex = 0;
                        mAudioService.setAutoStart(false);
                    }
                    // Like refreshList, this path starts track 0 only when the service is stopped,
                    // or paused on a different playlist.
                    if (mForceLoad) {
                        // Since && binds tighter than ||, this reads "stopped, or paused on a
                        // different list". For example, paused on this same list does not restart,
                        // while paused on another list plays track 0 of this one.
                        if (mAudioService.isStopped() || mAudioService.isPaused() && !mPlaylist.matches(mAudioService.getPlaylist())) {
                            playTrack(0);
                        }
                        // Cleared whether or not a track started. So auto-play is tried at most
                        // once after a fresh onCreate, on whichever comes first: this connection
                        // or refreshList.
                        mForceLoad = false;
                    }
                }
                // Indicators show the modes saved in preferences, read through getShuffleMode and
                // getRepeatMode, not the service's own values.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // Only the bound flag is cleared here. mAudioService keeps its last value until
                // onDestroy sets it to null.
                mServiceBound = false;
            }
        };

        private ServiceConnection mCacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                ServiceBinder binder = (ServiceBinder)service;
                // The cache service is bound and asked to load its saved index from the file
                // "Audio163724_cache.dat". A first cache sync starts at once;
                // AudioCacheServiceReceiver starts another when the LOADED broadcast arrives.
                mCacheService = (AudioCacheService)binder.serviceRef.get();
                mCacheBound = true;
                mCacheService.requestCache("Audio163724_cache.dat");
                syncCache();
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // Clearing the flag lets the next onStart bind again.
                mCacheBound = false;
                mCacheBinder = null;
            }
        };
        /**
         * mBlinkTimer keeps track of the blinker on/off timing for the current
         * time display in the music control UI.
         */
        private BlinkTimer mBlinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // Each run flips the current-time label between visible and invisible, so while
                // playback is paused the elapsed time flashes at the pace BlinkTimer calls this
                // runnable.
                if (mCurrentTime != null) {
                    if (mBlinkOn) {
                        mCurrentTime.setVisibility(View.VISIBLE);
                    }
                    else {
                        mCurrentTime.setVisibility(View.INVISIBLE);
                    }
                    // Flipped after being applied, so the next run shows the other state. Stopping
                    // the timer elsewhere is always followed by making the label visible.
                    mBlinkOn = !mBlinkOn;
                }
            }
        });
        /**
         * Polls the service once a second (1000 ms) and moves the seek bar and the current-time
         * label. It posts itself again only while the service reports playing, so the polling ends
         * by itself on pause or stop; updateSeekBar and Playing broadcasts start it again.
         */
        private Runnable mProgressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (mAudioService != null) {
                    if (mSeekBar != null) {
                        int position = mAudioService.getPosition();
                        // A position of -1 means the service has none, and the label shows "0:00".
                        // Any other value is formatted by TimeFormatter.
                        if (position != -1) {
                            mSeekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.format(position));
                        }
                        else {
                            mSeekBar.setProgress(position);
                            setCurrentTime("0:00");
                        }

                        // Rescheduled on the seek bar's own message queue, so it runs on the UI
                        // thread.
                        if (mAudioService.isPlaying()) {
                            mSeekBar.postDelayed(mProgressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    /*********************************************/

    private String getListeningText(AudioItem item) {
        // getListeningText builds the share text for an item. For example, title "Song", album
        // "Best", year "1999" and no genre give "Song (Best, 1999)", and a URL item then gets a
        // space and its URI appended. Without a title the URI alone is used, and a null item, or
        // one with neither title nor URI, gives an empty name. A non-empty name is formatted
        // through R.string.listening_to, and an empty name gives "".
        String name;
        if (item != null) {
            name = item.title;
            if (name != null && name.length() > 0) {
                String album = item.album;
                String year = item.year;
                String genre = item.genre;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;
                boolean hasAny = hasAlbum || hasYear || hasGenre;
                if (hasAny) {
                    String extra = name + " (";
                    if (hasAlbum) {
                        extra += album;
                        if (hasYear) {
                            extra += ", " + year;
                        }
                        if (hasGenre) {
                            extra += ", " + genre;
                        }
                    } else if (hasYear) {
                        extra += year;
                        if (hasGenre) {
                            extra += ", " + genre;
                        }
                    } else if (hasGenre) {
                        extra += genre;
                    }
                    extra += ")";
                    name = extra;
                }
                // Example: title "Song" with no extras and URI "a.mp3" gives "Song a.mp3" before
                // formatting.
                if (item.hasUri()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += item.uri;
                }
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    name = item.uri;
                }
                else {
                    name = "";
                }
            }
        }
        else {
            name = "";
        }
        String listening_to = name.length() > 0 ? getString(R.string.listening_to, name) : "";
        return listening_to;
    }

    /**
     * setSoundWithPermission determines whether the app has permission to write to external
     * storage, and if it does, calls the function to actually set the sound; if it doesn't,
     * then the function requests permission to write to external storage.
     * @param requestCode The permission request code identifying the sound type.
     * @param position The playlist position of the track to set.
     */
    private void setSoundWithPermission(int requestCode, int position) {
        // The action and position are stored first, so that whichever path follows (rationale
        // dialog, system prompt, or granted at once) can finish the job later through
        // onRequestPermissionsResult.
        mPermissionRequestCode = requestCode;
        mPermissionRingtoneType = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; after the user sees the
                // explanation, request the permission.
                String message = getString(R.string.file_save_permission_request);
                // Both buttons share one listener. Yes asks the system for the permission, using
                // the stored request code. No, any other button, or cancelling clears the pending
                // action, so a later permission result does nothing with a stale position.
                showConfirmDialog(
                        message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        mPermissionRequestCode = -1;
                                        mPermissionRingtoneType = -1;
                                        break;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio163724.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                mPermissionRequestCode);
                                        break;
                                    }
                                    default: {
                                        mPermissionRequestCode = -1;
                                        mPermissionRingtoneType = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                mPermissionRequestCode = -1;
                                mPermissionRingtoneType = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Permission already held: the request code is mapped to a sound type and the item is
            // set now. Unknown codes do nothing.
            switch (requestCode) {
                case MY_PERMISSION_RINGTONE: {
                    setAudioAs(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case MY_PERMISSION_NOTIFICATION: {
                    setAudioAs(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case MY_PERMISSION_ALARM: {
                    setAudioAs(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            // Pending state is cleared once handled, so a later settings or permission result does
            // not replay this request.
            mPermissionRequestCode = -1;
            mPermissionRingtoneType = -1;
        }
    }

    /**
     * requestPlaylistLoad requests that the playlist manager load the stored
     * playlist.
     * @param maxAgeMillis The maximum age to consider valid with respect to the
     *                     stored playlist data in milliseconds.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        // Starts Audio163724_PlaylistManager with the LOAD action for the stored file
        // "Audio163724_playlist.json". Stored data older than maxAgeMillis is not used. The answer
        // comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
        // PlaylistManagerReceiver adopts the first and builds the list again with expandPlaylist
        // on the second.
        Intent intent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163724.PlaylistManager.action.LOAD",
                null, this, Audio163724_PlaylistManager.class);
        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME",
                "Audio163724_playlist.json");
        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog strings from the item and any fetched metadata. The metadata is compared by
     * reference with LoadedTrack.empty(), so only that instance counts as "nothing fetched".
     * Artist, album and year are always set to empty here, so onPrepareDialog hides those
     * sections.
     */
    private void setTrackInfo(AudioItem item, LoadedTrack metadata) {
        if (metadata != null && metadata != LoadedTrack.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: item title "Radio" and song title "Song" give "Radio", a blank line, then
            // "Song". An empty song title leaves just the item title.
            if (metadata.getSongTitle().length() > 0) {
                mTrackInfoTitle = item.title + lineSeparator +
                        lineSeparator + metadata.getSongTitle();
            }
            else {
                mTrackInfoTitle = item.title;
            }

            String status;
            // Any non-zero online value counts as online. The five lines that follow are status,
            // current and unique listeners, peak, max and bitrate, each formatted from a string
            // resource.
            if (metadata.online != 0) {
                status = getString(R.string.metadata_status_online);
            }
            else {
                status = getString(R.string.metadata_status_offline);
            }
            mTrackInfoShoutcast =
                    status
                            + lineSeparator +
                            getString(R.string.metadata_current_listeners,
                                    Integer.valueOf(metadata.currentListeners),
                                    Integer.valueOf(metadata.uniqueListeners))
                            + lineSeparator +
                            getString(R.string.metadata_peak_listeners,
                                    Integer.valueOf(metadata.peakListeners))
                            + lineSeparator +
                            getString(R.string.metadata_max_listeners,
                                    Integer.valueOf(metadata.maxListeners))
                            + lineSeparator +
                            getString(R.string.metadata_bitrate,
                                    Integer.valueOf(metadata.bitrate));
        }
        else {
            mTrackInfoTitle = item.title;
            mTrackInfoShoutcast = "";
        }
        mTrackInfoArtist = "";
        mTrackInfoAlbum = "";
        mTrackInfoYear = "";
        mTrackInfoDescription = item.description;
    }

    /**
     * Clears the pending fetch state at once, so a saved instance no longer records a fetch in
     * progress. The dialog work is posted to mHandler, so it runs later on the handler's thread
     * whichever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final LoadedTrack metadata) {
        mMetadataTask = null;
        mTrackInfoItem = null;
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next showDialog
                    // builds it again and onPrepareDialog starts a new fetch.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    setTrackInfo(item, metadata);
                    mTrackInfoScrollY = 0;
                    mShowingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any other value reset the shuffle drawable and use the indicator color.
     * SHUFFLE keeps the drawable and applies the tint, so "on" differs from "off" only by color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(mIndicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(mTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(mIndicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode goes to the local list and to the service's list. The local list is reshuffled each
     * time shuffle is turned on. The service's list is reshuffled only when there is no local
     * list, or when hasSameOrder says its order differs from the local one.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (mPlaylist != null) {
            mPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                mPlaylist.shuffle();
            }
        }
        Playlist playlist;
        if (mAudioService != null) {
            playlist = mAudioService.getPlaylist();
        } else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (mPlaylist != null ? !playlist.hasSameOrder(mPlaylist) : true)) {
                playlist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Saved under PLAYLIST_MODE in the shared preferences file also used by setRepeatMode,
        // getShuffleMode and getRepeatMode. commit() writes at once, so a following getShuffleMode
        // call already sees the new value.
        SharedPreferences prefs = getSharedPreferences(
                "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // The options menu passes null and so changes the mode silently. The shuffle and repeat
        // indicator buttons pass a status text, shown in the reused toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and any other value show the repeat drawable in the indicator color, ONE_TRACK shows the
     * repeat-one drawable tinted, and ALL_TRACKS shows the repeat drawable tinted.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(mIndicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(mTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(mTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(mIndicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is updated first, then the local list, then the indicator, and last the mode is
     * saved under REPEAT_MODE, where getRepeatMode reads it back. Either list may be missing; the
     * preference is written either way.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (mAudioService != null) {
            mAudioService.setRepeatMode(repeatMode);
        }
        if (mPlaylist != null) {
            mPlaylist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences(
                "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same click listener is used for Yes and No, so each caller's listener must switch on
        // the button constant it is given.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.yes, clickListener).setNegativeButton(R.string.no, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * isCachedFileAvailable returns whether the cached file for the given uri exists.
     */
    private boolean isCachedFileAvailable(String fileName) {
        // Short-circuit order matters: no file check is made without a bound cache service or with
        // a null or empty name. The path comes from the cache service's getFilePath for that name.
        return mCacheService != null && fileName != null && fileName.length() > 0
                && new File(mCacheService.getFilePath(fileName)).exists();
    }

    /**
     * requestWriteSettingsPermission asks the user to allow this app to modify
     * the system settings.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        // Records the pending action, then asks the user. Yes opens the system screen for this
        // package with startActivityForResult; onActivityResult then resumes through
        // setSoundWithPermission, which checks the storage permission next.
        mPermissionRequestCode = requestCode;
        mPermissionRingtoneType = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                mPermissionRequestCode = -1;
                                mPermissionRingtoneType = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            }
                            default: {
                                mPermissionRequestCode = -1;
                                mPermissionRingtoneType = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        mPermissionRequestCode = -1;
                        mPermissionRingtoneType = -1;
                    }
                });
    }

    /**
     * One Toast object is built on first use and reused, so each new shuffle or repeat message
     * replaces the text of the last one. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (mToast == null) {
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (mToast != null) {
                mToast.setText(message);
                mToast.show();
            }
        }
    }

    /**
     * applyColors tints the music controls.
     * @param color The tint color, or -1 to take it from the toolbar theme.
     */
    private void applyColors(int color) {
        // -1 means "take the primary color of the toolbar theme", and the tint is left as it was
        // if the theme has no toolbar_theme attribute. Since -1 is the same int as opaque white
        // (0xFFFFFFFF), white cannot be passed as an explicit tint.
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                mTintColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, themeId));
            }
        } else {
            mTintColor = color;
        }
        // The indicator color starts as the tint and is then taken from the toolbar theme, with
        // the tint given as the fallback. Shuffle and repeat are recolored with it here; their
        // "on" state is recolored by the update methods.
        mIndicatorColor = mTintColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            mIndicatorColor = ThemeUtils.getColorFromTheme(ThemeUtils.getTheme(this, themeId), mTintColor);
        }
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(mTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(mTintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(mTintColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(mTintColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(mTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(mTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(mIndicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(mIndicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(mTintColor);
        }
    }

    /**
     * setTotalTime displays the total time value.
     * @param totalTime The formatted time value for the total time.
     */
    private void setTotalTime(String totalTime) {
        // The label is looked up on first use and then cached; a missing view is skipped.
        if (mTotalTime == null) {
            mTotalTime = (TextView)findViewById(R.id.time_total);
        }
        if (mTotalTime != null) {
            mTotalTime.setText(totalTime);
        }
    }

    /**
     * setCurrentTime displays the current time value.
     * @param currentTime The formatted time value for the current time.
     */
    private void setCurrentTime(String currentTime) {
        if (mCurrentTime == null) {
            mCurrentTime = (TextView)findViewById(R.id.time_current);
        }
        if (mCurrentTime != null) {
            mCurrentTime.setText(currentTime);
        }
    }

    @Override
    public final void onItemClick(int trackPosition) {
        // Negative positions, such as a RecyclerView item with no position, are ignored.
        if (trackPosition >= 0) {
            playTrack(trackPosition);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    private void savePlaylistState() {
        // The list goes to the manager through its static setCurrentPlaylist, not in the intent,
        // and it is set before startService is called. The manager saves it to
        // "Audio163724_playlist.json" and answers with PLAYLIST_SAVED, which
        // PlaylistManagerReceiver accepts and does no work for.
        Intent intent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163724.PlaylistManager.action.SAVE",
                null, this, Audio163724_PlaylistManager.class);
        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME",
                "Audio163724_playlist.json");
        Audio163724_PlaylistManager.setCurrentPlaylist(mPlaylist);
        startService(intent);
    }

    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * setAudioAs asks the SetRingtoneService to set the track at the given
     * position as a ringtone, notification sound or alarm sound.
     * @param position The playlist item to be set.
     * @param type The type of sound: RingtoneManager.TYPE_RINGTONE,
     *             RingtoneManager.TYPE_NOTIFICATION or RingtoneManager.TYPE_ALARM.
     */
    private void setAudioAs(int position, int type) {
        // We need external storage in order to save the file there.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Checks run in order: external storage mounted, a playlist present, a valid position,
            // not a live stream, and, for ringtones only, a device with telephony. Each failure
            // shows its own long toast and nothing is saved.
            if (mPlaylist != null) {
                AudioItem selectedItem;
                if (mPlaylist.isValidIndex(position)) {
                    selectedItem = mPlaylist.getItem(position);
                }
                else {
                    selectedItem = null;
                }
                if (selectedItem != null) {
                    if (selectedItem.source.isLive()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhone() &&
                            type == RingtoneManager.TYPE_RINGTONE) {
                        // Without telephony, a ringtone can't be set on this device.
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Item, playlist folder and sound type go to SetRingtoneService. It
                        // reports back with RINGTONE_SET or ERROR broadcasts, which
                        // SetRingtoneReceiver is registered for in onStart.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.AUDIO_ITEM",
                                selectedItem);
                        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.AUDIO_FOLDER",
                                mPlaylist.folder);
                        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * getTypeName returns the human readable name of the sound type.
     * @param ringtoneType RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     * @return the human readable name of the sound type
     * @throws IllegalArgumentException for any other type
     */
    private String getTypeName(int ringtoneType) {
        String typeName;
        // Only the three RingtoneManager type constants are accepted. Every caller in this class
        // passes one of them, so the exception marks a wrong new caller.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeName = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeName = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeName = getString(R.string.alarm_sound);
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * setTrackTitle displays the title text.
     * @param trackTitle The title text.
     */
    private void setTrackTitle(String trackTitle) {
        // The text is also kept in mStatusText, which is saved across rotation and compared with
        // the no_track string by the Stopped and NOW_PLAYING_TEXT_CHANGED handlers.
        mStatusText = trackTitle;
        if (mTrackTitle == null) {
            mTrackTitle = (TextView)findViewById(R.id.track_title);
        }
        if (mTrackTitle != null) {
            mTrackTitle.setText(trackTitle);
        }
    }

    /**
     * playTrack initiates playback of the track at the specified position by
     * passing an Intent to the AudioService.
     * @param position The track's position in the list.
     */
    private void playTrack(int position) {
        if (mPlaylist != null) {
            // The local current index moves first, even when nothing can be played, so the list
            // highlight follows the tap.
            mPlaylist.setCurrentIndex(position);
        }
        PlaylistAdapter playlistAdapter =
                (PlaylistAdapter)mRecyclerView.getAdapter();
        // Playback starts only when the adapter has an item at that position and the service is
        // connected. Otherwise the call only moves the local index.
        if ((playlistAdapter != null ? playlistAdapter.getItem(position) : null) != null
                && mAudioService != null) {
            mAudioService.setPlaylist(mPlaylist);
            mAudioService.startIndex = 0;
            mAudioService.setAutoStart(false);
            // The play action comes from the service, so the intent is sent to whatever service
            // class is bound. TRACK_INDEX tells it which item of the list just handed over to
            // play.
            Intent intent = new Intent(mAudioService.getPlayAction(), null, this,
                    mAudioService.getClass());
            intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.TRACK_INDEX",
                    position);
            startService(intent);
            // Clearing the cached title view makes updateSeekBar set the title again from the
            // service's now-playing text.
            mTrackTitle = null;
            // If we haven't bound to the service yet, bind to it; otherwise
            // update the seek bar right away.
            if (!mServiceBound) {
                mServiceBinding = true;
                bindService(intent, mAudioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    private void expandPlaylist() {
        // Seeds the manager with an empty list that has this playlist's name, source, modes and
        // class name. The resource array ids let the manager build the tracks, and
        // SAVE_AFTER_EXPANDING has it store the result. The refresh animation runs until the
        // PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING error stops it.
        Intent intent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163724.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio163724_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio163724/playlist_634957_647135_163724";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio163724_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio163724_track_files);
        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio163724_track_titles);
        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio163724_track_descriptions);
        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio163724_track_types);
        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME",
                "Audio163724_playlist.json");
        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * refresh the list after a playlist load or expansion.
     */
    private void refreshList() {
        if (mRecyclerView != null) {
            // The adapter is made once, with this activity as context and as both listeners. Later
            // loads only swap its playlist, so the RecyclerView keeps the same adapter object.
            if (mRecyclerView.getAdapter() == null) {
                mRecyclerView.setAdapter(new PlaylistAdapter(
                        this,
                        this,
                        this,
                        mPlaylist,
                        R.layout.audio_list_row_audio163724));
            } else {
                // If there is already an adapter, just replace its data.
                PlaylistAdapter playlistAdapter =
                        (PlaylistAdapter) mRecyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(mPlaylist);
                }
            }

            // Restore the current position in the list.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                // "listIndex" comes from the activity's own preferences, as written by
                // savePosition; it defaults to 0.
                int dataIndex = preferences.getInt("listIndex", 0);
                if (mLayoutManager != null) {
                    mLayoutManager.scrollToPosition(dataIndex);
                }
            }

            // On a fresh start, play the first track unless the service is
            // already busy with this playlist.
            if (mForceLoad && mPlaylist != null && mAudioService != null) {
                boolean isPlaying = mPlaylist.matches(mAudioService.getPlaylist());
                if (mAudioService.isStopped() || mAudioService.isPaused() && !isPlaying) {
                    playTrack(0);
                }
                mForceLoad = false;
            }
            // Every list change ends with a cache sync, so the cache badges match the new items.
            syncCache();
        }
    }

    /**
     * Starts a cache sync pass. While one runs, no second one starts: one more follows when it ends.
     */
    void syncCache() {
        // Example: three calls while a pass runs set the flag once, and onPostExecute runs one
        // extra pass. With no bound cache service nothing happens and nothing is queued.
        if (mCacheTask != null) {
            cacheSyncPending = true;
        } else if (mCacheService != null) {
            mCacheTask = new CacheCleanupTask();
            mCacheTask.activity = this;
            mCacheTask.execute();
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            // The stored name defaults to "OFF". Enum.valueOf throws IllegalArgumentException for
            // a name that is not a constant, so only names from RepeatMode.name() may be stored
            // under REPEAT_MODE.
            repeatMode =
                    Playlist.RepeatMode.valueOf(
                            prefs.getString("REPEAT_MODE",
                                    Playlist.RepeatMode.OFF.name()));
        }
        // Fallback order when no preferences are available: the local list, then the service, then
        // OFF.
        if (repeatMode == null) {
            if (mPlaylist != null) {
                repeatMode = mPlaylist.repeatMode;
            }
            else if (mAudioService != null) {
                repeatMode = mAudioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            // Same scheme as getRepeatMode: PLAYLIST_MODE defaults to "SEQUENTIAL", and a stored
            // name must be a ShuffleMode constant or valueOf throws.
            shuffleMode =
                    Playlist.ShuffleMode.valueOf(
                            prefs.getString("PLAYLIST_MODE",
                                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (mPlaylist != null) {
                shuffleMode = mPlaylist.shuffleMode;
            }
            else if (mAudioService != null) {
                shuffleMode = mAudioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void savePosition() {
        if (mLayoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row fits wholly on screen,
            // for example with an empty list, and that is stored as 0.
            int dataIndex =
                    mLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (dataIndex == -1) {
                dataIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", dataIndex);
                    if (mPlaylist != null) {
                        // Playback state name and current index are stored next to the scroll
                        // position in the same commit.
                        editor.putString("playerState",
                                mPlaylist.playbackState.name());
                        editor.putInt("currentTrack", mPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * isPlayingCurrentPlaylist determines whether the audio service is using
     * the playlist that we currently have loaded.
     * @return true if the service's playlist is the loaded playlist
     */
    private boolean isPlayingCurrentPlaylist() {
        // Both must be present, and matches decides whether the service's list is this one. Most
        // playback controls in this class take the service path only when this is true.
        return mAudioService != null && mPlaylist != null
                && mPlaylist.matches(mAudioService.getPlaylist());
    }

    /*********************************************
     * Permission management
     *********************************************/
        /**
         * canWriteSettings returns whether the application can modify the system settings.
         * @return true if the application can write settings and false if it can't
         */
        private boolean canWriteSettings() {
            // This only matters on API level 23 (Build.VERSION_CODES.M) or greater.
            boolean canWrite = true;
            // On API levels below 23 the permission does not exist, so the answer is always true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                canWrite = Settings.System.canWrite(this);
            }
            return canWrite;
        }

        private boolean hasPhone() {
            boolean hasAPhone;
            TelephonyManager tm = (TelephonyManager)getSystemService(
                    Context.TELEPHONY_SERVICE);
            // A missing TelephonyManager counts as having a phone; only a reported PHONE_TYPE_NONE
            // counts as none.
            hasAPhone = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
            return hasAPhone;
        }
    /*********************************************/

    /*********************************************
     * UI management
     *********************************************/

        private void startRefreshAnimation() {
            // We can only modify the refresh action when it's present.
            // If it's not present, we set the member variable so that the
            // progress is started when the options menu is created.
            if (mExpandMenuItem != null) {
                // Expanding the refresh item's action view shows the progress indicator. The
                // pending flag is cleared, because the animation is now running.
                android.support.v4.view.MenuItemCompat.expandActionView(mExpandMenuItem);
                mStartProgressOnCreate = false;
            }
            else {
                mStartProgressOnCreate = true;
            }
        }

        /**
         * The pending flag is cleared even when the menu item is not there, so a menu built later
         * does not start a stale animation.
         */
        private void stopRefreshAnimation() {
            if (mExpandMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(mExpandMenuItem);
            }
            mStartProgressOnCreate = false;
        }

        /**
         * updatePlayButtons shows the pause button while the current playlist
         * is playing, and the play button otherwise.
         */
        private void updatePlayButtons(boolean showPause) {
            // Pause is shown only when asked for and the service is playing this list, so a
            // service busy with another list always shows play here. Exactly one of the two
            // buttons is visible afterwards.
            showPause = showPause && isPlayingCurrentPlaylist();
            if (mPlay == null) {
                mPlay = (ImageButton)findViewById(R.id.play);
            }
            if (mPlay != null) {
                if (showPause) {
                    mPlay.setVisibility(View.GONE);
                }
                else {
                    mPlay.setVisibility(View.VISIBLE);
                }
            }
            if (mPause == null) {
                mPause = (ImageButton)findViewById(R.id.pause);
            }
            if (mPause != null) {
                if (showPause) {
                    mPause.setVisibility(View.VISIBLE);
                } else {
                    mPause.setVisibility(View.GONE);
                }
            }
        }

        /**
         * updateSeekBar updates the seekbar appropriately depending on whether
         * we're playing the current playlist or something else, and sets the
         * position to the seek position if we're already playing.
         */
        private void updateSeekBar() {
            // The seek bar is looked up again on each call. It is enabled and filled only when the
            // service plays this list; otherwise it is disabled and keeps its last value.
            mSeekBar = (SeekBar)findViewById(R.id.seekbar);
            if (mSeekBar != null) {
                if (mAudioService != null && isPlayingCurrentPlaylist()) {
                    mSeekBar.setEnabled(true);
                    if (mAudioService.hasTrack()) {
                        // The bar's range is the service's duration, so positions from getPosition
                        // and seekTo use the same units.
                        mSeekBar.setMax(mAudioService.getDuration());
                        if (mTrackTitle == null) {
                            setTrackTitle(mAudioService.getNowPlayingText());
                        }
                        int position = mAudioService.getPosition();

                        if (position != -1) {
                            mSeekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.format(position));
                        }
                        else {
                            mSeekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                        int duration = mAudioService.getDuration();
                        if (duration != -1) {
                            setTotalTime(TimeFormatter.format(duration));
                        }
                        else {
                            setTotalTime("0:00");
                        }

                        if (mAudioService.isPlaying()) {
                            mSeekBar.postDelayed(mProgressUpdater, 1000L);
                        }
                    }
                    else {
                        mSeekBar.setProgress(0);
                    }
                    // A new listener replaces the old one on each update. Only user drags count:
                    // they seek the service when it is on this list, and they always move the time
                    // label.
                    mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public final void onProgressChanged(SeekBar seekBar, int progress,
                                                            boolean fromUser) {
                            // Only user input moves the playback position.
                            if (fromUser && mAudioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    mAudioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public final void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });
                    updatePlayButtons(mAudioService.isPlaying());
                }
                else {
                    mSeekBar.setEnabled(false);
                }
            }
        }
    /*********************************************/

    /**
     * isNewHtml returns whether the specified fileName is non-null and a
     * different value than the last HTML that couldn't be parsed.
     */
    private boolean isNewHtml(String fileName) {
        // True for a non-null name that differs from mBadHtml. A null name gives false. With
        // mBadHtml null, every non-null name is new.
        return fileName != null && !fileName.equals(mBadHtml);
    }

    /**
     * mergePlaylist hands the new playlist to the audio service, keeping the
     * position of the track that's currently playing.
     */
    private void mergePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service while keeping the index of the track now playing. When
        // the service's list differs from mPlaylist but matches the new one, the index is carried
        // over. A list that does not match makes the method return without any hand-off.
        if (mAudioService != null && newPlaylist != null) {
            Playlist pl = mAudioService.getPlaylist();
            if (pl != null) {
                Playlist.prepare();
                if (!pl.isEqualTo(mPlaylist)) {
                    if (!pl.matches(newPlaylist)) {
                        return;
                    }
                    // Example: the service plays "B" at index 3. In the new list index 3 holds "C"
                    // and "B" sits at 5, so indexOf finds 5 and the new list's current index
                    // becomes 5. An index that is not found, -1, is not set.
                    int playingIndex = pl.getCurrentIndex();
                    // The index from the service's list is kept only when the new list's item at
                    // that index is the track being played. Otherwise the track is looked up in the
                    // new list, first as an item and then by URI; -1 means it was not found.
                    if (!newPlaylist.isValidIndex(playingIndex) || !AudioItem.isSameTrack(
                            newPlaylist.getItem(playingIndex), mAudioService.getCurrentItem())) {
                        AudioItem currentTrack = mAudioService.getCurrentItem();
                        if (currentTrack != null) {
                            playingIndex = newPlaylist.indexOf(currentTrack);
                            if (playingIndex == -1) {
                                playingIndex = newPlaylist.indexOf(currentTrack.uri);
                            }
                        } else {
                            playingIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(playingIndex)) {
                        newPlaylist.setCurrentIndex(playingIndex);
                    }
                }
                // The new list takes the service's playback state, so list rows show the real
                // state at once.
                newPlaylist.playbackState = mAudioService.getState();
            }
            mAudioService.setPlaylist(newPlaylist);
            mAudioService.startIndex = 0;
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
        // Each item's id is the playlist position, so onContextItemSelected knows which track was
        // pressed. The ringtone entry is offered only on devices with telephony. Cache entries
        // come from CacheMenu.addEntries, which is given the item and the cache service as it
        // stands.
        if (mPlaylist != null && mPlaylist.isValidIndex(position)) {
            AudioItem item = mPlaylist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(
                        MENU_GROUP_TRACK_INFO, position, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(
                        R.string.audio_context_menu_title);
            }
            if (mRingtoneEnabled && hasPhone()) {
                contextMenu.add(
                        MENU_GROUP_RINGTONE, position, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (mNotificationEnabled) {
                contextMenu.add(
                        MENU_GROUP_NOTIFICATION, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (mAlarmEnabled) {
                contextMenu.add(
                        MENU_GROUP_ALARM, position, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (mShareEnabled) {
                contextMenu.add(
                        MENU_GROUP_SHARE, position, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
            CacheMenu.addEntries(contextMenu, position, item, mCacheService);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Also called after plays, downloads and refreshes, but its return value is not used
        // there.
        return getString(R.string.Audio163724_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] parentClassNamesArray =
                getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNamesArray;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared checker for the key "material".
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // On return from the system settings screen, a pending action resumes only if the
            // access is now granted, and it still has to pass the storage check in
            // setSoundWithPermission. If access was refused, the pending action is dropped. Every
            // result is also passed to the superclass.
            case REQUEST_CODE_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (mPermissionRequestCode != -1 &&
                            mPermissionRingtoneType != -1) {
                        setSoundWithPermission(mPermissionRequestCode,
                                mPermissionRingtoneType);
                    }
                }
                else {
                    mPermissionRequestCode = -1;
                    mPermissionRingtoneType = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the whole list to the service and asks for the list's current index, or 0
            // without a list, with player type 0. Unlike playTrack, it neither binds to the
            // service nor updates the seek bar.
            if (id == R.id.play) {
                if (mAudioService != null) {
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.startIndex = 0;
                    Intent intent = new Intent(mAudioService.getPlayAction(), null,
                            this, mAudioService.getClass());
                    intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.TRACK_INDEX",
                            mPlaylist != null ? mPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.PLAYER_TYPE",
                            0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (mAudioService != null) {
                    startService(new Intent(mAudioService.getPauseAction(), null, this,
                            mAudioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (mAudioService != null) {
                    startService(new Intent(mAudioService.getStopAction(), null, this,
                            mAudioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service plays this list it moves to the previous track itself.
                // Otherwise only the local current index moves back and the list is redrawn, with
                // nothing played.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(mAudioService.getPreviousAction(), null,
                            this, mAudioService.getClass()));
                } else if (mPlaylist != null) {
                    mPlaylist.previous();
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                // Mirror of prev: the service skips ahead, or the local index advances with reason
                // MANUAL and the list is redrawn.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(mAudioService.getNextAction(), null,
                            this, mAudioService.getClass()));
                } else if (mPlaylist != null) {
                    mPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles from the saved mode: SEQUENTIAL turns shuffle on, anything else turns it
                // off, and each change shows its toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Each step saves the mode
                // and shows a toast.
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The position comes from the item id set in onCreateContextMenu. An id of -1 is handed to
        // the superclass.
        final int position = item.getItemId();
        boolean result = true;
        if (position != -1) {
            switch (item.getGroupId()) {
                case MENU_GROUP_RINGTONE: {
                    if (mRingtoneEnabled) {
                        // Each sound type runs the same chain: write-settings access first (asked
                        // via the system screen), then the storage permission, then
                        // SetRingtoneService. A position that is not valid shows an error toast in
                        // setAudioAs.
                        if (canWriteSettings()) {
                            setSoundWithPermission(MY_PERMISSION_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(MY_PERMISSION_RINGTONE,
                                    position);
                        }
                    }
                    break;
                }
                case MENU_GROUP_NOTIFICATION: {
                    if (mNotificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(MY_PERMISSION_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(MY_PERMISSION_NOTIFICATION,
                                    position);
                        }
                    }
                    break;
                }
                case MENU_GROUP_ALARM: {
                    if (mAlarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(MY_PERMISSION_ALARM, position);
                        }
                        else {
                            requestWriteSettingsPermission(MY_PERMISSION_ALARM,
                                    position);
                        }
                    }
                    break;
                }
                case MENU_GROUP_SHARE: {
                    if (mShareEnabled) {
                        Intent shareIntent = null;
                        if (mPlaylist != null) {
                            AudioItem audioItem = mPlaylist.getItem(position);
                            if (audioItem != null) {
                                String listening_to = getListeningText(audioItem);
                                // An empty share text, meaning an item with no title and no URI,
                                // falls back to a "listening to" text that names the app.
                                if (listening_to.length() == 0) {
                                    listening_to =
                                            getString(R.string.listening_to,
                                                    AppNames.getName(this, mAppNameId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, listening_to);
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case MENU_GROUP_TRACK_INFO: {
                    if (mPlaylist != null) {
                        AudioItem audioItem = mPlaylist.getItem(position);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            // The item is stored first, because preparing the progress dialog
                            // reads mTrackInfoItem to pick and start the metadata task.
                            mTrackInfoItem = audioItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                }
                case MENU_GROUP_DOWNLOAD_AND_PLAY: {
                    if (mPlaylist != null) {
                        AudioItem audioItem = mPlaylist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            // A bound cache service downloads directly. Otherwise the DOWNLOAD
                            // intent starts AudioCacheService with AUTOPLAY set. Live streams and
                            // items that are not downloadable are skipped.
                            if (mCacheService != null) {
                                mCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.AUTOPLAY",
                                        true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case MENU_GROUP_DOWNLOAD: {
                    if (mPlaylist != null) {
                        AudioItem audioItem = mPlaylist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            // Same as download-and-play, but AUTOPLAY is false in both paths.
                            if (mCacheService != null) {
                                mCacheService.download(audioItem.uri, false,
                                        false);
                            } else {
                                Intent intent = new Intent(
                                        "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case MENU_GROUP_CANCEL_DOWNLOAD: {
                    // Cancelling needs a bound cache service; without one the command is dropped.
                    if (mPlaylist != null && mCacheService != null) {
                        AudioItem audioItem = mPlaylist.getItem(position);
                        if (audioItem != null) {
                            mCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case MENU_GROUP_PLAY: {
                    // Play and resume take the same path; which one it is depends only on the
                    // label shown.
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case MENU_GROUP_RESUME: {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case MENU_GROUP_PAUSE: {
                    // Pause and stop apply only to the service's current track, and only when the
                    // service is on this list; otherwise the command does nothing.
                    if (mAudioService != null && mPlaylist != null
                            && mPlaylist.matches(mAudioService.getPlaylist())
                            && mPlaylist.isCurrentIndex(position)) {
                        mAudioService.startIndex = 0;
                        mAudioService.setAutoStart(false);
                        startService(new Intent(
                                mAudioService.getPauseAction(), null, this,
                                mAudioService.getClass()));
                    }
                    break;
                }
                case MENU_GROUP_STOP: {
                    if (mAudioService != null && mPlaylist != null
                            && mPlaylist.matches(mAudioService.getPlaylist())
                            && mPlaylist.isCurrentIndex(position)) {
                        mAudioService.startIndex = 0;
                        mAudioService.setAutoStart(false);
                        startService(new Intent(
                                mAudioService.getStopAction(), null, this,
                                mAudioService.getClass()));
                    }
                    break;
                }
                case MENU_GROUP_RESET: {
                    if (mAudioService != null && mPlaylist != null) {
                        boolean handled;
                        // Reset seeks the service to 0 when the item is the current track and
                        // stores a saved position of 0 in the cache. For any other item only the
                        // cache entry is reset, which needs the cache service. The list is redrawn
                        // only when one of these ran.
                        if (mPlaylist.matches(mAudioService.getPlaylist())
                                && mPlaylist.isCurrentIndex(position)) {
                            mAudioService.startIndex = 0;
                            mAudioService.setAutoStart(false);
                            mAudioService.seekTo(0);
                            if (mCacheService != null) {
                                mCacheService.setPosition(mPlaylist.getUri(position), 0);
                            }
                            handled = true;
                        }
                        else if (mCacheService != null) {
                            mCacheService.setPosition(mPlaylist.getUri(position), 0);
                            handled = true;
                        }
                        else {
                            handled = false;
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case MENU_GROUP_DELETE: {
                    if (mPlaylist != null) {
                        AudioItem audioItem = mPlaylist.getItem(position);
                        if (audioItem != null) {
                            // A bound cache service deletes directly; otherwise the DELETE intent
                            // starts AudioCacheService with the item's URI.
                            if (mCacheService != null) {
                                mCacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    // Unknown groups go straight to the superclass and its answer is returned.
                    return super.onContextItemSelected(item);
                }
            }
        }
        else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio163724_activity_title);

        // Inflate the media controls.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // The controls are inflated into the stub. NO_ID keeps the id given in the
            // music_controls layout instead of replacing it with a stub-set id. If nothing was
            // inflated, the stub is hidden.
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsInflated = controlsStub.inflate();
            if (controlsInflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (mPlay == null) {
            mPlay = (ImageButton)findViewById(R.id.play);
        }
        if (mPlay != null) {
            mPlay.setOnClickListener(this);
        }

        // Set up the listener for the pause button.
        if (mPause == null) {
            mPause = (ImageButton)findViewById(R.id.pause);
        }
        if (mPause != null) {
            mPause.setOnClickListener(this);
        }
        // Set up the listener for the previous button.
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        // Set up the listener for the next button.
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        mRecyclerView =
                (RecyclerView) this.findViewById(R.id.recycler);
        // The RecyclerView gets its layout manager here. Its adapter is created later by
        // refreshList.
        mRecyclerView.setHasFixedSize(true);
        // Sets the layout manager
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // The default app name id is taken once. The share actions use it when a track gives no
        // share text.
        if (mAppNameId == -1) {
            mAppNameId = AppNames.getDefaultId(this);
        }
        boolean restore;
        if (savedInstanceState != null) {
            mShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            boolean showingTrackInfo = mShowingTrackInfo;
            mBadHtml = savedInstanceState.getString("LastBad7Html");
            mTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restore counts as "in progress" when a metadata fetch was pending or the track
            // info dialog was showing.
            restore = mTrackInfoItem != null ? true : showingTrackInfo;
            mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
            mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            mStatusText = savedInstanceState.getString("StatusText");
            if (mStatusText != null) {
                setTrackTitle(mStatusText);
            }
            mStartProgressOnCreate = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            mShowExpandOnCreate = savedInstanceState.getBoolean("NeedRefreshAction");
            mAllowExpand = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restore = false;
        }
        // Only a fresh start, with no saved state, sets auto-play; rotation leaves playback as it
        // was.
        mForceLoad = savedInstanceState == null;
        // If the manager is already loading, no second load is started. Its broadcast will arrive,
        // and on a fresh start only the expand flags are worked out, since no saved state holds
        // them.
        boolean loaderLoading = Audio163724_PlaylistManager.isLoading(this);
        if (!loaderLoading) {
            // An expandable playlist is loaded through the manager: a restored dialog forces a
            // fresh load (max age 0), otherwise data up to 24 hours old is accepted. A list that
            // is not expandable is built at once from the four resource arrays and shown.
            mAllowExpand = Playlist.isExpandable(
                    this, R.array.Audio163724_track_types,
                    R.array.Audio163724_track_files);
            if (mAllowExpand) {
                mShowExpandOnCreate = true;
                // Reload right away when track info is being restored; otherwise
                // stored data up to 24 hours old is accepted.
                requestPlaylistLoad(
                        !mShowingTrackInfo && !restore
                            ? 86400000L
                            : 0L);
            }
            else {
                Playlist.PlaylistExpander builder =
                        new Playlist.PlaylistExpander(this);
                builder.name = "Audio163724/playlist_634957_647135_163724";
                Playlist.PlaylistExpander trackBuilder = builder.withResources(this,
                        R.array.Audio163724_track_files, R.array.Audio163724_track_titles,
                        R.array.Audio163724_track_descriptions, R.array.Audio163724_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.className = getClass().getName();
                mPlaylist = trackBuilder.build();
                refreshList();
            }
        }
        else {
            if (savedInstanceState == null) {
                mShowExpandOnCreate = mAllowExpand = Playlist.isExpandable(
                        this, R.array.Audio163724_track_types,
                        R.array.Audio163724_track_files);
            }
            // A running expansion gets its progress animation back. If the menu is not there yet,
            // the flag set by startRefreshAnimation defers it.
            if (Audio163724_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set the volume control stream type to STREAM_MUSIC.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initiate the request to put up an ad.
        AdManager.attach(this,
                (LinearLayout)this.findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        // Rotation is recorded for the display found; the call is skipped if there is none.
        if (display != null) {
            mDisplayRotation = display.getRotation();
        }
        // -1 asks applyColors for the toolbar theme's primary color. onToolbarSwatchReady may
        // recolor later.
        applyColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG: {
                // Built once and cached by the dialog framework, then filled in each time in
                // onPrepareDialog. OK and cancel both clear mShowingTrackInfo, so a later save
                // does not reopen it.
                mTrackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                        null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(null)
                        .setView(mTrackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int whichButton) {
                                mShowingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                mShowingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case GETTING_TRACK_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the running fetch, clears the pending item and
                // removes the dialog, so the next request builds a fresh one. Without a running
                // task it does nothing.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                if (mMetadataTask != null) {
                                    mMetadataTask.cancel(true);
                                    mMetadataTask = null;
                                    mTrackInfoItem = null;
                                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                                }
                            }
                        }
                );
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With share enabled the share item is always shown as an action with the share icon;
        // otherwise it is removed.
        if (mShareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(
                            R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when the playlist is expandable, so startRefreshAnimation
        // can reach it. A start that came before the menu existed runs now.
        if (mShowExpandOnCreate) {
            mExpandMenuItem = menu.findItem(R.id.refresh);
            if (mStartProgressOnCreate) {
                startRefreshAnimation();
            }
        } else {
            mExpandMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running fetch is cancelled and the service reference is dropped. Binding and receivers
        // were already released in onStop.
        if (mMetadataTask != null) {
            mMetadataTask.cancel(true);
            mMetadataTask = null;
        }
        mTrackInfoItem = null;
        mAudioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // The current-track item always shows the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(
                        this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            // Reload the playlist.
            case R.id.refresh: {
                // The scroll position is saved before the list is rebuilt, so refreshList can
                // scroll back to it.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }
            case R.id.repeat_mode_all: {
                // The repeat menu items act only when a list exists; with none, result stays false
                // and the superclass gets the item.
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }
            // Share the current song
            case R.id.share: {
                String listening_to = "";
                // The service's now-playing text is used unless it is empty or the no_track text,
                // and the current item's URI is added after a space. Without a loaded track the
                // local current item is described. If all of these are empty, the app name is
                // used.
                if (mAudioService != null && mAudioService.hasTrack()) {
                    String title = mAudioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        listening_to = getString(R.string.listening_to, title);
                    }
                    AudioItem track = mAudioService.getCurrentItem();
                    if (track != null && track.hasUri()) {
                        if (listening_to.length() > 0) {
                            listening_to += " ";
                        }
                        listening_to += track.uri;
                    }
                }
                else if (mPlaylist != null &&
                        mPlaylist.getCurrentIndex() != -1) {
                    listening_to = getListeningText(mPlaylist.getCurrentItem());
                }
                if (listening_to.length() == 0) {
                    listening_to = getString(R.string.listening_to,
                            AppNames.getName(this, mAppNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listening_to);
                startActivity(shareIntent);
                result = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                // The shuffle items leave result false, so the superclass's onOptionsItemSelected
                // also runs for them.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // Stop playing the current stream.
            case R.id.stop: {
                if (mAudioService != null) {
                    startService(new Intent(mAudioService.getStopAction(), null, this,
                            mAudioService.getClass()));
                }
                result = true;
                break;
            }
            default:
                break;
        }
        // Items handled here return true; all others fall through to the superclass.
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved every time the activity leaves the foreground.
        savePosition();
        mRetainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // Runs each time the dialog is shown. Title falls back to track_has_no_title, and each
            // section (artist, album, year, stream status, description) shows its heading, divider
            // and text only when its string is non-empty.
            if (mShowingTrackInfo && mTrackInfoView != null) {
                TextView titleTextView = (TextView)mTrackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (mTrackInfoTitle != null && mTrackInfoTitle.length() > 0) {
                        titleTextView.setText(mTrackInfoTitle);
                    }
                    else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Show/hide/set the artist name.
                TextView textView;
                View heading = mTrackInfoView.findViewById(R.id.artist_heading);
                View line = mTrackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)mTrackInfoView.findViewById(R.id.artist_text);
                if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(mTrackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Show/hide/set the album text.
                heading = mTrackInfoView.findViewById(R.id.album_heading);
                line = mTrackInfoView.findViewById(R.id.album_line);
                textView = (TextView)mTrackInfoView.findViewById(R.id.album_text);
                if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(mTrackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Show/hide/set the year text.
                heading = mTrackInfoView.findViewById(R.id.year_heading);
                line = mTrackInfoView.findViewById(R.id.year_line);
                textView = (TextView)mTrackInfoView.findViewById(R.id.year_text);
                if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(mTrackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Show/hide/set the shoutcast text.
                heading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                line = mTrackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)mTrackInfoView.findViewById(R.id.shoutcast_text);
                if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(mTrackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Show/hide/set the description text.
                heading = mTrackInfoView.findViewById(R.id.description_heading);
                line = mTrackInfoView.findViewById(R.id.description_line);
                textView =
                        (TextView) mTrackInfoView.findViewById(R.id.description_text);
                if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(mTrackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Restore the scroll position once the layout is done.
                        final ScrollView scrollView = (ScrollView) mTrackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, mTrackInfoScrollY);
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == GETTING_TRACK_INFO_DIALOG) {
            // Picks the fetch for the pending item. Live streams use the HTML task unless the URI
            // matches the last HTML that could not be parsed, in which case the dialog opens with
            // empty metadata. Assets are opened with openFd, and other items go to
            // FileMetadataTask by URI.
            final AudioItem pendingTrack = mTrackInfoItem;
            if (pendingTrack != null) {
                if (pendingTrack.source.isLive()) {
                    if (isNewHtml(pendingTrack.uri)) {
                        mTrackInfoItem = pendingTrack;
                        HtmlMetadataTask.DownloadListener listener = new TrackLoadListener(this, pendingTrack);
                        HtmlMetadataTask task = new HtmlMetadataTask(listener);
                        mMetadataTask = task;
                        task.execute(new String[]{pendingTrack.uri});
                    }
                    else {
                        showTrackInfo(pendingTrack, LoadedTrack.empty());
                    }
                } else {
                    mTrackInfoItem = pendingTrack;
                    TrackInfoListener listener = new TrackInfoDialogListener(this, pendingTrack);
                    if (pendingTrack.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        mMetadataTask = assetTask;
                        try {
                            String fileName = pendingTrack.uri;
                            String assetsFolderPath = mPlaylist != null ? mPlaylist.folder : null;
                            // The asset path joins the playlist folder and the item URI: folder
                            // "tracks" and URI "a.mp3" give "tracks/a.mp3". A null or empty folder
                            // leaves the URI unchanged.
                            String fullPath = assetsFolderPath != null && !"".equals(assetsFolderPath)
                                    ? assetsFolderPath + "/" + fileName
                                    : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            mMetadataTask = null;
                            mTrackInfoItem = null;
                            if (mHandler != null) {
                                mHandler.post(new ShowTrackDialogRunnable(this, pendingTrack));
                            }
                        }
                    } else {
                        FileMetadataTask fileTask =
                                new FileMetadataTask(listener);
                        mMetadataTask = fileTask;
                        fileTask.execute(new String[]{pendingTrack.uri});
                    }
                }
            }
            else if (mHandler != null) {
                mHandler.post(new ShowTrackErrorRunnable(this));
            }
        }
    }

    /**
     * onPrepareOptionsMenu checks the current shuffle and repeat options.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem item;
                // Items are checked from the saved modes. SEQUENTIAL maps to "off" and any other
                // shuffle value to "on"; an unknown repeat value maps to "off".
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    item = shuffleMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    item = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                MenuItem item;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        item = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;
                    }
                    case ONE_TRACK: {
                        item = repeatMenu.findItem(R.id.repeat_mode_single);
                        break;
                    }
                    case ALL_TRACKS: {
                        item = repeatMenu.findItem(R.id.repeat_mode_all);
                        break;
                    }
                    default: {
                        item = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;
                    }
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // When the request is cancelled, it results in empty arrays.
        switch (requestCode) {
            case MY_PERMISSION_RINGTONE: {
                // A cancelled request gives an empty results array, which counts as denied. On
                // grant, the position stored before the request is used.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(mPermissionRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MY_PERMISSION_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(mPermissionRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MY_PERMISSION_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(mPermissionRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Pending state is cleared after every result, including codes passed to the superclass.
        mPermissionRequestCode = -1;
        mPermissionRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to an expandable playlist, the manager's status picks the work: EXPANDED
        // rebuilds the list, SAVED reloads stored data up to 24 hours old, and any other status
        // does nothing.
        if (mAllowExpand) {
            // Refresh the expandable playlist in the background.
            AdManager.refresh();
            PlaylistStatus status = Audio163724_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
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
        // Set when the framework asks for a retained instance on a configuration change; onPause
        // clears it.
        mRetainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * onSaveInstanceState saves the track info dialog state and the playlist
     * flags into the specified Bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Record the item we're currently fetching metadata for.
        if (mTrackInfoItem != null) {
            // The item is written only when a fetch is pending, so on restore getParcelable
            // returns null and no fetch is resumed.
            outState.putParcelable("GettingTrackInfo", mTrackInfoItem);
        }
        outState.putString("LastBad7Html", mBadHtml);
        // Record whether we're currently showing the metadata.
        outState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
        // Record the scroll position of the track info display.
        if (mShowingTrackInfo && mTrackInfoView != null) {
            View scrollView = mTrackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                mTrackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", mTrackInfoTitle);
        outState.putString("TrackInfoAlbum", mTrackInfoAlbum);
        outState.putString("TrackInfoArtist", mTrackInfoArtist);
        outState.putString("TrackInfoYear", mTrackInfoYear);
        outState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
        outState.putString("TrackInfoDescription", mTrackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", mStartProgressOnCreate);
        outState.putBoolean("NeedRefreshAction", mShowExpandOnCreate);

        // Save whether we're doing an expandable playlist.
        outState.putBoolean("PlaylistIsExpandable", mAllowExpand);

        outState.putString("StatusText", mStatusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mPlayerType = PodcastPreferences.getDefaultPlayMode(this);
        // Bind to the audio service.
        if (!mServiceBound && !mServiceBinding) {
            mServiceBinding = true;
            Intent intent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.PLAYER_TYPE", 0);
            bindService(intent, mAudioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!mCacheBound) {
            // mCacheBound takes bindService's return value, so it is true from the moment binding
            // begins, before onServiceConnected runs.
            mCacheBound = bindService(new Intent(this, AudioCacheService.class), mCacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Set up the audio status broadcast receiver.
        if (mAudioServiceReceiver == null) {
            // The service receiver listens for state, now-playing text, position, track-changed
            // and error broadcasts. Each registration here is undone in onStop.
            IntentFilter filter =
                    new IntentFilter("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.STATE_CHANGED");
            filter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.POSITION_CHANGED");
            filter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.TRACK_CHANGED");
            filter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioServiceReceiver = new AudioServiceReceiver();
            if (mAudioServiceReceiver != null) {
                registerReceiver(mAudioServiceReceiver, filter);
            }
        }
        if (mAudioCacheServiceReceiver == null) {
            IntentFilter cacheFilter =
                    new IntentFilter("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.broadcast.LOADED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (mAudioCacheServiceReceiver != null) {
                registerReceiver(mAudioCacheServiceReceiver, cacheFilter);
            }
        }
        if (mSetRingtoneReceiver == null) {
            IntentFilter ringtoneFilter =
                    new IntentFilter("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mSetRingtoneReceiver = new SetRingtoneReceiver();
            if (mSetRingtoneReceiver != null) {
                registerReceiver(mSetRingtoneReceiver, ringtoneFilter);
            }
        }
        if (mPlaylistReceiver == null) {
            IntentFilter playlistFilter =
                    new IntentFilter("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163724.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                    "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163724.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                    "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163724.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                    "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163724.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction(
                    "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163724.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mPlaylistReceiver = new PlaylistManagerReceiver();
            if (mPlaylistReceiver != null) {
                registerReceiver(mPlaylistReceiver, playlistFilter);
            }
        }
        // Brings the controls up to date at once if the service connection is still in place from
        // before.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Save the playlist.
        if (mAllowExpand && !Audio163724_PlaylistManager.isSaving(this)) {
            savePlaylistState();
        }
        // A cancelled task does not reach onPostExecute, so the field is cleared here to let the
        // next syncCache start a new pass.
        if (mCacheTask != null) {
            mCacheTask.cancel(true);
            mCacheTask = null;
        }
        // Unbind from the audio service.
        if (mServiceBound || mServiceBinding) {
            unbindService(mAudioConnection);
            mServiceBound = false;
            mServiceBinding = false;
        }
        if (mCacheBound) {
            unbindService(mCacheConnection);
            mCacheBound = false;
        }
        // Unregister the broadcast receivers.
        if (mAudioServiceReceiver != null) {
            unregisterReceiver(mAudioServiceReceiver);
            mAudioServiceReceiver = null;
        }
        if (mAudioCacheServiceReceiver != null) {
            unregisterReceiver(mAudioCacheServiceReceiver);
            mAudioCacheServiceReceiver = null;
        }
        if (mSetRingtoneReceiver != null) {
            unregisterReceiver(mSetRingtoneReceiver);
            mSetRingtoneReceiver = null;
        }
        if (mPlaylistReceiver != null) {
            unregisterReceiver(mPlaylistReceiver);
            mPlaylistReceiver = null;
        }
        // Blinking stops and the time is made visible, so the label is not left hidden when the
        // activity comes back.
        if (mBlinkTimer != null) {
            mBlinkTimer.stop();
            if (mCurrentTime != null) {
                mCurrentTime.setVisibility(View.VISIBLE);
            }
        }
        // Views are dropped so they are looked up again after restart, and the refresh animation
        // is stopped with its pending flag cleared.
        mTrackTitle = null;
        mSeekBar = null;
        stopRefreshAnimation();
    }

    /**
     * onToolbarSwatchReady colorizes the music control UI.
     * @param swatch The background color for the music controls, or -1.
     * @param pendingTextColor The color to be used for the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int pendingTextColor) {
        // A swatch of -1 leaves the control background as it is. The text color is always passed
        // to applyColors, where -1 again means "use the toolbar theme".
        if (swatch != -1) {
            mSwatch = swatch;
            LinearLayout content = (LinearLayout)this.findViewById(R.id.music_controls);
            if (content != null) {
                content.setBackgroundColor(mSwatch);
            }
        }
        applyColors(pendingTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Hook up the activity with the main screen layout.
        setContentView(R.layout.audio_main);
    }

    /*********************************************
     * Broadcast receivers
     *********************************************/
        public class SetRingtoneReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (!"com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.RINGTONE_SET"
                        .equals(action)) {
                    "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.ERROR"
                            .equals(action);
                }
            }
        }

        public class PlaylistManagerReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                // LOADED and EXPANDED both adopt the manager's current list with the saved modes,
                // merge it into the service, redraw and refresh the indicators. LOADED also saves
                // the list, updates the seek bar and starts blinking if paused. NOT_LOADED
                // rebuilds through expandPlaylist, and only the ERROR action reaches the last
                // branch.
                final String action = intent.getAction();
                if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163724.PlaylistManager.broadcast.PLAYLIST_LOADED"
                        .equals(action)) {
                    boolean syncService = true;
                    // Decided before mPlaylist is replaced: the service is synced only when it is
                    // connected and its list is null or matches the old local list.
                    if (mAudioService == null || mAudioService.getPlaylist() != null &&
                            !mAudioService.getPlaylist().matches(mPlaylist)) {
                        syncService = false;
                    }

                    // Modes are read from preferences before the swap, so the newly loaded list
                    // takes the user's saved modes, not the stored ones.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    Playlist newPlaylist =
                            Audio163724_PlaylistManager.getCurrentPlaylist();
                    if (newPlaylist != null) {
                        mPlaylist = newPlaylist;
                        mPlaylist.repeatMode = repeatMode;
                        mPlaylist.shuffleMode = shuffleMode;
                        mergePlaylist(mPlaylist);
                        refreshList();
                        updateShuffleIndicator(getShuffleMode());
                        updateRepeatIndicator(getRepeatMode());
                        savePlaylistState();
                        if (syncService) {
                            mAudioService.setPlaylist(mPlaylist);
                            mAudioService.startIndex = 0;
                        }
                        updateSeekBar();
                        if (mAudioService != null && isPlayingCurrentPlaylist()
                                && mAudioService.getState() == AudioService.PlaybackState.Paused) {
                            if (mBlinkTimer != null) {
                                mBlinkTimer.start();
                            }
                        }
                    }
                }
                else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163724.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                        .equals(action)) {
                    expandPlaylist();
                }
                else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163724.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                        .equals(action)) {
                    boolean syncService = true;
                    // Same sync rule as for LOADED. No save is made here, since expandPlaylist
                    // already asked the manager to save after expanding.
                    if (mAudioService == null || mAudioService.getPlaylist() != null &&
                            !mAudioService.getPlaylist().matches(mPlaylist)) {
                        syncService = false;
                    }

                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    Playlist newPlaylist =
                            Audio163724_PlaylistManager.getCurrentPlaylist();
                    if (newPlaylist != null) {
                        mPlaylist = newPlaylist;
                        mPlaylist.repeatMode = repeatMode;
                        mPlaylist.shuffleMode = shuffleMode;
                        mergePlaylist(mPlaylist);
                        refreshList();
                        updateShuffleIndicator(getShuffleMode());
                        updateRepeatIndicator(getRepeatMode());
                        if (syncService) {
                            mAudioService.setPlaylist(mPlaylist);
                            mAudioService.startIndex = 0;
                        }
                    }
                    // The animation stops even when no list came back.
                    stopRefreshAnimation();
                }
                else if (!"com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163724.PlaylistManager.broadcast.PLAYLIST_SAVED"
                        .equals(action)
                        && "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163724.PlaylistManager.broadcast.ERROR"
                        .equals(action)) {
                    // The STATUS extra must name a PlaylistStatus constant; valueOf throws for any
                    // other name. Only ERROR_EXPANDING has an effect, stopping the animation.
                    final String status =
                            intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        PlaylistStatus playlistStatus =
                                PlaylistStatus.valueOf(status);
                        switch (playlistStatus) {
                            case ERROR_EXPANDING: {
                                stopRefreshAnimation();
                                break;
                            }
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
                // The saved cache index has been loaded.
                syncCache();
            }
        }

        public class AudioServiceReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                // Every event is ignored unless the service is playing this list, so a service
                // busy with another list does not touch these controls.
                if (isPlayingCurrentPlaylist()) {
                    if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.STATE_CHANGED"
                            .equals(action)) {
                        // A state change starts a cache sync, so the list's cache and playback
                        // badges follow the player.
                        syncCache();
                        String state =
                                intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.STATE");
                        intent.getIntExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.PLAYER_TYPE",
                                0);
                        // The STATE extra must hold an AudioService.PlaybackState constant name.
                        switch (AudioService.PlaybackState.valueOf(state)) {
                            // Preparing shows the now-playing title and the pause button, stops
                            // blinking, and resets the bar and time to zero.
                            case Preparing: {
                                if (mAudioService != null) {
                                    setTrackTitle(mAudioService.getNowPlayingText());
                                }
                                updatePlayButtons(true);
                                if (mBlinkTimer != null && mCurrentTime != null) {
                                    mBlinkTimer.stop();
                                    mCurrentTime.setVisibility(View.VISIBLE);
                                }
                                if (mSeekBar != null) {
                                    mSeekBar.setProgress(0);
                                }
                                setCurrentTime("0:00");
                                break;
                            }
                            // Stopped resets the bar and time, shows play, stops blinking, and
                            // blanks the title unless it already shows no_track.
                            case Stopped: {
                                if (mSeekBar == null) {
                                    mSeekBar = (SeekBar)findViewById(R.id.seekbar);
                                }
                                if (mSeekBar != null) {
                                    mSeekBar.setProgress(0);
                                }
                                setCurrentTime("0:00");
                                updatePlayButtons(false);
                                if (mBlinkTimer != null && mCurrentTime != null) {
                                    mBlinkTimer.stop();
                                    mCurrentTime.setVisibility(View.VISIBLE);
                                }
                                if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                                break;
                            }
                            case Playing: {
                                // Playing calls updateSeekBar, which sets the range and starts the
                                // one-second progress polling again.
                                updateSeekBar();
                                updatePlayButtons(true);
                                if (mBlinkTimer != null && mCurrentTime != null) {
                                    mBlinkTimer.stop();
                                    mCurrentTime.setVisibility(View.VISIBLE);
                                }
                                break;
                            }
                            // Paused shows play and starts the blinking time.
                            case Paused: {
                                updatePlayButtons(false);
                                if (mBlinkTimer != null) {
                                    mBlinkTimer.start();
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        // The list is redrawn after every state change, so row icons follow the
                        // new state.
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.POSITION_CHANGED"
                            .equals(action)) {
                        if (mSeekBar != null) {
                            int seekPosition = intent.getIntExtra(
                                    "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.SEEK_POSITION", 0);
                            // The seek position from the broadcast moves the bar and the time
                            // label directly, with no query to the service.
                            mSeekBar.setProgress(seekPosition);
                            setCurrentTime(TimeFormatter.format(seekPosition));
                        }
                    }
                    else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.NOW_PLAYING_TEXT_CHANGED"
                            .equals(action)) {
                        String nowPlayingText =
                                intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.NOW_PLAYING_TEXT");
                        // An empty or missing text shows no_track. While the service is stopped, a
                        // non-empty text blanks the title unless it already shows no_track, so a
                        // stopped player keeps a blank title.
                        if (nowPlayingText != null &&
                                nowPlayingText.length() != 0) {
                            if (mAudioService != null &&
                                    mAudioService.getState() == AudioService.PlaybackState.Stopped &&
                                    mStatusText != null &&
                                    !mStatusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                        else {
                            nowPlayingText = getString(R.string.no_track);
                        }
                        setTrackTitle(nowPlayingText);
                    }
                    else if (!"com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.TRACK_CHANGED"
                            .equals(action)
                            && "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.ERROR"
                            .equals(action)) {
                        // The error message replaces the title; TRACK_CHANGED is matched by no
                        // branch and changes nothing.
                        String error =
                                intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.ERROR_MESSAGE");
                        if (error != null) {
                            setTrackTitle(error);
                        }
                    }
                }
            }
        }
    /*********************************************/

    /******************************************
     * Inner classes
     ******************************************/

        final class CacheCleanupTask extends AsyncTask {
            /**
             * Must be set before execute; doInBackground and onPostExecute reach all playlist and
             * service state through it.
             */
            Audio163724 activity;

            @Override
            protected final Object doInBackground(Object[] params) {
                boolean updateList;
                // The list is read once, so the whole pass works on the list that was current when
                // it started.
                final Playlist playlist = activity.mPlaylist;
                if (playlist != null &&
                        activity.mCacheService != null) {
                    boolean cacheEnabled = CachePreferences.isCacheEnabled();
                    boolean resumeQueuedDownloads = CachePreferences.isAutoDownloadEnabled();
                    if (activity.mAudioService != null) {
                        // When the service plays this list, its current track is used to find the
                        // row that is playing. currentTrackMatch is only acted on together with
                        // playingLastList.
                        boolean playingLastList = playlist.matches(
                                activity.mAudioService.getPlaylist());
                        // currentTrack is AudioItem.empty() when the service plays another list.
                        // currentTrackMatch only takes effect together with playingLastList.
                        AudioItem currentTrack = playingLastList ?
                                activity.mAudioService.getCurrentItem() : AudioItem.empty();
                        int size = playlist.size();
                        updateList = false;
                        // The loop checks isCancelled on each item, so onStop's cancel ends the
                        // pass early.
                        for (int i = 0; i < size && !isCancelled(); i++) {
                            AudioItem item = playlist.getItem(i);
                            if (item != null) {
                                String fileName = item.uri;
                                boolean currentTrackMatch = item.isSameTrack(currentTrack);
                                if (activity.mCacheService.contains(fileName)) {
                                    CacheItem cacheItem =
                                            activity.mCacheService.getItem(fileName);
                                    // Drop the cached flag when the cached file can't be used.
                                    if (cacheItem.cached
                                            && !(cacheEnabled && activity.isCachedFileAvailable(fileName))) {
                                        activity.mCacheService.setCached(fileName, false);
                                        updateList = true;
                                    }
                                    CacheItem.CacheState state = cacheItem.state;
                                    // Queued downloads start again only with auto-download on, and
                                    // only for downloadable items that are not live.
                                    if (resumeQueuedDownloads &&
                                            state == CacheItem.CacheState.QUEUED) {
                                        if (item.isDownloadable() &&
                                                !item.source.isLive()) {
                                            activity.mCacheService.download(
                                                    item.uri, false, false);
                                        }
                                    } else if ((state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING)
                                            && (!playingLastList || !currentTrackMatch)) {
                                        activity.mCacheService.setStatus(fileName,
                                                CacheItem.CacheState.STOPPED);
                                        updateList = true;
                                    }
                                }
                                // The current track takes its state from the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused. When the service is
                                // stopped, the row is left as it was.
                                if (playingLastList && currentTrackMatch) {
                                    if (activity.mAudioService.isPlaying()) {
                                        if (activity.mAudioService.isStreaming()) {
                                            activity.mCacheService.setStatus(fileName,
                                                    CacheItem.CacheState.STREAMING);
                                            updateList = true;
                                        } else {
                                            activity.mCacheService.setStatus(fileName,
                                                    CacheItem.CacheState.PLAYING);
                                            updateList = true;
                                        }
                                    } else if (activity.mAudioService.isPaused()) {
                                        activity.mCacheService.setStatus(fileName,
                                                CacheItem.CacheState.PAUSED);
                                        updateList = true;
                                    }
                                }
                            }
                        }
                    } else {
                        // Without the audio service only the cached flag is checked; no playback
                        // states change.
                        int size = playlist.size();
                        updateList = false;
                        for (int i = 0; i < size && !isCancelled(); i++) {
                            AudioItem item = playlist.getItem(i);
                            if (item != null) {
                                String fileName = item.uri;
                                if (activity.mCacheService.contains(fileName)
                                        && activity.mCacheService.getItem(fileName).cached
                                        && !(cacheEnabled && activity.isCachedFileAvailable(fileName))) {
                                    activity.mCacheService.setCached(fileName, false);
                                    updateList = true;
                                }
                            }
                        }
                    }
                }
                else {
                    updateList = false;
                }
                // The result tells onPostExecute whether any item changed and the list needs a
                // redraw.
                return new Boolean(updateList);
            }

            @Override
            protected final void onCancelled() {}

            @Override
            protected final void onPostExecute(Object result) {
                // Runs on the main thread. The task slot is freed first, so a pending sync can
                // start its new pass before this redraw.
                activity.mCacheTask = null;
                if (activity.cacheSyncPending) {
                    activity.cacheSyncPending = false;
                    activity.syncCache();
                }
                Boolean updateList = (Boolean)result;
                // The list is redrawn only when items changed and the task was not cancelled.
                if (!isCancelled() && updateList && activity.mRecyclerView != null) {
                    RecyclerView.Adapter adapter = activity.mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    /*********************************************/

}
