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

public class Audio163723 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sRetryEnabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable passes this activity and a
     * fixed key to it.
     */
    private static AndromoActivity.AppChecker appChecker = new AndromoActivity.AppChecker();

    // Request codes for the storage permission, one per kind of system sound
    private static final int TYPE_RINGTONE = 1;
    private static final int TYPE_NOTIFICATION = 2;
    private static final int TYPE_ALARM = 3;
    /**
     * Request code for the system write-settings screen. It differs from the three sound request
     * codes, so onActivityResult can tell that the user is returning from that screen and resume
     * the pending system-sound request.
     */
    private static final int REQUEST_CHANGE_SETTINGS_PERMISSION = 50;

    /**
     * Ids for the managed dialog calls showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog. The wait dialog is shown first, and preparing it starts the metadata fetch;
     * showTrackInfo later removes the wait dialog and shows the info dialog with the collected
     * text.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAIT_TRACK_INFO = 3;

    // Context menu groups
    private static final int ACTION_CONTEXT_MENU_RINGTONE = 1;
    private static final int ACTION_CONTEXT_MENU_NOTIFICATION = 2;
    private static final int ACTION_CONTEXT_MENU_ALARM = 3;
    private static final int ACTION_CONTEXT_MENU_SHARE = 4;
    private static final int GROUP_CONTEXT_MENU_TRACK_INFO = 6;
    /**
     * These groups are handled in onContextItemSelected as well; onCreateContextMenu itself adds
     * only the track info group and the four action groups above.
     */
    private static final int GROUP_CONTEXT_MENU_STREAM = 11;
    private static final int GROUP_CONTEXT_MENU_DOWNLOAD = 12;
    private static final int GROUP_CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_CONTEXT_MENU_PLAYLIST = 14;
    private static final int GROUP_CONTEXT_MENU_PLAY_LIST_ITEM = 15;
    private static final int GROUP_CONTEXT_MENU_PAUSE_LIST_ITEM = 16;
    private static final int GROUP_CONTEXT_MENU_STOP_LIST_ITEM = 17;
    private static final int GROUP_CONTEXT_MENU_SEEK_TO_BEGINNING_LIST_ITEM = 18;
    private static final int GROUP_CONTEXT_MENU_DELETE_FILE = 19;

    /**
     * Extra keys shared with AudioService: the track index and player type go out on play and
     * start intents, while state, seek position, now-playing text and error message are read back
     * from the service's broadcasts in AudioServiceReceiver.
     */
    private static final String EXTRA_TRACK_INDEX = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.PLAYER_TYPE";
    private static final String EXTRA_STATE = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.ERROR_MESSAGE";
    /**
     * Extras of the intent that setSystemSound sends to SetRingtoneService: the item itself, the
     * playlist folder, and the RingtoneManager type.
     */
    private static final String EXTRA_AUDIO_ITEM = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_FOLDER = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Actions that AudioServiceReceiver is registered for in onStart; the receiver drops all of
     * them unless the service is currently playing this activity's playlist.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.ERROR";

    /**
     * Swatch colour from onToolbarSwatchReady, painted onto the music controls background; it
     * keeps its default of 0 until a swatch other than -1 arrives.
     */
    private int toolbarColor;

    /**
     * Last text passed to setTitleText, kept even when the title view is missing. It is saved and
     * restored with the instance state, and it is compared with R.string.no_track to decide
     * whether a stop should blank the title.
     */
    private String statusText;

    /**
     * Builds the share text for an item. Without a title, only the url (or nothing) is used. With
     * a title, any non-empty artist, album and year follow in brackets, separated by commas, and
     * then the url. For title "Song", artist "A", no album, year "2001" and a url, the text is
     * "Song (A, 2001) " followed by the url. A null item gives "". A non-empty result is passed
     * through R.string.listening_to.
     */
    private String getListeningText(AudioItem audioItem) {
        String text;
        if (audioItem != null) {
            text = audioItem.title;
            if ((text == null) || (text.length() == 0)) {
                text = audioItem.uri;
                if ((text != null) && (text.length() > 0))
                    text = audioItem.uri;
                else
                    text = "";
            } else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);

                if (haveArtist || haveAlbum || haveYear) {
                    text += " (";
                    if (haveArtist) {
                        text += artist;
                        if (haveAlbum)
                            text += ", " + album;
                        if (haveYear)
                            text += ", " + year;
                    } else if (haveAlbum) {
                        text += album;
                        if (haveYear)
                            text += ", " + year;
                    } else if (haveYear) {
                        text += year;
                    }
                    text += ")";
                }

                // The url goes last, after a single space, and only when hasUri says there is one;
                // without a url the text ends at the closing bracket or at the bare title.
                if (audioItem.hasUri()) {
                    if (text.length() > 0)
                        text += " ";
                    text += audioItem.uri;
                }
            }
        } else {
            text = "";
        }

        // An empty text stays empty rather than being wrapped, so the share paths can tell that
        // nothing was found and use the app name instead.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Makes sure storage may be written before setting the given item as a system sound
     *
     * @param type     kind of system sound, also used as permission request code
     * @param position position of the item in <code>playlist</code>
     */
    private void ensureStoragePermission(int type, int position) {
        // The request is stored before any prompt because the dialog callback,
        // onRequestPermissionsResult and onActivityResult run later and read these fields, not the
        // parameters. Every outcome resets both fields to -1.
        pendingType = type;
        pendingPosition = position;
        if (PackageManager.PERMISSION_GRANTED != android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // When the platform asks for a rationale, a yes/no dialog comes first. Yes requests
            // the permission with pendingType as the request code; no, any other button, or
            // cancelling the dialog drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio163723.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                // The request code is the local type (1, 2 or 3), so onRequestPermissionsResult
                // knows which kind of sound to set; the position is taken from pendingPosition
                // when the answer arrives.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // With the permission already granted, the local type is mapped to its RingtoneManager
            // constant and the sound is set at once. A type outside 1 to 3 sets nothing but still
            // clears the pending request.
            switch (type) {
                case TYPE_RINGTONE:
                    setSystemSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case TYPE_NOTIFICATION:
                    setSystemSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case TYPE_ALARM:
                    setSystemSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age
     * in milliseconds. The answer comes as a broadcast: PLAYLIST_LOADED swaps the playlist in, and
     * PLAYLIST_NOT_LOADED makes the receiver call expandPlaylist. The file name must match the one
     * used by savePlaylist and expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        final String ACTION_LOAD = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163723.PlaylistManager.action.LOAD";
        final String EXTRA_FILENAME = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME";
        final String EXTRA_MAX_AGE_MILLISECS = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.MAX_AGE_MILLISECS";

        Intent intent = new Intent(ACTION_LOAD,
                null,
                this,
                Audio163723_PlaylistManager.class);
        // The same file name that savePlaylist and expandPlaylist use, so a load reads what the
        // last save or expansion wrote.
        intent.putExtra(EXTRA_FILENAME, "Audio163723_playlist.json");
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Content of the track info dialog. showTrackInfo fills these fields, onPrepareDialog copies
     * them into the views, and onSaveInstanceState and onCreate carry them across recreation.
     * trackInfoScrollY is the description scroll offset that is restored after layout.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;

    /**
     * Item whose metadata is being fetched; it is non-null only while the wait dialog is pending.
     * It is saved as "GettingTrackInfo", so after recreation onCreate counts the dialog as being
     * restored.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata fetch. It is cancelled when the wait dialog is cancelled and in onDestroy,
     * and cleared by showTrackInfo.
     */
    BaseMetadataTask metadataTask;
    /**
     * Url compared by differsFromLastBadHtml: when a live item's url equals it, onPrepareDialog
     * skips the HTML fetch and shows the info without a loaded track. Being volatile, a write from
     * another thread is seen by the next read here.
     */
    volatile String lastBadHtml;

    /**
     * Clears the fetch state first, so trackInfoItem is null from this point and
     * onSaveInstanceState no longer records a fetch in progress. The dialog work is posted to the
     * handler, so it runs on the main thread even when a background task calls this method.
     */
    void showTrackInfo(final AudioItem audioItem, final LoadedTrack loadedTrack) {
        metadataTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_WAIT_TRACK_INFO);
                    // The loaded track is compared with LoadedTrack.empty() by identity, not by
                    // content. Only a real loaded track adds the song title under the item title,
                    // separated by a blank line, and fills the stream status section.
                    if ((loadedTrack != null) && (loadedTrack != LoadedTrack.empty())) {
                        String newLine = System.getProperty("line.separator");
                        if (loadedTrack.getSongTitle().length() > 0)
                            trackInfoTitle = audioItem.title + newLine + newLine + loadedTrack.getSongTitle();
                        else
                            trackInfoTitle = audioItem.title;
                        // Five lines joined with the platform line separator: online or offline
                        // status, current and unique listeners, peak listeners, maximum listeners,
                        // and bitrate.
                        trackInfoShoutcast = (loadedTrack.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine +
                                getString(R.string.metadata_current_listeners, loadedTrack.currentListeners, loadedTrack.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, loadedTrack.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, loadedTrack.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, loadedTrack.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always emptied here, so onPrepareDialog hides
                    // those sections; only the title, stream status and description can show
                    // through this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A new dialog starts scrolled to the top. showingTrackInfo lets
                    // onPrepareDialog fill the views and makes onSaveInstanceState record the
                    // scroll position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    differsFromLastBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null url that differs from lastBadHtml. A null url gives false, so a
     * live item without a url skips the HTML fetch and its info is shown at once.
     */
    private boolean differsFromLastBadHtml(String url) {
        return (url != null) && (!url.equals(lastBadHtml));
    }

    /**
     * Index used with AppNames for the share fallback text. It stays -1 until onCreate replaces it
     * with AppNames.getDefaultId.
     */
    int appIndex = -1;
    /**
     * A pending system-sound request: a local type from 1 to 3 and a playlist position, or -1 for
     * each when nothing is pending.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;

    /**
     * Read again in each onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created on first use and reused by showToast, so quick mode toggles change the text of a
     * single toast instead of creating a new one each time.
     */
    private Toast toast = null;
    /**
     * White with its alpha byte lowered to 0xDF. Both colours keep this value until applyColors
     * derives them from the toolbar theme or the swatch text colour.
     */
    private int activeColor = Color.WHITE & 0xDFFFFFFF;
    private int inactiveColor = Color.WHITE & 0xDFFFFFFF;

    /**
     * bindRequested is set as soon as bindService is called, before the connection callback
     * arrives, so onStart does not bind a second time in between. onStop unbinds when either flag
     * is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;

    /**
     * These flags gate both adding the context menu entries and handling them; this class sets
     * each of them to true and never changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;

    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Phase of the paused-time blink; it flips on each blink tick.
     */
    private boolean blinkVisible = false;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * True only on a fresh launch, when savedInstanceState is null. It is consumed once, by
     * refreshList or onServiceConnected, whichever has both the playlist and the service first.
     */
    private boolean autoStart;
    /**
     * True while the track info dialog is meant to be visible. OK and cancel clear it, and it is
     * saved across recreation.
     */
    boolean showingTrackInfo;

    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies the current phase and then flips it, so the view alternates
            // between visible and invisible. Whoever stops the timer forces the view visible
            // afterwards, because the timer may stop during the hidden phase.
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
     * Created when the activity object is built, on the main thread, so the Runnables posted to it
     * can change views.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service once per second. It reschedules itself only while the service reports
     * playing, so the loop ends on its own after a pause or stop, and updateSeekBar or a Playing
     * broadcast starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    // A position of -1 means the service has none yet; the time label then shows
                    // 0:00.
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks the view up once and keeps it; a layout without the view leaves the call without
     * effect.
     */
    private void setTotalTime(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    private void setCurrentTime(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    /**
     * Shows pause only when the service is playing and its playlist matches this one, and shows
     * play otherwise. Exactly one of the two buttons is visible afterwards, whichever the state.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Moves the local current index first, then starts playback only when the adapter has an item
     * at that position and the service is connected; otherwise only the highlighted index changes.
     * The service receives this playlist and a play intent carrying the position.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        // recyclerView must already be set, as onCreate does; the item comes from the adapter's
        // own list rather than from playlist.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? ((PlaylistAdapter) adapter).getItem(position) : null;

        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, position);
            startService(intent);

            // Clearing the cached title view makes updateSeekBar call setTitleText with the new
            // now-playing text, because it sets the title only when titleView is null.
            titleView = null;

            // audioService stays set after onServiceDisconnected, so a lost connection reaches
            // this branch and is rebound with the play intent; otherwise the seek bar is refreshed
            // at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Lower-cases the literal and appends the suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Label shown in the toasts of setSystemSound. Any type other than the three RingtoneManager
     * constants throws, and setSystemSound is only called with those three.
     */
    private String getTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Set given item in <code>playlist</code> as default for phone calls, messages or alarms
     * <p>
     * Valid types are <code>RingtoneManager.TYPE_RINGTONE</code>,
     * <code>RingtoneManager.TYPE_NOTIFICATION</code> or <code>RingtoneManager.TYPE_ALARM</code>.
     * </p>
     *
     * @param type     type of ringtone
     * @param position position in <code>playlist</code>
     */
    private void setSystemSound(int position, int type) {
        // Checks run in order: external storage mounted, playlist present, valid position, not a
        // live stream, and a phone radio when setting a ringtone. Each failed check shows a toast
        // and stops. Note the parameter order (position, type), the reverse of
        // ensureStoragePermission.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    // A live stream cannot become a system sound; the toast names the kind of
                    // sound that was refused.
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneRadio() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService does the actual work with the item, the playlist
                        // folder and the type, and replies with a RINGTONE_SET or ERROR broadcast,
                        // to which SetRingtoneReceiver is registered.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(EXTRA_AUDIO_ITEM, audioItem);
                        intent.putExtra(EXTRA_FOLDER, playlist.folder);
                        intent.putExtra(EXTRA_RINGTONE_TYPE, type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handle user interaction with items in the playlist
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; RecyclerView reports -1 when a row no longer has a
        // position.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int position) {
        // An invalid position builds an empty menu. A null item gets the generic header and no
        // track info entry, but can still offer the sound, share and cache entries, which later
        // handlers check for a null item.
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(GROUP_CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices with a phone radio, matching the
            // refusal in setSystemSound.
            if (ringtoneEnabled && hasPhoneRadio())
                contextMenu.add(ACTION_CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                contextMenu.add(ACTION_CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                contextMenu.add(ACTION_CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                contextMenu.add(ACTION_CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            CacheMenu.addEntries(contextMenu, position, audioItem, cacheService);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Consumed by default; only unknown groups and a position of -1 are passed to the
        // superclass, whose answer is returned.
        boolean consume = true;
        int position = menuItem.getItemId();
        if (position != -1) {
            switch (menuItem.getGroupId()) {
                case ACTION_CONTEXT_MENU_RINGTONE:
                    // Each sound type first needs the write-settings permission (needed from
                    // Android M on) and then the storage permission. When write-settings is
                    // missing, the request is parked and resumed by onActivityResult.
                    if (ringtoneEnabled) {
                        if (canWriteSettings())
                            ensureStoragePermission(TYPE_RINGTONE, position);
                        else
                            requestWriteSettingsPermission(TYPE_RINGTONE, position);
                    }
                    break;

                case ACTION_CONTEXT_MENU_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings())
                            ensureStoragePermission(TYPE_NOTIFICATION, position);
                        else
                            requestWriteSettingsPermission(TYPE_NOTIFICATION, position);

                    }
                    break;

                case ACTION_CONTEXT_MENU_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings())
                            ensureStoragePermission(TYPE_ALARM, position);
                        else
                            requestWriteSettingsPermission(TYPE_ALARM, position);
                    }
                    break;

                case ACTION_CONTEXT_MENU_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // When the item gives no text, the share falls back to the
                                // listening-to string with the app name; the share sheet opens
                                // only when an intent was built.
                                String text = getListeningText(audioItem);
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to,
                                            AppNames.getName(Audio163723.this, appIndex));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(Audio163723.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio163723.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                            startActivity(intent);
                    }
                    break;

                case GROUP_CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            // The item is stored before the wait dialog is shown, because
                            // onPrepareDialog reads trackInfoItem to choose and start the metadata
                            // fetch.
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_WAIT_TRACK_INFO);
                        }
                    }
                    break;

                case GROUP_CONTEXT_MENU_PLAYLIST:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case GROUP_CONTEXT_MENU_PLAY_LIST_ITEM:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case GROUP_CONTEXT_MENU_PAUSE_LIST_ITEM:
                    // Pause and stop act only on the row the service is currently playing from
                    // this playlist; on other rows they do nothing.
                    if ((audioService != null) && (playlist != null) &&
                            (playlist.matches(audioService.getPlaylist())) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                    break;

                case GROUP_CONTEXT_MENU_STOP_LIST_ITEM:
                    if ((audioService != null) && (playlist != null) &&
                            (playlist.matches(audioService.getPlaylist())) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                    break;

                case GROUP_CONTEXT_MENU_SEEK_TO_BEGINNING_LIST_ITEM:
                    // On the playing row the service seeks to 0 and the cached position is reset
                    // too; on any other row only the cached position is reset, which needs the
                    // cache service to be bound. The rows are redrawn only when something changed.
                    if ((audioService != null) && (playlist != null)) {
                        boolean updateAdapter = false;
                        if ((playlist.matches(audioService.getPlaylist())) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setPosition(playlist.getUri(position), 0);
                            updateAdapter = true;
                        } else if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(position), 0);
                            updateAdapter = true;
                        }

                        if (updateAdapter) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case GROUP_CONTEXT_MENU_DELETE_FILE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // With the cache service bound, the file is deleted directly;
                            // otherwise a DELETE intent with the item url starts the service to do
                            // it.
                            if (cacheService != null) {
                                cacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case GROUP_CONTEXT_MENU_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Only downloadable, non-live items are fetched. Download passes false
                            // for the third argument and false for AUTOPLAY, while the stream
                            // group below passes true for both.
                            if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                case GROUP_CONTEXT_MENU_STREAM:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.AUTOPLAY", true);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;

                case GROUP_CONTEXT_MENU_CANCEL_DOWNLOAD:
                    // Cancelling needs a bound cache service; unlike download and delete, there is
                    // no intent fallback.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                            cacheService.cancelDownload(audioItem.uri);
                    }
                    break;

                default:
                    consume = super.onContextItemSelected(menuItem);
                    break;
            }
        } else {
            consume = super.onContextItemSelected(menuItem);
        }
        return consume;
    }

    /**
     * statusText is updated even when the view is missing, so the text survives in the instance
     * state and a later lookup shows it.
     */
    private void setTitleText(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Builds a playlist from the name and the stored modes, publishes it as the manager's current
     * playlist, and then sends EXPAND with the four resource array ids, the shared JSON file name
     * and save-after-expanding set. The progress indicator starts here; a PLAYLIST_EXPANDED
     * broadcast, or an ERROR with status ERROR_EXPANDING, stops it.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163723.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio163723_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Audio163723/playlist_634957_647135_163723";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.className = getClass().getName();
        Playlist tempPlaylist = playlistExpander.build();
        // The current playlist is published before the intent is sent, so it is in place before
        // the service handles EXPAND.
        Audio163723_PlaylistManager.setCurrentPlaylist(tempPlaylist);

        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILES_RES_ID", R.array.Audio163723_track_files);
        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio163723_track_titles);
        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio163723_track_descriptions);
        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio163723_track_types);
        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME", "Audio163723_playlist.json");
        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startProgress();
    }

    /**
     * Hands the new playlist to the service. When the service already plays a different playlist
     * that does not match the new one, the method returns early and leaves the service alone.
     * Otherwise the playing position is carried over, the service's playback state is copied onto
     * the new list, and the service takes it.
     */
    private void syncServiceToPlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Both callers assign playlist before calling, so this compares the service list
                // with the new list itself; when they are equal, the index transfer is skipped.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when the new playlist holds the item the
                    // service plays at that index. Otherwise the item is looked up in the new
                    // playlist, first as an item and then by url. A result of -1 leaves the new
                    // playlist's index unchanged.
                    int activeIndex = servicePlaylist.getCurrentIndex();
                    if (!newPlaylist.isValidIndex(activeIndex) || !AudioItem.isSameTrack(newPlaylist.getItem(activeIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // For example, if the service plays item X at index 3 and the new list
                            // has X at index 5, index 3 fails the same-track test and indexOf
                            // finds 5.
                            activeIndex = newPlaylist.indexOf(item);
                            if (activeIndex == -1)
                                activeIndex = newPlaylist.indexOf(item.uri);
                        } else {
                            activeIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(activeIndex))
                        newPlaylist.setCurrentIndex(activeIndex);
                }
                // Copying the state lets rows and buttons that read the playlist show the
                // service's real state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;

    /**
     * The adapter is created once and later only given the new playlist, so the scroll state of
     * the RecyclerView is kept. The list then scrolls to the row saved by savePosition, the
     * one-time autoStart may start track 0, and a cache sync pass begins.
     */
    private void refreshList() {

        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio163723));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // The "listIndex" value written by savePosition in this activity's own preferences; it
            // is 0 when nothing was saved.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int position = preferences.getInt("listIndex", 0);
                if ((layoutManager != null))
                    layoutManager.scrollToPosition(position);
            }

            // autoStart plays from the first track only when the service is stopped, or is paused
            // on another playlist; playback in progress is never interrupted. The flag is cleared
            // either way.
            if (autoStart && (playlist != null) && (audioService != null)) {
                boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
                autoStart = false;
            }
            syncCache();

        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            // Reads REPEAT_MODE from the shared audio preferences and defaults to OFF. valueOf
            // throws IllegalArgumentException for a stored name that is not a constant.
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // The stored value is never null, so this fallback chain runs only when preferences itself
        // is null.
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            // Same scheme as getRepeatMode: PLAYLIST_MODE defaults to SEQUENTIAL, and an unknown
            // stored name makes valueOf throw.
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Writes to this activity's own preferences, apart from the shared mode preferences;
     * refreshList reads "listIndex" back to restore the scroll.
     */
    private void savePosition() {
        if (layoutManager != null) {
            final String listIndexKey = "listIndex";
            final String playerStateKey = "playerState";
            final String currentTrackKey = "currentTrack";

            // -1 means no row is fully visible, for example when one row is taller than the
            // screen, so 0 is stored instead.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(listIndexKey, position);
                    if (playlist != null) {
                        // The playback state name and current index are written only when a
                        // playlist exists; commit writes before returning.
                        editor.putString(playerStateKey, playlist.playbackState.name());
                        editor.putInt(currentTrackKey, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlists are compared with matches, not by identity, so a reloaded copy of the same
     * playlist still counts.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    /**
     * The progress indicator is the expanded action view of the refresh menu item. When expansion
     * starts before the menu exists, refreshPending records it and onCreateOptionsMenu starts it
     * later. refreshNeeded decides whether the refresh item is kept at all.
     */
    private boolean refreshPending;
    private boolean refreshNeeded;
    private MenuItem refreshItem;

    /**
     * Without a menu item yet, the request is only parked in refreshPending.
     */
    private void startProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Always clears the pending flag, so a progress request that never got a menu item is dropped
     * as well.
     */
    private void stopProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * Whether the playlist is loaded and expanded through the manager service instead of being
     * built from resources; set in onCreate and saved across recreation.
     */
    private boolean playlistExpandable;

    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheBinder cacheBinder;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private void updateSeekBar() {
        // Looked up again on each call, because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingThisPlaylist())) {
                seekBar.setEnabled(true);
                // The bar is enabled whenever the service plays this playlist, even with no track
                // loaded, in which case it just shows 0.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is set only when no title view is cached; playTrack and onStop
                    // clear the cache to force a refresh here.
                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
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
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener reacts only to drags by the user. It seeks only while this playlist
                // is playing, but always moves the time label, so a drag while another playlist
                // plays changes nothing but the label.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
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
            } else {
                // With no service or a different playlist playing, the bar is disabled and its
                // progress is left as it was.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Publishes the current playlist as the manager's current one and then sends SAVE with the
     * same JSON file name that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163723.PlaylistManager.action.SAVE",
                null,
                this,
                Audio163723_PlaylistManager.class);
        final String EXTRA_FILENAME = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME";
        intent.putExtra(EXTRA_FILENAME, "Audio163723_playlist.json");
        Audio163723_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True only when the cache service is bound, the url is non-empty and a file exists at the
     * path the service gives for it.
     */
    private boolean isCachedFileAvailable(String url) {
        return (cacheService != null) && (url != null) && (url.length() > 0) && new File(cacheService.getFilePath(url)).exists();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return appChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio163723_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(textColor);
    }

    private int displayRotation = -1;

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * With -1, activeColor comes from the toolbar theme's primary colour, or keeps its old value
     * when the theme attribute is missing; any other value is used directly.
     */
    private void applyColors(int textColor) {
        if (textColor == -1) {
            final int toolbarThemeAttrResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttrResId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, toolbarThemeAttrResId));
            }
        } else {
            activeColor = textColor;
        }
        // inactiveColor starts equal to activeColor and is then taken from the toolbar theme when
        // that theme exists, with activeColor passed as the fallback.
        inactiveColor = activeColor;

        final int toolbarThemeAttrResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttrResId != 0) {
            inactiveColor = ThemeUtils.getColorFromTheme(ThemeUtils.getTheme(this, toolbarThemeAttrResId), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat indicators start in inactiveColor; updateShuffleButton and
        // updateRepeatButton switch them to activeColor when their mode is on.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The binder is expected to be a ServiceBinder holding the service; the seek bar is
            // updated first so the UI shows the service's current state at once.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service without a playlist or with an empty one gets this activity's playlist.
                // When the service's list matches this one, the activity adopts the service's
                // instance, so index and state are shared, and gives it to the adapter. A service
                // on another playlist keeps it.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // autoStart plays from the first track once, on a fresh launch. refreshList also
                // consumes it, whichever has both playlist and service first. Here, as there, it
                // plays only when the service is stopped, or is paused on another playlist.
                if (autoStart) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    autoStart = false;
                }
            }

            // The indicators show the stored modes, which are read from preferences rather than
            // from the service.
            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioService stays set, and playTrack uses serviceBound being false to rebind.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // Once bound, the service is asked for this activity's cache file and a sync pass
            // starts; the LOADED broadcast triggers another pass once the cache index is ready.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.requestCache("Audio163723_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheService keeps its reference after a disconnect, so later calls still reach the
            // old service object.
            cacheBound = false;
            cacheBinder = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio163723_activity_title);

        // The controls stub is inflated with View.NO_ID as inflated id, so the inflated layout
        // keeps its own id. The stub is hidden when inflation returns null.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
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

        // The layout must provide this RecyclerView; setHasFixedSize is called on it without a
        // null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appIndex == -1) {
            appIndex = AppNames.getDefaultId(this);
        }

        boolean restoringTrackInfo;
        // Restores the dialog, title, progress and expandability state written by
        // onSaveInstanceState. A dialog counts as being restored when a fetch was pending or the
        // info dialog was showing.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = (trackInfoItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Only a fresh launch, with no saved state, may start playback on its own.
        autoStart = savedInstanceState == null;

        // When the manager is not busy loading, the playlist is either loaded from the saved file
        // (expandable case) or built from the resource arrays and shown at once. When it is busy,
        // the result will arrive by broadcast; this branch only restores the flags and shows
        // progress if the manager is expanding.
        if (!Audio163723_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio163723_track_types, R.array.Audio163723_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The maximum age is 86400000 ms, which is 24 hours, on a normal start, and 0 when
                // a track info dialog is open or being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Audio163723/playlist_634957_647135_163723";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this,
                        R.array.Audio163723_track_files,
                        R.array.Audio163723_track_titles,
                        R.array.Audio163723_track_descriptions,
                        R.array.Audio163723_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio163723_track_types, R.array.Audio163723_track_files);
            }
            if (Audio163723_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is recorded in displayRotation; the window manager's default display may be
        // null, in which case it stays -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyColors take its colours from the toolbar theme until a swatch arrives.
        applyColors(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item of a fetch in progress is saved only when there is one; onCreate treats its
        // presence as a dialog that is being restored.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        // Each key here must match the key read in onCreate, including the spelling of
        // "LastBad7Html".
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is shown; otherwise the last
        // stored value is kept.
        if (showingTrackInfo && (trackInfoView != null)) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to AudioService
        if (!serviceBound && !bindRequested) {
            // Binds with the START action and player type 0. The flag is set before the call, so a
            // second onStart before the connection arrives does not bind again.
            bindRequested = true;
            Intent intent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes the result of bindService, so a failed bind leaves it false and the
            // next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when absent; onStop unregisters it and
        // clears the field, so registrations always come in pairs.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(BROADCAST_STATE_CHANGED);
            intentFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            intentFilter.addAction(BROADCAST_POSITION_CHANGED);
            intentFilter.addAction(BROADCAST_TRACK_CHANGED);
            intentFilter.addAction(BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null)
                registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            final String RINGTONE_SET = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.RINGTONE_SET";
            final String ERROR = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.ERROR";

            IntentFilter intentFilter = new IntentFilter(RINGTONE_SET);
            intentFilter.addAction(ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            final String PLAYLIST_LOADED = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163723.PlaylistManager.broadcast.PLAYLIST_LOADED";
            final String PLAYLIST_NOT_LOADED = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163723.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
            final String PLAYLIST_SAVED = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163723.PlaylistManager.broadcast.PLAYLIST_SAVED";
            final String PLAYLIST_EXPANDED = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163723.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
            final String ERROR = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163723.PlaylistManager.broadcast.ERROR";

            IntentFilter intentFilter = new IntentFilter(PLAYLIST_LOADED);
            intentFilter.addAction(PLAYLIST_NOT_LOADED);
            intentFilter.addAction(PLAYLIST_SAVED);
            intentFilter.addAction(PLAYLIST_EXPANDED);
            intentFilter.addAction(ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Brings the seek bar up to date with a service that is already bound, since
        // onServiceConnected does not run again for an existing binding.
        updateSeekBar();
    }

    /**
     * Receives the cache service's LOADED broadcast, registered in onStart.
     */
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163723.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Evaluated before the field is replaced, so it refers to the old playlist: true
                // when the service has no playlist or is on the one being replaced.
                boolean playingThisPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist tempPlaylist = Audio163723_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    // The stored modes override whatever the loaded playlist carries, so the
                    // buttons and playback follow the user's last choice.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServiceToPlaylist(playlist);
                    refreshList();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    // The loaded list is saved back right away, publishing it again as the
                    // manager's current playlist.
                    savePlaylist();

                    // When the service was on the replaced playlist, it now takes the new instance
                    // as well, whether or not syncServiceToPlaylist already gave it.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }

            } else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163723.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Nothing was loaded from the saved file, so the playlist is built afresh through
                // an expansion.
                expandPlaylist();

            } else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163723.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean playingThisPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist tempPlaylist = Audio163723_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServiceToPlaylist(playlist);
                    refreshList();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stops the progress indicator even when the manager provided no playlist.
                stopProgress();
            } else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163723.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status name must match a PlaylistStatus constant, or valueOf throws;
                    // only ERROR_EXPANDING ends the progress indicator.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the service plays another playlist, so this screen
            // never shows another list's progress or title.
            if (isPlayingThisPlaylist()) {
                if (BROADCAST_STATE_CHANGED.equals(action)) {
                    // Each state change starts a cache sync pass, so row statuses such as playing,
                    // streaming or paused follow the service.
                    syncCache();
                    String playbackState = intent.getStringExtra(EXTRA_STATE);
                    intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                    // valueOf throws when the state extra is missing or does not name a
                    // PlaybackState.
                    switch (AudioService.PlaybackState.valueOf(playbackState)) {
                        // Preparing already shows the pause button, stops the blinking with the
                        // time visible, and resets the time to 0:00 before any position arrives.
                        case Preparing:
                            if (audioService != null)
                                setTitleText(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;
                        // The seek bar may be unknown after onStop, so it is looked up again
                        // before being reset.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            // On stop the title is blanked unless it already reads the no-track
                            // text.
                            if ((statusText != null) && (!(statusText.equals(getString(R.string.no_track))))) {
                                setTitleText("");
                            }
                            break;
                        // updateSeekBar restarts the once-per-second progress loop, which ended on
                        // its own when playback last stopped.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        // Paused shows the play button and blinks the frozen time until a later
                        // state stops the timer.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null)
                                blinkTimer.start();
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after any state change, because each row shows its playback
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                    // The position broadcast is used only once the seek bar has been found.
                    if (seekBar != null) {
                        int seekPos = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    }
                } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                    String text = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                    // An empty text becomes the no-track text. A real text that arrives while the
                    // service is stopped blanks the title instead, unless the title already reads
                    // no-track.
                    if ((text == null) || (text.length() == 0)) {
                        text = getString(R.string.no_track);
                    } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && !(statusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
                    setTitleText(text);
                } else if (BROADCAST_ERROR.equals(action)) {
                    // The error message replaces the title; a missing message leaves the title as
                    // it was.
                    String msg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (msg != null)
                        setTitleText(msg);
                }
            }
        }
    }

    /**
     * The same click listener serves both buttons, so callers switch on the button id they
     * receive.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.yes, clickListener).setNegativeButton(R.string.no, clickListener).setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Parks the request, then offers to open the system screen where the user grants this app the
     * right to change system settings. onActivityResult resumes or drops the request; answering no
     * or cancelling drops it at once.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        pendingType = type;
        pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The data uri names the package whose settings screen opens; the
                                // result comes back under REQUEST_CHANGE_SETTINGS_PERMISSION.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers"));
                                startActivityForResult(intent, REQUEST_CHANGE_SETTINGS_PERMISSION);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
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
     * A device without a TelephonyManager is treated as having a phone radio; otherwise the phone
     * type must not be PHONE_TYPE_NONE.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // Check to write settings permission
    private boolean canWriteSettings() {
        // True on releases before Android M; from M on, Settings.System.canWrite decides.
        return !(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M &&
                !Settings.System.canWrite(this));
    }

    /**
     * Applies the mode to the service, the local playlist, the indicator and the shared
     * preferences, in that order. A null or empty message shows no toast, which is how the menu
     * items call it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatButton(repeatMode);

        SharedPreferences sharedPreferences = getSharedPreferences("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0))
            showToast(msg);
    }

    /**
     * OFF and unknown modes use the plain icon in inactiveColor; ONE_TRACK uses the repeat-one
     * icon and ALL_TRACKS the plain icon, both in activeColor.
     */
    private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The local playlist is shuffled on each switch to SHUFFLE. The service's list gets the mode
     * too, but is shuffled only when there is no local playlist or hasSameOrder reports a
     * different order, so a service list already in the local order is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
        }

        updateShuffleButton(shuffleMode);

        SharedPreferences sharedPreferences = getSharedPreferences("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0))
            showToast(msg);
    }

    /**
     * SEQUENTIAL and unknown modes reset the icon and use inactiveColor; SHUFFLE keeps the current
     * icon and switches to activeColor.
     */
    private void updateShuffleButton(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInActionBar) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }

            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. Keeping its reference here lets a
        // progress request parked earlier start now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending)
                startProgress();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }


    @Override
    protected void onDestroy() {
        // The running metadata fetch is cancelled, and the references to the item and the service
        // are dropped with the activity.
        super.onDestroy();
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio163723_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    protected void onPause() {
        super.onPause();

        savePosition();
        retainingInstance = false;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                // Play hands this playlist to the service and starts it at the local current
                // index, or at 0 without a playlist. Pause and stop are sent whichever playlist
                // the service is on.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());
                        intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;

                // While this playlist plays, previous and next go to the service; otherwise only
                // the local index moves and the rows are redrawn, without starting playback.
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Shuffle is a toggle between SEQUENTIAL and SHUFFLE, read from preferences
                    // each time.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;

                case R.id.indicator_repeat:
                    // Repeat cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, for
                    // example OFF becomes ONE_TRACK with the repeating-current-song toast.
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

                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Unhandled items, and the two shuffle items, which leave consume false, also reach the
        // superclass.
        boolean consume = false;

        // Handle item selection
        switch (item.getItemId()) {

            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                consume = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consume = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consume = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consume = true;
                }
                break;

            // A track loaded in the service gives its now-playing text (unless it is the no-track
            // text) followed by the item url. Otherwise the local current item gives
            // getListeningText, and an empty result falls back to the app name.
            case R.id.share:
                String text = "";
                if ((audioService != null) && (audioService.hasTrack())) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0) && (!(nowPlayingText.equals(getString(R.string.no_track)))))
                        text = getString(R.string.listening_to, nowPlayingText);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.hasUri()) {
                        if (text.length() > 0)
                            text += " ";
                        text += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = getListeningText(audioItem);
                }

                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppNames.getName(this, appIndex));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                consume = true;

                break;

            // The scroll position is saved before expanding, so refreshList can restore it when
            // the expanded playlist arrives.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consume = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                consume = true;
                break;

        }

        return consume || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CHANGE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if ((pendingType != -1) && (pendingPosition != -1))
                    ensureStoragePermission(pendingType, pendingPosition);
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case TYPE_RINGTONE:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSystemSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case TYPE_NOTIFICATION:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSystemSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case TYPE_ALARM:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSystemSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The request is cleared after every answer, granted or not, and also for codes passed to
        // the superclass.
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * Background pass that reconciles the cache service's entries with the files on disk and with
     * what the service plays. It reads the activity's fields from the worker thread and returns
     * whether any entry changed, so onPostExecute knows whether to redraw.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio163723 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean tempNotify = false;
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;

            // Nothing happens without a playlist or a bound cache service; the pass then reports
            // no change.
            if ((playlist != null) && (activity.cacheService != null)) {
                boolean keepCachedFiles = CachePreferences.isCacheEnabled();
                boolean autoDownloadQueued = CachePreferences.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                    // When this playlist is not playing, the comparison target is
                    // AudioItem.empty(), and no row is marked as the playing one.
                    AudioItem trackToPlay = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isSameTrack = audioItem.isSameTrack(trackToPlay);
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A cached entry is no longer cached unless caching is enabled and its file exists
                                if (cacheItem.cached && !(keepCachedFiles && activity.isCachedFileAvailable(url))) {
                                    activity.cacheService.setCached(url, false);
                                    tempNotify = true;
                                }
                                {
                                    CacheItem.CacheState cacheState = cacheItem.state;
                                    // With auto-download on, queued entries of downloadable,
                                    // non-live items start downloading. Otherwise an entry marked
                                    // playing or streaming is set to STOPPED unless it is the
                                    // track being played from this playlist.
                                    if (autoDownloadQueued && (cacheState == CacheItem.CacheState.QUEUED)) {
                                        if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                            activity.cacheService.download(audioItem.uri, false, false);
                                        }
                                    } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                        if (!(playingThisPlaylist && isSameTrack)) {
                                            activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                            tempNotify = true;
                                        }
                                    }
                                }
                            }
                            // The track the service plays from this playlist is marked STREAMING
                            // or PLAYING while playing and PAUSED while paused; in other states
                            // its entry is left as it is.
                            if (playingThisPlaylist) {
                                if (isSameTrack) {
                                    if (audioService.isPlaying()) {
                                        if (audioService.isStreaming()) {
                                            activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                            tempNotify = true;
                                        } else {
                                            activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                            tempNotify = true;
                                        }
                                    } else if (audioService.isPaused()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                        tempNotify = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without the service, only the cached flags are checked against the files and
                    // the caching setting.
                    int count = playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.cacheService.contains(url)
                                    && activity.cacheService.getItem(url).cached
                                    && !(keepCachedFiles && activity.isCachedFileAvailable(url))) {
                                activity.cacheService.setCached(url, false);
                                tempNotify = true;
                            }
                        }
                    }

                }
            }

            return tempNotify;

        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The task reference is cleared before any follow-up, so the syncCache call below can
            // start a new pass instead of parking another request.
            activity.cacheTask = null;
            if (activity.cacheSyncPending) {
                activity.cacheSyncPending = false;
                activity.syncCache();
            }

            // Rows are redrawn only when the pass changed something and was not cancelled.
            Boolean notify = (Boolean) result;
            if (!isCancelled() && notify) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    private CacheSyncTask cacheTask;
    boolean cacheSyncPending;

    /**
     * Starts a cache sync pass. While one runs, no second one starts: one more follows when it ends.
     */
    void syncCache() {
        // A request made while the cache service is unbound is dropped rather than parked;
        // cacheConnection calls syncCache once the service is bound.
        if (cacheTask != null) {
            cacheSyncPending = true;
        } else if (cacheService != null) {
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved before leaving, unless a save is already running.
        if (playlistExpandable) {
            if (!Audio163723_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // The running pass is cancelled; its loop checks isCancelled on each item and stops early.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a bind that was requested but never connected.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // The cached views are cleared, so the next start looks them up again and updateSeekBar
        // sets the title once more.
        titleView = null;
        seekBar = null;

        // Blinking stops with the time left visible, since it may stop during the hidden phase.
        if (blinkTimer != null) {
            blinkTimer.stop();
            if (currentTimeView != null)
                currentTimeView.setVisibility(View.VISIBLE);
        }

        stopProgress();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(null)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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

            case DIALOG_WAIT_TRACK_INFO:
                // An indeterminate wait dialog. Cancelling it stops the fetch and closes the
                // dialog, but only while a fetch task exists.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String title = getString(R.string.getting_track_info);
                progressDialog.setMessage(title);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_WAIT_TRACK_INFO);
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {

            case DIALOG_TRACK_INFO:
                // Each section (artist, album, year, stream status, description) shows its
                // heading, divider and text only when its text is non-empty, and is hidden
                // otherwise. A missing title shows the no-title text.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        String text = trackInfoTitle;
                        if ((text != null) && (text.length() > 0)) {
                            titleTextView.setText(text);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeadingView = (View) trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = (View) trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.VISIBLE);
                        if (artistLineView != null)
                            artistLineView.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.GONE);
                        if (artistLineView != null)
                            artistLineView.setVisibility(View.GONE);
                        if (artistTextView != null)
                            artistTextView.setVisibility(View.GONE);
                    }

                    View albumHeadingView = (View) trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = (View) trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.VISIBLE);
                        if (albumLineView != null)
                            albumLineView.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.GONE);
                        if (albumLineView != null)
                            albumLineView.setVisibility(View.GONE);
                        if (albumTextView != null)
                            albumTextView.setVisibility(View.GONE);
                    }

                    View yearHeadingView = (View) trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = (View) trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.VISIBLE);
                        if (yearLineView != null)
                            yearLineView.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.GONE);
                        if (yearLineView != null)
                            yearLineView.setVisibility(View.GONE);
                        if (yearTextView != null)
                            yearTextView.setVisibility(View.GONE);
                    }

                    View shoutcastHeadingView = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.GONE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.GONE);
                        if (shoutcastTextView != null)
                            shoutcastTextView.setVisibility(View.GONE);
                    }

                    View descriptionHeadingView = (View) trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = (View) trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // The scroll is restored in a posted Runnable so it runs after layout;
                            // it is restored only when a description is shown.
                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                final ScrollView scrollView1 = scrollView;
                                scrollView1.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView1.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.GONE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.GONE);
                        if (descriptionTextView != null)
                            descriptionTextView.setVisibility(View.GONE);
                    }

                }
                break;

            case DIALOG_WAIT_TRACK_INFO:
                AudioItem audioItem = trackInfoItem;

                if (audioItem != null) {
                    // Live items fetch HTML metadata from their url unless that url equals
                    // lastBadHtml, in which case the dialog shows at once without a loaded track.
                    if (audioItem.source.isLive()) {
                        if (differsFromLastBadHtml(audioItem.uri)) {
                            trackInfoItem = audioItem;
                            Audio163723$16 callback = new Audio163723$16(this, audioItem);
                            HtmlMetadataTask htmlMetadataTask = new HtmlMetadataTask(callback);
                            metadataTask = htmlMetadataTask;
                            htmlMetadataTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, LoadedTrack.empty());
                        }
                    } else {
                        trackInfoItem = audioItem;
                        Audio163723$17 callback = new Audio163723$17(this, audioItem);
                        // Items that are neither live nor assets are read as files by their url.
                        if (audioItem.isAsset()) {
                            AssetMetadataTask assetMetadataTask = new AssetMetadataTask(callback);
                            metadataTask = assetMetadataTask;
                            try {
                                String url = audioItem.uri;
                                // Asset paths are prefixed with a non-empty playlist folder; for
                                // folder "music" and uri "a.mp3", the asset "music/a.mp3" is
                                // opened.
                                final String folder = playlist != null ? playlist.folder : null;
                                if ((folder != null) && (!("".equals(folder))))
                                    url = folder + "/" + url;
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(url);
                                assetMetadataTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the fetch state is cleared and
                                // a callback built with the item is posted to the handler.
                                e.printStackTrace();
                                metadataTask = null;
                                trackInfoItem = null;
                                if (handler != null)
                                    handler.post(new Audio163723$18(this, audioItem));
                            }
                        } else {
                            FileMetadataTask fileMetadataTask = new FileMetadataTask(callback);
                            metadataTask = fileMetadataTask;
                            fileMetadataTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // Without an item, as when the dialog is shown again with nothing pending, a
                    // callback is posted to the handler instead.
                    if (handler != null)
                        handler.post(new Audio163723$19(this));
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                int selectedItem = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                subMenuItem = subMenu.findItem(selectedItem);
                if (subMenuItem != null)
                    subMenuItem.setChecked(true);
            }
        }

        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int selectedItem;
                switch (repeatMode) {
                    case OFF:
                        selectedItem = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectedItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedItem = R.id.repeat_mode_all;
                        break;
                    default:
                        selectedItem = R.id.repeat_mode_off;
                        break;
                }
                subMenuItem = subMenu.findItem(selectedItem);
                if (subMenuItem != null)
                    subMenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

}
