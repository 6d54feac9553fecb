/*
 * Shows a playlist of audio tracks and drives a bound playback service through play, pause, seek,
 * previous, next, shuffle and repeat controls, row clicks and row context menus, mirroring the
 * service's broadcasts in a seek bar, time labels and per-row state. The playlist is either built
 * directly from resource arrays or loaded, expanded and saved by a separate manager service; its
 * results come back as broadcasts, and the list itself passes through that manager's static
 * current-playlist slot. A bound cache service holds per-track cache entries, which a coalescing
 * background pass reconciles with the playlist and the player. Shuffle and repeat modes live in
 * named shared preferences and are pushed to both the local and the service playlist. Setting a
 * track as ringtone, notification or alarm sound goes through the write-settings screen and the
 * storage permission, keeping the request in pendingType and pendingIndex across those round
 * trips.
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
 * Handles row clicks and row context menus from PlaylistAdapter and clicks on the music controls.
 * Besides the main-thread callbacks, the CacheSyncTask pass reads currentPlaylist, audioService
 * and cacheService from its background thread, so those fields are shared between threads.
 */
public class Audio163700 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * One checker shared by all instances of the activity; isMarketResponding asks it whether the
     * parent is reachable.
     */
    private static AndromoActivity.AppChecker appChecker = new AndromoActivity.AppChecker();
    /**
     * Last toolbar swatch colour other than -1, painted behind the music controls by
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Text last passed to setTrackTitle. It is saved with the instance state and compared with the
     * no_track string, so a stopped player blanks the title only when it is not already showing
     * that placeholder.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it keeps its
     * reference after onStop unbinds and after a disconnect.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Takes the result of bindService in onStart rather than waiting for the connection, so onStop
     * unbinds even when the connection never arrived.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * The receivers are created and registered in onStart only while null, and unregistered and
     * nulled in onStop, so each is registered once per started period.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Slot for the running cache sync pass; while it is non-null, syncCache only raises
     * cacheSyncPending so one more pass follows.
     */
    private CacheSyncTask cacheSyncTask;
    boolean cacheSyncPending;
    /**
     * Content view of the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the dialog's scroll view, restored after layout in onPrepareDialog;
     * showTrackInfo resets it to 0 for each new item.
     */
    int trackInfoScrollY;
    /**
     * Section texts of the track info dialog; a null or empty text hides its section together with
     * the heading and divider line.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info the progress dialog is fetching. It is saved as a parcelable, so a non-null
     * value after recreation also marks the track info dialog as being restored.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running metadata fetch, kept so the progress dialog's cancel and onDestroy can cancel
     * it.
     */
    BaseMetadataTask metadataTask;
    /**
     * URI compared by isNewHtml: a live item whose URI equals it skips the page fetch and shows
     * empty metadata. Being volatile, a write from one thread is seen by reads on any other.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources describe a playlist the manager service must expand; it turns
     * on loading in onCreate, saving in onStop, the refresh action and re-expansion in onRestart.
     */
    private boolean playlistExpandable = false;
    /**
     * Set only on a fresh start; the first of onServiceConnected or refreshList that sees both a
     * playlist and the service may play track 0 and then clears it.
     */
    private boolean needsInitialLoad;
    private boolean retainingInstance = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, set in onCreateOptionsMenu only when needRefreshAction is true, otherwise
     * null.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu replays it and
     * hideRefreshSpinner clears it.
     */
    private boolean refreshPending = false;
    private boolean needRefreshAction = false;
    /**
     * True from showTrackInfo until the dialog's OK or cancel. It is saved, so a recreated
     * activity reopens and refills the dialog, and onPrepareDialog fills the dialog only while it
     * is set.
     */
    boolean showingTrackInfo;
    /**
     * The list the adapter shows. When onServiceConnected finds a matching list in the service,
     * this field points at the service's own instance, so index and state changes are shared.
     */
    private Playlist currentPlaylist;
    private CacheBinder cacheBinder;
    /**
     * Views looked up lazily: a null field means look it up again. onStop drops the title view and
     * seek bar and playTrack drops the title view.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resolved once in onCreate and used for the fallback share text that names the app.
     */
    int appNameId = -1;
    /**
     * -1 means no sound request in flight. The pair holds the sound type and row position across
     * the rationale dialog, the permission request and the write-settings screen.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and reused for every later message.
     */
    private Toast toast = null;
    /**
     * Tints for active and inactive controls; applyThemeColors replaces both from the toolbar
     * theme or the toolbar swatch.
     */
    private int onColor = -536870913;
    private int offColor = -536870913;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are clear, and onStop unbinds if either is set and
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the row context menu entries; each one is checked again when its menu action
     * runs.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Whether the share item is kept in the options menu and shown as an action; false removes it.
     */
    private boolean shareInMenu = true;
    /**
     * Phase of the blinking current-time label, flipped on every tick of blinkTimer.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run there and may
     * touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate, ROTATION_UNKNOWN until then.
     */
    private int lastRotation = ROTATION_UNKNOWN;

    /**
     * True only when both the service and currentPlaylist exist and the service's list matches
     * currentPlaylist, whether or not anything is actually playing. Player broadcasts, the seek
     * bar, the play buttons and prev/next all gate on it.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && currentPlaylist != null
                ? currentPlaylist.matches(audioService.getPlaylist()) : false;
    }

    /**
     * Lowercases the activity type, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True only for a non-empty URI whose path from the cache service exists as a file; false
     * while the cache service is unbound. Called from the background sync pass.
     */
    private boolean isCachedFile(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Example: title "Song", artist "A", year "1999" and url "u" give "Song (A, 1999) u", wrapped
     * in the listening_to string. Without a title only the URL is used, and an item with neither,
     * or a null item, gives an empty string.
     */
    private String getNowPlayingText(AudioItem item) {
        String newNowPlaying = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                newNowPlaying = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showYear = year != null && year.length() > 0;

                // The parenthesis appears only when artist, album or year is non-empty, and commas
                // separate only the parts present. Example: album "B" and year "2000" without an
                // artist give "Song (B, 2000)", and year alone gives "Song (2000)".
                if(showArtist || showAlbum || showYear) {
                    newNowPlaying += " (";

                    if(showArtist) {
                        newNowPlaying += artist;

                        if(showAlbum) {
                            newNowPlaying += ", " + album;
                        }

                        if(showYear) {
                            newNowPlaying += ", " + year;
                        }
                    } else if(showAlbum) {
                        newNowPlaying += album;

                        if(showYear) {
                            newNowPlaying += ", " + year;
                        }
                    } else if(showYear) {
                        newNowPlaying += year;
                    }

                    newNowPlaying += ")";
                }

                if(item.hasUri()) {
                    if(newNowPlaying.length() > 0) {
                        newNowPlaying += " ";
                    }

                    newNowPlaying += item.uri;
                }
            } else {
                String url = item.uri;
                if(url != null && url.length() > 0) {
                    newNowPlaying = item.uri;
                }
            }
        }

        return newNowPlaying.length() > 0 ? getString(R.string.listening_to, newNowPlaying) : "";
    }

    /**
     * Records the request, then either asks for storage write permission or, when it is already
     * granted, sets the sound at once. type doubles as the permission request code, so it must be
     * PERMISSIONS_REQUEST_RINGTONE, _NOTIFICATION or _ALARM for onRequestPermissionsResult to act
     * on the answer; any other type with permission granted does nothing but clear the pending
     * pair.
     */
    private void setSoundWithPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system wants a rationale, a yes/no dialog explains first: yes issues the
            // request under pendingType, no or cancel clear the pending pair.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(
                                        Audio163700.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingType);
                                break;
                            }
                            // No falls through into the default branch, so it clears the pending
                            // pair like any other button.
                            case DialogInterface.BUTTON_NEGATIVE: {
                            }
                            default: {
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            }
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
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        listener,
                        cancelListener);
            } else {
                // Without a rationale the request goes straight out; the answer arrives in
                // onRequestPermissionsResult with type as its request code.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            switch(type) {
                case PERMISSIONS_REQUEST_RINGTONE: {
                    setSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case PERMISSIONS_REQUEST_NOTIFICATION: {
                    setSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case PERMISSIONS_REQUEST_ALARM: {
                    setSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }

            // The request has been served here, so the pending pair goes back to -1 and a later
            // activity result cannot replay it.
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks the manager service to load the saved playlist file; it answers with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, handled by PlaylistManagerReceiver. Callers pass 86400000 ms, one day,
     * or 0 while track info is shown or restored.
     */
    private void loadPlaylistService(long maxAgeMillis) {
        Intent serviceIntent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163700.PlaylistManager.action.LOAD",
                null, this, Audio163700_PlaylistManager.class);
        serviceIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME",
                "Audio163700_playlist.json");
        serviceIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * The intent carries only the file name; the list travels through the manager's static setter,
     * which must run before startService so the service finds currentPlaylist waiting.
     */
    private void savePlaylistService() {
        Intent serviceIntent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163700.PlaylistManager.action.SAVE",
                null, this, Audio163700_PlaylistManager.class);
        serviceIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME",
                "Audio163700_playlist.json");
        Audio163700_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(serviceIntent);
    }

    /**
     * Finishes a metadata fetch. The fetch fields are cleared at once, so a new request is
     * possible right away, while the dialog work is posted to handler and runs on the main thread,
     * after which the progress dialog is removed and the info dialog shown. Example: item title
     * "Radio" with song title "Tune" gives "Radio", two line separators, then "Tune"; an empty
     * song title leaves just "Radio".
     */
    void showTrackInfo(final AudioItem item, final LoadedTrack metadata) {
        metadataTask = null;
        gettingTrackInfoItem = null;

        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_PROGRESS);

                    // Compared by reference, so only the exact object returned by
                    // LoadedTrack.empty() counts as no metadata. Any other instance fills the
                    // stream section.
                    if(metadata != null && metadata != LoadedTrack.empty()) {
                        String newline = System.getProperty("line.separator");
                        String shoutcast;
                        if(metadata.getSongTitle().length() > 0) {
                            trackInfoTitle  = item.title + newline + newline + metadata.getSongTitle();
                        } else {
                            trackInfoTitle  = item.title;
                        }

                        // online is read as a flag: 0 picks the offline status string, any other
                        // value the online one. The following lines pass the listener counts and
                        // the bitrate as format arguments to their string resources, one line
                        // each.
                        shoutcast  = metadata.online != 0 ? getString(R.string.metadata_status_online) :
                                                            getString(R.string.metadata_status_offline);
                        shoutcast += newline + getString(
                                R.string.metadata_current_listeners,
                                metadata.currentListeners,
                                metadata.uniqueListeners);
                        shoutcast += newline + getString(
                                R.string.metadata_peak_listeners,
                                metadata.peakListeners);
                        shoutcast += newline + getString(
                                R.string.metadata_max_listeners,
                                metadata.maxListeners);
                        shoutcast += newline + getString(
                                R.string.metadata_bitrate,
                                metadata.bitrate);
                        trackInfoShoutcast = shoutcast;
                    } else {
                        trackInfoTitle              = item.title;
                        trackInfoShoutcast          = "";
                    }

                    // Artist, album and year are blanked for every item shown through here, so
                    // onPrepareDialog hides those three sections; only title, stream and
                    // description can appear.
                    trackInfoArtist             = "";
                    trackInfoAlbum              = "";
                    trackInfoYear               = "";
                    trackInfoDescription        = item.description;
                    trackInfoScrollY            = 0;
                    // Must be set before showDialog, because onPrepareDialog fills the sections
                    // only while showingTrackInfo is true.
                    showingTrackInfo            = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to currentPlaylist and to the service's list, updates the indicator,
     * persists the mode name under PLAYLIST_MODE in PREFS_NAME, where getShuffleMode reads it
     * back, and toasts message when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if(currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;

            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if(audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                if(currentPlaylist != null) {
                    // If the service's list already has currentPlaylist's order, as when both
                    // fields point at one list that was just shuffled above, it is not shuffled a
                    // second time; a separate list with another order is shuffled on its own.
                    if(!servicePlaylist.hasSameOrder(currentPlaylist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                String modeName = mode.name();
                editor.putString("PLAYLIST_MODE", modeName);
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE only retints the current image with onColor; SEQUENTIAL and any other mode reset the
     * shuffle image and tint it with offColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            switch(mode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; OFF, ALL_TRACKS and any other mode use the plain
     * repeat icon, and only ALL_TRACKS and ONE_TRACK end with onColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            switch(mode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int primaryColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(primaryColor);
                    repeatIndicator.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Same pattern as setShuffleMode: the service first, then currentPlaylist, the indicator, the
     * REPEAT_MODE preference read by getRepeatMode, and a toast when message is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if(currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                String modeName = mode.name();
                editor.putString("REPEAT_MODE", modeName);
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; the cancel
     * listener covers the dialog being closed without a button, such as by the back key.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(Audio163700.this)
                .setMessage(message)
                .setPositiveButton(R.string.yes, listener)
                .setNegativeButton(R.string.no, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * A playing service counts only while it holds currentPlaylist, so playback of another list
     * leaves the play button showing. Exactly one of play and pause is visible afterwards, once
     * the views are found.
     */
    private void updatePlayButtons(boolean isPlaying) {
        if(isPlaying && isCurrentPlaylistPlaying()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }

        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if(playButton != null) {
            if(isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(pauseButton != null) {
            if(isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for null and for the URI stored in lastBadHtml. Example: with lastBadHtml "u",
     * isNewHtml("u") is false and onPrepareDialog shows the dialog without fetching the page.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Used when canWriteSettings is false. Yes opens the system write-settings screen for this
     * package under REQUEST_CODE_WRITE_SETTINGS and keeps the pending pair for onActivityResult to
     * resume; no or cancel drop the request.
     */
    private void requestWriteSettings(int type, int index) {
        pendingType = type;
        pendingIndex = index;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers"));
                        Audio163700.this.startActivityForResult(settingsIntent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                    }
                    default: {
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    }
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
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Reusing one Toast makes a new message replace the text of the one on screen instead of
     * queuing another; null or empty messages show nothing.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(Audio163700.this, "", Toast.LENGTH_SHORT);
            }

            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A foregroundColor of -1 means derive onColor from the toolbar theme's primary colour; any
     * other value is used directly. offColor starts as onColor and is replaced by a colour from
     * the toolbar theme when one exists. Play, pause, prev, next, title and both times take
     * onColor, while the shuffle and repeat indicators start at offColor until their update
     * methods retint them.
     */
    private void applyThemeColors(int foregroundColor) {
        if(foregroundColor == -1) {
            int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if(toolbarThemeResId != 0) {
                onColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, toolbarThemeResId));
            }
        } else {
            onColor = foregroundColor;
        }

        offColor = onColor;
        int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(toolbarThemeResId != 0) {
            offColor = ThemeUtils.getColorFromTheme(ThemeUtils.getTheme(this, toolbarThemeResId), onColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if(play != null) {
            play.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if(pause != null) {
            pause.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView)findViewById(R.id.track_title);
        if(title != null) {
            title.setTextColor(onColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if(currentTime != null) {
            currentTime.setTextColor(onColor);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if(prev != null) {
            prev.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)findViewById(R.id.next);
        if(next != null) {
            next.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            repeatIndicator.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if(totalTime != null) {
            totalTime.setTextColor(onColor);
        }
    }

    /**
     * Binding callbacks for the playback service; on connect the service's list is reconciled with
     * currentPlaylist before the indicators are refreshed from the stored modes.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service, and get() yields the instance.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();

            // A service that is already paused starts the blinking time label at once, without
            // waiting for a state broadcast.
            if(audioService.getState() == AudioService.PlaybackState.Paused) {
                if(blinkTimer != null)
                    blinkTimer.start();
            }

            if(currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, takes currentPlaylist with auto start
                // off, so binding alone never starts playback.
                if(servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    // With a matching list the activity adopts the service's instance and shows it
                    // in the adapter, so the current row and play state follow the player; a list
                    // that does not match is left alone.
                    if(currentPlaylist.matches(servicePlaylist)) {
                        currentPlaylist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Fresh start only: track 0 is played when the service is stopped, or paused on a
                // different list, so a paused session of this same list is kept where it was.
                if(needsInitialLoad) {
                    if(audioService.isStopped() || (audioService.isPaused() && !currentPlaylist.matches(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    needsInitialLoad = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
    };

    /**
     * Binding callbacks for the cache service; on connect the service is given this activity's
     * cache file name and a sync pass starts right after.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing cacheBound lets the next onStart bind again.
            cacheBound = false;
            cacheBinder = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            cacheService.requestCache("Audio163700_cache.dat");
            syncCache();
        }
    };

    /**
     * While paused each tick flips the current-time label between visible and invisible; the
     * places that stop the timer also set the label visible so it does not stay hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null) {
                if(blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    // Hands the loaded playlist to the audio service, keeping the track that the service is on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepare();

                // When the service already holds currentPlaylist, the index search is skipped; a
                // service list that does not match the new one is left as it is and nothing is
                // handed over.
                if(!servicePlaylist.isEqualTo(currentPlaylist)) {
                    if(!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The stored index is trusted only while the new list's row at it holds the
                    // item the service is playing. Otherwise the item is searched for in the new
                    // list, first as an object, then by URL.
                    if(!newPlaylist.isValidIndex(currentIndex) || !AudioItem.isSameTrack(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            // Example: the service plays URL u at index 3, and the new list holds
                            // u at index 5 as a different object. Row 3 fails isSameTrack,
                            // indexOf(item) gives -1, indexOf(u) gives 5, and the new list's
                            // current index becomes 5.
                            if(currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index still -1 is not applied, so the new list keeps its own current
                    // index.
                    if(newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The new list takes the service's playback state so its rows draw the right play
                // state.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles the manager service's results; a loaded or expanded list is taken from the manager's
     * static slot, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163700.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before currentPlaylist is replaced: the service is re-pointed below only
                // if it had no list or one matching the old currentPlaylist, so playback of some
                // other list keeps running.
                boolean updateServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist));

                // The stored modes override whatever modes the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio163700_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list, now carrying the stored modes, is written back through the
                    // manager.
                    savePlaylistService();

                    if(updateServicePlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // A paused player on this list resumes blinking, since no state broadcast
                    // arrives for a list swap.
                    if(audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if(blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            } else if("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file exists, so the list is rebuilt by expansion from resources, which
                // answers with PLAYLIST_EXPANDED or an ERROR.
                expandPlaylist();
            } else if("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163700.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio163700_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // No save follows here, because expandPlaylist already asked the manager to
                    // save after expanding.
                    if(updateServicePlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                }

                // Ends the spinner started by expandPlaylist, whether or not a list arrived.
                hideRefreshSpinner();
            } else if(!"com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163700.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163700.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch. The status string must name a PlaylistStatus
                // constant, since valueOf throws for any other name; only ERROR_EXPANDING acts, by
                // ending the spinner.
                String statusValue = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.STATUS");
                if(statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch(status) {
                        case ERROR_EXPANDING: {
                            hideRefreshSpinner();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Turns the playback service's broadcasts into UI updates for the controls, title and rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every player broadcast is dropped unless the service's list is currentPlaylist
            // (matches).
            if(!isCurrentPlaylistPlaying()) return;

            if("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.STATE_CHANGED".equals(action)) {
                // Every state change also resyncs cache entries, whose playing, streaming and
                // paused marks follow the player.
                syncCache();
                String stateText = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.STATE");
                intent.getIntExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.PLAYER_TYPE", 0);
                // STATE must name a PlaybackState constant; valueOf throws for a name that matches
                // none.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateText);

                switch(newState) {
                    // Preparing shows the pause button, stops the blink and resets the bar and
                    // time to 0:00 while the new track loads.
                    case Preparing: {
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);

                        if(blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        // The seek bar may have been dropped by onStop, so it is found again
                        // before resetting.
                        if(seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayButtons(false);

                        if(blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is cleared only when it is not already the no_track
                        // placeholder.
                        if(statusText != null && !statusText.equals(Audio163700.this.getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }
                    case Playing: {
                        // updateSeekBar resets max and position and restarts the once-a-second
                        // progressUpdater.
                        updateSeekBar();
                        updatePlayButtons(true);

                        if(blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }
                    // Paused shows play and starts the blinking time label, which the other states
                    // stop again.
                    case Paused: {
                        updatePlayButtons(false);

                        if(blinkTimer != null) {
                            blinkTimer.start();
                        }

                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Rows redraw after each state change so their play marks follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    // The position is in the same units as the seek bar maximum set from
                    // getDuration.
                    int position = intent.getIntExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newNowPlaying = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track string. While the player is stopped, a title that
                // is not the placeholder is blanked instead of showing the new text.
                if(newNowPlaying == null || newNowPlaying.length() == 0) {
                    newNowPlaying = Audio163700.this.getString(R.string.no_track);
                } else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if(statusText != null && !statusText.equals(Audio163700.this.getString(R.string.no_track))) {
                        newNowPlaying = "";
                    }
                }

                setTrackTitle(newNowPlaying);
            } else if("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.TRACK_CHANGED".equals(action)) {
            } else if("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    // An error message replaces the title; a broadcast without a message changes
                    // nothing.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the cache service's LOADED broadcast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The saved cache index has been loaded.
            syncCache();
        }
    }

    /**
     * Starts a cache sync pass. While one runs, no second one starts: one more follows when it ends.
     */
    void syncCache() {
        if(cacheSyncTask != null) {
            cacheSyncPending = true;
        } else if(cacheService != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * One background pass that reconciles cache entries with the playlist and the player; its
     * result says whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio163700 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean)result;

            // The slot is freed before the pending check so that syncCache can start the follow-up
            // pass instead of only raising the flag again.
            activity.cacheSyncTask = null;
            if(activity.cacheSyncPending) {
                activity.cacheSyncPending = false;
                activity.syncCache();
            }

            // Rows redraw only when the pass changed an entry and was not cancelled.
            if(!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean modified = false;
            // Takes local copies of the playlist and the service once, so the whole pass works on
            // the same pair even if the fields change meanwhile.
            Playlist playlist = activity.currentPlaylist;
            AudioService audioService = activity.audioService;

            if(playlist != null && activity.cacheService != null) {
                // With persisted cache disabled, cachedFileExists is false for every item, so each
                // cached flag is cleared in the loops below.
                boolean persistedCache = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if(audioService != null) {
                    boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    // For another list no item can be current, so an empty item is compared
                    // instead and isCurrentItem stays false.
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();

                    for(int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if(item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            boolean cacheItemExists = activity.cacheService.contains(url);

                            if(cacheItemExists) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if(cacheItem.cached) {
                                    boolean cachedFileExists = persistedCache && activity.isCachedFile(url);
                                    if(!cachedFileExists) {
                                        activity.cacheService.setCached(url, false);
                                        modified = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Auto download fetches queued entries only for downloadable,
                                // non-live items, using the same arguments as the menu's plain
                                // download.
                                if(autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if(cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if(!isCurrentPlaylist || !isCurrentItem) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }

                            // The current item's state is written from the player even when it had
                            // no cache entry; a stopped player writes nothing for it.
                            if(isCurrentPlaylist && isCurrentItem) {
                                if(audioService.isPlaying()) {
                                    if(audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        modified = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        modified = true;
                                    }
                                } else if(audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the cached-file flags are checked.
                    int trackCount = playlist.size();
                    for(int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if(item != null) {
                            String url = item.uri;
                            boolean cacheItemExists = activity.cacheService.contains(url);
                            if(cacheItemExists) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if(cacheItem.cached) {
                                    boolean cachedFileExists = persistedCache && activity.isCachedFile(url);
                                    if(!cachedFileExists) {
                                        activity.cacheService.setCached(url, false);
                                        modified = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(modified);
        }
    }

    /**
     * statusText is stored even when the view is missing, so it is still saved with the instance
     * state and used by the stopped-player checks.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if(trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Puts a list carrying the name, source, modes and class name into the manager's static slot,
     * then asks the manager to expand it from the four track resource arrays and save the result.
     * PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING follows, and the spinner shown here stays
     * until one of them arrives.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163700.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio163700_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio163700/playlist_634957_647135_163700";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = this.getClass().getName();
        Audio163700_PlaylistManager.setCurrentPlaylist(builder.build());

        serviceIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio163700_track_files);
        serviceIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio163700_track_titles);
        serviceIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio163700_track_descriptions);
        serviceIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio163700_track_types);
        serviceIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME",
                "Audio163700_playlist.json");
        serviceIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        this.startService(serviceIntent);

        showRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and otherwise swaps its list, then scrolls to the row saved
     * by saveListPosition, may start track 0 on a fresh start, and resyncs cache entries.
     */
    private void refreshList() {
        if(recyclerView != null) {
            if(recyclerView.getAdapter() == null) {
                // The adapter is given the activity as context and as its click and context menu
                // listeners, plus the row layout.
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio163700));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(currentPlaylist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                int listIndex = prefs.getInt(PREF_LIST_INDEX_KEY, 0);
                if(layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Same rule as onServiceConnected: whichever sees both the playlist and the service
            // first does the initial play, and clearing the flag keeps it to once.
            if(needsInitialLoad && currentPlaylist != null && audioService != null) {
                boolean isSameAsAutoStartPlaylist = currentPlaylist.matches(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !isSameAsAutoStartPlaylist)) {
                    playTrack(0);
                }

                needsInitialLoad = false;
            }
            syncCache();
        }
    }

    /**
     * The REPEAT_MODE preference wins, defaulting to OFF when unset; the playlist, service and OFF
     * fallbacks are reached only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if(mode == null) {
            if(currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            } else if(audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * The PLAYLIST_MODE preference wins, defaulting to SEQUENTIAL when unset; the playlist,
     * service and SEQUENTIAL fallbacks are reached only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if(mode == null) {
            if(currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else if(audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio163700_activity_title);
    }

    /**
     * Writes to the activity's own preferences, not to PREFS_NAME. NO_POSITION, as when no row is
     * fully visible or the list is empty, is stored as 0. The playback state name and current
     * index are saved too when a playlist exists.
     */
    private void saveListPosition() {
        if(layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(pos == RecyclerView.NO_POSITION) pos = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt(PREF_LIST_INDEX_KEY, pos);

                    if(currentPlaylist != null) {
                        editor.putString(PREF_PLAYER_STATE_KEY, currentPlaylist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK_KEY, currentPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Below API 23 there is no write-settings grant, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * A missing telephony service counts as available; only PHONE_TYPE_NONE rules out ringtones,
     * in the context menu and in setSound.
     */
    private boolean isPhoneAvailable() {
        final TelephonyManager phoneManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return phoneManager == null || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before the menu exists the request is only remembered; onCreateOptionsMenu replays it once
     * refreshItem is set.
     */
    private void showRefreshSpinner() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    private void hideRefreshSpinner() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshPending = false;
    }

    /**
     * Final step after the permissions. It needs mounted external storage, a playlist and a valid
     * position, refuses live streams and, for ringtones, devices without a phone, then hands the
     * item, the playlist folder and the type to SetRingtoneService. Each refusal shows its own
     * long toast.
     */
    private void setSound(int position, int type) {
        String state = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state)) {
            if(currentPlaylist != null) {
                AudioItem item = currentPlaylist.isValidIndex(position) ? currentPlaylist.getItem(position) : null;
                if(item != null) {
                    if(item.source.isLive()) {
                        Toast.makeText(Audio163700.this, Audio163700.this.getString(R.string.unable_to_set_live_stream, Audio163700.this.getSoundName(type)), Toast.LENGTH_LONG).show();
                    } else if(!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio163700.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Audio163700.this, SetRingtoneService.class);
                        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.RINGTONE_TYPE", type);
                        Audio163700.this.startService(intent);
                    }
                } else {
                    Toast.makeText(Audio163700.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio163700.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio163700.this, Audio163700.this.getString(R.string.unable_to_set_no_external_storage, Audio163700.this.getSoundName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any type other than ringtone, notification or alarm throws IllegalArgumentException, so
     * callers pass only those three.
     */
    private String getSoundName(int type) {
        String name = "";

        switch(type) {
            case RingtoneManager.TYPE_RINGTONE: {
                name = Audio163700.this.getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = Audio163700.this.getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                name = Audio163700.this.getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return name;
    }

    /**
     * An rgb of -1 means no swatch: the controls keep their background, but the colours are still
     * reapplied from textColorId.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int textColorId) {
        if(rgb != -1) {
            toolbarColor = rgb;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if(musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColorId);
    }

    /**
     * Finds the seek bar again on each call, since onStop drops it. The bar is enabled only while
     * the service holds currentPlaylist; then max is the duration, position and total time are
     * shown, and a playing service schedules progressUpdater one second out.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if(seekBar != null) {
            if(audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if(audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // A null title view, as after playTrack or onStop, means the title is
                    // refreshed from the service as well.
                    if(trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();
                    // A position of -1 shows the bar at 0 and the time as 0:00; a duration of -1
                    // likewise shows 0:00 as the total.
                    if(currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int trackDuration = audioService.getDuration();
                    if(trackDuration != -1) {
                        setTotalTime(TimeFormatter.format(trackDuration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek the player, and only while it holds currentPlaylist; the
                // time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser && audioService != null) {
                            if(isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void setTotalTime(String totalTime) {
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if(totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Marks the row current, then, when the adapter has an item at index and the service is known,
     * hands the list to the service with auto start off and sends the play action with
     * TRACK_INDEX. With no service bound yet only the row is marked.
     */
    private void playTrack(int index) {
        if(currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audio = adapter != null ? adapter.getItem(index) : null;
        if(audio != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // Dropping the title view makes updateSeekBar refresh the title from the service.
            trackTitleView = null;
            // A service not yet bound is bound with the same play intent, and the seek bar then
            // updates from onServiceConnected.
            if(!serviceBound) {
                serviceBinding = true;
                this.bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String currentTime) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if(currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Re-posts itself every 1000 ms while the service plays and stops rescheduling as soon as it
     * does not; a position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if(currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        return isMarketResponding();
    }

    private boolean isMarketResponding() {
        return appChecker.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * requestCode is the type passed by setSoundWithPermission. A grant sets the sound at
     * pendingIndex; a denial or an empty result array does nothing. The pending pair is cleared
     * afterwards in every case, including codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case PERMISSIONS_REQUEST_RINGTONE: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case PERMISSIONS_REQUEST_NOTIFICATION: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case PERMISSIONS_REQUEST_ALARM: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Return from the write-settings screen: if writing is now allowed and a request is pending,
     * the storage permission step runs next; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if(canWriteSettings()) {
                if(pendingType != -1 && pendingIndex != -1) {
                    setSoundWithPermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Wires the controls and the list, restores the saved state, then either asks the manager for
     * the playlist or builds it from resources directly, and finally applies the theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio163700_activity_title);

        boolean restoringTrackInfo = false;

        final ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if(musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout with its own id instead of giving it the stub's.
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflated = musicControlsStub.inflate();
            if(inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // A fixed size tells the RecyclerView that adapter changes never change its own size, so
        // it skips relayout of itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(appNameId == -1) {
            appNameId = AppNames.getDefaultId(this);
        }

        // Restoring: a pending item or an open info dialog means the track info is being rebuilt,
        // which changes the load age below.
        if(savedInstanceState != null) {
            showingTrackInfo            = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml                 = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
            gettingTrackInfoItem        = (AudioItem)savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            restoringTrackInfo          = gettingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle              = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum              = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist             = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear               = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast          = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription        = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY            = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText                  = savedInstanceState.getString(KEY_STATUS_TEXT);
            if(statusText != null) {
                setTrackTitle(statusText);
            }

            refreshPending              = savedInstanceState.getBoolean(KEY_REFRESH_PENDING);
            needRefreshAction           = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable          = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        // Only a fresh start may auto-play track 0.
        needsInitialLoad = savedInstanceState == null;
        // While the manager is already loading, its broadcast will deliver the list; otherwise a
        // load or a direct build starts here.
        if(!Audio163700_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio163700_track_types, R.array.Audio163700_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                // Loads with a one-day maximum age, 86400000 ms, or with 0 while track info is
                // shown or being restored.
                loadPlaylistService(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio163700/playlist_634957_647135_163700";
                Playlist.PlaylistExpander tracksBuilder = builder.withResources(this,
                        R.array.Audio163700_track_files,
                        R.array.Audio163700_track_titles,
                        R.array.Audio163700_track_descriptions,
                        R.array.Audio163700_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.className = this.getClass().getName();
                currentPlaylist = tracksBuilder.build();
                refreshList();
            }
        } else {
            // On a fresh start the expandable flag and the refresh action are recomputed, since no
            // saved state holds them.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio163700_track_types, R.array.Audio163700_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already under way shows the spinner, which its broadcast later ends.
            if(Audio163700_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            lastRotation = display.getRotation();
        }

        // -1 derives the colours from the toolbar theme until a swatch arrives through
        // onToolbarSwatchReady.
        applyThemeColors(-1);
    }

    /**
     * Binds the playback and cache services and registers the four receivers, each guarded so a
     * repeated start does not bind or register twice; onStop undoes all of it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if(!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.PLAYER_TYPE", 0);
            this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if(!cacheBound) {
            // cacheBound takes the result of bindService itself, before any connection arrives.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.STATE_CHANGED");
            filter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.POSITION_CHANGED");
            filter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.TRACK_CHANGED");
            filter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                this.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if(setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                this.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if(audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.broadcast.LOADED");
            filter.addCategory("android.intent.category.DEFAULT");
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            this.registerReceiver(audioCacheServiceReceiver, filter);
        }

        if(playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163700.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163700.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163700.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163700.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                this.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the seek bar in line with a service that may already be bound.
        updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The list position and playback state are saved on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * For an expandable playlist the manager's stored status is read again: EXPANDED re-expands
     * from resources, SAVED reloads with a one-day maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if(playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio163700_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                loadPlaylistService(86400000L);
            }
        }
    }

    /**
     * Saves the list unless a save is already running, cancels the sync pass, unbinds both
     * services, unregisters the receivers, shows the time label and drops cached views for the
     * next start.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if(playlistExpandable && !Audio163700_PlaylistManager.isSaving(this)) {
            savePlaylistService();
        }

        // Cancelling and freeing the slot lets the next syncCache start a fresh pass after a
        // restart.
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if(serviceBound || serviceBinding) {
            this.unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if(cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if(audioServiceReceiver != null) {
            this.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null) {
            this.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null) {
            this.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if(audioCacheServiceReceiver != null) {
            this.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if(blinkTimer != null) {
            blinkTimer.stop();
            if(currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    /**
     * Cancels a fetch still running and drops the item and the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        gettingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * The dialog's scroll offset is read live from its scroll view only while the dialog is shown;
     * otherwise no offset is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(gettingTrackInfoItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, gettingTrackInfoItem);
        }

        outState.putString(KEY_LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        if(showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if(sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(KEY_REFRESH_PENDING, refreshPending);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Checks the submenu entries that match the stored modes; any shuffle mode other than
     * SEQUENTIAL checks the "on" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleModeMenuItem != null) {
            SubMenu shuffleMenu = shuffleModeMenuItem.getSubMenu();
            if(shuffleMenu != null) {
                int selectedId;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    selectedId = R.id.shuffle_mode_off;
                } else {
                    selectedId = R.id.shuffle_mode_on;
                }

                MenuItem selectedItem = shuffleMenu.findItem(selectedId);
                if(selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if(repeatModeMenuItem != null) {
            SubMenu repeatMenu = repeatModeMenuItem.getSubMenu();
            if(repeatMenu != null) {
                int selectedId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode) {
                    case OFF: {
                        selectedId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        selectedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        selectedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        selectedId = R.id.repeat_mode_off;
                        break;
                    }
                }

                MenuItem selectedItem = repeatMenu.findItem(selectedId);
                if(selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The refresh item exists only when needRefreshAction is set; a spinner request made earlier
     * is replayed once the item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if(shareInMenu) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if(shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if(refreshPending) {
                showRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean actionHandled = false;

        switch(item.getItemId()) {
            case R.id.goto_current_track: {
                // This entry only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                actionHandled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved before expansion replaces the list, so refreshList
                // can scroll back to it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                actionHandled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // The repeat entries need a playlist; without one they are passed on to super.
            case R.id.repeat_mode_all: {
                if(currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    actionHandled = true;
                }

                break;
            }
            case R.id.repeat_mode_single: {
                if(currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    actionHandled = true;
                }

                break;
            }
            case R.id.repeat_mode_off: {
                if(currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    actionHandled = true;
                }

                break;
            }
            // Prefers the service's now-playing text plus its current item's URI, then the
            // playlist's current item through getNowPlayingText, then listening_to with the app
            // name. Example: service text "Song" and URI u give the listening_to string around
            // "Song", then a space and u.
            case R.id.share: {
                String nowPlaying = "";

                if(audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 && !title.equals(Audio163700.this.getString(R.string.no_track))) {
                        nowPlaying  = Audio163700.this.getString(R.string.listening_to, title);
                    }

                    AudioItem currentAudio = audioService.getCurrentItem();
                    if(currentAudio != null && currentAudio.hasUri()) {
                        if(nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }

                        nowPlaying += currentAudio.uri;
                    }
                } else if(currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    nowPlaying = getNowPlayingText(currentPlaylist.getCurrentItem());
                }

                if(nowPlaying.length() == 0) {
                    nowPlaying = Audio163700.this.getString(R.string.listening_to, AppNames.getName(this, appNameId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                actionHandled = true;
                break;
            }
            case R.id.stop: {
                // Stop is sent even if the service is playing another list.
                if(audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }

                actionHandled = true;
                break;
            }
            default: {
                break;
            }
        }

        return actionHandled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if(position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's item id is the row position and its group id the action, which
     * onContextItemSelected reads back. Entries appear only for a valid position; the track info
     * entry needs a non-null item and the ringtone entry a device with a phone.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, final int position) {
        if(currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_FILE, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(ringtoneEnabled && isPhoneAvailable()) {
                menu.add(GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if(notificationEnabled) {
                menu.add(GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if(alarmEnabled) {
                menu.add(GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if(shareEnabled) {
                menu.add(GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
            CacheMenu.addEntries(menu, position, item, cacheService);
        }
    }

    /**
     * The item id is the row position; -1 or an unknown group leaves actionHandled false and
     * passes the item to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean actionHandled = false;
        int position = item.getItemId();

        if(position != -1) {
            actionHandled = true;

            switch(item.getGroupId()) {
                // The sound entries check the write-settings grant first and the storage
                // permission second; the PERMISSIONS_REQUEST code carries the sound type through
                // both round trips.
                case GROUP_RINGTONE: {
                    if(ringtoneEnabled) {
                        if(canWriteSettings()) {
                            setSoundWithPermission(PERMISSIONS_REQUEST_RINGTONE, position);
                        } else {
                            requestWriteSettings(PERMISSIONS_REQUEST_RINGTONE, position);
                        }
                    }

                    break;
                }
                case GROUP_NOTIFICATION: {
                    if(notificationEnabled) {
                        if(canWriteSettings()) {
                            setSoundWithPermission(PERMISSIONS_REQUEST_NOTIFICATION, position);
                        } else {
                            requestWriteSettings(PERMISSIONS_REQUEST_NOTIFICATION, position);
                        }
                    }

                    break;
                }
                case GROUP_ALARM: {
                    if(alarmEnabled) {
                        if(canWriteSettings()) {
                            setSoundWithPermission(PERMISSIONS_REQUEST_ALARM, position);
                        } else {
                            requestWriteSettings(PERMISSIONS_REQUEST_ALARM, position);
                        }
                    }

                    break;
                }
                case GROUP_SHARE: {
                    if(shareEnabled) {
                        Intent sendIntent = null;
                        String nowPlaying = "";

                        // Shares the row's text from getNowPlayingText, or listening_to with the
                        // app name when the row has neither title nor URI; a missing item or
                        // playlist shows a toast instead.
                        if(currentPlaylist != null) {
                            AudioItem audio = currentPlaylist.getItem(position);
                            if(audio != null) {
                                nowPlaying = getNowPlayingText(audio);
                                if(nowPlaying.length() == 0) {
                                    nowPlaying = Audio163700.this.getString(R.string.listening_to, AppNames.getName(Audio163700.this, appNameId));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }

                    break;
                }
                case GROUP_FILE: {
                    if(currentPlaylist != null) {
                        AudioItem selectedItem = currentPlaylist.getItem(position);
                        if(selectedItem != null) {
                            selectedItem.source.isLive();
                            // The progress dialog's onPrepareDialog starts the metadata fetch for
                            // gettingTrackInfoItem.
                            gettingTrackInfoItem = selectedItem;
                            showDialog(DIALOG_TRACK_PROGRESS);
                        }
                    }
                    break;
                }
                // Uses the bound cache service when present, otherwise starts it with a DOWNLOAD
                // intent; AUTOPLAY is true here and false for the plain download below. Live and
                // non-downloadable items are skipped.
                case GROUP_CACHE_TRACK: {
                    if(currentPlaylist != null) {
                        AudioItem audio = currentPlaylist.getItem(position);
                        if(audio != null && audio.isDownloadable() && !audio.source.isLive()) {
                            if(cacheService != null) {
                                cacheService.download(audio.uri, false, true);
                            } else {
                                Intent serviceIntent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.FROM_URI", audio.uri);
                                serviceIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.AUTOPLAY", true);
                                this.startService(serviceIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }

                    break;
                }
                case GROUP_DOWNLOAD_TRACK: {
                    if(currentPlaylist != null) {
                        AudioItem audio = currentPlaylist.getItem(position);
                        if(audio != null && audio.isDownloadable() && !audio.source.isLive()) {
                            if(cacheService != null) {
                                cacheService.download(audio.uri, false, false);
                            } else {
                                Intent serviceIntent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.FROM_URI", audio.uri);
                                serviceIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.AUTOPLAY", false);
                                this.startService(serviceIntent);
                            }
                        }
                    }

                    break;
                }
                case GROUP_CANCEL_DOWNLOAD: {
                    if(currentPlaylist != null && cacheService != null) {
                        AudioItem audio = currentPlaylist.getItem(position);
                        if(audio != null) {
                            cacheService.cancelDownload(audio.uri);
                        }
                    }
                    break;
                }
                case GROUP_RESUME: {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case GROUP_PLAY: {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only on the row the service is currently on, in this list.
                case GROUP_PAUSE: {
                    if(audioService != null && currentPlaylist != null
                            && currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                }
                case GROUP_STOP: {
                    if(audioService != null && currentPlaylist != null
                            && currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                }
                // On the current row the player seeks to 0 and the cached position is reset; on
                // other rows only the cached position is reset, which needs the cache service.
                // Rows redraw only after a change.
                case GROUP_RESET_TRACK: {
                    if(audioService != null && currentPlaylist != null) {
                        boolean modified;

                        if(currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);

                            if(cacheService != null) {
                                cacheService.setPosition(currentPlaylist.getUri(position), 0);
                            }

                            modified = true;
                        } else if(cacheService != null) {
                            cacheService.setPosition(currentPlaylist.getUri(position), 0);
                            modified = true;
                        } else {
                            modified = false;
                        }

                        if(modified) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }
                // Deletes the row's stored file, through the bound cache service or, without one,
                // with a DELETE intent.
                case GROUP_DELETE_OFFLINE_TRACK: {
                    if(currentPlaylist != null) {
                        AudioItem audio = currentPlaylist.getItem(position);
                        if(audio != null) {
                            if(cacheService != null) {
                                cacheService.deleteFile(audio.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.FROM_URI", audio.uri);
                                this.startService(serviceIntent);
                            }
                        }
                    }

                    break;
                }
                default: {
                    actionHandled = false;
                    break;
                }
            }
        }

        return actionHandled ? true : super.onContextItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if(view != null) {
            switch(view.getId()) {
                // Play starts at currentPlaylist's current index, or at 0 without a playlist, and
                // hands the list to the service first.
                case R.id.play: {
                    if(audioService != null) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = 0;
                        if(currentPlaylist != null) {
                            trackIndex = currentPlaylist.getCurrentIndex();
                        }

                        serviceIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.TRACK_INDEX", trackIndex);
                        serviceIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.PLAYER_TYPE", 0);
                        startService(serviceIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }

                    break;
                }
                case R.id.pause: {
                    if(audioService != null) {
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                }
                case R.id.stop: {
                    if(audioService != null) {
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                }
                case R.id.prev: {
                    // When the service is not on this list, prev and next only move the local
                    // cursor and redraw rows, without starting playback.
                    if(isCurrentPlaylistPlaying()) {
                        Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    } else {
                        if(currentPlaylist != null) {
                            currentPlaylist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }

                    break;
                }
                case R.id.next: {
                    if(isCurrentPlaylistPlaying()) {
                        Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    } else {
                        if(currentPlaylist != null) {
                            currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }

                    break;
                }
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, Audio163700.this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, Audio163700.this.getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode.
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch(repeatMode) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, Audio163700.this.getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, Audio163700.this.getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF, Audio163700.this.getString(R.string.repeat_is_off));
                            break;
                        }
                        default: {
                            break;
                        }
                    }

                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Builds the track info dialog around a freshly inflated trackInfoView, and an indeterminate
     * progress dialog whose cancel aborts the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch(id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(null)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK or cancel clear showingTrackInfo, so the dialog is not
                                // reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }
            case DIALOG_TRACK_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(Audio163700.this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel aborts a running fetch and drops its item; with no task running
                        // the dialog just closes.
                        if(metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_TRACK_PROGRESS);
                        }
                    }
                });

                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Runs on each showDialog. The track info case fills the sections from the trackInfo fields;
     * the progress case starts a metadata fetch chosen by the kind of item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if(id == DIALOG_TRACK_INFO) {
            final TextView titleText;
            final View artistHeading;
            final View artistLine;
            final TextView artistText;
            final View albumHeading;
            final View albumLine;
            final TextView albumText;
            final View yearHeading;
            final View yearLine;
            final TextView yearText;
            final View shoutcastHeading;
            final View shoutcastLine;
            final TextView shoutcastText;
            final View descriptionHeading;
            final View descriptionLine;
            final TextView descriptionText;

            // Each section shows its heading, divider and text together only for non-empty text,
            // and hides all three otherwise.
            if(showingTrackInfo && trackInfoView != null) {
                titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(Audio163700.this.getString(R.string.track_has_no_title));
                    }
                }

                artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                artistLine = trackInfoView.findViewById(R.id.artist_line);
                artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if(artistText != null) {
                        artistText.setText(trackInfoArtist);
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

                albumHeading = trackInfoView.findViewById(R.id.album_heading);
                albumLine = trackInfoView.findViewById(R.id.album_line);
                albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if(albumText != null) {
                        albumText.setText(trackInfoAlbum);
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

                yearHeading = trackInfoView.findViewById(R.id.year_heading);
                yearLine = trackInfoView.findViewById(R.id.year_line);
                yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if(yearText != null) {
                        yearText.setText(trackInfoYear);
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

                shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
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

                descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                descriptionLine = trackInfoView.findViewById(R.id.description_line);
                descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid out
                            // and the saved offset can be reached.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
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
        } else if(id == DIALOG_TRACK_PROGRESS) {
            final AudioItem getTrackInfoItem = gettingTrackInfoItem;
            if(getTrackInfoItem != null) {
                // Live items fetch metadata from their URI unless it equals lastBadHtml, in which
                // case the dialog opens at once with empty metadata.
                if(getTrackInfoItem.source.isLive()) {
                    if(isNewHtml(getTrackInfoItem.uri)) {
                        gettingTrackInfoItem = getTrackInfoItem;
                        HtmlMetadataTask.DownloadListener callback = new Audio163700$16(this, getTrackInfoItem);
                        HtmlMetadataTask htmlTask = new HtmlMetadataTask(callback);
                        metadataTask = htmlTask;
                        htmlTask.execute(new String[] { getTrackInfoItem.uri });
                    } else {
                        showTrackInfo(getTrackInfoItem, LoadedTrack.empty());
                    }
                } else {
                    gettingTrackInfoItem = getTrackInfoItem;
                    TrackInfoListener callback = new Audio163700$17(this, getTrackInfoItem);

                    // Packaged assets are opened by file descriptor; other items are read from
                    // their URI.
                    if(getTrackInfoItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        metadataTask = assetTask;

                        try {
                            String url = getTrackInfoItem.uri;
                            String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                            // The playlist folder is prefixed when set: folder "audio" and URI
                            // "a.mp3" give "audio/a.mp3", while a null or empty folder leaves the
                            // URI as it is.
                            String filename = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            // openFd throws IOException for a missing or compressed asset. The
                            // progress dialog is then removed and the title and description are shown.
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
                        } catch(IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            gettingTrackInfoItem = null;

                            if(handler != null) {
                                handler.post(new Audio163700$18(this, getTrackInfoItem));
                            }
                        }
                    } else {
                        FileMetadataTask fileTask = new FileMetadataTask(callback);
                        metadataTask = fileTask;
                        fileTask.execute(new String[] { getTrackInfoItem.uri });
                    }
                }
            } else if(handler != null) {
                handler.post(new Audio163700$19(this));
            }
        }
    }

    private static final int ROTATION_UNKNOWN   = -1;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_LAST_BAD7_HTML         = "LastBad7Html";
    private static final String KEY_TRACK_INFO_TITLE        = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM        = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST       = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR         = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST    = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION  = "TrackInfoDescription";
    private static final String KEY_SHOWING_TRACK_INFO  = "ShowingTrackInfo";
    private static final String KEY_REFRESH_PENDING     = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";

    /**
     * Named preferences file holding the shuffle and repeat mode names.
     */
    private static final String PREFS_NAME = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioActivity";
    /**
     * Keys in the activity's own preferences file, written by saveListPosition; the list index is
     * read back by refreshList.
     */
    private static final String PREF_LIST_INDEX_KEY = "listIndex";
    private static final String PREF_PLAYER_STATE_KEY = "playerState";
    private static final String PREF_CURRENT_TRACK_KEY = "currentTrack";

    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO  = 2;
    private static final int DIALOG_TRACK_PROGRESS = 3;
    /**
     * Context menu group ids naming the action, while the item id carries the row position; they
     * must stay distinct from each other, since onContextItemSelected dispatches on the group
     * alone.
     */
    private static final int GROUP_FILE         = 6;
    private static final int GROUP_RINGTONE     = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM        = 3;
    private static final int GROUP_SHARE        = 4;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_PLAY = 15;
    private static final int GROUP_RESUME = 14;
    private static final int GROUP_DELETE_OFFLINE_TRACK = 19;
    private static final int GROUP_DOWNLOAD_TRACK = 12;
    private static final int GROUP_CACHE_TRACK = 11;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_RESET_TRACK = 18;

    /**
     * Permission request codes that double as sound types in setSoundWithPermission and
     * onRequestPermissionsResult; ALARM is NOTIFICATION + 1, which is 3.
     */
    private static final int PERMISSIONS_REQUEST_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_ALARM = PERMISSIONS_REQUEST_NOTIFICATION + 1;
    /**
     * Request code for the write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
}
