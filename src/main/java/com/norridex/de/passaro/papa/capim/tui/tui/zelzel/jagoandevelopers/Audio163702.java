/*
 * Screen that lists a playlist of audio tracks above a control bar and drives playback through a
 * bound AudioService, while a bound AudioCacheService tracks downloads and the cache state of each
 * track. onCreate builds the list at once from resource arrays or asks the playlist manager
 * service to load or expand it, and the inner receivers install each result, hand it to the player
 * service and repaint the list. onStart binds both services and registers the receivers, and
 * onStop reverses all of it, so the service fields may be null at many points and most methods
 * check them. The controls follow the player's broadcasts plus a once-a-second poll while playing,
 * and the shuffle and repeat choices persist in shared preferences. Context menu actions set a
 * track as a sound after a chain of permission checks, share it, fetch its info into a dialog, or
 * drive the cache.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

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

public class Audio163702 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Restored from and saved to instance state under "LastBad7Html". hasNewTrackInfo compares a
     * track's uri against it, and onPrepareDialog skips the network fetch for a live track whose
     * uri equals it, showing the title-only dialog instead.
     */
    volatile String lastTrackInfoHtml;
    /**
     * Holds the last text given to setTrackTitle, even when the title view was not found, so
     * onSaveInstanceState can store it and onCreate can put it back. The Stopped and now-playing
     * handlers compare it with the no_track string before blanking the title.
     */
    String statusText;
    /**
     * The track whose info is being fetched behind the progress dialog. It is set before
     * showDialog(3), read by onPrepareDialog, and cleared by showTrackInfo, a cancelled progress
     * dialog, a failed asset open and onDestroy. It is parcelled into the saved state, and a
     * restored non-null value makes onCreate load the playlist with a max age of zero.
     */
    AudioItem pendingItem;
    /**
     * True from the moment showTrackInfo fills the info fields until the info dialog's OK button
     * or a cancel clears it; onPrepareDialog only fills the dialog while it is true, and
     * onSaveInstanceState only reads the scroll position then.
     */
    boolean trackInfoShowing;
    /**
     * Scroll offset of the info dialog's description. It is captured from the live view in
     * onSaveInstanceState and replayed by a posted scrollTo in onPrepareDialog; showTrackInfo
     * resets it to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * The fields down to trackInfoDescription hold the text of the info dialog. They survive
     * recreation through the saved state, and onPrepareDialog hides the heading, divider and text
     * of any section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Stays -1 until onCreate fills it from AppNames.getDefaultId; the share actions pass it to
     * AppNames.getName for the fallback text when a track yields no description.
     */
    int defaultTextRes = -1;
    /**
     * Root of the inflated info dialog layout, set each time onCreateDialog builds dialog 2;
     * onPrepareDialog looks up its section views and onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;
    /**
     * Last swatch base colour from onToolbarSwatchReady, also painted as the control bar
     * background.
     */
    private int toolbarColor;
    /**
     * Together with pendingRequestArg this remembers a sound request across the rationale dialog,
     * the system permission prompt and the write-settings screen: the code is 1 for ringtone, 2
     * for notification and 3 for alarm, and the arg is the track's playlist index. -1 in either
     * field means nothing is pending, and each way out of the chain resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * The playlist this screen shows. It is built in onCreate or replaced by
     * PlaylistManagerReceiver, and onServiceConnected may swap it for the service's own instance
     * when the two match, so later changes to one then reach the other.
     */
    private Playlist playlist;
    private CacheBinder playbackController;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;
    /**
     * Both tints are overwritten by applyThemeColor. normalTint colours play, pause, prev, next
     * and the time and title texts; activeTint colours the shuffle and repeat indicators, which
     * switch to normalTint when shuffle or a repeat mode is on.
     */
    private int normalTint = 0xdfffffff;
    private int activeTint = 0xdfffffff;
    /**
     * serviceBound turns true only in onServiceConnected; serviceStarting marks that bindService
     * has been called and the connection may still be pending. onStop unbinds when either is set
     * and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * These flags gate both the entries added in onCreateContextMenu and the matching handlers in
     * onContextItemSelected; shareMenuEnabled does the same for the share item of the options
     * menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the blink: when true the next timer tick shows the current time, when false it
     * hides it.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so its runnables run on the thread that created it; showTrackInfo
     * and the metadata failure paths post through it so their dialog work runs there.
     */
    private final Handler handler = new Handler();
    private int initialRotation = -1;
    /**
     * True when the track arrays need expanding through the playlist manager. It drives the load
     * requests in onCreate and onRestart and the save in onStop, and survives recreation in the
     * saved state.
     */
    private boolean playlistExpandable;
    /**
     * Set only for a fresh onCreate and cleared after its single use, either in
     * refreshPlaylistView or in onServiceConnected, whichever first finds both the playlist and
     * the service.
     */
    private boolean needsPlaylistRefresh;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again by the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The running track-info fetch, kept so the progress dialog's cancel and onDestroy can cancel
     * it; showTrackInfo drops the reference once a result arrives.
     */
    BaseMetadataTask metadataTask;
    /**
     * The refresh action item, captured in onCreateOptionsMenu only when refreshPending is set.
     * refreshSpinning records that the spinner was requested before the menu existed, so
     * onCreateOptionsMenu can start it late; both flags are saved in instance state.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    private boolean refreshPending;
    /**
     * Set from the bindService return value in onStart, so it is already true while the connection
     * is still pending; onServiceConnected sets it again and onServiceDisconnected clears it.
     */
    private boolean cacheBound;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Each receiver is created and registered in onStart and unregistered and set back to null in
     * onStop.
     */
    private Audio163702.AudioServiceReceiver audioReceiver;
    private Audio163702.SetRingtoneReceiver ringtoneReceiver;
    private Audio163702.PlaylistManagerReceiver playlistReceiver;
    private Audio163702.AudioCacheServiceReceiver cacheReceiver;
    /**
     * The single cache sync pass in flight, or null; cacheSyncPending records that another pass
     * was asked for meanwhile, and onPostExecute runs it.
     */
    private Audio163702.CacheSyncTask cacheSyncTask;
    boolean cacheSyncPending;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.AppChecker navigationHelper = new AndromoActivity.AppChecker();
    /**
     * Connection to the player service. onServiceConnected reconciles the service's playlist with
     * the screen's, starts the first track once on a fresh launch, and restores the indicators; a
     * disconnect only clears serviceBound and leaves audioService set.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service object through serviceRef and its value is cast, so
            // this connection must only be used to bind AudioService.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so the seek bar reflects whatever the
            // service already plays.
            updateSeekBar();
            // A service already paused when the screen connects gets the blinking time at once.
            if(audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // When the service already holds a non-empty list that matches this one, the screen
            // takes the service's instance so both share one object and the adapter shows it; a
            // non-empty, non-matching service list is left alone. An empty or missing service list
            // is replaced by this screen's list. In both hand-overs startIndex is zeroed and auto
            // start turned off, so the hand-over itself starts nothing.
            if(playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if(serviceList != null && serviceList.size() != 0) {
                    if(playlist.matches(serviceList)) {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(listAdapter != null) {
                            listAdapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // This flag is set only by a fresh onCreate, so the first track starts at most once
                // after launch and not again after a rotation. As in refreshPlaylistView, it starts
                // only when the service is stopped or paused on another playlist.
                if(needsPlaylistRefresh) {
                    if(audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
                        playTrack(0);
                    }
                    needsPlaylistRefresh = false;
                }
            }

            // The indicators come from the stored preferences rather than either playlist, so they
            // show the user's last choice even when the service list differs.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service. On connect it asks the service for the cache index file and
     * starts a sync pass; on disconnect it clears cacheBound and playbackController.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            // The cache loads this file; its LOADED broadcast reaches AudioCacheServiceReceiver,
            // which syncs again once the index is available.
            cacheService.requestCache("Audio163702_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playbackController = null;
        }
    };
    // Blinks the current time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // A tick does nothing until the time view has been looked up. Each tick flips blinkOn,
            // so visibility alternates from one tick to the next.
            if(currentTimeView != null) {
                // INVISIBLE keeps the view's space, so the controls do not shift while the time
                // blinks.
                if(blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Polls the service once a second while it plays: each run reschedules itself only if
     * isPlaying is still true, so pausing or stopping ends the loop on the next tick. A position
     * of -1 means the service has none; the bar gets -1, which SeekBar clamps to 0, and the label
     * shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int millisecs = audioService.getPosition();
                    if(millisecs != -1) {
                        seekBar.setProgress(millisecs);
                        setCurrentTime(formatTime(millisecs));
                    } else {
                        seekBar.setProgress(millisecs);
                        setCurrentTime("0:00");
                    }

                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(Audio163702.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * This builds the share text for a track. For example, title "Song", album "Live", artist
     * "Band" and uri "s.mp3" give "Song (Live, Band) s.mp3". Without a title, the uri alone is
     * used with no parenthesis. A non-empty result is wrapped in the listening_to string, and an
     * empty one is returned as an empty string.
     */
    private String describeTrack(AudioItem item) {
        // An empty result is possible only when the item is null or has neither a title nor a uri.
        String actualTitle = "";
        if(item != null) {
            actualTitle = item.title;
            if(actualTitle == null || actualTitle.length() <= 0) {
                String uri = item.uri;
                if(uri != null && uri.length() > 0) {
                    actualTitle = item.uri;
                } else {
                    actualTitle = "";
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parts go inside the parenthesis in the order album, artist, year, joined with ",
                // "; for example artist "Band" and year "1999" with no album give "Song (Band,
                // 1999)".
                if(hasAlbum || hasArtist || hasYear) {
                    actualTitle = actualTitle + " (";
                    if(hasAlbum) {
                        actualTitle = actualTitle + album;
                        if(hasArtist) {
                            actualTitle = actualTitle + ", " + artist;
                        }

                        if(hasYear) {
                            actualTitle = actualTitle + ", " + year;
                        }
                    } else if(hasArtist) {
                        actualTitle = actualTitle + artist;
                        if(hasYear) {
                            actualTitle = actualTitle + ", " + year;
                        }
                    } else if(hasYear) {
                        actualTitle = actualTitle + year;
                    }

                    actualTitle = actualTitle + ")";
                }

                // The uri follows after a single space, so "Song (Live)" with uri "s.mp3" becomes
                // "Song (Live) s.mp3".
                if(item.hasUri()) {
                    if(actualTitle.length() > 0) {
                        actualTitle = actualTitle + " ";
                    }

                    actualTitle = actualTitle + item.uri;
                }
            }
        }

        // The built text is formatted into the listening_to string resource as its single
        // argument.
        return actualTitle.length() > 0 ? this.getString(R.string.listening_to, new Object[]{actualTitle}) : "";
    }

    /**
     * Records the request before checking, because the asynchronous paths, the rationale dialog
     * and the permission prompt, finish elsewhere and read it back. Without the storage permission
     * it either shows a rationale first or asks directly with the request code equal to type, and
     * onRequestPermissionsResult completes the action. With the permission held, the sound is set
     * at once and the pending pair is cleared.
     */
    private void ensureStoragePermissionThenSet(final int type, final int itemIndex) {
        this.pendingRequestCode = type;
        this.pendingRequestArg = itemIndex;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener onPositive = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Any answer other than positive drops the pending request.
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the stored type 1, 2 or 3, which
                                // onRequestPermissionsResult maps back to a RingtoneManager type.
                                ActivityCompat.requestPermissions(Audio163702.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                        }

                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                };
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), onPositive, onCancel);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // A type other than 1, 2 and 3 sets nothing but still clears the pending pair.
            switch(type) {
                case 1:
                    this.setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
            }

            this.pendingRequestCode = -1;
            this.pendingRequestArg = -1;
        }

    }

    /**
     * Asks the playlist manager service to read the saved playlist file, passing maxAge in
     * milliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver, which answers the latter with expandPlaylist.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent load = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163702.PlaylistManager.action.LOAD", null, this, Audio163702_PlaylistManager.class);
        load.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME", "Audio163702_playlist.json");
        load.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(load);
    }

    /**
     * Ends a track-info fetch. The task and pending item are dropped first, on the calling thread,
     * so a later cancel or onDestroy finds nothing to cancel; the dialog work is then posted to
     * the handler. There the progress dialog 3 is discarded, the info fields are filled,
     * trackInfoShowing is set and dialog 2 is shown, which onPrepareDialog fills from those
     * fields.
     */
    void showTrackInfo(final AudioItem item, final LoadedTrack metadata) {
        this.metadataTask = null;
        this.pendingItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio163702.this.removeDialog(3);
                    String divider;
                    // This is an identity check: the skip path passes LoadedTrack.empty(), which
                    // gets the same title-only layout as a null result.
                    if(metadata != null && metadata != LoadedTrack.empty()) {
                        divider = System.getProperty("line.separator");
                        // With a non-empty song title the two are stacked with a blank line
                        // between them: title "Radio" and song "Tune" give "Radio", two
                        // separators, then "Tune". Otherwise only the item title is used.
                        if(metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + divider + divider + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Builds five lines joined with the line separator: online or offline
                        // status, current and unique listeners, peak listeners, maximum listeners
                        // and bitrate, each from a format string resource.
                        String statusMessage = metadata.online != 0?getString(R.string.metadata_status_online):getString(R.string.metadata_status_offline);
                        String listenersCurrentMessage = getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)});
                        String listenersPeakMessage = getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(metadata.peakListeners)});
                        String listenersMaxMessage = getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(metadata.maxListeners)});
                        String bitrateMessage = getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(metadata.bitrate)});
                        trackInfoShoutcast = statusMessage + divider + listenersCurrentMessage + divider + listenersPeakMessage + divider + listenersMaxMessage + divider + bitrateMessage;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared on both paths here, so their sections
                    // stay hidden in a dialog opened through this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(2);
                    hasNewTrackInfo(item.uri);
                }
            });
        }

    }

    /**
     * Applies the mode to both the screen's list and the service's list, then updates the
     * indicator, stores the mode and shows the message if there is one. Switching to SHUFFLE
     * reshuffles.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist list = null;
        if(this.audioService != null) {
            list = this.audioService.getPlaylist();
        }

        if(list != null) {
            list.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                if(this.playlist != null) {
                    // When the service list already has the same order as the screen's freshly
                    // shuffled list, as when both are one instance after onServiceConnected, it is
                    // not shuffled a second time.
                    if(!list.hasSameOrder(this.playlist)) {
                        list.shuffle();
                    }
                } else {
                    list.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(mode);
        // This named preferences file holds PLAYLIST_MODE and REPEAT_MODE and is read back by
        // loadShuffleMode and loadRepeatMode; commit writes the change before returning.
        SharedPreferences appPrefs = this.getSharedPreferences("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioActivity", MODE_PRIVATE);
        if(appPrefs != null) {
            SharedPreferences.Editor ed = appPrefs.edit();
            if(ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        // A null or empty message, as passed from the options menu, changes the mode silently.
        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * SHUFFLE keeps the current drawable and uses normalTint; SEQUENTIAL and any other mode reset
     * the shuffle drawable and use activeTint. A missing indicator view is ignored.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(indicator != null) {
            switch(mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. ONE_TRACK and ALL_TRACKS end tinted with
     * normalTint, while OFF and any other mode use activeTint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(indicator != null) {
            switch(mode) {
                case OFF:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Sets the mode on the service and on the screen's list separately, so each keeps it even when
     * they are different instances; the stored REPEAT_MODE value drives the indicator and menus on
     * later loads.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences appPrefs = this.getSharedPreferences("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioActivity", MODE_PRIVATE);
        if(appPrefs != null) {
            SharedPreferences.Editor ed = appPrefs.edit();
            if(ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * The same listener serves both buttons and tells them apart by its which argument; the cancel
     * listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(R.string.yes, okListener).setNegativeButton(R.string.no, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is shown and play hidden only when isPlaying is true and the service plays this
     * playlist. The hidden button is GONE, so one of the two buttons fills the slot.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean isThisPlaylist = isPlaying && this.isPlayingPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(isThisPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(isThisPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Needs the bound cache service to map a uri to its file path; without it, or for a null or
     * empty uri, it reports no file. CacheSyncTask calls it from its background thread.
     */
    private boolean hasCachedFile(String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getFilePath(uri)).exists();
    }

    /**
     * True for any non-null uri that differs from lastTrackInfoHtml; a null uri gives false, which
     * sends a live track straight to the title-only dialog.
     */
    private boolean hasNewTrackInfo(String uri) {
        return uri != null && !uri.equals(this.lastTrackInfoHtml);
    }

    private static String formatTime(int millisecs) {
        return TimeFormatter.format(millisecs);
    }

    /**
     * Records the pending request like ensureStoragePermissionThenSet, then asks the user before
     * opening the system screen where this package can be allowed to modify system settings. That
     * screen is opened for result with request code 50, and onActivityResult continues to the
     * storage check if the permission is held by then.
     */
    private void requestWriteSettingsPermission(int type, final int itemIndex) {
        this.pendingRequestCode = type;
        this.pendingRequestArg = itemIndex;
        DialogInterface.OnClickListener onPositive = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The package: data uri makes the settings screen open on this app's own
                        // entry.
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers"));
                        Audio163702.this.startActivityForResult(settingsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                }

            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        };
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), onPositive, onCancel);
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service without losing the place in it.
     * When the service already holds another instance of the same playlist, the current track
     * carries over. The service's own index is kept if the new list's row at it holds the item
     * being played; otherwise the playing item is looked up in the new list, first as an item and
     * then by its uri. If the service is busy with a different playlist, the method returns and the
     * service keeps its list. With no service or a null list nothing happens.
     */
    private void adoptPlaylist(Playlist list) {
        if(this.audioService != null && list != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepare();
                if(!servicePlaylist.isEqualTo(this.playlist)) {
                    if(!servicePlaylist.matches(list)) {
                        return;
                    }

                    // Example: the service was on row 4, and the reloaded list has a new track
                    // inserted at row 2, so row 4 now holds another track; the lookup finds the
                    // playing item at row 5 and the new list is moved there. When neither the item
                    // nor its uri is found, index stays -1.
                    int index = servicePlaylist.getCurrentIndex();
                    if(!list.isValidIndex(index) || !AudioItem.isSameTrack(list.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = list.indexOf(currentItem);
                            if(index == -1) {
                                index = list.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if(list.isValidIndex(index)) {
                        list.setCurrentIndex(index);
                    }
                }

                // The new list takes the service's playback state, so state reads on the screen's
                // copy match the player.
                list.playbackState = this.audioService.getState();
            }

            // Reached when the service had no list, or its list equals the screen's or matches the
            // new one; startIndex is zeroed as in the other hand-over paths.
            this.audioService.setPlaylist(list);
            this.audioService.startIndex = 0;
        }

    }

    /**
     * One Toast is reused, so a new message replaces the text of the toast already on screen
     * instead of queuing a second one.
     */
    private void showToast(String msg) {
        if(msg != null && msg.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }

    }

    /**
     * -1 means no colour was supplied: normalTint then comes from the primary colour of the
     * toolbar theme attribute, and stays unchanged if that attribute resolves to 0. activeTint
     * starts as normalTint and, when a toolbar theme exists, is taken from it through
     * getColorFromTheme with normalTint as fallback. The rest repaints each control that is
     * present in the layout.
     */
    private void applyThemeColor(int baseColor) {
        int theme;
        if(baseColor == -1) {
            theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if(theme != 0) {
                this.normalTint = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, theme));
            }
        } else {
            this.normalTint = baseColor;
        }

        this.activeTint = this.normalTint;
        theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(theme != 0) {
            this.activeTint = ThemeUtils.getColorFromTheme(ThemeUtils.getTheme(this, theme), this.normalTint);
        }

        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if(playView != null) {
            playView.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if(pauseView != null) {
            pauseView.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if(titleView != null) {
            titleView.setTextColor(this.normalTint);
        }

        TextView currentView = (TextView)this.findViewById(R.id.time_current);
        if(currentView != null) {
            currentView.setTextColor(this.normalTint);
        }

        ImageView prevView = (ImageView)this.findViewById(R.id.prev);
        if(prevView != null) {
            prevView.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView)this.findViewById(R.id.next);
        if(nextView != null) {
            nextView.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(shuffleView != null) {
            shuffleView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeatView != null) {
            repeatView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView)this.findViewById(R.id.time_total);
        if(totalView != null) {
            totalView.setTextColor(this.normalTint);
        }

    }

    /**
     * Checks run in a fixed order, external storage mounted, playlist present, then a valid index
     * with a non-null item, and each failure shows its own long toast. A passing item goes to
     * SetRingtoneService with the playlist folder and the RingtoneManager type; its broadcasts
     * arrive at SetRingtoneReceiver.
     */
    private void setAsSound(int itemIndex, int type) {
        if("mounted".equals(Environment.getExternalStorageState())) {
            if(this.playlist != null) {
                AudioItem item = null;
                if(this.playlist.isValidIndex(itemIndex)) {
                    item = this.playlist.getItem(itemIndex);
                }

                if(item != null) {
                    // Live streams cannot be set as a sound. TYPE_RINGTONE is refused on devices
                    // without a phone radio.
                    if(item.source.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getTypeName(type)}), Toast.LENGTH_LONG).show();
                    } else {
                        if(!this.isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.RINGTONE_TYPE", type);
                            this.startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // getTypeName names the sound kind in the message and throws for any type other than
            // the three RingtoneManager ones.
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getTypeName(type)}), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String text) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }

    }

    /**
     * Moves the screen's list to the index even when nothing can be played. Playback starts only
     * when the adapter has an item at that index and audioService is set: the service gets this
     * list with auto start off, then a play intent carrying the index.
     */
    private void playTrack(int itemIndex) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(itemIndex);
        }

        PlaylistAdapter listAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if((listAdapter != null?listAdapter.getItem(itemIndex):null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.TRACK_INDEX", itemIndex);
            this.startService(intent);
            // Dropping the cached title view makes updateSeekBar fetch the now-playing text again,
            // because it only sets the title while this field is null.
            this.trackTitleView = null;
            // When serviceBound is false, as after a disconnect, the play intent doubles as the
            // bind intent, and onServiceConnected updates the controls once it runs.
            if(!this.serviceBound) {
                this.serviceStarting = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }

    }

    private void setCurrentTime(String text) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    private static String getEventName() {
        // Builds "audio_event" from the lower-cased type name.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display string for toasts; any other value throws
     * IllegalArgumentException, so callers may pass only the three types.
     */
    private String getTypeName(int type) {
        String text = null;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                text = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                text = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                text = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return text;
    }

    private void setTrackTitle(String title) {
        this.statusText = title;
        // The view is looked up once and kept until onStop or playTrack sets the field back to
        // null.
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * Asks the playlist manager to rebuild the list from the track resource arrays. A list built
     * without those arrays, carrying the name, the stored modes and this class name, is handed
     * over through the static setCurrentPlaylist before the intent, and the manager is told to
     * save after expanding. The spinner starts here; PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status stops it.
     */
    private void expandPlaylist() {
        Intent load = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163702.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio163702_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio163702/playlist_634957_647135_163702";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.loadShuffleMode();
        expander.repeatMode = this.loadRepeatMode();
        expander.className = this.getClass().getName();
        Playlist expandingList = expander.build();
        Audio163702_PlaylistManager.setCurrentPlaylist(expandingList);
        load.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILES_RES_ID", R.array.Audio163702_track_files);
        load.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio163702_track_titles);
        load.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio163702_track_descriptions);
        load.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio163702_track_types);
        load.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME", "Audio163702_playlist.json");
        load.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(load);
        this.showRefreshIndicator();
    }

    /**
     * Creates the adapter on the first call, with this activity as click and context-menu
     * listener; later calls only swap the list in. The scroll position saved by savePlaybackState
     * is restored next, then the first track is started at most once on a fresh launch, and a
     * cache sync follows so the rows can show cache states.
     */
    private void refreshPlaylistView() {
        if(this.recyclerView != null) {
            if(this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio163702));
            } else {
                PlaylistAdapter listAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if(listAdapter != null) {
                    listAdapter.setPlaylist(this.playlist);
                }
            }

            // getPreferences is this activity's own file, separate from the named file that holds
            // the modes.
            SharedPreferences appPrefs = this.getPreferences(MODE_PRIVATE);
            if(appPrefs != null) {
                int listIndex = appPrefs.getInt("listIndex", 0);
                if(this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if(this.needsPlaylistRefresh && this.playlist != null && this.audioService != null) {
                boolean isMatchingPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                // Starts track 0 only when the service is stopped, or paused on another playlist;
                // a service that is playing, or paused on this list, is left alone.
                if(this.audioService.isStopped() || this.audioService.isPaused() && !isMatchingPlaylist) {
                    this.playTrack(0);
                }

                this.needsPlaylistRefresh = false;
            }
            this.syncCache();
        }

    }

    /**
     * The stored name defaults to OFF, so a first run yields OFF, and valueOf throws
     * IllegalArgumentException if the stored name is not a RepeatMode. The fallbacks below run
     * only when the preferences object is null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences appPrefs = this.getSharedPreferences("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioActivity", MODE_PRIVATE);
        if(appPrefs != null) {
            mode = Playlist.RepeatMode.valueOf(appPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup as loadRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences appPrefs = this.getSharedPreferences("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioActivity", MODE_PRIVATE);
        if(appPrefs != null) {
            mode = Playlist.ShuffleMode.valueOf(appPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * state and current index; nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if(this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences appPrefs = this.getPreferences(MODE_PRIVATE);
            if(appPrefs != null) {
                SharedPreferences.Editor ed = appPrefs.edit();
                if(ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if(this.playlist != null) {
                        ed.putString("playerState", this.playlist.playbackState.name());
                        ed.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }

    }

    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 this permission is granted at install time, so true is returned there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M?Settings.System.canWrite(this):true;
    }

    /**
     * A device counts as a phone unless it reports PHONE_TYPE_NONE. A missing TelephonyManager
     * still counts as a phone.
     */
    private boolean isPhoneDevice() {
        boolean isPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        if(telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            isPhone = false;
        }

        return isPhone;
    }

    /**
     * When the menu item does not exist yet, refreshSpinning remembers the request and
     * onCreateOptionsMenu starts the spinner once the item is found.
     */
    private void showRefreshIndicator() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshSpinning = false;
        } else {
            this.refreshSpinning = true;
        }

    }

    private void hideRefreshIndicator() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.refreshSpinning = false;
    }

    /**
     * The time view is set back to VISIBLE because the timer may have stopped on a hidden phase.
     */
    private void stopBlinking() {
        if(this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if(this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Used on Stopped: the bar returns to 0 and the label to 0:00.
     */
    private void resetProgress() {
        if(this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        if(this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTime("0:00");
    }

    /**
     * The seek bar is looked up afresh on every call because onStop clears the field. It is
     * enabled only while the service plays this playlist; otherwise it is disabled and the buttons
     * are left as they are. With a track loaded, max becomes the duration, position and both
     * labels are filled, and the poll starts if playing.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService != null && this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if(this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if(this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int millisecs = this.audioService.getPosition();
                    if(millisecs != -1) {
                        this.seekBar.setProgress(millisecs);
                        this.setCurrentTime(TimeFormatter.format(millisecs));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    millisecs = this.audioService.getDuration();
                    if(millisecs != -1) {
                        this.setTotalTime(TimeFormatter.format(millisecs));
                    } else {
                        this.setTotalTime("0:00");
                    }

                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // A new listener is set on each call, replacing the previous one. Only user drags
                // act: they seek the service if it still plays this list, and the label follows
                // the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser && Audio163702.this.audioService != null) {
                            if(Audio163702.this.isPlayingPlaylist()) {
                                Audio163702.this.audioService.seekTo(progress);
                            }

                            Audio163702.this.setCurrentTime(formatTime(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }

    }

    /**
     * The list goes through the static setCurrentPlaylist before the SAVE intent, since the intent
     * carries only the file name.
     */
    private void savePlaylistFile() {
        Intent save = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163702.PlaylistManager.action.SAVE", null, this, Audio163702_PlaylistManager.class);
        save.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME", "Audio163702_playlist.json");
        Audio163702_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(save);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if(position >= 0) {
            this.playTrack(position);
            getEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    /**
     * Each entry's group id selects the action in onContextItemSelected and its item id is the
     * track position. The info entry needs a non-null item, and the ringtone entry also needs a
     * phone device. CacheMenu then adds its entries for the same position and item.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if(this.playlist != null) {
            if(this.playlist.isValidIndex(position)) {
                AudioItem item = this.playlist.getItem(position);
                if(item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if(this.ringtoneEnabled && this.isPhoneDevice()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }

                if(this.notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if(this.alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if(this.shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
                CacheMenu.addEntries(menu, position, item, cacheService);
            }

        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio163702_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code of the write-settings screen. If the permission is now held and
        // both pending values are set, the chain continues to the storage check; otherwise the
        // pending request is dropped.
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingRequestCode != -1 && this.pendingRequestArg != -1) {
                    this.ensureStoragePermissionThenSet(this.pendingRequestCode, this.pendingRequestArg);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestArg = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles taps on the control bar. Play hands the service this playlist and plays its current
     * index, or 0 without a list; pause and stop go to the service as intents.
     */
    @Override
    public void onClick(View v) {
        if(v != null) {
            int id = v.getId();
            Intent intent;
            if(id == R.id.play) {
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
                    intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if(id == R.id.prev) {
                // When the service plays another list, prev and next only move this list's current
                // index and repaint the rows; nothing is played.
                if(this.isPlayingPlaylist()) {
                    intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                if(this.isPlayingPlaylist()) {
                    intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if(this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                // Toggles against the stored mode rather than the list's field, so the preference
                // decides the next state.
                if(this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each step with its
                // own toast.
                Playlist.RepeatMode mode = this.loadRepeatMode();
                switch(mode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                }
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids are the track positions that onCreateContextMenu passes to menu.add, and
        // group ids pick the action. An id of -1 carries no position and goes to super.
        boolean handled = true;
        int itemIndex = item.getItemId();
        if(itemIndex != -1) {
            boolean target;
            switch(item.getGroupId()) {
                // Sound actions need the write-settings permission first and the storage
                // permission second; without the former the chain starts at the settings screen
                // and onActivityResult resumes it. The number passed on is the group id, which
                // also serves as the permission request code.
                case 1:
                    if(this.ringtoneEnabled) {
                        if(this.canWriteSettings()) {
                            this.ensureStoragePermissionThenSet(1, itemIndex);
                        } else {
                            this.requestWriteSettingsPermission(1, itemIndex);
                        }
                    }
                    break;
                case 2:
                    if(this.notificationEnabled) {
                        if(this.canWriteSettings()) {
                            this.ensureStoragePermissionThenSet(2, itemIndex);
                        } else {
                            this.requestWriteSettingsPermission(2, itemIndex);
                        }
                    }
                    break;
                case 3:
                    if(this.alarmEnabled) {
                        if(this.canWriteSettings()) {
                            this.ensureStoragePermissionThenSet(3, itemIndex);
                        } else {
                            this.requestWriteSettingsPermission(3, itemIndex);
                        }
                    }
                    break;
                // Uses describeTrack for the row, or the listening_to string with the app name
                // when that gives nothing, and starts a plain-text ACTION_SEND with it.
                case 4:
                    if(this.shareEnabled) {
                        Intent share = null;
                        String text = "";
                        if(this.playlist != null) {
                            AudioItem track = this.playlist.getItem(itemIndex);
                            if(track != null) {
                                text = this.describeTrack(track);
                                if(text.length() == 0) {
                                    text = this.getString(R.string.listening_to, new Object[]{AppNames.getName(this, this.defaultTextRes)});
                                }

                                share = new Intent("android.intent.action.SEND");
                                share.setType("text/plain");
                                share.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(share != null) {
                            this.startActivity(share);
                        }
                    }
                    break;
                // Only stores the track and shows the progress dialog; onPrepareDialog for dialog
                // 3 reads pendingItem and starts the fetch.
                case 6:
                    if(this.playlist != null) {
                        AudioItem track = this.playlist.getItem(itemIndex);
                        if(track != null) {
                            target = track.source.isLive();
                            this.pendingItem = track;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Groups 11 and 12 download a downloadable, non-live track. With the cache service
                // bound the call is direct, otherwise an intent starts it; the last argument of
                // download matches the AUTOPLAY extra, true for 11 and false for 12.
                case 11:
                    if(this.playlist != null) {
                        AudioItem track = this.playlist.getItem(itemIndex);
                        if(track != null && track.isDownloadable() && !track.source.isLive()) {
                            Intent download;
                            if(this.cacheService != null) {
                                this.cacheService.download(track.uri, false, true);
                            } else {
                                download = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.FROM_URI", track.uri);
                                download.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.AUTOPLAY", true);
                                this.startService(download);
                            }

                            getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if(this.playlist != null) {
                        AudioItem track = this.playlist.getItem(itemIndex);
                        if(track != null && track.isDownloadable() && !track.source.isLive()) {
                            Intent download;
                            if(this.cacheService != null) {
                                this.cacheService.download(track.uri, false, false);
                            } else {
                                download = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.FROM_URI", track.uri);
                                download.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.AUTOPLAY", false);
                                this.startService(download);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it the entry does nothing.
                case 13:
                    if(this.playlist != null && this.cacheService != null) {
                        AudioItem track = this.playlist.getItem(itemIndex);
                        if(track != null) {
                            this.cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                case 14:
                    this.playTrack(itemIndex);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 15:
                    this.playTrack(itemIndex);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the row is the current track of the list the
                // service plays; otherwise the entry does nothing.
                case 16:
                    if(this.audioService != null && this.playlist != null) {
                        target = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex);
                        if(target) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoStart(false);
                            Intent pause = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(pause);
                        }
                    }
                    break;
                case 17:
                    if(this.audioService != null && this.playlist != null) {
                        target = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex);
                        if(target) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoStart(false);
                            Intent stop = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(stop);
                        }
                    }
                    break;
                // Rewinds a track to 0. For the playing track the service seeks, and the cache
                // position is reset if the cache service is bound; for any other track only the
                // cache position can be reset, which needs the cache service. The rows repaint
                // only when something was reset.
                case 18:
                    if(this.audioService != null && this.playlist != null) {
                        target = false;
                        boolean isCurrentTrack;
                        if(this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex)) {
                            isCurrentTrack = true;
                        } else {
                            isCurrentTrack = false;
                        }

                        if(isCurrentTrack) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoStart(false);
                            this.audioService.seekTo(0);
                            target = true;
                            if(this.cacheService != null) {
                                this.cacheService.setPosition(this.playlist.getUri(itemIndex), 0);
                            }
                        } else if(this.cacheService != null) {
                            this.cacheService.setPosition(this.playlist.getUri(itemIndex), 0);
                            target = true;
                        }

                        if(target) {
                            RecyclerView.Adapter dropTrackAdapter = this.recyclerView.getAdapter();
                            if(dropTrackAdapter != null) {
                                dropTrackAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the track's cached file, directly when the cache service is bound or
                // through a DELETE intent otherwise.
                case 19:
                    if(this.playlist != null) {
                        AudioItem track = this.playlist.getItem(itemIndex);
                        if(track != null) {
                            Intent delete;
                            if(this.cacheService != null) {
                                this.cacheService.deleteFile(track.uri);
                            } else {
                                delete = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                delete.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.FROM_URI", track.uri);
                                this.startService(delete);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Builds the screen: inflates the control bar into its stub, wires the buttons, sets up the
     * list, restores saved state, then gets a playlist either at once from the resource arrays or
     * by asking the playlist manager service. The services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio163702_activity_title);
        ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if(controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated root with the id from its own layout.
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();
            if(controls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)this.findViewById(R.id.prev);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.next);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(button != null) {
            button.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.defaultTextRes == -1) {
            this.defaultTextRes = AppNames.getDefaultId(this);
        }

        // needsLoading is true when a track-info fetch was in progress at save time.
        boolean needsLoading = false;
        if(savedInstanceState != null) {
            this.trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            needsLoading = this.pendingItem != null;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        this.needsPlaylistRefresh = savedInstanceState == null;
        // When the manager is already busy from an earlier instance, no new request is sent; the
        // screen waits for its broadcast and only restores the refresh state.
        if(!Audio163702_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio163702_track_types, R.array.Audio163702_track_files);
            if(this.playlistExpandable) {
                this.refreshPending = true;
                // 86400000 ms is one day; a zero max age is used instead when the info dialog was
                // open or a fetch was pending at save time.
                long maxAge = 86400000L;
                if(!this.trackInfoShowing && !needsLoading) {
                    maxAge = 86400000L;
                } else {
                    maxAge = 0L;
                }

                this.requestPlaylistLoad(maxAge);
            } else {
                // A list that needs no expanding is built here from the four resource arrays with
                // the stored modes and shown at once.
                Playlist.PlaylistExpander resourceList = new Playlist.PlaylistExpander(this);
                resourceList.name = "Audio163702/playlist_634957_647135_163702";
                resourceList = resourceList.withResources(this, R.array.Audio163702_track_files, R.array.Audio163702_track_titles, R.array.Audio163702_track_descriptions, R.array.Audio163702_track_types);
                resourceList.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceList.shuffleMode = this.loadShuffleMode();
                resourceList.repeatMode = this.loadRepeatMode();
                resourceList.className = this.getClass().getName();
                this.playlist = resourceList.build();
                this.refreshPlaylistView();
            }
        } else {
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio163702_track_types, R.array.Audio163702_track_files);
                this.refreshPending = this.playlistExpandable;
            }

            if(Audio163702_PlaylistManager.isExpanding(this)) {
                this.showRefreshIndicator();
            }
        }

        // The volume keys change media volume while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if(display != null) {
            this.initialRotation = display.getRotation();
        }

        // Colours start from the toolbar theme; onToolbarSwatchReady repaints them when a swatch
        // arrives.
        this.applyThemeColor(-1);
    }

    /**
     * Dialog 2 is the track info and dialog 3 the indeterminate progress shown while info loads.
     * Both are managed dialogs, so onPrepareDialog fills them before each showing.
     */
    @Override
    protected Dialog onCreateDialog(int whichDialog) {
        Dialog dialog;
        switch(whichDialog) {
            case 2:
                // The view is kept in a field because onPrepareDialog and onSaveInstanceState look
                // into it later.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        trackInfoShowing = false;
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        trackInfoShowing = false;
                    }
                };
                dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(null).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, onClick).setOnCancelListener(onCancel).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running fetch and discards the dialog
                // with removeDialog; with no task running the cancel only dismisses it.
                DialogInterface.OnCancelListener onLoadingCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if(metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }

                    }
                };
                progressDialog.setOnCancelListener(onLoadingCancel);
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(whichDialog);
        }

        return dialog;
    }

    /**
     * The share item is pinned to the toolbar with the share icon, or removed when sharing is off.
     * The refresh item stays only when refreshPending is set, and a spinner requested earlier
     * starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareItem;
        if(this.shareMenuEnabled) {
            shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.refreshPending) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.refreshSpinning) {
                this.showRefreshIndicator();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any running fetch and drops the service reference; the bindings themselves are
     * released in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
    }

    /**
     * The shuffle items leave handled false, so the base class also sees them. goto_current_track
     * only shows the no_current_track toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    Intent stop = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stop);
                }

                handled = true;
                break;
            // Share text prefers the service: its now-playing text, unless empty or the no_track
            // string, followed by the current item's uri. Without a loaded service track it falls
            // back to describeTrack for the list's current item, then to the app name.
            case R.id.share:
                String text = "";
                if(this.audioService != null && this.audioService.hasTrack()) {
                    String current = this.audioService.getNowPlayingText();
                    if(current != null && current.length() > 0 && !current.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, new Object[]{current});
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.hasUri()) {
                        if(text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + currentItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.describeTrack(this.playlist.getCurrentItem());
                }

                if(text.length() == 0) {
                    text = this.getString(R.string.listening_to, new Object[]{AppNames.getName(this, this.defaultTextRes)});
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                handled = true;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and playback state each time the screen pauses, so
     * refreshPlaylistView can scroll back later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * For dialog 2, each section's heading, divider line and text are shown or hidden as one group
     * according to its field. For dialog 3, the metadata fetch for pendingItem is started.
     */
    @Override
    protected void onPrepareDialog(int whichDialog, Dialog dialog) {
        super.onPrepareDialog(whichDialog, dialog);
        if(whichDialog == 2) {
            if(this.trackInfoShowing && this.trackInfoView != null) {
                TextView titleHeading = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleHeading != null) {
                    if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleHeading.setText(this.trackInfoTitle);
                    } else {
                        titleHeading.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if(artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if(albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if(yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if(descriptionText != null) {
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        if(scrollView != null) {
                            // Scrolling is posted so it runs after the new text has been laid out
                            // and the saved offset can apply.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if(whichDialog == 3) {
            final AudioItem item = this.pendingItem;
            if(item != null) {
                final TrackInfoListener listener;
                // Live tracks fetch HTML metadata only when their uri differs from
                // lastTrackInfoHtml; otherwise the title-only dialog opens at once through
                // showTrackInfo with LoadedTrack.empty().
                if(item.source.isLive()) {
                    if(this.hasNewTrackInfo(item.uri)) {
                        this.pendingItem = item;
                        HtmlMetadataTask metadataLoader = new HtmlMetadataTask(new Audio163702$16(this, item));
                        this.metadataTask = metadataLoader;
                        metadataLoader.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, LoadedTrack.empty());
                    }
                } else {
                    // Non-live tracks pick a task by where the file lives: assets are read through
                    // an AssetFileDescriptor, anything else by its uri string.
                    this.pendingItem = item;
                    listener = new Audio163702$17(this, item);
                    if(item.isAsset()) {
                        AssetMetadataTask assetMetadataTask = new AssetMetadataTask(listener);
                        this.metadataTask = assetMetadataTask;

                        try {
                            String path = item.uri;
                            // A playlist folder is prefixed to the asset path: folder "tracks" and
                            // uri "a.mp3" open "tracks/a.mp3". openFd throws for an asset that is
                            // stored compressed.
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            if(folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }

                            AssetFileDescriptor afd = this.getAssets().openFd(path);
                            assetMetadataTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.metadataTask = null;
                            this.pendingItem = null;
                            if(this.handler != null) {
                                this.handler.post(new Audio163702$18(this, item));
                            }
                        }
                    } else {
                        FileMetadataTask fileTrackInfoLoader = new FileMetadataTask(listener);
                        this.metadataTask = fileTrackInfoLoader;
                        fileTrackInfoLoader.execute(new String[]{item.uri});
                    }
                }
            } else if(this.handler != null) {
                this.handler.post(new Audio163702$19(this));
            }
        }

    }

    /**
     * Checks the radio item in each submenu that matches the stored mode, so the menu reflects the
     * preferences rather than the playlist fields.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if(shuffleMenu != null) {
                MenuItem shuffleItem = shuffleMenu.findItem(this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if(repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if(repeatMenu != null) {
                Playlist.RepeatMode currentMode = this.loadRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch(currentMode) {
                    case OFF:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                }

                MenuItem repeatItem = repeatMenu.findItem(repeatItemId);
                if(repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types passed from ensureStoragePermissionThenSet, and the
     * track index comes from pendingRequestArg. The pending pair is cleared after every result,
     * granted or not, including codes handed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                // grantResults may be empty when the request was interrupted.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingRequestArg = -1;
    }

    /**
     * Only expandable playlists are refreshed: an EXPANDED status runs the expansion again and a
     * SAVED one reloads the file with a one-day max age; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio163702_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.requestPlaylistLoad(86400000L);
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

    /**
     * Marks that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The pending item is stored only when set, so a restore yields null otherwise. The scroll
     * offset is read from the live view and written only while the info dialog is showing;
     * otherwise a restore reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", this.trackInfoShowing);
        if(this.trackInfoShowing && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.refreshPending);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds both services and registers the four receivers, each only if not already done; onStop
     * undoes every step, so each start and stop stay paired.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getDefaultPlayMode(this);
        // The service is bound only once; serviceStarting marks a bind that is already in flight.
        // BIND_AUTO_CREATE creates the service if needed.
        if(!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            Intent intent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound takes bindService's return value, true once the bind is accepted, before
        // onServiceConnected runs.
        if(!this.cacheBound) {
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        // Each receiver field is null after onStop unregisters it, which lets this block register
        // a fresh one.
        if(this.audioReceiver == null) {
            filter = new IntentFilter("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.STATE_CHANGED");
            filter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.POSITION_CHANGED");
            filter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.TRACK_CHANGED");
            filter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new Audio163702.AudioServiceReceiver();
            if(this.audioReceiver != null) {
                this.registerReceiver(this.audioReceiver, filter);
            }
        }

        if(this.ringtoneReceiver == null) {
            filter = new IntentFilter("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new Audio163702.SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if(this.cacheReceiver == null) {
            filter = new IntentFilter("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.broadcast.LOADED");
            filter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new Audio163702.AudioCacheServiceReceiver();
            this.registerReceiver(this.cacheReceiver, filter);
        }

        if(this.playlistReceiver == null) {
            filter = new IntentFilter("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163702.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163702.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163702.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163702.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new Audio163702.PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Refreshes the controls for the current state; the seek bar field was cleared by the last
        // onStop.
        this.updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, stops the sync pass,
     * unbinds, unregisters, stops the blink with the time left visible, and forgets cached views
     * so onStart and later updates look them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(this.playlistExpandable && !Audio163702_PlaylistManager.isSaving(this)) {
            this.savePlaylistFile();
        }

        // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so the task does not
        // clear this field itself; it is cleared here.
        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinding also covers a bind still in flight, which is why serviceStarting counts too.
        if(this.serviceBound || this.serviceStarting) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        if(this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if(this.audioReceiver != null) {
            this.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        if(this.cacheReceiver != null) {
            this.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        if(this.blinkTimer != null) {
            this.blinkTimer.stop();
            if(this.currentTimeView != null) {
                this.currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshIndicator();
    }

    @Override
    protected void onToolbarSwatchReady(int baseColor, int accentColor) {
        // A baseColor of -1 means no swatch colour, and the control bar background is left
        // unchanged; the accent colour is applied either way, -1 meaning the theme colour as in
        // applyThemeColor.
        if(baseColor != -1) {
            this.toolbarColor = baseColor;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColor(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;
            } else if("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.ERROR".equals(action)) {
                ;
            }

        }
    }

    /**
     * Reacts to the playlist manager's results. A loaded or expanded playlist replaces the
     * screen's list, gets the stored modes and is handed to the service; a load that found nothing
     * starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean hadServicePlaylist = true;
            String action = intent.getAction();
            if("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163702.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // hadServicePlaylist becomes false when there is no service, or the service holds
                // a list that does not match the current one; it stays true when the service has
                // no list or a matching one, and only then is the service given the new list a
                // second time below.
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    hadServicePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode playbackOrder = loadShuffleMode();
                Playlist newPlaylist = Audio163702_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackOrder;
                    adoptPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // After a load the list is saved again through the manager; the expanded
                    // branch below skips this because expandPlaylist already asked for a save
                    // after expanding.
                    savePlaylistFile();
                    if(hadServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    // Restarts the blinking time when the service is paused on this list.
                    if(audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163702.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same test as for PLAYLIST_LOADED.
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    hadServicePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode playbackOrder = loadShuffleMode();
                Playlist newPlaylist = Audio163702_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackOrder;
                    adoptPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if(hadServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops whether or not the manager returned a list.
                hideRefreshIndicator();
            } else if("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163702.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                ;
            } else if("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163702.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status must be a PlaylistStatus name, since valueOf throws for anything
                // else; only ERROR_EXPANDING has an effect.
                String errorStatus = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.STATUS");
                if(errorStatus != null) {
                    PlaylistStatus statusEnum = PlaylistStatus.valueOf(errorStatus);
                    switch(statusEnum) {
                        case ERROR_EXPANDING:
                            hideRefreshIndicator();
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
            // The saved cache index has been loaded.
            syncCache();
        }
    }

    /**
     * Ignores every broadcast unless the service plays this screen's list, so events about another
     * playlist leave these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(isPlayingPlaylist()) {
                // Every state change triggers a cache sync, since the playing track's cache status
                // follows the state. The STATE extra must hold a PlaybackState name.
                if("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.STATE_CHANGED".equals(action)) {
                    syncCache();
                    String state = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.STATE");
                    intent.getIntExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.PLAYER_TYPE", 0);
                    switch(AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            if(audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayButtons(true);
                            stopBlinking();
                            if(seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            break;
                        // Stopped resets the bar and blanks the title, unless the title already
                        // shows the no_track text.
                        case Stopped:
                            resetProgress();
                            updatePlayButtons(false);
                            stopBlinking();
                            if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayButtons(true);
                            stopBlinking();
                            break;
                        // Paused shows the play button and starts blinking the current time.
                        case Paused:
                            updatePlayButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }

                    // Rows are repainted after each state change so they can show the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.POSITION_CHANGED".equals(action)) {
                    if(seekBar != null) {
                        int position = intent.getIntExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    }
                } else if("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty or missing text becomes the no_track string; a real text is blanked
                    // while the service is stopped and the title is not already no_track, matching
                    // the Stopped branch above.
                    String text = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.NOW_PLAYING_TEXT");
                    if(text != null && text.length() != 0) {
                        if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }

                    setTrackTitle(text);
                } else if(!"com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.TRACK_CHANGED".equals(action) && "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.ERROR_MESSAGE");
                    if(errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Starts a cache sync pass. While one runs, no second one starts: one more follows when it ends.
     */
    void syncCache() {
        if(this.cacheSyncTask != null) {
            this.cacheSyncPending = true;
        } else if(this.cacheService != null) {
            this.cacheSyncTask = new Audio163702.CacheSyncTask();
            // owner must be set before execute, since doInBackground reads the activity through
            // it.
            this.cacheSyncTask.owner = this;
            this.cacheSyncTask.execute();
        }
    }

    // Brings the cache states of the playlist's tracks in line with the player.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio163702 owner;

        @Override
        protected final Boolean doInBackground(Void ... params) {
            boolean downloadsChanged = false;
            // The playlist and service are read once at the start, so a list swapped in during the
            // pass does not change the loop's bounds.
            Playlist playlist = this.owner.playlist;
            AudioService audioService = this.owner.audioService;
            if(playlist != null && this.owner.cacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if(audioService != null) {
                    boolean playingThisList = playlist.matches(audioService.getPlaylist());
                    AudioItem playingItem = null;
                    // When another list is playing, the comparison below is made against
                    // AudioItem.empty(), and the state updates further down also require
                    // playingThisList.
                    if(playingThisList) {
                        playingItem = audioService.getCurrentItem();
                    } else {
                        playingItem = AudioItem.empty();
                    }

                    int size = playlist.size();

                    // The cancel check in the loop condition lets onStop end a long pass between
                    // tracks.
                    for(int i = 0; i < size && !this.isCancelled(); ++i) {
                        AudioItem track = playlist.getItem(i);
                        if(track != null) {
                            String uri = track.uri;
                            boolean isPlayingTrack = track.isSameTrack(playingItem);
                            if(this.owner.cacheService.contains(uri)) {
                                CacheItem cacheItem = this.owner.cacheService.getItem(uri);
                                // A track keeps its cached flag only while caching is enabled and
                                // its file still exists on disk; in every other case the flag is
                                // cleared.
                                if(cacheItem.cached && !(cacheEnabled && this.owner.hasCachedFile(uri))) {
                                    this.owner.cacheService.setCached(uri, false);
                                    downloadsChanged = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // A queued track is downloaded without autoplay when auto download
                                // is on; a track marked playing or streaming that is not the
                                // service's current track of this list is set to STOPPED.
                                if(autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if(track.isDownloadable() && !track.source.isLive()) {
                                        this.owner.cacheService.download(track.uri, false, false);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisList || !isPlayingTrack)) {
                                    this.owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    downloadsChanged = true;
                                }
                            }

                            // The current track's status follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped player leaves the
                            // status as it was.
                            if(playingThisList && isPlayingTrack) {
                                if(audioService.isPlaying()) {
                                    if(audioService.isStreaming()) {
                                        this.owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        downloadsChanged = true;
                                    } else {
                                        this.owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        downloadsChanged = true;
                                    }
                                } else if(audioService.isPaused()) {
                                    this.owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    downloadsChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the cached flags are checked.
                    int size = playlist.size();

                    for(int i = 0; i < size && !this.isCancelled(); ++i) {
                        AudioItem track = playlist.getItem(i);
                        if(track != null) {
                            String uri = track.uri;
                            if(this.owner.cacheService.contains(uri) && this.owner.cacheService.getItem(uri).cached && !(cacheEnabled && this.owner.hasCachedFile(uri))) {
                                this.owner.cacheService.setCached(uri, false);
                                downloadsChanged = true;
                            }
                        }
                    }
                }
            }

            // The result tells onPostExecute whether any status or flag changed and the rows need
            // repainting.
            return new Boolean(downloadsChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean downloadsChanged) {
            // The field is cleared first so that syncCache, called for a pass requested meanwhile,
            // can start a new task.
            this.owner.cacheSyncTask = null;
            if(this.owner.cacheSyncPending) {
                this.owner.cacheSyncPending = false;
                this.owner.syncCache();
            }

            if(!this.isCancelled()) {
                if(downloadsChanged.booleanValue() && this.owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

            }
        }
    }
}
