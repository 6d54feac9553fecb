/*
 * Shows one playlist of audio tracks with transport controls. Playback and caching are delegated
 * to two bound services, AudioService and AudioCacheService. The playlist is built in one of two
 * ways: directly from resource arrays, or through the Audio163583_PlaylistManager service, whose
 * LOAD, EXPAND and SAVE requests report back through broadcasts that PlaylistManagerReceiver turns
 * into a new currentPlaylist, merges with the service's state and pushes into the RecyclerView
 * adapter. onStart binds both services and registers four receivers; onStop saves, unbinds and
 * unregisters them, so every service call here is guarded by null checks on the bound references.
 * Shuffle and repeat choices are stored in shared preferences and applied to both the local and
 * the service playlist. Context-menu rows route by group id to playback, cache, share, ringtone
 * and track-info actions, and CacheSyncTask reconciles cache flags off the main thread.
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
 * The activity passes itself to PlaylistAdapter as item-click and context-menu listener and to
 * every control button as click listener. So each user action arrives in onItemClick,
 * onCreateContextMenu/onContextItemSelected or onClick.
 */
public class Audio163583 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Cache index name handed to AudioCacheService.requestCache as soon as the cache service
     * connects.
     */
    private static final String AUDIO_FOR_CACHE_FILENAME = "Audio163583_cache.dat";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. This is the maximum age sent with a LOAD
     * request on a normal start and from onRestart when the stored status is SAVED.
     */
    private static final long RECENT_MILLS = 24 * 60 * 60 * 1000;
    /**
     * Milliseconds between seek bar refreshes. progressRunnable reposts itself at this interval
     * only while the service reports that it is playing.
     */
    private static final int UPDATE_PROGRESS_DELAY = 1000;
    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the "material" parent can be
     * reached.
     */
    private static AndromoActivity.AppChecker appChecker = new AndromoActivity.AppChecker();
    /**
     * Name given to every PlaylistExpander built here, both in onCreate and in expandPlaylist.
     */
    private static String parentStorageKey = "Audio163583/playlist_634957_647135_163583";
    /**
     * The playlist on screen. It is built directly in onCreate for a non-expandable list, or
     * replaced on PLAYLIST_LOADED and PLAYLIST_EXPANDED. It can stay null until a load finishes,
     * which is why most methods test it first.
     */
    private Playlist currentPlaylist;
    /**
     * Set in onServiceConnected and cleared only in onDestroy. After a disconnect it may still
     * point at the old service, so serviceBound is the flag that tracks the live connection.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Set from bindService's return value in onStart, so it is already true while the connection
     * is pending. That lets onStop unbind a binding that never finished connecting.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Non-null while a cache sync pass is running. syncCache checks it so only one pass runs at a
     * time, and onPostExecute and onStop reset it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Records a syncCache call that arrived during a running pass, so onPostExecute can start
     * exactly one follow-up pass.
     */
    boolean cacheSyncPending;
    private CacheBinder cacheObserver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private int toolbarColor;
    /**
     * Starts at a fixed color value. applyThemeColor replaces it from the toolbar theme or the
     * swatch color, and the transport buttons and time texts are tinted with it.
     */
    private int textColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators. It starts equal to textColor, and
     * applyThemeColor recomputes it from the toolbar theme.
     */
    private int accentColor = -536870913;
    /**
     * A single Toast created lazily and reused, so each new message replaces the text of the
     * previous one instead of queuing another toast.
     */
    private Toast toast = null;
    /**
     * Set true when the activity hands out its non-configuration instance and reset in onPause.
     */
    private boolean retainingInstance;
    /**
     * Playlist row of a ringtone, notification or alarm request that is waiting on a permission
     * step. A value of -1 means nothing is pending.
     */
    private int pendingPosition = -1;
    /**
     * Request type of the pending sound request (1 ringtone, 2 notification, 3 alarm), which is
     * also its permission request code. A value of -1 means nothing is pending.
     */
    private int pendingType = -1;
    /**
     * The refresh action found in onCreateOptionsMenu. It is null before the menu exists and when
     * no refresh action is needed.
     */
    private MenuItem refreshItem;
    /**
     * Set when startRefreshing runs before refreshItem exists. onCreateOptionsMenu then starts the
     * spinner, and the flag survives rotation in the saved bundle.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps the refresh action. It is true only for an expandable
     * playlist.
     */
    private boolean needRefreshAction;
    /**
     * Overwritten in each onStart from PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * serviceBound becomes true once onServiceConnected runs. serviceBinding covers the time from
     * bindService until onStop. Together they keep onStart and playTrackAt from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * True only when onCreate had no saved bundle. Whichever comes first, onServiceConnected or
     * refreshList with both the service and the playlist available, may start row 0 and then
     * clears the flag. So a rotation never restarts playback.
     */
    private boolean pendingAutoPlay;
    /**
     * Switches that decide which context-menu and options-menu entries are offered and which
     * actions onContextItemSelected will carry out.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Whether the playlist is managed by Audio163583_PlaylistManager, where it is loaded, expanded
     * and saved to a file. It is kept across rotation in the bundle.
     */
    private boolean playlistExpandable;
    /**
     * The last text given to setTrackTitle. It is kept even when the title view is missing, so it
     * can be saved in the bundle and compared with the no_track string.
     */
    private String statusText;
    /**
     * Visibility phase of the blinking current-time text. It flips on every timer tick.
     */
    private boolean blinkOn = false;
    /**
     * Created when the activity is constructed, so its posts run on that thread. showTrackInfo and
     * the metadata error paths post their UI work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick shows or hides the current-time text, so the time blinks. The timer is started
     * when the service is paused and stopped, with the view forced visible, on Stopped, Preparing
     * and Playing and in onStop.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // Flipped after applying, so the next tick shows the opposite state: visible,
                // hidden, visible, and so on.
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int rotation = -1;
    /**
     * Connection for AudioService. When it connects it reconciles which playlist the service holds
     * with the one on screen.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
        {
            // The binder is cast to ServiceBinder and the service instance is read from its
            // serviceRef. audioService must be set before updateSeekBar, because that method does
            // nothing useful without it.
            audioService = (AudioService) ((ServiceBinder) ibinder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();

            // If the service is already paused when this screen attaches, the time text starts
            // blinking at once instead of waiting for the next STATE_CHANGED broadcast.
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }

            // Three outcomes. If the service holds a non-empty playlist that matches ours, we
            // adopt the service's instance so both sides share one object. If the service holds a
            // null or empty playlist, it gets ours. If it holds a different non-empty playlist,
            // nothing changes and the service keeps playing its own.
            if (currentPlaylist != null && audioService != null)
            {
                Playlist playlist = audioService.getPlaylist();

                if (playlist != null && playlist.size() != 0)
                {
                    if (currentPlaylist.matches(playlist))
                    {
                        currentPlaylist = playlist;
                        // The same pair of settings (startIndex 0, auto-start off) follows each
                        // hand-over of a playlist to the service in this class.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (playlistadapter != null)
                        {
                            playlistadapter.setPlaylist(playlist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // Parsed as isStopped() || (isPaused() && !matches). A stopped service plays row
                // 0; a paused service plays row 0 only if it is paused on some other playlist; a
                // playing service is left alone. The flag is cleared in every case, so this fires
                // at most once.
                if (pendingAutoPlay)
                {
                    if (audioService.isStopped() || audioService.isPaused() && !currentPlaylist.matches(audioService.getPlaylist()))
                    {
                        playTrackAt(0);
                    }
                    pendingAutoPlay = false;
                }
            }

            // The indicators are drawn from the stored preferences, not from the service, so they
            // show the user's last choice.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname)
        {
            // Only the flag is cleared. audioService still refers to the old instance until
            // onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
        {
            // requestCache runs before syncCache because syncCache does nothing until
            // audioCacheService is set.
            audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.requestCache(AUDIO_FOR_CACHE_FILENAME);
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname)
        {
            cacheServiceBound = false;
            // Dropped together with the cache connection. Nothing else in this class reads
            // cacheObserver.
            cacheObserver = null;
        }
    };

    int appNameId = -1;
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem gettingTrackInfoItem;
    BaseMetadataTask trackInfoTask;
    volatile String lastBadHtml;

    /**
     * Builds the "listening to" text for one item. The title comes first, followed by any
     * non-empty artist, album and year in parentheses, separated by ", ", and then a space and the
     * URI when the item has one. A missing title falls back to the bare URI. For example, title
     * "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A null item gives the
     * listening_to format around "", which the share paths use as the "nothing to say" marker.
     */
    private String getNowPlayingText(AudioItem audioitem)
    {
        String text;

        if (audioitem != null)
        {
            text = audioitem.title;
            if (text != null && text.length() > 0)
            {
                String artist = audioitem.artist;
                String album = audioitem.album;
                String year = audioitem.year;
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;

                if (artist != null && artist.length() > 0)
                {
                    hasArtist = true;
                }
                else
                {
                    hasArtist = false;
                }

                if (album != null && album.length() > 0)
                {
                    hasAlbum = true;
                }
                else
                {
                    hasAlbum = false;
                }

                if (year != null && year.length() > 0)
                {
                    hasYear = true;
                }
                else
                {
                    hasYear = false;
                }

                // The parenthesis opens only when at least one detail exists, so a title with no
                // artist, album or year stays bare. For example, "Song" stays "Song", not "Song
                // ()".
                if (hasArtist || hasAlbum || hasYear)
                {
                    String withDetails = (new StringBuilder()).append(text).append(" (").toString();

                    // The first detail present is appended without a leading comma, and each later
                    // one gets ", ". For example, album "B" with year "2001" gives "(B, 2001)".
                    if (hasArtist)
                    {
                        withDetails = (new StringBuilder()).append(withDetails).append(artist).toString();

                        if (hasAlbum)
                        {
                            withDetails = (new StringBuilder()).append(withDetails).append(", ").append(album).toString();
                        }

                        if (hasYear)
                        {
                            withDetails = (new StringBuilder()).append(withDetails).append(", ").append(year).toString();
                        }
                    }
                    else
                    if (hasAlbum)
                    {
                        withDetails = (new StringBuilder()).append(withDetails).append(album).toString();

                        if (hasYear)
                        {
                            withDetails = (new StringBuilder()).append(withDetails).append(", ").append(year).toString();
                        }
                    }
                    else
                    if (hasYear)
                    {
                        withDetails = (new StringBuilder()).append(withDetails).append(year).toString();
                    }

                    text = (new StringBuilder()).append(withDetails).append(")").toString();
                }

                if (audioitem.hasUri())
                {
                    if (text.length() > 0)
                    {
                        text = (new StringBuilder()).append(text).append(" ").toString();
                    }
                    text = (new StringBuilder()).append(text).append(audioitem.uri).toString();
                }
            }
            else
            {
                // With no title, the URI alone is used. If the URI is also empty the result is "",
                // which is the same string produced for a null item.
                String uri = audioitem.uri;
                if (uri != null && uri.length() > 0)
                {
                    text = audioitem.uri;
                }
                else
                {
                    text = "";
                }
            }
        }
        else
        {
            text = "";
        }

        return getString(R.string.listening_to, new Object[] {
            text
        });
    }

    /**
     * requestType (1 ringtone, 2 notification, 3 alarm) doubles as the permission request code.
     * position is the playlist row. Both are stored so the dialog and
     * onRequestPermissionsResult can finish the job.
     */
    private void requestStoragePermission(int requestType, int position)
    {
        pendingType = requestType;
        pendingPosition = position;

        // Without WRITE_EXTERNAL_STORAGE there are two paths. When Android asks for a rationale,
        // the confirm dialog is shown first; otherwise the system prompt is requested directly.
        // Either way, the grant result arrives in onRequestPermissionsResult under requestType as
        // the code, with pendingPosition still holding the row.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which)
                    {
                        // Every answer except the positive button clears the pending request.
                        switch (which)
                        {

                        default:
                            pendingType = -1;
                            pendingPosition = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingType equals requestType here, so the result arrives under the
                            // same request code.
                            ActivityCompat.requestPermissions(Audio163583.this, new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            }, pendingType);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingType = -1;
                            pendingPosition = -1;
                            break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        pendingType = -1;
                        pendingPosition = -1;
                    }

                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] {
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                }, requestType);
            }
        }
        else
        {
            // The permission is already held, so the sound is set right away and the pending pair
            // is cleared. Request types other than 1, 2 and 3 do nothing here.
            switch (requestType)
            {
            default:
                break;

            case 1:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * maxAgeMillis is the maximum age in milliseconds: RECENT_MILLS, or 0 from onCreate.
     */
    private void requestPlaylistLoad(long maxAgeMillis)
    {
        // Sends a LOAD request for the stored playlist file to the playlist manager service.
        // PlaylistManagerReceiver handles PLAYLIST_LOADED by adopting the manager's playlist and
        // PLAYLIST_NOT_LOADED by calling expandPlaylist.
        Intent intent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163583.PlaylistManager.action.LOAD", null, this, Audio163583_PlaylistManager.class);
        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME", "Audio163583_playlist.json");
        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track-info fields and swaps the progress dialog for the info dialog. Clearing
     * trackInfoTask and gettingTrackInfoItem first means a later cancel on the progress dialog
     * finds no task and does nothing, and onSaveInstanceState no longer saves a fetch in progress.
     * The dialog work is posted through handler, so it runs on the handler's thread whichever
     * thread makes the call.
     */
    void showTrackInfo(final AudioItem audioitem, final LoadedTrack loadedtrack)
    {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable() {

                @Override
                public final void run()
                {
                    // The progress dialog (id 3) is removed, not just dismissed, so the next
                    // showDialog(3) rebuilds it and onPrepareDialog starts a fresh fetch.
                    removeDialog(3);

                    // A null or empty LoadedTrack shows only the item title and leaves the status
                    // section empty, which onPrepareDialog then hides.
                    if (loadedtrack == null || loadedtrack == LoadedTrack.empty())
                    {
                        trackInfoTitle = audioitem.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String lineSeparator = System.getProperty("line.separator");

                        // When the stream reports a song title, it goes below the item title after
                        // two line separators. For example, "Radio" plus song "Tune" gives
                        // "Radio", a blank line, then "Tune".
                        if (loadedtrack.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = (new StringBuilder()).append(audioitem.title).append(lineSeparator).append(lineSeparator).append(loadedtrack.getSongTitle()).toString();
                        }
                        else
                        {
                            trackInfoTitle = audioitem.title;
                        }

                        // Five status lines joined by the platform line separator: online or
                        // offline (online == 0 means offline), current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        trackInfoShoutcast = (new StringBuilder()).append(loadedtrack.online == 0 ? getString(R.string.metadata_status_offline) : getString(R.string.metadata_status_online)).append(lineSeparator).append(getString(R.string.metadata_current_listeners, new Object[] {
                            Integer.valueOf(loadedtrack.currentListeners), Integer.valueOf(loadedtrack.uniqueListeners)
                        })).append(lineSeparator).append(getString(R.string.metadata_peak_listeners, new Object[] {
                            Integer.valueOf(loadedtrack.peakListeners)
                        })).append(lineSeparator).append(getString(R.string.metadata_max_listeners, new Object[] {
                            Integer.valueOf(loadedtrack.maxListeners)
                        })).append(lineSeparator).append(getString(R.string.metadata_bitrate, new Object[] {
                            Integer.valueOf(loadedtrack.bitrate)
                        })).toString();
                    }

                    // Artist, album and year are cleared, so onPrepareDialog hides those three
                    // sections. The scroll offset resets to 0, so the description opens at the
                    // top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioitem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBadHtml(audioitem.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any other value draw the shuffle icon in the accent color. SHUFFLE keeps
     * whatever drawable is already set and tints it with the text color, so shuffle-on stands out
     * from shuffle-off.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shufflemode)
    {
        ImageButton imagebutton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (imagebutton != null)
        {
            switch (shufflemode)
            {
            case SEQUENTIAL:
                imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imagebutton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                imagebutton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imagebutton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Sets the mode on this playlist and on the service's playlist, redraws the icon and stores
     * the name under PLAYLIST_MODE. toastText is optional toast text; null or empty shows nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode shufflemode, String toastText)
    {
        Playlist playlist = null;
        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = shufflemode;

            // The local playlist is shuffled as soon as SHUFFLE is chosen. Choosing SEQUENTIAL
            // only sets the mode and does not reorder anything here.
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE)
            {
                currentPlaylist.shuffle();
            }
        }

        if (audioService != null)
        {
            playlist = audioService.getPlaylist();
        }

        if (playlist != null)
        {
            playlist.shuffleMode = shufflemode;

            // The service's playlist is shuffled separately only when hasSameOrder reports that
            // its order differs from ours. When both fields refer to the same object, the earlier
            // shuffle already reordered it, and shuffling again would give it a second, different
            // order.
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE && (currentPlaylist == null || !playlist.hasSameOrder(currentPlaylist)))
            {
                playlist.shuffle();
            }
        }

        updateShuffleIndicator(shufflemode);
        // The file name is fixed to the AudioActivity key, not getPreferences, so it is a
        // different file from the one savePreferences writes. getSavedShuffleMode reads
        // PLAYLIST_MODE back from it.
        SharedPreferences sharedpreferences = getSharedPreferences("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioActivity", MODE_PRIVATE);
        if (sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                // commit writes synchronously, so getSavedShuffleMode, which onClick calls right
                // after this, already sees the new value.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * OFF draws the plain repeat icon in the accent color. ONE_TRACK switches to the repeat-one
     * icon and ALL_TRACKS to the plain icon, both in the text color, so any active repeat mode
     * stands out.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatmode)
    {
        ImageView imageview = (ImageView)findViewById(R.id.indicator_repeat);

        if (imageview != null)
        {
            switch (repeatmode)
            {
            case OFF:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageview.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                imageview.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Unlike shuffle, repeat goes to the service through setRepeatMode instead of writing the
     * service playlist's field. It is then stored under REPEAT_MODE in the same preferences file
     * that getSavedRepeatMode reads.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatmode);
        }

        if (currentPlaylist != null)
        {
            currentPlaylist.repeatMode = repeatmode;
        }

        updateRepeatIndicator(repeatmode);
        SharedPreferences sharedpreferences = getSharedPreferences("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioActivity", MODE_PRIVATE);

        if (sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * One listener serves both the Yes and No buttons and tells them apart by the which argument.
     * The cancel listener covers back-press and outside touches, which call neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener)
    {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(R.string.yes, onclicklistener).setNegativeButton(R.string.no, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * The pause button shows only while playing this screen's playlist. Exactly one of play and
     * pause is visible.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause;

        if (playing && isCurrentPlaylistActive())
        {
            showPause = true;
        }
        else
        {
            showPause = false;
        }

        // The views are looked up once and cached in the fields. If a lookup returns null it is
        // retried on the next call.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true when url is non-null and differs from lastBadHtml. A null url returns false.
     * onPrepareDialog uses it to skip the HTML metadata fetch for the one stream address stored in
     * lastBadHtml, which is restored from the saved bundle.
     */
    private boolean differsFromLastBadHtml(String url)
    {
        boolean differs = false;
        if (url != null && (lastBadHtml == null || !url.equals(lastBadHtml)))
        {
            differs = true;
        }

        return differs;
    }

    /**
     * The confirm dialog's Yes opens the system "modify system settings" screen for this package
     * with request code 50. onActivityResult then checks canWriteSettings and, if it passes,
     * continues to the storage-permission step with the same pending type and row. No and cancel
     * drop the request.
     */
    private void requestWriteSettingsPermission(int requestType, int position)
    {
        pendingType = requestType;
        pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialogInterface, int which)
            {
                switch (which)
                {
                default:
                    pendingType = -1;
                    pendingPosition = -1;
                    break;

                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers"));
                    startActivityForResult(intent, 50);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    pendingType = -1;
                    pendingPosition = -1;
                    break;
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialogInterface)
            {
                pendingType = -1;
                pendingPosition = -1;
            }

        });
    }

    // Brings the playlist in line with the one the audio service is playing and hands it to the service
    private void mergePlaylistStateFromService(Playlist playlist)
    {
        // With no service or no playlist, nothing is handed over.
        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                // If the service playlist isEqualTo the previous currentPlaylist, its cursor
                // already refers to that list and only the playback state is copied below. If it
                // does not even match the new playlist, the method returns before setPlaylist, and
                // the service keeps playing its own list.
                Playlist.prepare();

                if (!servicePlaylist.isEqualTo(currentPlaylist))
                {
                    if (!servicePlaylist.matches(playlist))
                    {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // The service playlist's cursor is trusted only if that row of this playlist
                    // holds the track the service is actually on. Otherwise that track is looked
                    // up here, first as an item and then by URL, so a list rebuilt with new item
                    // objects still finds it.
                    if (!playlist.isValidIndex(index) || !AudioItem.isSameTrack(playlist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            // For example, the service is on index 3, but the reloaded list has a
                            // new item inserted before it, so row 3 now holds another track.
                            // indexOf(item) then searches the new list; if the objects are new and
                            // it returns -1, indexOf(uri) finds the track at 4, and the cursor is
                            // set to 4.
                            index = playlist.indexOf(currentItem);

                            if (index == -1)
                            {
                                index = playlist.indexOf(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index that is still invalid (-1 or out of range) leaves the playlist's
                    // own cursor unchanged.
                    if (playlist.isValidIndex(index))
                    {
                        playlist.setCurrentIndex(index);
                    }
                }

                playlist.playbackState = audioService.getState();
            }

            // The playlist is handed to the service even when the service had none yet, so after a
            // load the service always holds this screen's instance unless the early return above
            // was taken.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null text shows nothing. The toast is created once with empty text and then
     * retargeted, so rapid calls update one toast instead of stacking several.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * color is a color, or -1 to take the primary color of the toolbar theme. The accent is the
     * text color overlaid on that theme, or equals the text color when no theme is set. Transport
     * controls and times get the text color; the two mode indicators get the accent.
     */
    private void applyThemeColor(int color)
    {
        // With -1 and no toolbar theme attribute (theme id 0), textColor keeps its previous value:
        // the initial one, or whatever an earlier call set.
        if (color == -1)
        {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (themeId != 0)
            {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, themeId));
            }
        }
        else
        {
            textColor = color;
        }

        int themeId;
        // The accent starts as the text color and is replaced only when a toolbar theme exists.
        // ThemeUtils.getColorFromTheme receives textColor as its second argument.
        accentColor = textColor;
        themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (themeId != 0)
        {
            accentColor = ThemeUtils.getColorFromTheme(ThemeUtils.getTheme(this, themeId), textColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(textColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(textColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(textColor);
        }
    }

    /**
     * soundType is a sound type: 1 ringtone, 2 notification sound, 4 alarm sound. Any other value
     * makes getSoundTypeName throw as soon as a toast needs the name.
     */
    private void setAsSound(int position, int soundType)
    {
        // Anything other than the "mounted" external storage state stops here with a toast that
        // names the sound type.
        if (!"mounted".equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
                getSoundTypeName(soundType)
            }), Toast.LENGTH_LONG).show();
        }
        else
        if (currentPlaylist != null)
        {
            AudioItem audioitem = null;

            if (currentPlaylist.isValidIndex(position))
            {
                audioitem = currentPlaylist.getItem(position);
            }

            if (audioitem != null)
            {
                // Three refusals come before any work is done: live streams, ringtones on a device
                // without telephony (notification and alarm sounds are still allowed there), and a
                // row with no item. Otherwise the item, the playlist folder and the
                // RingtoneManager type go to SetRingtoneService.
                if (audioitem.source.isLive())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {
                        getSoundTypeName(soundType)
                    }), Toast.LENGTH_LONG).show();
                }
                else
                if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else
                {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.AUDIO_ITEM", audioitem);
                    intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The total-time view is looked up once and cached. A missing view makes the call a no-op.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves the list cursor, hands the whole playlist to the service and starts the row through
     * TRACK_INDEX. Nothing plays if the adapter has no item at position or the service is not
     * bound yet.
     */
    private void playTrackAt(int position)
    {
        if (currentPlaylist != null)
        {
            // The cursor moves even when nothing ends up playing, so the list can still highlight
            // the chosen row.
            currentPlaylist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem audioitem = null;
        if (adapter != null)
        {
            audioitem = adapter.getItem(position);
        }

        if (audioitem != null && audioService != null)
        {
            audioService.setPlaylist(currentPlaylist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            // The service is started with the play action and TRACK_INDEX set to the row, not just
            // bound, so it is running and receives the index directly.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes the next updateSeekBar look it up again and set
            // the title from the service, because updateSeekBar writes the title only while
            // titleView is null.
            titleView = null;

            // If the service is not bound yet, the same intent binds it, and onServiceConnected
            // updates the seek bar once the connection is up. If it is bound, the seek bar is
            // refreshed now.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * The current-time view is looked up once and cached, and the blink timer toggles this same
     * field.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName()
    {
        return (new StringBuilder()).append("Audio".toLowerCase()).append("_event").toString();
    }

    /**
     * Maps the RingtoneManager constants TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM to
     * display names. Any other value throws IllegalArgumentException with the value in the
     * message, so callers must pass one of the three.
     */
    private String getSoundTypeName(int soundType)
    {
        String name;

        switch (soundType)
        {
        default:
            throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(soundType).toString());

        case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;

        case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;
        }

        return name;
    }

    /**
     * statusText is recorded before the view lookup. So a title set while the layout lacks the
     * view is still saved and restored, and it is still compared by the Stopped and
     * NOW_PLAYING_TEXT_CHANGED handling.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * The expander built here has no resources. It only carries the name, source, saved modes and
     * class name, and it is registered as the manager's current playlist before the EXPAND intent
     * goes out with the four resource-array ids, the file name and SAVE_AFTER_EXPANDING. The
     * spinner it starts is collapsed by PLAYLIST_EXPANDED or by an ERROR broadcast with status
     * ERROR_EXPANDING.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163583.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio163583_PlaylistManager.class);
        Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
        playlistexpander.name = parentStorageKey;
        playlistexpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistexpander.shuffleMode = getSavedShuffleMode();
        playlistexpander.repeatMode = getSavedRepeatMode();
        playlistexpander.className = getClass().getName();
        Audio163583_PlaylistManager.setCurrentPlaylist(playlistexpander.build());
        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILES_RES_ID", R.array.Audio163583_track_files);
        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio163583_track_titles);
        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio163583_track_descriptions);
        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio163583_track_types);
        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME", "Audio163583_playlist.json");
        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }

    /**
     * Before onCreateOptionsMenu has run, refreshItem is null, so the request is only remembered.
     * onCreateOptionsMenu calls this again once the item exists.
     */
    private void startRefreshing()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        }
        else
        {
            refreshPending = true;
        }
    }

    /**
     * The first call creates the adapter with this activity as all three listeners; later calls
     * only swap in the new playlist. The list then scrolls to the row savePreferences stored (0 if
     * none was stored), a pending first-start autoplay may fire, and a cache sync pass refreshes
     * the row states.
     */
    private void refreshList()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio163583));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(currentPlaylist);
                }
            }

            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null)
            {
                int index = sharedPreferences.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (pendingAutoPlay && currentPlaylist != null && audioService != null)
            {
                boolean isCurrent = currentPlaylist.matches(audioService.getPlaylist());

                // The same rule as in onServiceConnected: row 0 plays if the service is stopped,
                // or paused on another playlist. The flag is cleared either way.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent)
                {
                    playTrackAt(0);
                }

                pendingAutoPlay = false;
            }
            syncCache();
        }
    }

    /**
     * Reads REPEAT_MODE with OFF as the default. Enum.valueOf never returns null (an unknown
     * stored name throws), so the fallback chain below is reached only when getSharedPreferences
     * returns null.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode repeatmode = null;
        SharedPreferences sharedpreferences = getSharedPreferences("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioActivity", MODE_PRIVATE);
        if (sharedpreferences != null)
        {
            repeatmode = Playlist.RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatmode == null)
        {
            if (currentPlaylist != null)
            {
                repeatmode = currentPlaylist.repeatMode;
            }
            else
            if (audioService != null)
            {
                repeatmode = audioService.getRepeatMode();
            }
            else
            {
                repeatmode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatmode;
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as the default. As with repeat, the fallback to the
     * playlist, then the service, then SEQUENTIAL runs only if the preferences object is null.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode shufflemode = null;
        SharedPreferences sharedpreferences = getSharedPreferences("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioActivity", MODE_PRIVATE);

        if (sharedpreferences != null)
        {
            shufflemode = Playlist.ShuffleMode.valueOf(sharedpreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shufflemode == null)
        {
            if (currentPlaylist != null)
            {
                shufflemode = currentPlaylist.shuffleMode;
            }
            else
            if (audioService != null)
            {
                shufflemode = audioService.getShuffleMode();
            }
            else
            {
                shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shufflemode;
    }

    /**
     * Stores the first fully visible row in the activity's own getPreferences file, which
     * refreshList reads as listIndex. -1, returned when no row is fully visible, is stored as 0.
     * The playback state name and cursor are also stored when a playlist exists.
     */
    private void savePreferences()
    {
        if (layoutManager != null)
        {
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (currentIndex == -1)
            {
                currentIndex = 0;
            }

            SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);

            if (sharedpreferences != null)
            {
                SharedPreferences.Editor editor = sharedpreferences.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", currentIndex);

                    if (currentPlaylist != null)
                    {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and matches reports that the service
     * is playing this screen's list. Transport buttons, the seek bar and service broadcasts all
     * depend on it.
     */
    private boolean isCurrentPlaylistActive()
    {
        boolean active;

        if (audioService != null && currentPlaylist != null && currentPlaylist.matches(audioService.getPlaylist()))
        {
            active = true;
        }
        else
        {
            active = false;
        }

        return active;
    }

    /**
     * Before Android 6.0 (API 23) there is no system-settings write permission to check, so the
     * answer is always true.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        else
        {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * Only a TelephonyManager that reports PHONE_TYPE_NONE counts as no telephony. A null manager
     * is treated as having telephony.
     */
    private boolean hasTelephony()
    {
        boolean hasPhone = true;
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService("phone");

        if (telephonymanager != null && telephonymanager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
        {
            hasPhone = false;
        }

        return hasPhone;
    }

    /**
     * Clears refreshPending even when there is no item, so a collapse requested before the menu
     * exists also cancels a pending start.
     */
    private void stopRefreshing()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshPending = false;
    }

    /**
     * The seek bar is looked up on every call, because onStop clears the field. It is enabled only
     * while this screen's playlist is the active one, and its maximum is the track duration in the
     * same units as getPosition. Any position or duration of -1 shows as 0 and "0:00".
     * progressRunnable is scheduled only if the service is playing.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isCurrentPlaylistActive())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when titleView is null, which is
                    // right after playTrackAt or onStop cleared it. A title that is already shown
                    // is not overwritten.
                    if (titleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, UPDATE_PROGRESS_DELAY);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
                    {
                        // Only user drags seek the service, and only while this playlist is
                        // active. The time label follows the thumb in both cases.
                        if (fromUser && audioService != null)
                        {
                            if (isCurrentPlaylistActive())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekbar) { }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekbar) { }

                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The manager reads the playlist from its static current-playlist slot, so that slot is set
     * just before the SAVE intent is sent.
     */
    private void savePlaylistToFile()
    {
        Intent intent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163583.PlaylistManager.action.SAVE", null, this, Audio163583_PlaylistManager.class);
        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME", "Audio163583_playlist.json");
        Audio163583_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, for example -1 when a row no longer has an adapter position, are
        // ignored.
        if (position >= 0)
        {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry uses its group id as the action and its item id as the playlist row, and
     * onContextItemSelected decodes them the same way. Group 6 is track info (only when the row
     * has an item), 1 ringtone (needs telephony), 2 notification, 3 alarm and 4 share.
     * CacheMenu.addEntries receives the row, item and cache service for the cache-related groups.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position))
        {
            AudioItem audioitem = currentPlaylist.getItem(position);

            if (audioitem != null)
            {
                menu.setHeaderTitle(audioitem.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
            CacheMenu.addEntries(menu, position, audioitem, audioCacheService);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio163583_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * The parent counts as reachable only if appChecker approves the "material" key for this
     * activity.
     */
    @Override
    protected boolean isParentReachable()
    {
        return appChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Request code 50 is the return from the write-settings screen opened by
        // requestWriteSettingsPermission. If writing is now allowed and a request is still
        // pending, it moves on to the storage-permission step; otherwise the pending request is
        // dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingType != -1 && pendingPosition != -1)
                {
                    requestStoragePermission(pendingType, pendingPosition);
                }
            }
            else
            {
                pendingType = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }
        int viewId = view.getId();
        // Play hands this screen's playlist to the service and starts it at the playlist's cursor,
        // or at 0 without a playlist, with PLAYER_TYPE 0. Pause and stop only send the matching
        // action, and act on whatever the service is playing.
        if (viewId == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(currentPlaylist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev)
        {
            // When the service plays another playlist, or none, prev and next only move this
            // list's cursor and redraw it, without touching playback. Without a playlist a toast
            // is shown.
            if (isCurrentPlaylistActive())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (currentPlaylist != null)
            {
                currentPlaylist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next)
        {
            if (isCurrentPlaylistActive())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (currentPlaylist != null)
            {
                currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            // The shuffle button toggles from the stored mode, not from the playlist, so it stays
            // in step with the indicator drawn from the same preference.
            if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat)
        {
            // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, and each step shows a
            // toast naming the new mode.
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            switch (repeatMode)
            {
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

    @Override
    public boolean onContextItemSelected(MenuItem menuitem)
    {
        int itemId = menuitem.getItemId();
        boolean handled;

        // Item id -1 goes straight to the superclass. Otherwise an unknown group id also returns
        // the superclass result, while every group handled below reports true even when its guards
        // made it do nothing.
        if (itemId != -1)
        {
            switch (menuitem.getGroupId())
            {
            default:
                return super.onContextItemSelected(menuitem);

            // Group 19 deletes the cached file for the row's URI. It calls the bound cache service
            // directly, or sends a DELETE intent so the cache service handles it even when not
            // bound.
            case 19:
                if (currentPlaylist == null)
                {
                    break;
                }

                AudioItem deleteItem = currentPlaylist.getItem(itemId);
                if (deleteItem == null)
                {
                    break;
                }

                if (audioCacheService != null)
                {
                    audioCacheService.deleteFile(deleteItem.uri);
                }
                else
                {
                    Intent deleteIntent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.FROM_URI", deleteItem.uri);
                    startService(deleteIntent);
                }
                break;

            // Group 18 resets the row's stored position to 0. For the row the service is playing,
            // the service also seeks to 0. Any other row changes only in the cache, which needs a
            // bound cache service; the list is redrawn only when something changed.
            case 18:
                if (audioService != null && currentPlaylist != null)
                {
                    boolean isCurrentRow = false;
                    if (currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId))
                    {
                        isCurrentRow = true;
                    }

                    boolean updated;

                    if (isCurrentRow)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.setPosition(currentPlaylist.getUri(itemId), 0);
                        }

                        updated = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setPosition(currentPlaylist.getUri(itemId), 0);

                        updated = true;
                    }
                    else
                    {
                        updated = false;
                    }

                    if (updated)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Groups 17 and 16 stop or pause the service only when the chosen row is the one it is
            // playing from this playlist. For any other row they do nothing.
            case 17:
                if (audioService != null && currentPlaylist != null)
                {
                    boolean isCurrentRow = false;

                    if (currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId))
                    {
                        isCurrentRow = true;
                    }

                    if (isCurrentRow)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }

                break;

            case 16:
                if (audioService != null && currentPlaylist != null)
                {
                    boolean isCurrentRow = false;

                    if (currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId))
                    {
                        isCurrentRow = true;
                    }

                    if (isCurrentRow)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }

                break;

            // Groups 15 and 14 both play the chosen row through playTrackAt.
            case 15:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 11:
                if (currentPlaylist == null)
                {
                    break;
                }

                AudioItem downloadAndPlayItem = currentPlaylist.getItem(itemId);
                if (downloadAndPlayItem == null)
                {
                    break;
                }

                // Downloads apply only to downloadable, non-live items. The last download argument
                // is true here and false for group 12; in the intent path the same choice travels
                // as the AUTOPLAY extra.
                if (downloadAndPlayItem.isDownloadable() && !downloadAndPlayItem.source.isLive())
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.download(downloadAndPlayItem.uri, false, true);
                    }
                    else
                    {
                        Intent downloadAndPlayIntent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadAndPlayIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.FROM_URI", downloadAndPlayItem.uri);
                        downloadAndPlayIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.AUTOPLAY", true);
                        startService(downloadAndPlayIntent);
                    }

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case 12:
                if (currentPlaylist == null)
                {
                    break;
                }

                AudioItem downloadItem = currentPlaylist.getItem(itemId);
                if (downloadItem == null)
                {
                    break;
                }

                if (downloadItem.isDownloadable() && !downloadItem.source.isLive())
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.download(downloadItem.uri, false, false);
                    }
                    else
                    {
                        Intent downloadIntent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.FROM_URI", downloadItem.uri);
                        downloadIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                break;

            case 13:
                // Cancelling a download needs a bound cache service; there is no intent fallback
                // for this action.
                if (currentPlaylist == null || audioCacheService == null)
                {
                    break;
                }

                AudioItem cancelItem = currentPlaylist.getItem(itemId);
                if (cancelItem != null)
                {
                    audioCacheService.cancelDownload(cancelItem.uri);
                }
                break;

            case 14:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 4:
                if (!shareEnabled)
                {
                    break;
                }

                Intent shareIntent = null;

                if (currentPlaylist != null)
                {
                    AudioItem shareItem = currentPlaylist.getItem(itemId);
                    String shareText;

                    if (shareItem != null)
                    {
                        shareText = getNowPlayingText(shareItem);

                        // Empty text, or text equal to the null-item result (the format around
                        // ""), is replaced by "listening to" plus the app name.
                        if (shareText.length() == 0 || shareText.equals(getNowPlayingText(null)))
                        {
                            shareText = getString(R.string.listening_to, new Object[] {
                                AppNames.getName(this, appNameId)
                            });
                        }

                        shareIntent = new Intent("android.intent.action.SEND");
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (shareIntent != null)
                {
                    startActivity(shareIntent);
                }

                break;

            // Groups 3, 2 and 1 (alarm, notification, ringtone) first need system-settings write
            // access and then the storage permission. Each step stores the type and row in the
            // pending fields so the next callback can continue.
            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(3, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }

                break;

            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(2, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }

                break;

            case 1:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(1, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }

                break;

            // Group 6 only remembers the item and shows the progress dialog. onPrepareDialog for
            // id 3 starts the actual metadata fetch.
            case 6:
                if (currentPlaylist != null)
                {
                    AudioItem infoItem = currentPlaylist.getItem(itemId);

                    if (infoItem != null)
                    {
                        infoItem.source.isLive();
                        gettingTrackInfoItem = infoItem;
                        showDialog(3);
                    }
                }

                break;
            }

            handled = true;
        }
        else
        {
            handled = super.onContextItemSelected(menuitem);
        }

        return handled;
    }

    /**
     * Sets up the controls, then picks how the playlist arrives. If the manager is idle, an
     * expandable list is loaded through it (asynchronously), and a plain list is built from the
     * resource arrays and shown at once. If the manager is already busy, its broadcasts will
     * deliver the list, and only the refresh-action state is set up here.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio163583_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout rather than the
            // stub's id.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();

            // If inflation yields no view, the stub is hidden so it takes no space.
            if (view == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imagebutton = (ImageButton)findViewById(R.id.prev);

        if (imagebutton != null)
        {
            imagebutton.setOnClickListener(this);
        }

        imagebutton = (ImageButton)findViewById(R.id.next);
        if (imagebutton != null)
        {
            imagebutton.setOnClickListener(this);
        }

        imagebutton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imagebutton != null)
        {
            imagebutton.setOnClickListener(this);
        }

        imagebutton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imagebutton != null)
        {
            imagebutton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize lets the RecyclerView skip a full relayout when the adapter content
        // changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app-name id is looked up once per instance and used in the share fallback text.
        if (appNameId == -1)
        {
            appNameId = AppNames.getDefaultId(this);
        }

        boolean trackInfoPending;
        if (bundle != null)
        {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");

            // The key "LastBad7Html" must match the one onSaveInstanceState writes.
            lastBadHtml = bundle.getString("LastBad7Html");
            gettingTrackInfoItem = bundle.getParcelable("GettingTrackInfo");
            // A track-info fetch that was running, or a dialog that was open, when the activity
            // was recreated counts as pending. It changes the load's maximum age below.
            trackInfoPending = gettingTrackInfoItem != null ? true : showingTrackInfo;

            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");

            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            refreshPending = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        // Autoplay is armed only on a fresh creation, so a rotation or other recreation never
        // restarts playback.
        pendingAutoPlay = bundle == null;

        boolean running = Audio163583_PlaylistManager.isLoadingOrExpanding(this);

        if (!running)
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio163583_track_types, R.array.Audio163583_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                long maxAge;

                // Normally the stored playlist may be up to one day old (RECENT_MILLS). With track
                // info shown or pending, the LOAD request carries a maximum age of 0.
                if (!showingTrackInfo && !trackInfoPending)
                {
                    maxAge = RECENT_MILLS;
                }
                else
                {
                    maxAge = 0L;
                }

                requestPlaylistLoad(maxAge);
            }
            else
            {
                Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
                playlistexpander.name = parentStorageKey;
                playlistexpander = playlistexpander.withResources(this, R.array.Audio163583_track_files, R.array.Audio163583_track_titles, R.array.Audio163583_track_descriptions, R.array.Audio163583_track_types);
                playlistexpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistexpander.shuffleMode = getSavedShuffleMode();
                playlistexpander.repeatMode = getSavedRepeatMode();
                playlistexpander.className = getClass().getName();
                currentPlaylist = playlistexpander.build();
                refreshList();
            }
        }
        else
        {
            // On a fresh start while the manager is busy, the refresh action is still needed for
            // an expandable list. After recreation the restored flags are used instead.
            if (bundle == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio163583_track_types, R.array.Audio163583_track_files);
                needRefreshAction = playlistExpandable;
            }

            // A running expansion shows the refresh spinner at once, or marks it pending until the
            // menu exists.
            if (Audio163583_PlaylistManager.isExpanding(this))
            {
                startRefreshing();
            }
        }

        // The hardware volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }
        // -1 takes the text color from the toolbar theme. onToolbarSwatchReady may later call it
        // again with a concrete color.
        applyThemeColor(-1);
    }

    /**
     * Managed dialogs are created once per id and refreshed in onPrepareDialog on every show. Id 2
     * is the track-info dialog and id 3 the indeterminate progress dialog shown while metadata
     * loads.
     */
    @Override
    protected Dialog onCreateDialog(int dialogid)
    {
        Dialog dialog;
        switch (dialogid)
        {
        case 2:
            // The inflated view is kept in trackInfoView, so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(null).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int which)
                {
                    // Both OK and cancel clear showingTrackInfo, so a later rotation does not
                    // restore the dialog.
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    showingTrackInfo = false;
                }
            }).create();
            break;

        case 3:
            ProgressDialog progressdialog = new ProgressDialog(this);
            dialog = progressdialog;
            progressdialog.setMessage(getString(R.string.getting_track_info));
            progressdialog.setIndeterminate(true);
            progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialogInterface)
                {
                    // Cancelling the progress dialog stops a running fetch and removes the dialog.
                    // If no task is set, for example after showTrackInfo already cleared it,
                    // nothing is done.
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            break;

        default:
            dialog = super.onCreateDialog(dialogid);
            break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled, the share item is forced into the action bar with its icon;
        // otherwise it is removed from the menu.
        if (shareMenuEnabled)
        {
            MenuItem menuitem = menu.findItem(R.id.share);
            if (menuitem != null)
            {
                menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuitem != null)
                {
                    menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Only an expandable playlist keeps the refresh action. If a refresh was requested before
        // the menu existed, the spinner starts now that refreshItem is set.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending)
            {
                startRefreshing();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // A metadata task still running is cancelled with interruption, so it does not report back
        // to a destroyed activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        boolean handled = false;

        switch (menuitem.getItemId())
        {
        default:
            handled = false;
            break;

        // This action only shows the no_current_track toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.refresh:
            // The scroll position is saved before the expansion, so refreshList restores it when
            // the expanded list arrives.
            savePreferences();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        // The repeat items apply only when a playlist exists. Without one they are reported as not
        // handled and go to the superclass.
        case R.id.repeat_mode_off:
            handled = false;
            if (currentPlaylist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            handled = false;
            if (currentPlaylist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            handled = false;
            if (currentPlaylist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        // The shuffle items apply the mode but return false, so the superclass also sees the
        // selection.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.share:
            String nowPlayingText = "";

            // With a track in the service, the text is "listening to" plus the service's
            // now-playing text (unless that is empty or the no_track string), then a space and the
            // current item's URI. Without one, it is built from this playlist's current item.
            if (audioService != null && audioService.hasTrack())
            {
                String title = audioService.getNowPlayingText();

                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = getString(R.string.listening_to, new Object[]
                    {
                        title
                    });
                }

                AudioItem currentItem = audioService.getCurrentItem();

                if (currentItem != null && currentItem.hasUri())
                {
                    if (nowPlayingText.length() > 0)
                    {
                        nowPlayingText = (new StringBuilder(nowPlayingText)).append(" ").toString();
                    }

                    nowPlayingText = (new StringBuilder(nowPlayingText)).append(currentItem.uri).toString();
                }
            }
            else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1)
            {
                nowPlayingText = getNowPlayingText(currentPlaylist.getCurrentItem());
            }

            // Empty text, or the null-item result, falls back to "listening to" plus the app name.
            if (nowPlayingText.length() == 0 || nowPlayingText.equals(getNowPlayingText(null)))
            {
                nowPlayingText = getString(R.string.listening_to, new Object[]
                {
                    AppNames.getName(this, appNameId)
                });
            }

            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", nowPlayingText);

            startActivity(intent);
            handled = true;
            break;

        case R.id.stop:
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }

            handled = true;
            break;
        }

        return handled || super.onOptionsItemSelected(menuitem);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The scroll position, playback state and cursor are saved on every pause, so refreshList
        // can scroll back to them.
        savePreferences();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            // Each optional section (artist, album, year, status, description) shows only when its
            // text is non-empty.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty title shows the track_has_no_title string instead of a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleText.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog lays out the new
                        // description text. Scrolling before layout would have no content to
                        // scroll.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Id 3 starts the fetch for the remembered item. Live streams use HtmlMetadataTask on
            // the stream address; asset items use AssetMetadataTask on an opened asset descriptor;
            // all other items use FileMetadataTask on the URI. The running task is kept in
            // trackInfoTask so the progress dialog's cancel listener can stop it.
            final AudioItem audioitem = gettingTrackInfoItem;
            if (audioitem != null)
            {
                if (audioitem.source.isLive())
                {
                    // For the one address held in lastBadHtml, no request is made, and the dialog
                    // opens at once with an empty LoadedTrack.
                    if (differsFromLastBadHtml(audioitem.uri))
                    {
                        gettingTrackInfoItem = audioitem;
                        HttpInfoCallback httpinfocallback = new HttpInfoCallback(this, audioitem);
                        HtmlMetadataTask htmlTask = new HtmlMetadataTask(httpinfocallback);
                        trackInfoTask = htmlTask;
                        htmlTask.execute(new String[] {
                                audioitem.uri
                        });
                    }
                    else
                    {
                        showTrackInfo(audioitem, LoadedTrack.empty());
                    }
                }
                else
                {
                    gettingTrackInfoItem = audioitem;
                    AssetInfoCallback assetinfocallback = new AssetInfoCallback(this, audioitem);
                    if (audioitem.isAsset())
                    {
                        AssetMetadataTask assetTask = new AssetMetadataTask(assetinfocallback);
                        trackInfoTask = assetTask;
                        try
                        {
                            String url = audioitem.uri;
                            // Asset paths are prefixed with the playlist folder. For example,
                            // folder "tracks" and URI "a.mp3" give "tracks/a.mp3"; a null or empty
                            // folder leaves "a.mp3".
                            String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                            String filename;
                            if (folder != null && !"".equals(folder))
                            {
                                filename = (new StringBuilder()).append(folder).append("/").append(url).toString();
                            }
                            else
                            {
                                filename = url;
                            }
                            assetTask.execute(new AssetFileDescriptor[] {
                                    getAssets().openFd(filename)
                            });
                        }
                        catch (IOException ioexception)
                        {
                            // The asset could not be opened before the task started. Both fields
                            // are cleared, and the dialog shows the title and description.
                            ioexception.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;

                            if (handler != null)
                            {
                                handler.post(new AssetErrorCallback(this, audioitem));
                            }
                        }
                    }
                    else
                    {
                        FileMetadataTask fileTask = new FileMetadataTask(assetinfocallback);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[] { audioitem.uri });
                    }
                }
            }
            else if (handler != null)
            {
                // There is no item to fetch, so the progress dialog closes with a toast.
                handler.post(new NoItemCallback(this));
            }
        }
    }

    /**
     * Each time the menu opens, the submenu entries for the stored shuffle and repeat modes are
     * checked. An unexpected repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null)
            {
                Playlist.ShuffleMode shufflemode = getSavedShuffleMode();
                MenuItem shuffleModeItem;

                if (shufflemode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    shuffleModeItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
                }
                else
                {
                    shuffleModeItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }

                if (shuffleModeItem != null)
                {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatMenu = repeatItem.getSubMenu();

            if (repeatMenu != null)
            {
                Playlist.RepeatMode repeatmode = getSavedRepeatMode();

                int mode_id;
                switch (repeatmode)
                {
                case OFF:
                    mode_id = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    mode_id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    mode_id = R.id.repeat_mode_all;
                    break;
                default:
                    mode_id = R.id.repeat_mode_off;
                    break;
                }

                MenuItem repeatModeItem = repeatMenu.findItem(mode_id);
                if (repeatModeItem != null)
                {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from requestStoragePermission, and a grant sets the sound for the row
     * still held in pendingPosition. The pending pair is cleared after every result, including
     * codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;

        case 1:
            // An empty result array counts as refused.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
            }
            break;
        }

        pendingType = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only an expandable playlist is refreshed when the user returns. A stored EXPANDED status
        // re-expands from resources, SAVED reloads the file with a one-day maximum age, and any
        // other status does nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus playliststatus = Audio163583_PlaylistManager.getStoredStatus(this);

            if (playliststatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playliststatus == PlaylistStatus.SAVED)
            {
                requestPlaylistLoad(RECENT_MILLS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change. onPause clears
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read back by onCreate under the same name. The item of a fetch in
     * progress is saved only while the fetch runs.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        if (gettingTrackInfoItem != null)
        {
            bundle.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read only while the dialog is shown. Otherwise TrackInfoScrollY is
        // absent, and onCreate reads its default of 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The play mode is refreshed from PodcastPreferences on each start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The START intent carries PLAYER_TYPE 0 and is used here only to bind. BIND_AUTO_CREATE
        // creates the service if it is not running.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound)
        {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered only while their field is null. onStop unregisters them and
        // nulls the fields, so each start registers exactly one of each.
        if (audioServiceReceiver == null)
        {
            IntentFilter serviceFilter = new IntentFilter("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.ERROR");
            serviceFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (audioCacheServiceReceiver == null)
        {
            IntentFilter cacheFilter = new IntentFilter("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.broadcast.LOADED");
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163583.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163583.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163583.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163583.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163583.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // If the service is already bound from an earlier connection, this redraws the seek bar,
        // title and buttons at once.
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is written to its file on each stop, unless the manager is
        // already saving or expanding.
        if (playlistExpandable && !Audio163583_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null)
        {
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the field is
            // cleared here, where onPostExecute would otherwise clear it.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBinding is included so a binding that has not connected yet is still unbound.
        if (serviceBound || serviceBinding)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (audioCacheServiceReceiver != null)
        {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Blinking stops and the time is left visible, so the screen does not return half-hidden.
        if (blinkTimer != null)
        {
            blinkTimer.stop();
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        // The cached views are dropped, so the next updateSeekBar and setTrackTitle look them up
        // again. A null seekBar also ends the progressRunnable loop.
        titleView = null;
        seekBar = null;
        stopRefreshing();
    }

    /**
     * A primaryColor of -1 leaves the control bar background as it is. windowColor goes to
     * applyThemeColor, where -1 means the theme default.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int windowColor)
    {
        // The swatch color becomes the stored toolbarColor and the control bar's background.
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;
            LinearLayout linearlayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearlayout != null)
            {
                linearlayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(windowColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Polls the service position every UPDATE_PROGRESS_DELAY ms. It reposts itself only while the
     * service is playing and the seek bar field is set, so pausing, stopping or onStop ends the
     * loop. A position of -1 is written to the bar as is, with "0:00" shown as the time.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run()
        {
            int position;

            if (audioService != null)
            {
                if (seekBar != null)
                {
                    position = audioService.getPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, UPDATE_PROGRESS_DELAY);
                    }
                }
            }
        }
    };

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     * onReceive only compares the action against those two names.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED adopt the manager's playlist
     * with the stored modes, merge it with the service and redraw. LOADED also writes the file,
     * refreshes the seek bar and resumes blinking for a paused service. EXPANDED collapses the
     * spinner, and NOT_LOADED falls back to expandPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163583.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before currentPlaylist is replaced. It is true when the service has no
                // playlist, or when its playlist matches the old one on this screen.
                boolean playing = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist));
                Playlist.RepeatMode repeatmode = getSavedRepeatMode();
                Playlist.ShuffleMode shufflemode = getSavedShuffleMode();
                Playlist playlist = Audio163583_PlaylistManager.getCurrentPlaylist();

                if (playlist != null)
                {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatmode;
                    currentPlaylist.shuffleMode = shufflemode;
                    mergePlaylistStateFromService(currentPlaylist);
                    refreshList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    savePlaylistToFile();

                    // The service is handed the new list again even if
                    // mergePlaylistStateFromService returned early, because the new list failed to
                    // match the service's list. Otherwise the service would keep the outdated
                    // instance of a list this screen was playing.
                    if (playing)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isCurrentPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163583.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163583.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playing = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist));
                Playlist.RepeatMode repeatmode = getSavedRepeatMode();
                Playlist.ShuffleMode shufflemode = getSavedShuffleMode();
                Playlist playlist = Audio163583_PlaylistManager.getCurrentPlaylist();

                if (playlist != null)
                {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatmode;
                    currentPlaylist.shuffleMode = shufflemode;
                    mergePlaylistStateFromService(currentPlaylist);
                    refreshList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (playing)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshing();
            }
            else if (!"com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163583.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163583.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    switch (PlaylistStatus.valueOf(statusName))
                    {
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
     * Registered in onStart for the cache service's LOADED broadcast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The saved cache index has been loaded.
            syncCache();
        }
    }

    /**
     * Every broadcast is ignored unless this screen's playlist is the one the service plays.
     * STATE_CHANGED drives the buttons, seek bar, blinking and a cache sync; POSITION_CHANGED
     * moves the bar; NOW_PLAYING_TEXT_CHANGED updates the title; ERROR shows the message in the
     * title; TRACK_CHANGED is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isCurrentPlaylistActive())
            {
                if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.STATE_CHANGED".equals(action))
                {
                    syncCache();
                    String stateName = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.STATE");
                    intent.getIntExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.PLAYER_TYPE", 0);
                    // A missing STATE extra or an unknown state name makes valueOf throw inside
                    // the receiver.
                    switch (AudioService.PlaybackState.valueOf(stateName))
                    {
                    default:
                        break;

                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // On stop, a real track title is cleared, while the no_track text is left
                        // as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;

                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    // Paused shows the play button and starts the time blinking. progressRunnable
                    // stops on its own because the service no longer reports playing.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }

                        break;

                    // Playing calls updateSeekBar, which schedules progressRunnable again.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }

                    // Every state change redraws the rows so their play-state markers follow the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // A missing SEEK_POSITION extra moves the bar to 0.
                        int position = intent.getIntExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlayingText = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. While the service is stopped and a real title is
                    // still shown, the title is blanked, so a stale title does not reappear.
                    if (nowPlayingText == null || nowPlayingText.length() == 0)
                    {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }

                    setTrackTitle(nowPlayingText);
                }
                else if (!"com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.TRACK_CHANGED".equals(action) && "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.ERROR".equals(action))
                {
                    String errorMessage = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                    {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Starts a cache sync pass. While one runs, no second one starts: one more follows when it ends.
     */
    void syncCache()
    {
        // The pending flag is set even when the cache service is not bound. In that case no task
        // is started.
        if (cacheSyncTask != null)
        {
            cacheSyncPending = true;
        }
        else if (audioCacheService != null)
        {
            // The back-reference is set before execute, because doInBackground reads the playlist
            // and both services through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    // Brings the cache state of every playlist item in line with the cached files and the player state
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The activity whose currentPlaylist, audioService and audioCacheService are read and
         * whose cacheSyncTask field is reset.
         */
        Audio163583 activity;

        /**
         * Reads the activity's fields from the background thread and returns whether any cache
         * entry changed. Without a playlist or a bound cache service it returns false. The loops
         * stop early once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed;
            Playlist playlist = activity.currentPlaylist;
            AudioService service = activity.audioService;

            if (playlist != null && activity.audioCacheService != null)
            {
                // cleanupEnabled holds CachePreferences.isCacheEnabled(). When it is false, every
                // cached flag met in the playlist is cleared, whether or not the file exists.
                boolean cleanupEnabled = CachePreferences.isCacheEnabled();
                boolean downloadEnabled = CachePreferences.isAutoDownloadEnabled();

                if (service != null)
                {
                    // If the service plays another playlist, currentItem is AudioItem.empty(). The
                    // status updates for the current track below also require match.
                    boolean match = playlist.matches(service.getPlaylist());
                    AudioItem currentItem;

                    if (match)
                    {
                        currentItem = service.getCurrentItem();
                    }
                    else
                    {
                        currentItem = AudioItem.empty();
                    }

                    int count = playlist.size();
                    changed = false;

                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem item = playlist.getItem(index);
                        if (item != null)
                        {
                            String audioItemUrl = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);

                            if (activity.audioCacheService.contains(audioItemUrl))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioItemUrl);

                                // An entry stays marked cached only while caching is enabled and
                                // its file exists on disk. In every other case the flag is
                                // cleared.
                                if (cacheItem.cached && !(cleanupEnabled && activity.audioCacheService != null && audioItemUrl != null && audioItemUrl.length() > 0 && new File(activity.audioCacheService.getFilePath(audioItemUrl)).exists()))
                                {
                                    activity.audioCacheService.setCached(audioItemUrl, false);
                                    changed = true;
                                }

                                CacheItem.CacheState cacheItemState = cacheItem.state;

                                // With auto-download on, QUEUED entries for downloadable, non-live
                                // items are downloaded without autoplay.
                                if (downloadEnabled && cacheItemState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.source.isLive())
                                    {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING) && (!match || !isCurrent))
                                {
                                    activity.audioCacheService.setStatus(audioItemUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current row is marked STREAMING, PLAYING or PAUSED
                            // from the service state. A stopped service leaves it as it is. Each
                            // pass with a playing or paused track reports a change, so the list is
                            // redrawn.
                            if (match && isCurrent)
                            {
                                if (service.isPlaying())
                                {
                                    if (service.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(audioItemUrl, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(audioItemUrl, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (service.isPaused())
                                {
                                    activity.audioCacheService.setStatus(audioItemUrl, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only stale cached flags are cleared, under the same
                    // file-exists rule.
                    int count = playlist.size();
                    changed = false;

                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem item = playlist.getItem(index);

                        if (item != null)
                        {
                            String url = item.uri;

                            if (activity.audioCacheService.contains(url) && activity.audioCacheService.getItem(url).cached && !(cleanupEnabled && activity.audioCacheService != null && url != null && url.length() > 0 && new File(activity.audioCacheService.getFilePath(url)).exists()))
                            {
                                activity.audioCacheService.setCached(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                changed = false;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() { }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;

            // The task field is cleared first, so that the follow-up syncCache call can start a
            // new pass instead of marking itself pending again.
            activity.cacheSyncTask = null;
            if (activity.cacheSyncPending)
            {
                activity.cacheSyncPending = false;
                activity.syncCache();
            }

            // The rows are redrawn only when this pass changed something and was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
