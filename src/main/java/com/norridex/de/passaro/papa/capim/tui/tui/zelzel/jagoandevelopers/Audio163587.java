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
 * Implements the three listener interfaces itself: onClick serves the control buttons wired in
 * onCreate, onItemClick plays a tapped row, and onCreateContextMenu builds the long-press menu
 * whose group ids onContextItemSelected later switches on. The field playlist is the list the rows
 * show; onServiceConnected may replace it with the service's own instance when the two match,
 * after which both sides share one object.
 */
public class Audio163587 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one instance serves every Audio163587; only isParentReachable uses it.
     */
    private static AndromoActivity.AppChecker activityHelper = new AndromoActivity.AppChecker();
    private static boolean sInitialized = true;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Index into AppNames, -1 until onCreate asks AppNames.getDefaultId. Both share paths fall
     * back to a message built from this app name when no track text is available.
     */
    int appNameIndex = -1;
    /**
     * True while info dialog 2 is meant to be on screen. showTrackInfo sets it, the dialog's OK
     * and cancel listeners clear it, and it is saved with the instance state; onPrepareDialog
     * fills the dialog only while it is true, and onCreate then asks for a zero max age when
     * loading the playlist.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view. onSaveInstanceState reads it from the live
     * view, onPrepareDialog posts a scroll back to it, and showTrackInfo resets it to 0 for each
     * new track.
     */
    int trackInfoScrollY;
    /**
     * The texts dialog 2 shows. showTrackInfo writes all six, and they are saved and restored with
     * the instance state so a recreated activity can refill the dialog without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Row whose metadata dialog 3 is loading. Context-menu group 6 sets it before showDialog(3),
     * onPrepareDialog reads it to choose a loader, and showTrackInfo, the progress dialog's cancel
     * listener, a failed asset open and onDestroy clear it. A non-null value is saved, and
     * onCreate then asks the playlist manager for a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * The running metadata loader, or null. It is cancelled with interruption in onDestroy and
     * when the progress dialog is cancelled; showTrackInfo clears it once a result arrives.
     */
    BaseMetadataTask metadataTask;
    /**
     * A live item whose uri equals this string gets empty metadata instead of a new fetch, as
     * isNewHtml decides. It is saved under the key LastBad7Html and restored in onCreate; volatile
     * makes a write on one thread visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Callers check it for
     * null because the bind completes asynchronously, after onStart has returned.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Non-null while a cache sync pass is running. syncCache treats it as a busy flag,
     * onPostExecute sets it back to null, and onStop cancels and drops it.
     */
    private CacheRefreshTask cacheRefreshTask;
    /**
     * Set when syncCache is called during a running pass; onPostExecute clears it and starts one
     * follow-up pass. Example: three syncCache calls during one pass lead to a single extra pass,
     * not three.
     */
    boolean cacheSyncPending;
    /**
     * Whether the playlist goes through Audio163587_PlaylistManager. When true, onCreate loads it
     * through the manager, onRestart reloads or re-expands it and onStop saves it; when false,
     * onCreate builds it straight from the resource arrays.
     */
    private boolean playlistExpandable;
    private boolean freshStart;
    private boolean retainingInstance;
    /**
     * The refresh action found in onCreateOptionsMenu, or null when the menu has not been built or
     * has no refresh entry. showRefreshItem expands its action view to show progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a progress request made before the menu existed. showRefreshItem sets it while
     * refreshMenuItem is still null, and onCreateOptionsMenu shows the progress once the item is
     * found; the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh entry in the options menu. onCreate sets it only for expandable playlists;
     * otherwise onCreateOptionsMenu removes the entry.
     */
    private boolean needRefreshAction;
    private Playlist playlist;
    private CacheBinder cacheHandle;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Last text given to setTitleText, stored even when the title view is missing. It is saved and
     * shown again in onCreate, and AudioServiceReceiver compares it with R.string.no_track to
     * decide whether a stop blanks the title.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Request code of the system sound still waiting for a permission: 1 ringtone, 2 notification,
     * 3 alarm, -1 none. It is always set and reset together with pendingPosition.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist position of the item to act on. requestMediaPermission
     * and requestSettingsPermission store the position here, and setAsSound reads it back as its
     * position argument. -1 means nothing is pending.
     */
    private int pendingPosition = -1;
    /**
     * Refreshed from PodcastPreferences.getDefaultPlayMode on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing a second toast.
     */
    private Toast toast = null;
    /**
     * Tint for the buttons, title and times. Both colours keep their initial values only until
     * applyTheme runs at the end of onCreate; the shuffle and repeat indicators use accentColor
     * when off and toolbarColor when on.
     */
    private int toolbarColor = -536870913;
    private int accentColor = -536870913;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set before each bindService call so onStart does not bind a second time while a connection
     * is still pending; onStop clears it along with serviceBound.
     */
    private boolean bindRequested = false;
    /**
     * Feature switches, all true here. The first four gate entries of the row context menu and
     * their handlers; shareMenuEnabled decides whether share appears in the options menu as an
     * always-visible action or is removed.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Which visibility the next blink tick applies; it flips on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that built it, the main
     * thread. Metadata results and failures are posted through it before any dialog is touched.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display when onCreate ran, or -1 if no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Connection to AudioService, bound in onStart and playTrack and unbound in onStop.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Reconciles the activity's playlist with whatever the service already holds, so returning
        // to the screen during playback shows and controls the running queue instead of replacing
        // it.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries the service through serviceRef; get() returns the instance, which
            // this activity then calls directly.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Updates the seek bar at once; the updateSeekBar call in onStart may have run before
            // the service was known.
            updateSeekBar();

            // A paused service makes the current-time view blink, as a Paused broadcast would.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();

                // The service has nothing queued, so it gets this playlist.
                // setAutoStart(false) stops it from starting playback by itself.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    // When the service already plays an equivalent list, the activity adopts the
                    // service's instance and hands it to the adapter. A non-matching service queue
                    // is left alone; the activity keeps its own list, and prev and next then act
                    // on it locally because isPlaybackActive reports false.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // freshStart is true only when onCreate ran without saved state. Clearing it after
                // the first auto-play keeps a later rebind, such as onStart after onStop, from
                // restarting track 0. refreshList clears it as well, so whichever of the two first
                // has both a playlist and a bound service decides whether track 0 starts.
                if (freshStart) {
                    // Examples: a stopped service plays row 0; a service paused on another
                    // playlist plays row 0; a service paused on this playlist, or one already
                    // playing anything, is left as it is.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    freshStart = false;
                }
            }

            // The shuffle and repeat icons are drawn from the stored preferences, not from the
            // service.
            updateShuffleIndicator(currentShuffleMode());
            updateRepeatIndicator(currentRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last value.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Connection to AudioCacheService, bound in onStart and unbound in onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // Asks the service for this screen's cache file, then runs a sync pass with whatever
            // is already loaded; a LOADED broadcast, handled by AudioCacheServiceReceiver,
            // triggers another pass.
            audioCacheService.requestCache("Audio163587_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheHandle = null;
        }
    };
    /**
     * Started when the service is found or reported paused, and stopped on play, stop, preparing
     * and in onStop. Each tick shows or hides the current-time view, so the elapsed time blinks
     * while paused.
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
     * Posted through the seek bar once a second and re-posted only while the service reports
     * playing, so the chain ends by itself on pause or stop. updateSeekBar starts it; a position
     * of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentProgress = audioService.getPosition();

                    if (currentProgress != -1) {
                        seekBar.setProgress(currentProgress);
                        setCurrentTimeText(TimeFormatter.format(currentProgress));
                    } else {
                        seekBar.setProgress(currentProgress);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Gives "audio_event": "Audio" lower-cased to "audio", plus the suffix.
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Checks run in this order, each failure showing a long toast: external storage mounted, a
     * playlist, a valid row, a non-live source, and for ringtones a device with telephony. Only
     * then is SetRingtoneService started with the item, the playlist folder and the
     * RingtoneManager type; SetRingtoneReceiver listens for its RINGTONE_SET and ERROR broadcasts.
     */
    private void setAsSound(int position, int type) {
        String state = Environment.getExternalStorageState();
        // The toast names the kind of sound through mediaTypeName, so the message fits the menu
        // entry chosen.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, mediaTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;

            // An out-of-range position leaves item null and ends in the could-not-get-item toast,
            // the same as a null row.
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }

            if (item != null) {
                if (!item.source.isLive()) {
                    // Notification and alarm sounds are allowed on any device; a ringtone needs
                    // hasTelephony, which is false only when the device reports PHONE_TYPE_NONE.
                    if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent soundIntent = new Intent(this, SetRingtoneService.class);
                        soundIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.AUDIO_ITEM", item);
                        soundIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        soundIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(soundIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, mediaTypeName(type)), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to the label used in error toasts. Any other type throws
     * IllegalArgumentException; setAsSound, its only caller, receives only the three types from
     * the permission paths.
     */
    private String mediaTypeName(int type) {
        String name;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * Builds the long-press menu for one row. Every entry carries the row position as its item id
     * and the action as its group id (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), which
     * is how onContextItemSelected gets both back. An invalid position or a missing playlist adds
     * nothing.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for a real item; a null row still gets the sound and
                // share entries under a generic title.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, so a device reporting PHONE_TYPE_NONE never
            // sees it.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // CacheMenu.addEntries gets the same position and the cache service, which is null
            // until the cache service connects; onContextItemSelected also handles groups 11 to
            // 19.
            CacheMenu.addEntries(menu, position, item, audioCacheService);
        }
    }

    /**
     * Builds share text from the item's title, details and remote uri. Title "Song", artist
     * "Band", empty album and year "1999" give "Song (Band, 1999)". With no title, the uri alone
     * is used. Non-empty text passes through R.string.listening_to, and empty text gives an empty
     * string.
     */
    private String describeTrack(AudioItem item) {
        String text = "";

        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                text = trackTitle;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // More examples: no artist, album "Live" and year "2001" give "Song (Live, 2001)";
                // only a year gives "Song (2001)"; no details at all leave "Song" with no
                // brackets.
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";

                    if (hasArtist) {
                        text += artist;

                        if (hasAlbum) {
                            text += ", " + album;
                        }

                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;

                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }

                    text += ")";
                }

                // The remote uri, when there is one, follows after a space, so a shared message
                // carries both the description and the address.
                if (item.hasUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.uri;
                }
            } else {
                // With no title, a non-empty uri becomes the whole text; a null or empty uri
                // leaves the text empty.
                String track = item.uri;

                if (track != null && track.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // The empty result lets both share paths swap in the app-name message instead.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Plays the tapped row. Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(final int position) {
        if (position >= 0) {
            playTrack(position);

            eventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Asks for storage permission before setting a system sound. requestCode 1, 2 or 3 selects
     * ringtone, notification or alarm for the playlist row at position. The pair is stored
     * first, because both the rationale dialog and the system dialog report back later.
     */
    private void requestMediaPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        // With storage permission already held, the else branch acts at once; otherwise the user
        // is asked, with an explanation first when the system suggests one.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested
                // again once the user accepts it.
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingRequestCode, which
                                        // onRequestPermissionsResult maps back to the sound type.
                                        ActivityCompat.requestPermissions(Audio163587.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);

                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // No, or any other button, drops the pending pair, so a
                                        // late result has no row to act on.
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            // Called when the user presses the back or tap outside the dialog.
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            // Set the ringtone using the Ringtone Manager.
            switch (requestCode) {
                // Permission already held: the sound is set at once.
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // The pair is cleared once the sound has been handed on, as nothing remains to wait
            // for.
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Codes 1, 2 and 3 come from requestMediaPermission and map to ringtone, notification and
     * alarm; the row comes from pendingPosition because the result carries no position. A denial
     * does nothing, other codes go to super, and the pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Asks Audio163587_PlaylistManager to load the saved Audio163587_playlist.json with the given
     * max age in milliseconds. The answer arrives as PLAYLIST_LOADED, which installs the list, or
     * PLAYLIST_NOT_LOADED, which starts an expansion instead.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds) {
        Intent managerIntent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163587.PlaylistManager.action.LOAD", null, this, Audio163587_PlaylistManager.class);
        managerIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME", "Audio163587_playlist.json");
        managerIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(managerIntent);
    }

    /**
     * Handles the music control buttons by view id. Play always hands this playlist to the
     * service; prev and next steer the service only while isPlaybackActive, and otherwise just
     * move the local selection.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play replaces the service queue with this playlist, then sends the play
                    // action with the current row, or row 0 without a playlist, and player type 0.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Example: the service plays another screen's list, so isPlaybackActive is false;
                // prev then calls playlist.previous() and redraws the rows, and nothing is sent to
                // the service.
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter recyclerViewAdapter = recycler.getAdapter();
                    if (recyclerViewAdapter != null) {
                        recyclerViewAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter recyclerViewAdapter = recycler.getAdapter();
                    if (recyclerViewAdapter != null) {
                        recyclerViewAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; setShuffleMode shows the toast and
                // stores the choice.
                Playlist.ShuffleMode mode = currentShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                Playlist.RepeatMode mode = currentRepeatMode();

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
     * Runs the action picked in a row's context menu. The item id holds the row position and the
     * group id the action, as set in onCreateContextMenu; an item id of -1 or an unknown group
     * goes to super, and every known group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int position = item.getItemId();

        if (position != -1) {
            handled = true;

            switch (item.getGroupId()) {
                case 1:
                    // System sounds need two permissions in turn: write settings first, then
                    // storage. With write settings held, requestMediaPermission continues
                    // directly; otherwise requestSettingsPermission opens the system screen, and
                    // onActivityResult resumes with the same code and row.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestMediaPermission(1, position);
                        } else {
                            requestSettingsPermission(1, position);
                        }
                    }

                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestMediaPermission(2, position);
                        } else {
                            requestSettingsPermission(2, position);
                        }
                    }

                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestMediaPermission(3, position);
                        } else {
                            requestSettingsPermission(3, position);
                        }
                    }

                    break;
                // Shares the row's description as plain text, falling back to the app-name message
                // when describeTrack returns empty. A missing playlist or row shows a toast and
                // opens no share sheet.
                case 4:
                    Intent shareIntent = null;

                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(position);

                            if (shareItem != null) {
                                String shareMessage = describeTrack(shareItem);

                                if (shareMessage.length() == 0) {
                                    shareMessage = getString(R.string.listening_to, AppNames.getName(this, appNameIndex));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }

                    break;
                // Info: the row goes into pendingItem before showDialog(3), because the dialog's
                // preparation reads it from there.
                case 6:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            trackItem.source.isLive();
                            pendingItem = trackItem;
                            showDialog(3);
                        }
                    }

                    break;
                // 11 and 12 queue a download of a downloadable, non-live row, through the bound
                // cache service or, before it connects, through a DOWNLOAD intent started on
                // AudioCacheService. They differ only in the last download argument and the
                // AUTOPLAY extra: true for 11, false for 12.
                case 11:
                    if (playlist != null) {
                        AudioItem saveItem = playlist.getItem(position);

                        if (saveItem != null && saveItem.isDownloadable()) {
                            if (!saveItem.source.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(saveItem.uri, false, true);
                                } else {
                                    Intent saveIntent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    saveIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.FROM_URI", saveItem.uri);
                                    saveIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.AUTOPLAY", true);
                                    startService(saveIntent);
                                }

                                eventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }

                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(position);

                        if (cacheItem != null && cacheItem.isDownloadable()) {
                            if (!cacheItem.source.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(cacheItem.uri, false, false);
                                } else {
                                    Intent cacheIntent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.FROM_URI", cacheItem.uri);
                                    cacheIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }

                    break;
                // 13 cancels a download, and only through the cache service object; no intent is
                // sent when it is null.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem deleteItem = playlist.getItem(position);
                        if (deleteItem != null) {
                            audioCacheService.cancelDownload(deleteItem.uri);
                        }
                    }

                    break;
                // 14 and 15 both play the row, as a tap would.
                case 14:
                    playTrack(position);

                    eventName();
                    getActivityTitleForAnalytics();

                    break;
                case 15:
                    playTrack(position);

                    eventName();
                    getActivityTitleForAnalytics();

                    break;
                // 16 pauses, but only when the service plays this playlist and the row is its
                // current one; any other row is ignored. startIndex and auto start are reset
                // before the pause action is sent.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean idle = true;

                        if (playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                idle = false;
                            }
                        }

                        if (!idle) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    break;
                // 17 follows the same rule as 16 but sends the stop action.
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean idle = true;

                        if (playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                idle = false;
                            }
                        }

                        if (!idle) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    break;
                // 18 rewinds. For the current row of this playlist it seeks the service to 0 and,
                // with a cache service, resets the row's stored position; for any other row it
                // resets only the stored position, and only with a cache service. The rows are
                // redrawn when either happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean idle = true;

                        if (playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                idle = false;
                            }
                        }

                        boolean refresh = false;

                        if (!idle) {
                            refresh = true;

                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getUri(position), 0);
                            }
                        } else if (audioCacheService != null) {
                            refresh = true;

                            audioCacheService.setPosition(playlist.getUri(position), 0);
                        }

                        if (refresh) {
                            RecyclerView.Adapter recyclerViewAdapter = recycler.getAdapter();

                            if (recyclerViewAdapter != null) {
                                recyclerViewAdapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                // 19 deletes the row's cached file through the cache service, or through a DELETE
                // intent when it is null.
                case 19:
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.getItem(position);
                        if (deleteItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(deleteItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.FROM_URI", deleteItem.uri);
                                startService(deleteIntent);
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

    /**
     * Below API 23 the code assumes the write-settings permission and returns true; from API 23
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean permissionGiven = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionGiven = Settings.System.canWrite(this);
        } else {
            permissionGiven = true;
        }

        return permissionGiven;
    }

    /**
     * One listener serves both Yes and No and tells them apart by the button id; back or a tap
     * outside goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.yes, clickListener).setNegativeButton(R.string.no, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the code and row, then asks whether to open the system write-settings screen. Yes
     * starts it for this package with request code 50, and onActivityResult picks up from there;
     * No or cancel drops the pending pair.
     */
    private void requestSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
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
                    // Called when the user presses the back or tap outside the dialog.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                }
        );
    }

    /**
     * Code 50 is the return from the write-settings screen; resultCode is not used, and
     * canWriteSettings is asked again. Granted: continue to the storage step with the stored pair.
     * Still refused: drop the pair. Every result also goes to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // -1 in either field means the request was dropped meanwhile, so nothing
                    // continues.
                    if (pendingRequestCode != -1 && pendingPosition != -1) {
                        requestMediaPermission(pendingRequestCode, pendingPosition);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio163587_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The string "material" is passed to the shared AppChecker.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    /**
     * The controls stub is inflated before the buttons are looked up, and the recycler and its
     * layout manager exist before refreshList may run in the non-expandable branch. Saved state is
     * read before the playlist path is chosen because both the path and its max age depend on it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio163587_activity_title);

        // The controls come from a ViewStub; NO_ID as inflated id lets the inflated root keep the
        // id its own layout gives it.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            View inflated = controls.inflate();

            if (inflated == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // The button fields are null on a new instance, so they are looked up here;
        // updatePlayPause repeats the same lazy lookup.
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

        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // appNameIndex is -1 only on a new instance, so the default name index is looked up once.
        if (appNameIndex == -1) {
            appNameIndex = AppNames.getDefaultId(this);
        }

        // True when a metadata fetch was pending or the info dialog was showing; it forces a max
        // age of 0 below.
        boolean hasCustomNonConfigurationInstance = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys here must match those written in onSaveInstanceState, including
            // LastBad7Html and GettingTrackInfo.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pendingItem means a metadata fetch was under way when the previous instance
            // went away.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                hasCustomNonConfigurationInstance = true;
            } else {
                hasCustomNonConfigurationInstance = showingTrackInfo;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A saved status line is shown again at once.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // freshStart marks a first creation; an activity recreated from saved state never
        // auto-plays row 0.
        freshStart = savedInstanceState == null;

        // If the manager is already loading or expanding, no second request is made; its result
        // reaches the receiver registered in onStart.
        if (!Audio163587_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio163587_track_types, R.array.Audio163587_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // One day is 24 * 60 * 60 * 1000 = 86,400,000 ms; 0 is used when track info was
                // showing or being fetched.
                long maxAge = showingTrackInfo || hasCustomNonConfigurationInstance ? 0 : 24 * 60 * 60 * 1000;
                startPlaylistLoad(maxAge);
            } else {
                // Non-expandable: the playlist is built here from the four resource arrays with
                // the stored shuffle and repeat modes, and shown at once without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same name is used in startPlaylistExpansion.
                expander.name = "Audio163587/playlist_634957_647135_163587";
                Playlist.PlaylistExpander tracks = expander.withResources(this,
                        R.array.Audio163587_track_files,
                        R.array.Audio163587_track_titles,
                        R.array.Audio163587_track_descriptions,
                        R.array.Audio163587_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = currentShuffleMode();
                tracks.repeatMode = currentRepeatMode();
                tracks.className = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        } else {
            // Only a fresh start recomputes expandability; a recreated activity keeps the flags
            // restored above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio163587_track_types,
                        R.array.Audio163587_track_files);

                needRefreshAction = playlistExpandable;
            }

            // During an expansion the refresh action shows progress, or the request is recorded
            // until the menu exists.
            if (Audio163587_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Volume keys adjust the music stream while this screen has focus.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attach(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyTheme read the toolbar theme's primary colour; onToolbarSwatchReady later
        // calls it again with a title colour.
        applyTheme(-1);
    }

    /**
     * Attaches the adapter on first use and afterwards only swaps its playlist, so one adapter
     * serves every reload. It scrolls to the row saved by savePosition, may auto-play row 0 on a
     * first start once the service is bound, and ends with a cache sync so row states match the
     * new list.
     */
    private void refreshList() {
        if (recycler != null) {
            if (recycler.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio163587);
                recycler.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // getPreferences is private to this activity; listIndex is written by savePosition and
            // defaults to 0.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int pos = preferences.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(pos);
                }
            }

            // When the service is not bound yet, freshStart stays set and onServiceConnected
            // decides later.
            if (freshStart) {
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    boolean same = playlist.matches(servicePlaylist);

                    if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                        playTrack(0);
                    }

                    freshStart = false;
                }
            }
            syncCache();
        }
    }

    /**
     * Cancels an outstanding metadata load. pendingItem is cleared after onSaveInstanceState has
     * already written it, so the saved copy is kept.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;

        audioService = null;
    }

    /**
     * Marks that a retained instance is being handed over; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key that onCreate reads back. The scroll offset is taken from the live info
     * dialog only while it is showing; otherwise the key is absent and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingItem is written only when non-null; a missing key reads back as null.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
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
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the scroll row and current track each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePosition();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * On return from the stopped state an expandable playlist is refreshed: EXPANDED status
     * re-expands it, SAVED reloads it with a one-day max age, and any other status leaves it as it
     * is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio163587_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                startPlaylistExpansion();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes before the menu
     * shows.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleModeMenu = shuffleMode.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode mode = currentShuffleMode();

                // Any mode other than SEQUENTIAL checks shuffle_mode_on.
                int menuItem = R.id.shuffle_mode_off;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItem = R.id.shuffle_mode_off;
                } else {
                    menuItem = R.id.shuffle_mode_on;
                }

                MenuItem shuffleSelection = shuffleModeMenu.findItem(menuItem);
                if (shuffleSelection != null) {
                    shuffleSelection.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatModeMenu = repeatMode.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode mode = currentRepeatMode();

                int menuItem = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        menuItem = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItem = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem repeatSelection = repeatModeMenu.findItem(menuItem);
                if (repeatSelection != null) {
                    repeatSelection.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * The share entry becomes an always-visible action with the share icon or is removed. The
     * refresh entry stays only while needRefreshAction is set, and a progress request recorded
     * before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Returns true for the handled entries; the shuffle entries, and the repeat entries when there
     * is no playlist, leave handled false and also reach super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Refresh saves the scroll row first, then re-expands the playlist through the manager
            // and shows progress.
            case R.id.refresh:
                savePosition();
                startPlaylistExpansion();

                eventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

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
            // Share prefers the service's now-playing text, skipped when it equals
            // R.string.no_track, followed by the current item's uri. Without a service track it
            // describes the local current row; with neither it shares the app-name message.
            case R.id.share:
                String shareMessage = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUri()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }

                        shareMessage += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMessage = describeTrack(playlist.getCurrentItem());
                }

                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, AppNames.getName(this, appNameIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);

                handled = true;
                break;
            // This entry only ever shows the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            // Stop is sent only when the service exists, but the entry counts as handled either
            // way.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Binds the two services and registers the four broadcast receivers the screen depends on;
     * onStop undoes each step. The flag and null guards make a repeated onStart bind or register
     * only what is missing.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receives the service's state, now-playing text, position, track and error broadcasts,
        // filtered to CATEGORY_DEFAULT.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneSetFilter = new IntentFilter("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.RINGTONE_SET");
            ringtoneSetFilter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.ERROR");
            ringtoneSetFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, ringtoneSetFilter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.broadcast.LOADED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                registerReceiver(audioCacheServiceReceiver, cacheFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163587.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163587.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163587.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163587.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163587.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // With a service object still held from before, the seek bar is refreshed now; on a first
        // start audioService is null and the bar stays disabled until onServiceConnected.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is busy saving or expanding, cancels the
     * cache pass, releases both bindings and all four receivers, stops blinking with the time left
     * visible, and forgets cached views so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio163587_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the unfinished pass
        // will not redraw the rows.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Unbinding when bound or when a bind is still pending. bindRequested is cleared with it,
        // so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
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

        // titleView is nulled so the next updateSeekBar resets the title from the service; seekBar
        // is looked up again there.
        titleView = null;
        seekBar = null;

        // Any progress shown on the refresh action is collapsed and a deferred progress request is
        // dropped.
        hideRefreshItem();
    }

    /**
     * True only when the service's queue matches this playlist; the controls, seek bar and
     * receivers steer or follow the service only in that case.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Last toolbar background colour, applied to the controls bar.
     */
    private int swatchColor;

    /**
     * -1 means no background colour, and the controls bar then keeps its own. The title colour
     * always goes to applyTheme, which retints every control.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
        if (backgroundColor != -1) {
            this.swatchColor = backgroundColor;

            LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(swatchColor);
            }
        }

        applyTheme(titleColor);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sends an EXPAND request to Audio163587_PlaylistManager with the four resource array ids and
     * the JSON file name, asking it to save afterwards. A playlist built with only the shared
     * name, stored modes and this class name is placed in the manager's static slot first; the
     * expanded list comes back as PLAYLIST_EXPANDED.
     */
    private void startPlaylistExpansion() {
        Intent managerIntent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163587.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio163587_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio163587/playlist_634957_647135_163587";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.className = getClass().getName();

        // The playlist is set before startService, since the intent itself carries only resource
        // ids and flags.
        Audio163587_PlaylistManager.setCurrentPlaylist(expander.build());

        managerIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILES_RES_ID", R.array.Audio163587_track_files);
        managerIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio163587_track_titles);
        managerIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio163587_track_descriptions);
        managerIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio163587_track_types);
        managerIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME", "Audio163587_playlist.json");
        managerIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);

        showRefreshItem();
    }

    /**
     * The stored REPEAT_MODE wins and defaults to OFF. valueOf throws on a stored name that is not
     * a RepeatMode constant, so the fallback chain below runs only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode mode = null;

        // The same file name is used by currentShuffleMode, setShuffleMode and setRepeatMode.
        SharedPreferences preferences = getSharedPreferences("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            String repeatMode = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeatMode);
        }

        // Fallback order: the local playlist, then the service, then OFF.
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
     * The stored PLAYLIST_MODE wins and defaults to SEQUENTIAL. valueOf throws if the stored name
     * is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences preferences = getSharedPreferences("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            String playlistMode = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(playlistMode);
        }

        // Same fallback order as currentRepeatMode, ending in SEQUENTIAL.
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
     * Stores the first fully visible row (0 when none is), the playlist's playback state name and
     * its current index in this activity's private preferences. commit writes synchronously, so
     * the values are on disk before onPause returns.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor prefsEditor = preferences.edit();
                if (prefsEditor != null) {
                    // Save the position
                    prefsEditor.putInt("listIndex", position);

                    if (playlist != null) {
                        // Save the player state
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * The playlist travels through the manager's static slot; the SAVE intent carries only the
     * file name.
     */
    private void savePlaylist() {
        Intent managerIntent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163587.PlaylistManager.action.SAVE", null, this, Audio163587_PlaylistManager.class);
        managerIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME", "Audio163587_playlist.json");
        Audio163587_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }

    /**
     * Also restores the saved status in onCreate; titleView is looked up lazily because onStop and
     * playTrack clear it.
     */
    private void setTitleText(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Null or empty text shows nothing.
     */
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

    /**
     * Pause shows only when the caller reports playing and the service is on this playlist;
     * otherwise play shows. Example: the service plays another screen's list, so this screen shows
     * play even while sound is heard.
     */
    private void updatePlayPause(boolean playing) {
        boolean active = playing && isPlaybackActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (active) {
                playButton.setVisibility(ImageButton.GONE);
            } else {
                playButton.setVisibility(ImageButton.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(ImageButton.VISIBLE);
            } else {
                pauseButton.setVisibility(ImageButton.GONE);
            }
        }
    }


    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Selects the row locally, then, if the adapter has an item there and the service exists,
     * hands this playlist to the service and sends the play action with the row index. Without a
     * service nothing plays, but the local index has already moved.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, Audio163587.this, audioService.getClass());
                intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing titleView makes the following updateSeekBar set the title from the
                // service.
                titleView = null;

                // When the service object exists but the binding was dropped, the play intent
                // doubles as the bind intent.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Expands the refresh action to show progress or, with no menu item yet, records the request
     * for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the progress and drops any deferred request.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up on each call, since onStop clears it. Only while the service plays
     * this playlist is the bar enabled, sized to the track duration, filled in with position and
     * times, and given a listener that seeks on user drags; otherwise it is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlaybackActive()) {
                seekBar.setEnabled(true);

                // Without a track the bar stays enabled at 0 and the time labels keep their last
                // text.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is reset only when titleView was cleared, such as after playTrack
                    // or onStop.
                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getPosition();

                    // -1 means no position is known; the bar and label then show 0.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);

                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second progress chain only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A fresh listener replaces the previous one on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Interface method.
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Not needed.
                    }

                    // Interface method.
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Not needed.
                    }

                    // Interface method
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek; the activity's own setProgress calls arrive
                        // with fromUser false, so they never loop back into seekTo.
                        if (fromUser) {
                            if (audioService != null) {
                                // Checked again at drag time, since the service may have switched
                                // lists after the bar was enabled; the label moves either way.
                                if (isPlaybackActive()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                // The play and pause buttons follow the service state whenever the bar is enabled.
                updatePlayPause(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * SEQUENTIAL and unknown modes get the shuffle icon in the accent tint; SHUFFLE keeps the
     * current drawable and takes the toolbar tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton modeImage = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (modeImage != null) {
            switch (mode) {
                case SEQUENTIAL:
                    modeImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    modeImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    modeImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    modeImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    modeImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local list and to the service's list, then updates the icon, stores
     * PLAYLIST_MODE and shows the message if one is given; the options menu passes null, so it
     * shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service copy is shuffled again only when hasSameOrder reports a different order from
        // the local list, or when there is no local list. When both refer to one object, as after
        // onServiceConnected adopts the service list, the local shuffle above has already
        // reordered it.
        final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences preferences = getSharedPreferences("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF: plain repeat icon in the accent tint. ONE_TRACK: repeat-one icon in the toolbar tint.
     * ALL_TRACKS: plain repeat icon in the toolbar tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView modeImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (modeImage != null) {
            switch (mode) {
                case OFF:
                    modeImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    modeImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    modeImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    modeImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    modeImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    modeImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    modeImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    modeImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    modeImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service first, then on the local list, updates the icon, stores
     * REPEAT_MODE and shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences preferences = getSharedPreferences("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
     * manager counts as telephony.
     */
    private boolean hasTelephony() {
        boolean telephony = false;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            telephony = true;
        } else if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            telephony = true;
        }

        return telephony;
    }

    /**
     * -1 means read the toolbar theme: its primary colour becomes toolbarColor when the theme
     * attribute resolves, else toolbarColor keeps its value. accentColor starts as toolbarColor
     * and is replaced by ThemeUtils.getColorFromTheme, given toolbarColor as its second argument,
     * when the theme resolves. Play, pause, prev, next, title and times take toolbarColor; the
     * shuffle and repeat indicators take accentColor.
     */
    private void applyTheme(int textColor) {
        if (textColor == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, theme));
            }
        } else {
            toolbarColor = textColor;
        }

        accentColor = toolbarColor;

        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor = ThemeUtils.getColorFromTheme(ThemeUtils.getTheme(this, theme), toolbarColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(toolbarColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(toolbarColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(toolbarColor);
        }
    }

    // Stops the paused-state blinking and leaves the current time visible.
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track selected.
    private void setCurrentPlaylistState(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            // A service with no list skips the mapping and receives the new one below.
            if (servicePlaylist != null) {
                Playlist.prepare();

                // When the service's list already equals the new list, no index mapping is done
                // and only the playback state is copied. If the service plays a list that does not
                // match the new one, the method returns and the service keeps its queue.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // Keeps the service's current index only while that row of the new playlist
                    // holds the item the service is playing. Otherwise the playing item is looked
                    // up in the new playlist, first by item and then by uri. -1 means it was not
                    // found.
                    if (!newPlaylist.isValidIndex(index) || !AudioItem.isSameTrack(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null) {
                            index = newPlaylist.indexOf(current);

                            if (index == -1) {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // Example: the service plays row 3 and the new list has the same track at 3,
                    // so 3 stays current. If the track moved to row 5, indexOf finds 5; if it is
                    // gone, index is -1 and the new list keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playbackState = audioService.getState();
            }

            // A service whose list matched, or that had none, now holds the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Managed dialogs: 2 is the info dialog, built once around an inflated audio_track_info view;
     * 3 is an indeterminate progress dialog shown while metadata loads. Both ways of closing
     * dialog 2 clear showingTrackInfo, so the saved state no longer reports it as showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                // trackInfoView is kept in a field so onPrepareDialog and onSaveInstanceState can
                // reach its child views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

                dialog = builder.setTitle(null).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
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
            case 3:
                final ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling dialog 3 stops the loader, forgets the item and removes the
                        // dialog so the next showDialog(3) builds a fresh one; with no running
                        // loader the cancel only dismisses it.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;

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

    /**
     * Dialog 2 shows the stored track info, hiding the heading, separator line and text of any
     * empty field. Dialog 3 starts the loader that fits pendingItem. With no pending item, it
     * posts Audio163587$19.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // The info fields are refilled on every show, and only while showingTrackInfo is
                // set.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Artist, album, year, stream status and description follow one pattern: a
                    // non-empty value shows its heading, line and text; null or empty hides all
                    // three.
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The saved offset is applied in a posted runnable, so the scroll
                            // happens after the new text has been laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            case 3:
                if (pendingItem != null) {
                    AudioItem item = pendingItem;

                    // Live sources: a uri not equal to lastBadHtml is fetched with
                    // HtmlMetadataTask; an equal one shows the dialog at once with empty metadata.
                    if (item.source.isLive()) {
                        String url = item.uri;
                        if (isNewHtml(url)) {
                            pendingItem = item;

                            Audio163587$16 listener = new Audio163587$16(this, item);
                            HtmlMetadataTask task = new HtmlMetadataTask(listener);
                            metadataTask = task;
                            task.execute(new String[]{url});
                        } else {
                            // With LoadedTrack.empty(), showTrackInfo shows only the item's own
                            // title and description.
                            showTrackInfo(item, LoadedTrack.empty());
                        }
                    } else {
                        pendingItem = item;

                        Audio163587$17 listener = new Audio163587$17(this, item);
                        // Assets are opened relative to the playlist folder. Example: folder
                        // "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty folder uses
                        // the uri alone.
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            metadataTask = task;
                            try {
                                String basePath = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    basePath = folder + "/" + basePath;
                                }

                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(basePath)});
                            } catch (IOException e) {
                                // When the asset can't be opened, loader and pending item are
                                // dropped and Audio163587$18 is posted for the same item.
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio163587$18(Audio163587.this, item));
                                }
                            }
                        } else {
                            // Other non-live items are read by FileMetadataTask from their uri.
                            FileMetadataTask task = new FileMetadataTask(listener);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Audio163587$19(this));
                    }
                }

                break;
            default:
                break;
        }
    }

    /**
     * False for null and for the uri stored in lastBadHtml; true otherwise.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Called with a loader's result or with LoadedTrack.empty(). Task and pending item are cleared
     * on the calling thread at once; the dialog work is posted to handler so it runs on the main
     * thread.
     */
    void showTrackInfo(final AudioItem item, final LoadedTrack metadata) {
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismisses and discards progress dialog 3 before info dialog 2 opens.
                    removeDialog(3);

                    // The platform line separator joins the title parts and the status lines.
                    final String separator = System.getProperty("line.separator");

                    // Only the exact instance returned by LoadedTrack.empty() counts as "no
                    // metadata", because the comparison is by reference.
                    if (metadata != null && metadata != LoadedTrack.empty()) {
                        // Example: item title "Radio" and song title "Tune" give "Radio", two line
                        // breaks, then "Tune"; an empty song title leaves "Radio".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // An online value other than 0 shows as online.
                        String shoutcastStatus = metadata.online != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);

                        // Five lines: online status, current and unique listeners, peak, maximum
                        // and bitrate, each formatted by its string resource.
                        trackInfoShoutcast = shoutcastStatus + separator +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blank here, so dialog 2 hides those
                    // sections; the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog so onPrepareDialog fills the
                    // fields.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Receives the AudioService broadcasts registered in onStart and updates the controls. Every
     * broadcast is ignored while the service is not playing this playlist, so another screen's
     * playback never changes this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaybackActive()) {
                return;
            }

            // A state change first starts a cache sync so the rows' cache states follow, then
            // updates the controls, and finally redraws the rows.
            if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.STATE_CHANGED".equals(action)) {
                syncCache();
                String state = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.STATE");
                intent.getIntExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.PLAYER_TYPE", 0);

                // valueOf throws when the STATE extra is null or not a PlaybackState name, so the
                // service has to send one of its own constant names.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Playing refreshes the bar, which also restarts the progress chain, shows
                    // pause and stops blinking.
                    case Playing:
                        updateSeekBar();
                        updatePlayPause(true);

                        stopBlinking();

                        break;
                    // Paused shows play and makes the current time blink.
                    case Paused:
                        updatePlayPause(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }

                        break;
                    // Stopped rewinds the bar and time, shows play and stops blinking.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPause(false);

                        stopBlinking();

                        // A stop blanks the title unless it already shows the no-track text.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                        }

                        break;
                    // Preparing shows the new now-playing text and pause with a zeroed bar while
                    // the track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPause(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter recyclerViewAdapter = recycler.getAdapter();
                if (recyclerViewAdapter != null) {
                    recyclerViewAdapter.notifyDataSetChanged();
                }
            } else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is applied only when the seek bar has been found; a missing
                // SEEK_POSITION reads as 0.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes R.string.no_track. A non-empty text is blanked
                // while the service is stopped and the title does not show the no-track text, so a
                // stopped player keeps an empty title.
                String nowPlaying = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.NOW_PLAYING_TEXT");

                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    nowPlaying = "";
                                }
                            }
                        }
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }

                setTitleText(nowPlaying);
            } else if (!"com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.TRACK_CHANGED".equals(action)
                    && "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.ERROR".equals(action)) {
                // Reached only for ERROR: TRACK_CHANGED is registered in onStart, but no branch
                // acts on it. A missing message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Registered for the cache LOADED broadcast only.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The saved cache index has been loaded.
            syncCache();
        }
    }

    /**
     * Registered in onStart for RINGTONE_SET and ERROR; neither branch changes anything on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do when the ringtone is set.
            } else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do when the ringtone can't be set.
            }
        }
    }

    /**
     * Receives the manager's LOADED, NOT_LOADED, SAVED, EXPANDED and ERROR broadcasts. Loaded and
     * expanded lists are picked up from the manager's static current playlist, not from the
     * intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163587.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // match is computed against the old playlist before it is replaced: true when the
                // service has no list or holds one matching the old list.
                boolean match = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                // A null in the manager's slot leaves everything unchanged.
                Playlist newPlaylist = Audio163587_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The stored modes override whatever the loaded list carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The hand-over to the service happens before refreshList, so a first-start
                    // auto-play there already sees the new service list.
                    setCurrentPlaylistState(playlist);

                    refreshList();
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());
                    // The loaded list is saved back through the manager right away.
                    savePlaylist();

                    // A service that followed the old list receives the new one here, even if
                    // setCurrentPlaylistState returned early because the new list no longer
                    // matches its queue.
                    if (match) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Only the LOADED path refreshes the seek bar and restarts the blink; EXPANDED
                    // skips both.
                    updateSeekBar();

                    if (audioService != null) {
                        if (isPlaybackActive()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163587.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved list, the playlist is expanded from the resource arrays
                // instead.
                startPlaylistExpansion();
            } else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163587.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as LOADED, without the save (the expansion request already passed
                // SAVE_AFTER_EXPANDING) and without the seek bar and blink updates; progress is
                // hidden in every case.
                boolean match = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist newPlaylist = Audio163587_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setCurrentPlaylistState(playlist);

                    refreshList();
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());

                    if (match) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshItem();
            } else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163587.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do...
            } else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163587.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING changes the screen, by hiding progress; valueOf throws on a
                // status name that is not a PlaylistStatus constant.
                String status = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Starts a cache sync pass. While one runs, no second one starts: one more follows when it ends.
     */
    void syncCache() {
        if (cacheRefreshTask != null) {
            cacheSyncPending = true;
        } else if (audioCacheService != null) {
            cacheRefreshTask = new CacheRefreshTask();
            cacheRefreshTask.activity = this;
            cacheRefreshTask.execute();
        }
    }

    /**
     * Reconciles every playlist row with the cache service off the main thread and returns whether
     * anything changed; onPostExecute then redraws the rows. syncCache sets the activity field
     * before execute.
     */
    final class CacheRefreshTask extends AsyncTask {
        /**
         * The owning activity, read for its playlist, services and busy flags.
         */
        Audio163587 activity;

        @Override
        protected final Object doInBackground(final Object[] parameters) {
            // changed tells onPostExecute whether to redraw.
            boolean changed = false;
            // The three references are read once, so a reload or unbind during the pass does not
            // change what this pass works on.
            final Playlist taskPlaylist = activity.playlist;
            final AudioCacheService cacheService = activity.audioCacheService;
            final AudioService playerService = activity.audioService;

            if (taskPlaylist != null && cacheService != null) {
                // When caching is disabled, cacheExists stays false and every row marked cached is
                // unmarked. Example: a cached row with caching on and its file present stays
                // cached; with the file missing, or with caching off, it is unmarked and changed
                // becomes true.
                boolean cacheOnly = CachePreferences.isCacheEnabled();
                boolean autoSave = CachePreferences.isAutoDownloadEnabled();

                if (playerService != null) {
                    boolean mustMatch = taskPlaylist.matches(playerService.getPlaylist());
                    // The service's current item counts only when the service plays this playlist;
                    // otherwise every row is compared with AudioItem.empty().
                    AudioItem active = mustMatch ? playerService.getCurrentItem() : AudioItem.empty();

                    final int count = taskPlaylist.size();
                    for (int i = 0; i < count; ++i) {
                        // Cancellation from onStop is checked once per row.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = taskPlaylist.getItem(i);

                        if (item != null) {
                            String audioUri = item.uri;
                            boolean matches = item.isSameTrack(active);

                            // Rows without a cache entry skip the reconciliation but can still
                            // become the active track below.
                            if (cacheService.contains(audioUri)) {
                                CacheItem cachedItem = cacheService.getItem(audioUri);

                                boolean cacheExists = false;
                                // The file check runs only for rows marked cached while caching is
                                // enabled, and only with a non-empty uri.
                                if (cachedItem.cached && cacheOnly) {
                                    // Check whether the cached file is present.
                                    if (cacheService != null) {
                                        if (audioUri != null && audioUri.length() > 0) {
                                            cacheExists = new File(cacheService.getFilePath(audioUri)).exists();
                                        }
                                    }
                                }

                                // Untag as saved
                                if (cachedItem.cached && !cacheExists) {
                                    cacheService.setCached(audioUri, false);
                                    changed = true;
                                }

                                // With auto download on, a QUEUED downloadable non-live row is
                                // started; a row left PLAYING or STREAMING that is not the active
                                // track is reset to STOPPED.
                                CacheItem.CacheState oldState = cachedItem.state;

                                // If auto save is enabled, start any queued item.
                                if (autoSave && oldState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.source.isLive()) {
                                            cacheService.download(item.uri, false, false);
                                        }
                                    }
                                } else if (oldState == CacheItem.CacheState.PLAYING || oldState == CacheItem.CacheState.STREAMING) {
                                    // Reset items left playing or streaming that aren't the current track.
                                    if (!mustMatch || !matches) {
                                        // Example: the service plays another list, so mustMatch is
                                        // false and every PLAYING or STREAMING row of this list is
                                        // reset.
                                        cacheService.setStatus(audioUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The active track takes its state from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped player leaves
                            // it unchanged.
                            if (mustMatch && matches) {
                                if (playerService.isPlaying()) {
                                    if (playerService.isStreaming()) {
                                        cacheService.setStatus(audioUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        cacheService.setStatus(audioUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (playerService.isPaused()) {
                                    cacheService.setStatus(audioUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the cached flags are checked; playback states
                    // are left alone.
                    final int count = taskPlaylist.size();

                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = taskPlaylist.getItem(i);

                        if (item != null) {
                            String audioUri = item.uri;

                            if (cacheService.contains(audioUri)) {
                                CacheItem cachedItem = cacheService.getItem(audioUri);

                                boolean cacheExists = false;
                                if (cachedItem.cached && cacheOnly) {
                                    // Check whether the cached file is present.
                                    if (cacheService != null) {
                                        if (audioUri != null && audioUri.length() > 0) {
                                            cacheExists = new File(cacheService.getFilePath(audioUri)).exists();
                                        }
                                    }
                                }

                                // Untag as saved
                                if (cachedItem.cached && !cacheExists) {
                                    cacheService.setCached(audioUri, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            }

            return new Boolean(changed);
        }

        /**
         * Clears the busy reference first so the follow-up syncCache can start a new pass, then
         * redraws the rows only if something changed. A cancelled task gets onCancelled instead,
         * which does nothing; onStop has already dropped its reference.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean refreshList = (Boolean) result;

            activity.cacheRefreshTask = null;
            if (activity.cacheSyncPending) {
                activity.cacheSyncPending = false;
                activity.syncCache();
            }

            if (!isCancelled()) {
                if (refreshList) {
                    if (activity.recycler != null) {
                        RecyclerView.Adapter recyclerViewAdapter = activity.recycler.getAdapter();
                        if (recyclerViewAdapter != null) {
                            recyclerViewAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
