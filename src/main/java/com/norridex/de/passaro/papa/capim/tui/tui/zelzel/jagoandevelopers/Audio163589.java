/*
 * Drives an audio playlist screen: a list of tracks, a control bar with play, pause, previous,
 * next, shuffle, repeat and a seek bar, and per-track menus for sounds, sharing, info and caching.
 * Playback runs in a bound AudioService and caching in a bound AudioCacheService; onStart binds
 * both and registers four receivers, and onStop undoes it. An expandable list is loaded or
 * expanded by the playlist manager service, which returns it through a static holder and a
 * broadcast; otherwise it is built from resource arrays. Shuffle and repeat modes persist in
 * preferences, and CacheUpdateTask reconciles cache states with playback.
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
import android.graphics.Color;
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
 * Registers itself as the click listener for every control button and as both PlaylistAdapter
 * listener types, so row taps reach onItemClick and row long-presses reach onCreateContextMenu
 * here.
 */
@SuppressWarnings("deprecation")
public class Audio163589 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener,
                   PlaylistAdapter.ItemClickListener {
    /**
     * Both names go to other components: the playlist file to the manager service in every load,
     * expand and save request, and the cache file to the cache service once it connects.
     */
    private static final String FILE_AUDIO_PLAYLIST = "Audio163589_playlist.json";
    private static final String FILE_AUDIO_CACHE    = "Audio163589_cache.dat";
    /**
     * A separate preference file holding only the shuffle and repeat modes; scroll position and
     * playback state go to getPreferences instead, so the two sets never share a file.
     */
    private static final String FILE_PREFS          = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioActivity";

    /**
     * Keys in the activity's getPreferences file, all written by saveListState; updateList reads
     * KEY_LIST_INDEX back to restore the scroll position.
     */
    private static final String   KEY_LIST_INDEX             = "listIndex";
    private static final String   KEY_PLAYER_STATE           = "playerState";
    private static final String   KEY_CURRENT_TRACK          = "currentTrack";

    /**
     * Values are stored as enum name() strings and parsed back with valueOf in getShuffleMode and
     * getRepeatMode.
     */
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE   = "REPEAT_MODE";

    /**
     * Extras attached to service intents; every play request here sends the track position under
     * EXTRA_TRACK_INDEX, and EXTRA_PLAYER_TYPE is always sent as 0.
     */
    private static final String EXTRA_PLAYER_TYPE = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.PLAYER_TYPE";
    private static final String EXTRA_TRACK_INDEX = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.TRACK_INDEX";

    /**
     * Group ids for per-track context menu entries; each entry's item id is the track's playlist
     * position, so onContextItemSelected switches on the group and reads the position from the
     * item id. Groups 11 to 19 are handled there but not added by onCreateContextMenu itself.
     */
    private static final int MENU_GROUP_RINGTONE           = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND        = 3;
    private static final int MENU_GROUP_SHARE              = 4;
    private static final int MENU_GROUP_TRACK_INFO         = 6;
    private static final int MENU_GROUP_QUEUE_TO_CACHE     = 11;
    private static final int MENU_GROUP_QUEUE_TO_CACHE_ONLY= 12;
    private static final int MENU_GROUP_CANCEL_CACHE       = 13;
    private static final int MENU_GROUP_PLAY_NOW           = 14;
    private static final int MENU_GROUP_PLAY_ONCE          = 15;
    private static final int MENU_GROUP_PAUSE_PLAYBACK     = 16;
    private static final int MENU_GROUP_STOP_PLAYBACK      = 17;
    private static final int MENU_GROUP_RESET_TRACK        = 18;
    private static final int MENU_GROUP_DELETE_FROM_CACHE  = 19;

    /**
     * The three sound codes double as the value of pendingPermissionRequest and tell the storage
     * and write-settings flows which sound type to set once permission arrives; SETTINGS_REQUEST
     * is the activity result code of the system write-settings screen.
     */
    private static final int RINGTONE_PERMISSION_REQUEST           = 1;
    private static final int NOTIFICATION_SOUND_PERMISSION_REQUEST = 2;
    private static final int ALARM_SOUND_PERMISSION_REQUEST        = 3;
    private static final int SETTINGS_REQUEST                      = 50;

    /**
     * Ids for the managed dialog API: showDialog builds each dialog once through onCreateDialog
     * and refreshes it in onPrepareDialog on every show.
     */
    private static final int TRACK_INFO_DIALOG          = 2;
    private static final int AUDIO_INFO_PROGRESS_DIALOG = 3;

    /**
     * Shared by all instances and consulted only by isParentReachable.
     */
    private static AndromoActivity.AppChecker appChecker = new AndromoActivity.AppChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Stays -1 until onCreate fills it with the default app name id, which both share actions use
     * for their fallback text.
     */
    int appNameId = -1;
    /**
     * Request code and track position carried across the asynchronous permission steps; -1 means
     * nothing pending, and every dialog button, cancel and result path resets both to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * Compared against item URIs by isNewHtml; a live item whose URI equals it skips the HTML
     * metadata fetch. It is saved and restored with instance state.
     */
    volatile String lastBadHtml;
    private Playlist playlist;
    /**
     * Decides whether onCreate loads or builds the list, and whether onRestart and onStop talk to
     * the playlist manager; restored from instance state.
     */
    private boolean  playlistExpandable;
    /**
     * True only on a fresh start; whichever of onServiceConnected and updateList first has both a
     * playlist and a service runs the auto-play check and clears it, so track 0 is started at most
     * once.
     */
    private boolean  firstLaunch;

    /**
     * Mirrors the text last passed to setTrackTitle, even when no view exists yet, and is restored
     * into the title on recreation.
     */
    private String statusText;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar  seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Null until onCreateOptionsMenu keeps the refresh item; startProgressWhenReady records a
     * refresh that began before then so the menu can start the progress view when it appears.
     */
    private MenuItem            refreshItem;
    private CacheUpdateTask     cacheUpdateTask;
    /**
     * Set when syncCache is called while a task runs; onPostExecute then starts exactly one more
     * pass, however many calls arrived in between.
     */
    boolean                     cacheSyncPending;
    private CacheBinder         cacheHandle;
    private boolean             retainingInstance;
    private boolean             startProgressWhenReady;
    private boolean             needRefreshAction;
    /**
     * The track-info dialog's content: fillTrackInfo writes these fields, onPrepareDialog renders
     * them and onSaveInstanceState keeps them across recreation.
     */
    boolean                     showingTrackInfo;
    private View                trackInfoView;
    int                         trackInfoScrollY;
    String                      trackInfoTitle;
    String                      trackInfoAlbum;
    String                      trackInfoArtist;
    String                      trackInfoYear;
    String                      trackInfoShoutcast;
    String                      trackInfoDescription;
    /**
     * Non-null while a metadata fetch is wanted or running; the progress dialog's onPrepareDialog
     * starts the fetch for it, and it is saved so the fetch can resume after recreation.
     */
    AudioItem                   pendingItem;
    BaseMetadataTask            trackInfoLoader;
    /**
     * Replaced from PodcastPreferences on each onStart.
     */
    private PlayerType          playerType         = PlayerType.STREAM;

    private AudioCacheService   cacheService;
    private boolean             cacheBound;

    /**
     * Placeholders only; applyColors overwrites both before any icon is tinted.
     */
    private int activeColor   = -536870913;
    private int inactiveColor = -536870913;
    private int toolbarColor;
    private Toast toast = null;

    /**
     * Gate which entries onCreateContextMenu adds and which handlers in onContextItemSelected act;
     * shareMenuEnabled controls the toolbar share item.
     */
    private boolean ringtoneEnabled     = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled        = true;
    private boolean shareEnabled        = true;
    private boolean shareMenuEnabled    = true;

    /**
     * serviceBinding becomes true as soon as a bind is requested, before onServiceConnected runs,
     * so onStart does not bind twice and onStop still unbinds a connection that has not arrived
     * yet.
     */
    private boolean serviceBound   = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Current phase of the blinking time display, flipped on every blink tick.
     */
    private boolean blinkOn = false;
    /**
     * Created on the main thread together with the activity, so runnables posted to it, such as
     * the track-info display in showTrackInfo, run on the main thread.
     */
    private final Handler handler    = new Handler();
    /**
     * Recorded once in onCreate from the default display.
     */
    private int displayRotation = -1;

    /**
     * Reconciles the local list with the service's once connected. If the service already holds a
     * non-empty list matching the local one, the local field adopts the service's instance so both
     * sides share one object and its current index; if the service holds nothing, the local list
     * is handed over. A service playing some other non-empty list is left untouched.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is a ServiceBinder wrapping a reference to the service object, so after
            // this cast the activity calls service methods directly instead of only sending
            // intents.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Needs audioService set first: it enables the seek bar and schedules progress updates
            // only when the service is playing this list.
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Every handover in this class also resets startIndex to 0 and turns
                        // auto-start off; playback itself is requested only through explicit play
                        // intents.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // Plays track 0 when the service is stopped, or paused on another list; a service
                // paused on this same list stays paused. updateList holds the same check, and
                // clearing firstLaunch keeps it from running twice.
                if (firstLaunch) {
                    boolean same = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !same)) {
                        playTrack(0);
                    }
                    firstLaunch = false;
                }
            }

            // The icons follow the persisted preferences, not the service's modes.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps pointing at the old object until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // requestCache names the cache index file; syncCache runs right away against whatever
            // the service holds, and AudioCacheServiceReceiver runs another pass when the LOADED
            // broadcast arrives.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.requestCache(FILE_AUDIO_CACHE);
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // cacheService itself is kept; only the bound flag and the handle are dropped.
            cacheHandle = null;
        }
    };

    // Toggles the current time display while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() { @Override public void run() {
        // Visibility is applied from the old phase before the phase flips, so successive ticks
        // alternate VISIBLE and INVISIBLE; stopBlinking and onStop force VISIBLE so the text never
        // stays hidden.
        if (currentTimeView != null) {
            int toVis = (blinkOn ? View.VISIBLE : View.INVISIBLE);
            currentTimeView.setVisibility(toVis);
            blinkOn = !blinkOn;
        }
    } });

    /**
     * Refreshes the seek bar and time label, then reposts itself after 1000 ms only while the
     * service is playing, so the loop ends by itself on pause or stop; updateSeekBar starts it.
     */
    private Runnable progressUpdater = new Runnable() { @Override public void run() {
        if (audioService != null) {
            if (seekBar != null) {
                int position = audioService.getPosition();
                // -1 means the service reports no position; the bar receives -1 as given and the
                // label shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    } };

    /**
     * This builds the share and status text. For example, title "Song", artist "A" and year "1999"
     * with no album give "Song (A, 1999)". With isUrlShown the text gets a space and the URL
     * appended. An empty title uses the URL alone, and a null item uses "". Non-empty text passes
     * through R.string.listening_to, and empty text gives an empty string.
     */
    private String describeItem(AudioItem currentItem) {
        String title;
        if (currentItem != null) {
            title = currentItem.title;
            if (title != null && title.length() > 0) {
                String tempArtist = currentItem.artist;
                String tempAlbum = currentItem.album;
                String tempYear = currentItem.year;

                boolean haveArtist = (tempArtist != null && tempArtist.length() > 0);
                boolean haveAlbum = (tempAlbum != null && tempAlbum.length() > 0);
                boolean haveYear = (tempYear != null && tempYear.length() > 0);

                // Commas separate only the fields present: artist "A" with year "1999" gives "(A,
                // 1999)", album "B" alone gives "(B)", and album "B" with year "1999" gives "(B,
                // 1999)".
                if (haveArtist || haveAlbum || haveYear) {
                    String text = title + " (";
                    if (haveArtist) {
                        text += tempArtist;
                        if (haveAlbum) {
                            text += ", " + tempAlbum;
                        }
                        if (haveYear) {
                            text += ", " + tempYear;
                        }
                    } else if (haveAlbum) {
                        text += tempAlbum;
                        if (haveYear) {
                            text += ", " + tempYear;
                        }
                    } else if (haveYear) {
                        text += tempYear;
                    }
                    title = text + ")";
                }

                if (currentItem.hasUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += currentItem.uri;
                }
            } else {
                String url = currentItem.uri;
                if (url != null && url.length() > 0) {
                    title = currentItem.uri;
                } else {
                    title = "";
                }
            }
        } else {
            title = "";
        }
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * Runs the storage-permission step for setting a sound. Without the permission it either shows
     * a rationale dialog first or requests directly, and the answer comes back through
     * onRequestPermissionsResult using the pending fields stored here. With the permission already
     * granted it calls setAsSound at once and clears the pending state; codes other than the three
     * sound codes do nothing in that branch.
     */
    private void requestStoragePermission(int requestCode, int menuIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = menuIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why the permission is needed.
                showAlert(getString(R.string.file_save_permission_request),
                          new DialogInterface.OnClickListener() { @Override public final void onClick
                                  (DialogInterface dialog, int which) { switch (which) {
                    // showAlert wires this one listener to both buttons, so only BUTTON_POSITIVE
                    // requests the permission and the negative button falls to default, dropping
                    // the pending request.
                    case DialogInterface.BUTTON_POSITIVE:
                        // Uses the stored pendingPermissionRequest rather than the parameter
                        // because this listener runs later, after the method has returned.
                        ActivityCompat.requestPermissions(Audio163589.this,
                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                pendingPermissionRequest);
                        break;

                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                } } },
                          new DialogInterface.OnCancelListener() { @Override public final void
                                  onCancel(DialogInterface dialog) {
                    // Back press or an outside touch drops the request just as the negative button
                    // does.
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                } });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else { // Permission has already been granted
            switch (requestCode) {
              case RINGTONE_PERMISSION_REQUEST:
                setAsSound(menuIndex, RingtoneManager.TYPE_RINGTONE);
                break;

              case NOTIFICATION_SOUND_PERMISSION_REQUEST:
                setAsSound(menuIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

              case ALARM_SOUND_PERMISSION_REQUEST:
                setAsSound(menuIndex, RingtoneManager.TYPE_ALARM);
                break;

              default:
                break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved list from FILE_AUDIO_PLAYLIST, passing
     * an age limit in milliseconds. Results come back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver, where a failed load falls back to expandPlaylist. onCreate passes a
     * day, or 0 while a track-info dialog is being restored; onRestart passes a day.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent svc = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163589.PlaylistManager.action.LOAD",
                                null, this, Audio163589_PlaylistManager.class);

        svc.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME",
                     FILE_AUDIO_PLAYLIST);
        svc.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.MAX_AGE_MILLISECS",
                     maxAgeMillisecs);
        startService(svc);
    }

    /**
     * Fills the track-info fields for the dialog. A null result or the shared LoadedTrack.empty()
     * instance, checked by identity, yields the plain item title and no stream section. Otherwise
     * the song title follows the item title after a blank line, so "Station" and "Tune" give
     * "Station", two line separators, "Tune", and the stream section lists status, listeners,
     * peak, maximum and bitrate on five lines. Artist, album and year are always emptied, so
     * onPrepareDialog hides those sections.
     */
    private void fillTrackInfo(AudioItem item, LoadedTrack info) {
        if (info != null && info != LoadedTrack.empty()) {
            String newline = System.getProperty("line.separator");
            // An empty song title leaves just the item title, with no trailing blank lines.
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(info.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Posts the dialog work to the main-thread handler, so callers on any thread can use it. There
     * it drops the progress dialog, fills the fields, resets the scroll to the top and shows the
     * info dialog, which onPrepareDialog renders.
     */
    void showTrackInfo(final AudioItem item, final LoadedTrack musicInfo) {
        // Clearing these first means a recreation from here on saves no pending item, so the fetch
        // is not started a second time.
        trackInfoLoader = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(AUDIO_INFO_PROGRESS_DIALOG);
                    fillTrackInfo(item, musicInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any other mode reset the shuffle drawable and tint it inactive; SHUFFLE only
     * tints it active and keeps the drawable already set.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode playlistMode) {
        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            switch (playlistMode) {
              case SEQUENTIAL:
                btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

              case SHUFFLE:
                btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

              default:
                btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local list and to the service's list, updates the icon,
     * persists the mode and shows msg when non-empty. Shuffling happens only when switching to
     * SHUFFLE; switching to SEQUENTIAL just sets the mode field on each list.
     */
    private void setShuffleMode(Playlist.ShuffleMode playlistMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist snapshot;
        if (audioService != null) {
            snapshot = audioService.getPlaylist();
        } else {
            snapshot = null;
        }

        // The service's list is reshuffled only when no local list exists or hasSameOrder reports
        // an order different from the freshly shuffled local one, so one shared object is not
        // shuffled a second time.
        if (snapshot != null) {
            snapshot.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !snapshot.hasSameOrder(playlist)) {
                    snapshot.shuffle();
                }
            }
        }

        updateShuffleIcon(playlistMode);
        SharedPreferences pref = getSharedPreferences(FILE_PREFS, MODE_PRIVATE);

        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, playlistMode.name());

                // commit writes before returning; getShuffleMode reads this key on every later
                // icon update, menu preparation and playlist build.
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * OFF and any other mode use the plain repeat drawable in the inactive tint; ONE_TRACK
     * switches to the repeat-one drawable; ALL_TRACKS keeps the plain drawable in the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            switch (repeatMode) {
              case OFF:
                img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

              case ONE_TRACK:
                img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

              case ALL_TRACKS:
                img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                img.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

              default:
                img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Sets the mode on the service first, then on the local list, then updates the icon and
     * persists the name. Options-menu callers pass a null msg to stay silent; the repeat button
     * passes a message so the toast names the new mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);
        SharedPreferences pref = getSharedPreferences(FILE_PREFS, MODE_PRIVATE);

        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());

                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The one click listener serves both buttons and must switch on which; the cancel listener
     * covers dismissal without a button.
     */
    private void showAlert(String msg, DialogInterface.OnClickListener listener,
                           DialogInterface.OnCancelListener cListener) {
        AlertDialog alert = new AlertDialog.Builder(this).setMessage(msg).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cListener).create();
        alert.show();
    }

    /**
     * Play is hidden and pause shown only when isPlaying is true and the service is playing this
     * list; in every other case play shows and pause hides. Both views are looked up once and
     * kept.
     */
    private void updatePlayControls(boolean isPlaying) {
        boolean canLoad = (isPlaying && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (canLoad) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (canLoad) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a connected cache service, a non-empty URL and an existing file at the path
     * the service maps that URL to.
     */
    private boolean isCachedFileAvailable(String url) {
        return cacheService != null && url != null && url.length() > 0 &&
                new File(cacheService.getFilePath(url)).exists();
    }

    /**
     * Returns false for a null URI or one equal to lastBadHtml; any other string, including an
     * empty one, counts as new.
     */
    private boolean isNewHtml(String html) {
        boolean result = true;
        if (html == null) {
            result = false;
        } else if (html.equals(lastBadHtml)) {
            result = false;
        }
        return result;
    }

    /**
     * First step of setting a sound on Android 6 and later: after the user confirms, the system
     * write-settings screen for this package opens, and onActivityResult with SETTINGS_REQUEST
     * continues to requestStoragePermission if access was granted there. Declining or cancelling
     * drops the pending request.
     */
    private void requestWriteSettings(int requestCode, int menuIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = menuIndex;
        showAlert(getString(R.string.write_settings_permission_request),
              new DialogInterface.OnClickListener() { @Override public final void onClick
                      (DialogInterface dialog, int which) { switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                Intent req = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                req.setData(Uri.parse("package:com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers"));
                startActivityForResult(req, SETTINGS_REQUEST);
                break;

            default:
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
                break;
        } } },
              new DialogInterface.OnCancelListener() { @Override public final void
                      onCancel(DialogInterface dialog) {
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        } });
    }

    // Hands the given playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // Callers assign the new list to the playlist field before calling, so this skips
                // index repair when the service already holds an equal list.
                if (!current.isEqualTo(playlist)) {
                    // A service playing an unrelated list is left alone: no index repair, no state
                    // copy and no handover.
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    // This keeps the track the service is actually playing. The service list's
                    // index is trusted only if that row of the new list holds the service's
                    // current item. Otherwise the item is searched in the new list, first by item
                    // and then by URL. If no valid index comes out, the new list keeps its own
                    // current index.
                    int index = current.getCurrentIndex();
                    // Example: the service is on index 3 playing a.mp3, and the reloaded list has
                    // a.mp3 at index 5; row 3 of the new list holds another track, indexOf finds
                    // 5, and the new list's current index becomes 5.
                    if (!newPlaylist.isValidIndex(index) ||
                            !AudioItem.isSameTrack(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list before the handover.
                newPlaylist.playbackState = audioService.getState();
            }
            // When the service had no list, the new one is handed over with no index or state
            // adjustment.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is created lazily and reused, so each new message replaces the text of that toast
     * instead of creating another.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Derives the active and inactive tints and paints the controls. Color.WHITE marks the lack of
     * a usable swatch color: the active tint then comes from the primary color of the toolbar
     * theme, if one is set. The inactive tint starts equal to the active one and is replaced by a
     * color from the toolbar theme when that attribute exists. Play, pause, previous, next and the
     * texts get the active tint; shuffle and repeat get the inactive tint.
     */
    private void applyColors(int primaryColor) {
        if (primaryColor == Color.WHITE) {
            // primaryColor is reused here to hold a theme resource id; Color.TRANSPARENT is 0, so
            // the check below tests for a missing attribute, not for a color.
            primaryColor = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (primaryColor != Color.TRANSPARENT) {
                activeColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.getTheme(this, primaryColor));
            }
        } else {
            activeColor = primaryColor;
        }

        inactiveColor = activeColor;
        primaryColor = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (primaryColor != Color.TRANSPARENT) {
            inactiveColor = ThemeUtils.getColorFromTheme(
                    ThemeUtils.getTheme(this, primaryColor), activeColor);
        }

        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView txt = (TextView) findViewById(R.id.track_title);
        if (txt != null) {
            txt.setTextColor(activeColor);
        }

        txt = (TextView) findViewById(R.id.time_current);
        if (txt != null) {
            txt.setTextColor(activeColor);
        }

        img = (ImageView) findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        txt = (TextView) findViewById(R.id.time_total);
        if (txt != null) {
            txt.setTextColor(activeColor);
        }
    }

    /**
     * Validates in order: external storage mounted, a playlist present, a valid index holding an
     * item, not a live stream, and for ringtones a device with telephony. Each failure shows a
     * long toast naming the problem; success hands the item, the playlist's folder and the sound
     * type to SetRingtoneService.
     */
    private void setAsSound(int trackPosition, int type) {
        String state = Environment.getExternalStorageState();
        boolean isMounted = Environment.MEDIA_MOUNTED.equals(state);
        if (isMounted) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackPosition)) {
                    item = playlist.getItem(trackPosition);
                }

                // soundTypeName throws on unknown types, but only the three RingtoneManager types
                // reach this method from this class.
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                          soundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() &&
                            (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent svc = new Intent(this, SetRingtoneService.class);
                        svc.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.AUDIO_ITEM",
                                item);
                        svc.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        svc.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(svc);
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
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                              soundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Starts playing position index: marks it current in the local list, checks the adapter has an
     * item there, hands the list to the service and sends a play intent carrying the index. A
     * missing adapter, missing item or unconnected service leaves only the local index moved.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            svc.putExtra(EXTRA_TRACK_INDEX, index);
            startService(svc);
            // Forgetting the title view makes the next updateSeekBar call fetch the now-playing
            // text from the service and display it.
            titleView = null;
            // When not yet bound, the same play intent is used to bind; the connection callback
            // then refreshes the seek bar, so only the bound branch calls updateSeekBar here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(svc, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Lowercases the fixed word, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to user-facing names; any other value throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int type) {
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
     * statusText is updated even when no title view can be found, so it still ends up in saved
     * state.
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

    /**
     * Asks the playlist manager to expand the list from the track resource arrays, which travel as
     * resource ids in the intent. First a playlist built from the name, source, persisted modes
     * and class name, without the arrays, is stored as the manager's current list.
     * SAVE_AFTER_EXPANDING asks the manager to save the result; PLAYLIST_EXPANDED then reaches
     * PlaylistManagerReceiver, which adopts the list and stops the refresh indicator started here.
     */
    private void expandPlaylist() {
        Intent svc = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163589.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio163589_PlaylistManager.class);

        Playlist.PlaylistExpander ex = new Playlist.PlaylistExpander(this);
        ex.name = "Audio163589/playlist_634957_647135_163589";
        ex.source = Playlist.PlaylistSource.AUTOMATIC;
        ex.shuffleMode = getShuffleMode();
        ex.repeatMode = getRepeatMode();
        ex.className = getClass().getName();

        Audio163589_PlaylistManager.setCurrentPlaylist(ex.build());

        svc.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILES_RES_ID",
                     R.array.Audio163589_track_files);
        svc.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.TITLES_RES_ID",
                     R.array.Audio163589_track_titles);
        svc.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                     R.array.Audio163589_track_descriptions);
        svc.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                     R.array.Audio163589_track_types);

        svc.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME",
                     FILE_AUDIO_PLAYLIST);
        svc.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                     true);
        startService(svc);
        startRefresh();
    }

    /**
     * Shows the current list: creates the adapter on first use with this activity as all three
     * listeners, or swaps the list into the existing adapter, then scrolls to the saved position.
     * It then runs the first-launch auto-play check shared with onServiceConnected and a cache
     * sync so row states follow the cache. Nothing happens before onCreate has set recyclerView.
     */
    private void updateList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                                                            R.layout.audio_list_row_audio163589));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // The saved index comes from saveListState; with no stored key the list scrolls to 0.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int scrollPosition = prefs.getInt(KEY_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(scrollPosition);
                }
            }

            if (firstLaunch && playlist != null && audioService != null) {
                boolean same = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
                firstLaunch = false;
            }
            syncCache();
        }
    }

    /**
     * The persisted mode wins, and an absent key gives OFF; valueOf throws
     * IllegalArgumentException for a stored string naming no constant. The fallbacks to the local
     * list, then the service, then OFF apply only when no preference object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences pref = getSharedPreferences(FILE_PREFS, MODE_PRIVATE);

        Playlist.RepeatMode repeatMode = null;
        if (pref != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    pref.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same rules as getRepeatMode, with SEQUENTIAL as both default and last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences pref = getSharedPreferences(FILE_PREFS, MODE_PRIVATE);

        Playlist.ShuffleMode playlistMode = null;
        if (pref != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(
                    pref.getString(KEY_PLAYLIST_MODE,
                                   Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Records the first fully visible row, or 0 when none is fully visible, as with an empty list.
     * With a playlist it also stores the playback state name and current index. Called from
     * onPause and before a manual refresh.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPosition == RecyclerView.NO_POSITION) {
                scrollPosition = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, scrollPosition);
                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and the local list exist and the service's list matches the
     * local one; the controls use it to choose between driving the service and touching only the
     * local list.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playingThisRadio = false;
        if (audioService != null && playlist != null) {
            playingThisRadio = playlist.matches(audioService.getPlaylist());
        }
        return playingThisRadio;
    }

    /**
     * Android before 6.0 has no per-app system-settings permission, so writing is assumed allowed
     * there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Forces the time label visible after stopping, because the timer may stop during its hidden
     * phase.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, as on devices
     * without a cellular radio, counts as absent. The ringtone menu entry and ringtone setting
     * depend on it.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action view to show progress; if the options menu does not exist yet,
     * the request is remembered and onCreateOptionsMenu starts it.
     */
    private void startRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred request, even when there is no menu item to collapse.
     */
    private void stopRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Returns bar and label to zero, as the Stopped state needs.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Rebuilds the seek bar from the service, looking the view up afresh because onStop drops it.
     * The bar is enabled only while the service plays this list: its maximum becomes the track
     * duration, position and total time are shown with 0:00 standing in for -1, the progress loop
     * starts if playing, and play and pause follow. Otherwise the bar is disabled and left as it
     * was.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // Only a forgotten title view, as after playTrack or onStop, pulls the
                    // now-playing text here; otherwise the broadcast-driven title stays.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setCurrentTotalTime(TimeFormatter.format(duration));
                    } else {
                        setCurrentTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // With no track loaded the bar is zeroed but stays enabled.
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress,
                                                        boolean fromUser) {
                        // Only user drags act; the list check runs again at drag time, so a drag
                        // after the service moved to another list only updates the label.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Hands the current list to the playlist manager through its static holder and asks it to save
     * to FILE_AUDIO_PLAYLIST; PlaylistManagerReceiver takes no action on a PLAYLIST_SAVED
     * broadcast.
     */
    private void requestSave() {
        Intent svc = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163589.PlaylistManager.action.SAVE",
                null, this, Audio163589_PlaylistManager.class);

        svc.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME",
                FILE_AUDIO_PLAYLIST);
        Audio163589_PlaylistManager.setCurrentPlaylist(playlist);

        startService(svc);
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Both icons follow the persisted modes, not the service's.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry carries the row position as its item id for onContextItemSelected. A row
        // without an item gets a generic header and no track-info entry, while sound, share and
        // cache entries are still offered; the ringtone entry also needs telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0,
                         R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0,
                         R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0,
                         R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM_SOUND, position, 0,
                         R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0,
                         R.string.audio_context_menu_share);
            }
            // CacheMenu gets the same position, the possibly null item and the cache service,
            // which is null until the cache connection arrives.
            CacheMenu.addEntries(menu, position, item, cacheService);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio163589_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return appChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen: with access now granted, the saved
     * request continues to the storage-permission step; otherwise the pending request is dropped.
     * The superclass is called in every case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes control bar taps. Play hands the local list to the service and plays its current
     * index, or 0 without a list. Previous and next drive the service only when it plays this
     * list; otherwise they move the local current index and redraw the rows, or toast when there
     * is no list. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; shuffle toggles
     * between SEQUENTIAL and SHUFFLE.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    Intent svc;

                    // The whole list is handed over each time, so the service switches to the
                    // local list even if it was playing another one.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    svc = new Intent(audioService.getPlayAction(), null, this,
                                     audioService.getClass());

                    svc.putExtra(EXTRA_TRACK_INDEX,
                                 playlist != null ? playlist.getCurrentIndex() : 0);
                    svc.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(svc);

                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent svc = new Intent(audioService.getPauseAction(), null, this,
                                            audioService.getClass());
                    startService(svc);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent svc = new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass());
                    startService(svc);
                }

            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent svc = new Intent(audioService.getPreviousAction(), null, this,
                                            audioService.getClass());
                    startService(svc);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent svc = new Intent(audioService.getNextAction(), null, this,
                                            audioService.getClass());
                    startService(svc);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The current mode is read from preferences, so the toggle follows the persisted
                // value rather than the list's field.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                  case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                  getString(R.string.repeating_current_song));
                    break;

                  case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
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
     * Dispatches a context menu choice by group, with the track position in the item id; an id of
     * -1 or an unknown group leaves the choice to the superclass. The three sound groups check
     * system-settings write access, then storage permission, then call setAsSound. Pause, stop and
     * reset touch playback only when the row is the current track of the list the service plays.
     * Cache actions call the connected cache service or, without one, send it a start intent.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId = item.getGroupId();
        int menuIndex = item.getItemId();
        boolean matched = (menuIndex != -1);

        if (matched) {
            switch (groupId) {
              case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuIndex);
                    if (audioItem != null) {
                        audioItem.source.isLive();

                        // Shows the progress dialog; its onPrepareDialog reads pendingItem and
                        // starts the metadata fetch.
                        pendingItem = audioItem;
                        showDialog(AUDIO_INFO_PROGRESS_DIALOG);
                    }
                }
                break;

              case MENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(RINGTONE_PERMISSION_REQUEST, menuIndex);
                    } else {
                        requestWriteSettings(RINGTONE_PERMISSION_REQUEST, menuIndex);
                    }
                }
                break;

              case MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(NOTIFICATION_SOUND_PERMISSION_REQUEST,
                                                 menuIndex);
                    } else {
                        requestWriteSettings(NOTIFICATION_SOUND_PERMISSION_REQUEST,
                                             menuIndex);
                    }
                }
                break;

              case MENU_GROUP_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(ALARM_SOUND_PERMISSION_REQUEST, menuIndex);
                    } else {
                        requestWriteSettings(ALARM_SOUND_PERMISSION_REQUEST, menuIndex);
                    }
                }
                break;

              case MENU_GROUP_SHARE:
                if (shareEnabled) {
                    Intent share = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuIndex);
                        if (audioItem != null) {
                            String items = describeItem(audioItem);

                            // describeItem yields an empty string for an item with neither title
                            // nor URI, so the share text falls back to listening to the app's
                            // name.
                            if (items.length() == 0) {
                                items = getString(R.string.listening_to,
                                                  AppNames.getName(this, appNameId));
                            }

                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, items);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
                    }

                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;

              case MENU_GROUP_QUEUE_TO_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuIndex);

                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.source.isLive()) {
                        // With a connected service the download is called directly; otherwise a
                        // DOWNLOAD intent carries the URI with AUTOPLAY true, where the direct
                        // call passes true as its last argument.
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true);
                        } else {
                            Intent svc = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(),
                                                    AudioCacheService.class);
                            svc.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.FROM_URI",
                                         audioItem.uri);
                            svc.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.AUTOPLAY",
                                         true);
                            startService(svc);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

              case MENU_GROUP_QUEUE_TO_CACHE_ONLY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuIndex);

                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.source.isLive()) {
                        // Same as the entry above but with false in both paths.
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, false);
                        } else {
                            Intent svc = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(),
                                                    AudioCacheService.class);
                            svc.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.FROM_URI",
                                         audioItem.uri);
                            svc.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.AUTOPLAY",
                                         false);
                            startService(svc);
                        }
                    }
                }
                break;

              case MENU_GROUP_CANCEL_CACHE:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(menuIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

              // Both play entries call playTrack the same way.
              case MENU_GROUP_PLAY_NOW:
                playTrack(menuIndex);

                getEventName();
                getActivityTitleForAnalytics();
                break;

              case MENU_GROUP_PLAY_ONCE:
                playTrack(menuIndex);

                getEventName();
                getActivityTitleForAnalytics();
                break;

              case MENU_GROUP_PAUSE_PLAYBACK:
                if (audioService != null && playlist != null) {
                    // Requires the service to be playing this list and the row to be its current
                    // index; any other row is ignored.
                    boolean currentTrack =
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(menuIndex);

                    if (currentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        Intent pause =
                            new Intent(audioService.getPauseAction(), null, this,
                                       audioService.getClass());
                        startService(pause);
                    }
                }
                break;

              case MENU_GROUP_STOP_PLAYBACK:
                if (audioService != null && playlist != null) {
                    boolean currentTrack =
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(menuIndex);

                    if (currentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        Intent stop =
                            new Intent(audioService.getStopAction(), null, this,
                                       audioService.getClass());
                        startService(stop);
                    }
                }
                break;

              case MENU_GROUP_RESET_TRACK:
                if (audioService != null && playlist != null) {
                    boolean update = false;
                    boolean currentTrack =
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(menuIndex);

                    if (currentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        update = true;
                    }

                    // The cache's saved position is reset for any row, current or not, whenever
                    // the cache service is connected, and that alone is enough to redraw the list.
                    if (cacheService != null) {
                        cacheService.setPosition(playlist.getUri(menuIndex), 0);
                        update = true;
                    }

                    if (update) {
                        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

              case MENU_GROUP_DELETE_FROM_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(audioItem.uri);
                        } else {
                            Intent svc = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.action.DELETE",
                                                    null, getApplicationContext(),
                                                    AudioCacheService.class);
                            svc.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.FROM_URI",
                                         audioItem.uri);
                            startService(svc);
                        }
                    }
                }
                break;

              default:
                matched = false;
                break;
            }
        }

        return matched || super.onContextItemSelected(item);
    }

    /**
     * Sets up the screen: inflates the control bar into its stub, wires buttons and list, and
     * restores saved dialog, title and refresh state. The list then comes from one of three paths:
     * a load request to the playlist manager for an expandable list, an immediate build from the
     * resource arrays otherwise, or, while the manager is already loading, only refresh flags
     * until its broadcast arrives. Colors are first applied from the theme alone.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio163589_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps whatever id the inflated layout declares instead of replacing it.
            viewStub.setInflatedId(View.NO_ID);
            View controls = viewStub.inflate();
            if (controls == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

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

        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The rest of the class uses recyclerView without null checks, so the layout must provide
        // this view.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppNames.getDefaultId(this);
        }

        boolean trackInfoPending;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key spelling must match the one written by onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in flight counts as pending track info just like an open dialog.
            trackInfoPending = (pendingItem != null) ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        firstLaunch = (savedInstanceState == null);

        if (!Audio163589_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio163589_track_types, R.array.Audio163589_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillisecs = 86400000L;  // 24 hours
                // While track info is being restored, 0 replaces the one-day limit of 24 × 60 × 60
                // × 1000 = 86,400,000 ms.
                if (showingTrackInfo || trackInfoPending) {
                    maxAgeMillisecs = 0L;
                }

                loadPlaylist(maxAgeMillisecs);
            } else {
                Playlist.PlaylistExpander ex = new Playlist.PlaylistExpander(this);
                ex.name = "Audio163589/playlist_634957_647135_163589";
                // The non-expandable path builds the list synchronously from the four resource
                // arrays with the persisted modes and shows it at once.
                Playlist.PlaylistExpander loaded = ex.withResources(this,
                                 R.array.Audio163589_track_files,
                                 R.array.Audio163589_track_titles,
                                 R.array.Audio163589_track_descriptions,
                                 R.array.Audio163589_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.className = getClass().getName();

                playlist = loaded.build();
                updateList();
            }
        } else {
            // On recreation the saved flags are kept; only a fresh start recomputes them. If the
            // manager is expanding, the refresh indicator shows until its broadcast arrives.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio163589_track_types, R.array.Audio163589_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio163589_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // WHITE stands for no swatch yet, so colors come from the theme; onToolbarSwatchReady
        // reapplies them once a swatch is ready.
        applyColors(Color.WHITE);
    }

    /**
     * Builds each managed dialog once. The info dialog's view is kept in trackInfoView so
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset; OK and
     * cancel both clear showingTrackInfo. Cancelling the progress dialog aborts a running loader,
     * forgets the pending item and removes the dialog so the next show builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
          case TRACK_INFO_DIALOG:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).
                setTitle(null).
                setView(trackInfoView).
                setPositiveButton(android.R.string.ok,
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public final void onClick(DialogInterface dialog, int which) {
                                          showingTrackInfo = false;
                                      }
                                  }).
                setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public final void onCancel(DialogInterface dialog) {
                                            showingTrackInfo = false;
                                        }
                                    }).
                create();
            break;

          case AUDIO_INFO_PROGRESS_DIALOG:
            ProgressDialog progress;
            progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Without a running loader, cancelling only dismisses the dialog and
                        // pendingItem stays set.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingItem = null;
                            removeDialog(AUDIO_INFO_PROGRESS_DIALOG);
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
     * Inflates the options menu; the share item, when enabled, is always shown as an icon and
     * otherwise removed. The refresh item is kept only when a refresh action is needed, and a
     * refresh requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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

            if (startProgressWhenReady) {
                startRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Returns through the superclass overload that also takes the inflater and a flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running metadata fetch and drops the pending item and the service reference once
     * the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * Handles toolbar items. Refresh saves the scroll position and re-expands the list. Repeat
     * entries need a playlist and return false without one. Share builds a listening-to text from
     * the service's now-playing text plus the current URI, or from the local current item, and
     * falls back to the app name. Shuffle entries apply the mode but return false, so the
     * superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        Intent svc;

        int id = item.getItemId();
        switch (id) {
          case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

          case R.id.refresh:
            saveListState();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            break;

          case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                result = false;
            }
            break;

          case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                result = false;
            }
            break;

          case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                result = false;
            }
            break;

          case R.id.share:
            String items = "";

            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                // The no_track placeholder is not shared as a title, though the URI may still be
                // appended after it.
                if (title != null && title.length() > 0 &&
                    !title.equals(getString(R.string.no_track))) {
                    items = getString(R.string.listening_to, title);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasUri()) {
                    if (items.length() > 0) {
                        items += " ";
                    }
                    items += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                items = describeItem(playlist.getCurrentItem());
            }

            if (items.length() == 0) {
                items = getString(R.string.listening_to,
                                  AppNames.getName(this, appNameId));
            }

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, items);
            startActivity(share);
            break;

          case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            result = false;
            break;

          case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            result = false;
            break;

          case R.id.stop:
            if (audioService != null) {
                svc = new Intent(audioService.getStopAction(), null, this,
                                 audioService.getClass());
                startService(svc);
            }
            break;

          default:
            result = false;
            break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Runs on every pause so the scroll position and current track are stored before the activity
     * may be stopped or killed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        // Set again only by onRetainCustomNonConfigurationInstance, which runs during
        // configuration changes.
        retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For the info dialog it renders title, artist, album, year, stream
     * stats and description, hiding each section's heading, rule and text when empty. For the
     * progress dialog it starts the metadata fetch for pendingItem, so each show starts a new
     * fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        // An empty or null title shows the track_has_no_title text instead of a
                        // blank line.
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            // Posting delays the scroll until the text is laid out so the saved
                            // offset can be reached; the offset is restored only when a
                            // description is present.
                            sv.post(new Runnable() { @Override public final void run() {
                                sv.scrollTo(0, trackInfoScrollY);
                            } });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == AUDIO_INFO_PROGRESS_DIALOG) {
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                // Live streams use the HTML metadata task unless their URI equals lastBadHtml, in
                // which case the dialog shows at once with empty info.
                if (audioItem.source.isLive()) {
                    if (isNewHtml(audioItem.uri)) {
                        pendingItem = audioItem;
                        HtmlMetadataTask task = new HtmlMetadataTask(new AudioItemCallback(this, audioItem));
                        trackInfoLoader = task;
                        task.execute(new String[]{ audioItem.uri });
                    } else {
                        showTrackInfo(audioItem, LoadedTrack.empty());
                    }
                } else {
                    pendingItem = audioItem;
                    TrackInfoListener listener = new AudioInfoDialogCallback(this, audioItem);
                    // Assets are opened by path under the playlist's folder: folder "music" and
                    // URI "a.mp3" give "music/a.mp3", while a null or empty folder uses "a.mp3" as
                    // is.
                    if (audioItem.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        trackInfoLoader = task;
                        try {
                            String url = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = (folder != null && !"".equals(folder)) ?
                                    folder + "/" + url : url;
                            task.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoLoader = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new AudioInfoDialogRunnable(this, audioItem));
                            }
                        }
                    } else {
                        FileMetadataTask task = new FileMetadataTask(listener);
                        trackInfoLoader = task;
                        task.execute(new String[]{ audioItem.uri });
                    }
                }
            } else if (handler != null) {
                // With no pending item, as after a cancelled fetch, TrackInfoErrorRunnable is
                // posted instead.
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the persisted shuffle and repeat modes; an unknown
     * repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu subMenu;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                int resourceId;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                  case OFF:
                    resourceId = R.id.repeat_mode_off;
                    break;

                  case ONE_TRACK:
                    resourceId = R.id.repeat_mode_single;
                    break;

                  case ALL_TRACKS:
                    resourceId = R.id.repeat_mode_all;
                    break;

                  default:
                    resourceId = R.id.repeat_mode_off;
                    break;
                }
                item = subMenu.findItem(resourceId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The callback only brings the request code, so the track comes from pendingTrackIndex. Only
     * the first grant result is checked, since each request asks for one permission. Pending state
     * is cleared after every outcome, including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
          case RINGTONE_PERMISSION_REQUEST: {
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
          }

          case NOTIFICATION_SOUND_PERMISSION_REQUEST: {
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
          }

          case ALARM_SOUND_PERMISSION_REQUEST: {
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
          }

          default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable lists, refreshes ads and resumes from the manager's last status: an EXPANDED
     * list is expanded again, a SAVED list is loaded with a one-day age limit, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio163589_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillisecs = 86400000L;  // 24 hours
                loadPlaylist(maxAgeMillisecs);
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
        // Marks that the instance is retained for a configuration change; onPause clears the flag
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog, title and refresh state under the keys onCreate reads back. The info dialog's
     * scroll offset is read from its view only while the dialog shows; otherwise no offset key is
     * written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView;
            scrollView = trackInfoView.findViewById(R.id.scrollview);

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

        outState.putBoolean("StartProgressWhenActionReady",
                            startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the default play mode, binds the playback service unless bound or binding, binds the
     * cache service, registers the four receivers and refreshes the seek bar. Each receiver is
     * registered only when its field is null, and onStop nulls them, so each start registers each
     * receiver once.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound holds bindService's return value, true once the bind request is accepted;
            // onServiceConnected sets it again when the connection arrives, and onStop unbinds
            // whenever it is true.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        if (serviceReceiver == null) {
            filter = new IntentFilter("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.STATE_CHANGED");
            filter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.POSITION_CHANGED");
            filter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.TRACK_CHANGED");
            filter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();

            if (serviceReceiver != null) {
                registerReceiver(serviceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            filter = new IntentFilter("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();

            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            filter = new IntentFilter("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163589.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163589.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163589.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163589.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Until the playback connection arrives this only disables the bar; onServiceConnected
        // refreshes it again.
        updateSeekBar();
    }

    /**
     * Undoes onStart: requests a save for expandable lists unless one is running, cancels the
     * cache sync, unbinds both services, unregisters every receiver, forgets views that are looked
     * up again later, stops blinking with the time label visible and collapses the refresh
     * indicator.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio163589_PlaylistManager.isSaving(this)) {
            requestSave();
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // A bind still in progress is unbound too, since bindService has already registered the
        // connection.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Dropped so setTrackTitle and updateSeekBar look the views up again after a restart.
        titleView = null;
        seekBar = null;

        if (blinkTimer != null) {
            blinkTimer.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        stopRefresh();
    }

    /**
     * A non-white vibrant color becomes the control bar background; the primary color then goes to
     * applyColors, where WHITE falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int primaryColor) {
        if (vibrantColor != Color.WHITE) {
            toolbarColor = vibrantColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(primaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Listens for the ringtone service's success and error broadcasts; it is registered in onStart
     * and unregistered in onStop.
     */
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

    /**
     * Handles playlist manager results. LOADED and EXPANDED adopt the manager's current list with
     * the persisted modes, reconcile the service's list, redraw and refresh the mode icons; LOADED
     * also saves, updates the seek bar and resumes blinking when paused. NOT_LOADED falls back to
     * expansion, and ERROR with status ERROR_EXPANDING stops the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163589.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before the list is replaced: the service gets the new list only if it
                // exists and holds no list or one matching the old local list; a service playing
                // another list keeps it.
                if (audioService == null ||
                        (audioService.getPlaylist() != null &&
                         !audioService.getPlaylist().matches(playlist))) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio163589_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateList();
                    updateModeIcons();
                    requestSave();
                    if (updateService) {
                        // syncServicePlaylist may already have handed the list over; this handover
                        // happens only under the condition checked above.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163589.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null ||
                        (audioService.getPlaylist() != null &&
                         !audioService.getPlaylist().matches(playlist))) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio163589_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateList();
                    updateModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stops the indicator even when the manager returned no list.
                stopRefresh();
            } else if (!"com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163589.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163589.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusExtra = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // valueOf turns the status string into PlaylistStatus; statuses other than
                    // ERROR_EXPANDING are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                      case ERROR_EXPANDING:
                        stopRefresh();
                        break;

                      default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Registered for the cache service's LOADED broadcast; each one starts or queues a cache sync
     * pass.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The saved cache index has been loaded.
            syncCache();
        }
    }

    /**
     * Reacts to playback broadcasts only while the service plays this list and drops them
     * otherwise. STATE_CHANGED syncs the cache, updates title, controls, progress and blinking for
     * the new state and redraws the rows. POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED
     * sets the title and ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.STATE_CHANGED"
                        .equals(action)) {
                    syncCache();
                    String msg = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.STATE");
                    intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                    // The state extra is the enum name; "Paused", for example, shows play, hides
                    // pause and starts blinking. valueOf throws for a null or unknown string.
                    switch (AudioService.PlaybackState.valueOf(msg)) {
                      case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                      case Stopped:
                        resetProgress();
                        updatePlayControls(false);
                        stopBlinking();
                        // The title is cleared only when it is not already the no_track text, so
                        // that placeholder survives a stop.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                      case Playing:
                        updateSeekBar();
                        updatePlayControls(true);
                        stopBlinking();
                        break;

                      case Paused:
                        updatePlayControls(false);
                        startBlinking();
                        break;

                      default:
                        break;
                    }

                    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.POSITION_CHANGED"
                        .equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }

                } else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) { // Show title or status
                    String title = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.NOW_PLAYING_TEXT");

                    // An empty text becomes no_track; a non-empty one is blanked while the service
                    // is stopped unless the title already shows no_track. With the service
                    // stopped, title "Song" and new text "X", the title becomes empty.
                    if (title != null && title.length() != 0) {
                        if (audioService != null &&
                                audioService.getState() == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    } else {
                        title = getString(R.string.no_track);
                    }

                    setTrackTitle(title);
                } else if (!"com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.TRACK_CHANGED"
                        .equals(action)
                        && "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.ERROR"
                        .equals(action)) {
                    String msg = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        setTrackTitle(msg);
                    }
                }
            }
        }
    }

    /**
     * Starts a cache sync pass. While one runs, no second one starts: one more follows when it ends.
     */
    void syncCache() {
        if (cacheUpdateTask != null) {
            cacheSyncPending = true;
        } else if (cacheService != null) {
            cacheUpdateTask = new CacheUpdateTask();
            cacheUpdateTask.activity = this;
            cacheUpdateTask.execute();
        }
    }

    /**
     * This task brings cache entries in line with playback, off the main thread. It clears the
     * cached flag unless caching is enabled and the file exists. It downloads queued items when
     * auto-download is on. It resets PLAYING or STREAMING to STOPPED on items that are not the
     * current track of this list, and marks the current track STREAMING, PLAYING or PAUSED. A
     * result of true means some entry changed and the list must be redrawn.
     */
    final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by syncCache before execute; doInBackground then reads the activity's fields from
         * the worker thread.
         */
        Audio163589 activity;

        @Override
        protected final Boolean doInBackground(Void... args) {
            boolean result;
            // List and service are read once into locals, so a replacement during the pass does
            // not switch lists midway.
            Playlist playlist = activity.playlist;
            AudioService service = activity.audioService;

            if (playlist != null && activity.cacheService != null) {
                boolean shouldKeep = CachePreferences.isCacheEnabled();
                boolean shouldLoad = CachePreferences.isAutoDownloadEnabled();

                if (service != null) {
                    boolean playlistPlaying = playlist.matches(
                            service.getPlaylist());
                    // When the service plays another list an empty item stands in, so no row
                    // counts as the current track.
                    AudioItem audioItem = playlistPlaying ?
                            service.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();
                    result = false;
                    // Stops early once cancelled, as onStop does.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            boolean matchAudioItem = item.isSameTrack(audioItem);

                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A cached flag survives only with caching enabled and the file
                                // present; with caching disabled the flag is cleared even though
                                // the file exists.
                                if (cacheItem.cached &&
                                        !(shouldKeep && activity.isCachedFileAvailable(url))) {
                                    activity.cacheService.setCached(url, false);
                                    result = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries download only with auto-download on, and only for
                                // downloadable items that are not live; the call matches the
                                // cache-only context entry.
                                if (shouldLoad && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING) &&
                                           (!playlistPlaying || !matchAudioItem)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The current track's status is written on every pass, even without a
                            // cache index entry, so result is true whenever it is playing or
                            // paused.
                            if (playlistPlaying && matchAudioItem) {
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        activity.cacheService.setStatus(url,
                                                CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        activity.cacheService.setStatus(url,
                                                CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (service.isPaused()) {
                                    activity.cacheService.setStatus(url,
                                            CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the cached flags are checked; playback marks stay as
                    // they are.
                    int count = playlist.size();
                    result = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.contains(url) &&
                                    activity.cacheService.getItem(url).cached &&
                                    !(shouldKeep && activity.isCachedFileAvailable(url))) {
                                activity.cacheService.setCached(url, false);
                                result = true;
                            }
                        }
                    }
                }
            } else {
                result = false;
            }

            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // The field is cleared first so the follow-up syncCache can start a new task instead
            // of just setting the flag again.
            activity.cacheUpdateTask = null;
            if (activity.cacheSyncPending) {
                activity.cacheSyncPending = false;
                activity.syncCache();
            }

            // Rows are redrawn only when the pass changed something and was not cancelled.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter<?> adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
