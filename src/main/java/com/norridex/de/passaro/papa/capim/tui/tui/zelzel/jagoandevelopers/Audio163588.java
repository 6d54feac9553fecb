/*
 * Shows one playlist as a RecyclerView list with a playback panel, and drives playback through a
 * bound AudioService and downloads through a bound AudioCacheService. Both services are bound in
 * onStart and released in onStop. Broadcast receivers registered in the same window feed service
 * events back into the seek bar, title and play/pause buttons. Playlists come either straight from
 * resource arrays or from Audio163588_PlaylistManager, which loads, expands and saves a JSON file
 * and announces the result by broadcast; each new list goes to the service through
 * syncServicePlaylist. CacheSyncTask reconciles per-track cache states in the background. Shuffle
 * and repeat modes live in shared preferences and override the playlist's own modes.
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
 * Activity which shows the list of items in a playlist, including a playback
 * control panel. (Audio163588.)
 */
public class Audio163588 extends AndromoActivity implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {

  private static boolean isFirstRun = true;

  /**
   * Shared by every instance of the activity; isParentReachable asks it with the key "material"
   * and returns whatever it answers.
   */
  private static AndromoActivity.AppChecker navigationHelper = new AndromoActivity.AppChecker();

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    return navigationHelper.isReachable(this, "material");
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
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * -1 means not chosen yet. onCreate replaces it with AppNames.getDefaultId, and the share paths
   * later pass it to AppNames.getName for the fallback text.
   */
  int themeColor = -1;

  /**
   * Set only by onToolbarSwatchReady when it receives a real tint, then used as the background of
   * the music controls panel.
   */
  private int toolbarColor;

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio163588_activity_title);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Created in onCreate and assumed non-null afterwards: several handlers call
   * recyclerView.getAdapter() without a null check.
   */
  protected RecyclerView recyclerView;
  /**
   * Its first completely visible row is saved under "listIndex" in onPause, and
   * refreshPlaylistView scrolls back to that row.
   */
  protected LinearLayoutManager layoutManager;

  // set while the activity is retaining its state across a configuration change
  private boolean retainingConfig;

  // a flag we use to keep track of whether the track info dialog is being shown
  boolean showingTrackInfo;

  // the playlist associated with this activity
  private Playlist playlist;

  // current status text
  private String statusText;

  // the track title
  private TextView trackTitleView;

  // the current time
  private TextView currentTimeView;

  // the total time
  private TextView totalTimeView;

  // the seek bar
  private SeekBar seekBar;

  // keep track of the play button, since we do a lot of operations on it
  private ImageButton playButton;
  /**
   * Shown in place of playButton when updatePlayPauseVisibility gets true. Both buttons are looked
   * up lazily wherever they are still null.
   */
  private ImageButton pauseButton;

  /**
   * Filled in by playlistConnection once the bind completes and cleared in onDestroy. Every use
   * guards against null because broadcasts and clicks can arrive before the connection exists.
   */
  private AudioService audioService;
  /**
   * True only between onServiceConnected and either onServiceDisconnected or onStop.
   */
  private boolean serviceBound = false;
  /**
   * Set as soon as bindService is called, before the connection arrives. This stops onStart and
   * playTrackAt from binding a second time, and it lets onStop unbind a connection that is still
   * pending.
   */
  private boolean bindRequested = false;

  /**
   * Each receiver is created and registered in onStart only while its field is null, and
   * unregistered and nulled in onStop. So each one is registered at most once per start.
   */
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private AudioCacheServiceReceiver cacheReceiver;

  /**
   * Set when cacheConnection connects. Cache actions fall back to startService intents while it is
   * still null.
   */
  private AudioCacheService cacheService;
  /**
   * Set to true in onStart right after bindService, not when the connection arrives. A repeated
   * onStart therefore never binds twice, and onStop knows to unbind.
   */
  private boolean cacheBound;
  private CacheBinder cacheBinding;

  // request codes for setting ringtone, notification & alarm sounds
  private static final int REQUEST_SET_RINGTONE = 1;
  /**
   * These values also serve as the runtime permission request codes. That way
   * onRequestPermissionsResult can tell which sound type the user was asked about.
   */
  private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
  private static final int REQUEST_SET_ALARM_SOUND = 3;

  // ID for request to enable writing system settings
  private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

  /**
   * Remembers which sound type and which playlist position are waiting on a permission grant; -1
   * means nothing is pending. Both are reset after each grant, denial or cancel.
   */
  private int pendingPermissionType = -1;
  private int pendingPermissionSound = -1;

  /**
   * Carries the playlist position to the service's play action.
   */
  private static final String TRACK_INDEX = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.TRACK_INDEX";
  /**
   * Sent with a value of 0 on every play and start intent built in this class.
   */
  private static final String PLAYER_TYPE = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.PLAYER_TYPE";

  /**
   * Together with AUTOPLAY, used on download intents sent to AudioCacheService when the cache
   * service is not bound yet.
   */
  private static final String FROM_URI = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.FROM_URI";
  private static final String AUTOPLAY = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.AUTOPLAY";

  // the player type chosen in the podcast preferences
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * One Toast is created on first use and then reused. Each showToast call swaps its text and
   * shows it again instead of creating another toast.
   */
  private Toast toast = null;

  // default colors for active and inactive controls
  private int activeTint = 0xdfffffff;
  /**
   * applyThemeColors overwrites both tints. The inactive tint starts as a copy of the active one
   * and only differs when the toolbar theme supplies a color.
   */
  private int inactiveTint = 0xdfffffff;

  // which context menu actions are offered for a track
  private boolean canSetRingtone = true;
  /**
   * None of these flags is reassigned. Both onCreateContextMenu and onContextItemSelected read
   * them before offering or running the matching action.
   */
  private boolean canSetNotificationSound = true;
  private boolean canSetAlarmSound = true;
  private boolean canShare = true;

  // true if the playlist has to be expanded by the playlist manager
  private boolean playlistExpandable;

  // true until the first playlist setup after a fresh launch is done
  private boolean isFirstLaunch;

  /**
   * Found in onCreateOptionsMenu only while refreshNeeded is true, and null otherwise.
   * showRefreshItem expands its action view to signal that a refresh is in progress.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records a request to show refresh progress that arrived before the options menu existed, so
   * onCreateOptionsMenu can show it then. It is saved as "StartProgressWhenActionReady".
   */
  private boolean refreshPending;
  /**
   * Decides whether the refresh menu entry is kept. It becomes true when the playlist is
   * expandable and survives recreation through the saved state.
   */
  private boolean refreshNeeded;
  private boolean showShareAction = true;

  // toggled by the blink timer while playback is paused
  private boolean blinkOn = false;

  /**
   * Text blocks for the track info dialog. showTrackInfoDialog fills them, onSaveInstanceState and
   * onCreate carry them across recreation, and onPrepareDialog shows each non-empty one in its own
   * section.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Vertical scroll offset of the info dialog. It is captured on save and applied after layout in
   * onPrepareDialog.
   */
  int trackInfoScrollY;

  /**
   * The metadata task now running, if any. Cancelling the progress dialog or onDestroy cancels it.
   */
  BaseMetadataTask infoTask;
  /**
   * The item whose info is being fetched. It is saved as a parcelable so that, after recreation,
   * onPrepareDialog for the progress dialog can start the fetch again.
   */
  AudioItem pendingInfoItem;

  /**
   * Inflated in onCreateDialog for dialog 2. onPrepareDialog fills it, and onSaveInstanceState
   * reads its scroll view.
   */
  private View trackInfoView;

  // the most recent bad 7 html metadata that was fetched
  volatile String lastHtml;

  /**
   * Built with the no-argument constructor while the activity is created, so it posts to the main
   * thread. The metadata callbacks use it to touch dialogs from the UI thread.
   */
  private final Handler uiHandler = new Handler();

  // the display's rotation when the activity was created
  private int screenRotation = -1;

  /**
   * The background sync now running, or null. Only one runs at a time; see syncCache.
   */
  private CacheSyncTask cacheTask;
  /**
   * Set when a sync is requested while one is running. onPostExecute then starts exactly one more
   * pass, however many requests piled up.
   */
  boolean cacheSyncPending;

  /**
   * Applies playback broadcasts from AudioService to the panel, and only while the service is
   * playing this activity's playlist. Events about another playlist are dropped so the panel keeps
   * its own state.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (isPlayingThisPlaylist()) {
        if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.STATE_CHANGED".equals(action)) {
          // Every state change triggers a cache sync, so the PLAYING, STREAMING and PAUSED row
          // states follow the service.
          syncCache();
          // playback state changed
          String stateString = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.STATE");
          intent.getIntExtra(PLAYER_TYPE, 0);
          // Enum.valueOf needs the extra to hold an exact PlaybackState name; a missing or unknown
          // name throws.
          switch (AudioService.PlaybackState.valueOf(stateString)) {
            case Playing:
              // refreshSeekBar re-reads the duration and position and restarts the one-second
              // progress updater while playing.
              refreshSeekBar();
              updatePlayPauseVisibility(true);
              // The blink timer may have stopped while the time was hidden, so the time view is
              // forced visible after each stop.
              if (blinkTimer != null && currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              break;
            case Stopped:
              // onStop nulls seekBar, so a Stopped event that arrives after a restart looks the
              // view up again.
              if (seekBar == null) {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              updatePlayPauseVisibility(false);
              if (blinkTimer != null && currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              if (statusText == null ||
                  statusText.equals(getString(R.string.no_track))) {
                // retain the no track message and do nothing
              } else {
                // if service stops, reset the view status
                setTrackTitle("");
              }
              break;
            case Paused:
              // A pause starts the blink timer, which toggles the current time on and off until
              // the next Playing, Stopped or Preparing event.
              updatePlayPauseVisibility(false);
              if (blinkTimer != null) {
                blinkTimer.start();
              }
              break;
            case Preparing:
              if (audioService != null) {
                // The title is taken from the service because the track is only being prepared and
                // no now-playing broadcast has arrived for it yet.
                setTrackTitle(audioService.getNowPlayingText());
              }
              updatePlayPauseVisibility(true);
              if (blinkTimer != null && currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              break;
            default:
              break;
          }
          // Rows are redrawn after every state change so the list can show the new playback state.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else
        if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.POSITION_CHANGED".equals(action)) {
          // position changed in audio
          if (seekBar != null) {
            // The position defaults to 0 when the extra is missing. It is both the seek bar
            // progress and the formatted time.
            int position = intent.getIntExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
        } else
        if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          // now playing text changed
          String nowPlayingText = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.NOW_PLAYING_TEXT");
          // A missing or empty text becomes the no_track message. A real text is blanked when the
          // service is stopped, unless the status already shows no_track.
          if (nowPlayingText == null || nowPlayingText.length() == 0) {
            nowPlayingText = getString(R.string.no_track);
          } else {
            // if service is stopped, reset the view status
            if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
              if (statusText == null ||
                  statusText.equals(getString(R.string.no_track))) {
                // do nothing
              } else {
                nowPlayingText = "";
              }
            }
          }
          setTrackTitle(nowPlayingText);
        } else
        if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.TRACK_CHANGED".equals(action)) {
          // track changes need no handling here
        } else
        if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.ERROR".equals(action)) {
          // A null message leaves the current title in place.
          String errorMessage = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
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
    if (cacheTask != null) {
      cacheSyncPending = true;
    } else if (cacheService != null) {
      cacheTask = new CacheSyncTask();
      cacheTask.owner = this;
      cacheTask.execute();
    }
  }

  /**
   * Runs on AsyncTask's worker thread and brings the cache service's per-uri state in line with
   * the playlist, the service and the cache preferences. It returns a Boolean telling whether any
   * entry changed; on the UI thread, onPostExecute uses it to redraw the list and starts any
   * queued pass. owner must be set before execute.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio163588 owner;

    @Override
    protected final Object doInBackground(Object... params) {
      boolean itemsChanged;
      // The playlist and the audio service are read once, so the whole pass works on the same
      // objects even if the fields change meanwhile. owner.cacheService, however, is read again on
      // each use.
      Playlist playlist = owner.playlist;
      AudioService service = owner.audioService;
      if (playlist != null && owner.cacheService != null) {
        boolean cachingEnabled = CachePreferences.isCacheEnabled();
        boolean queueDownloads = CachePreferences.isAutoDownloadEnabled();
        if (service != null) {
          // When the service is on another playlist, the empty item is compared instead of the
          // service's current item, so no row counts as the active one.
          boolean activeList = playlist.matches(service.getPlaylist());
          AudioItem activeItem = activeList ? service.getCurrentItem() : AudioItem.empty();
          int itemCount = playlist.size();
          itemsChanged = false;
          // isCancelled ends the loop early once onStop has cancelled the task.
          for (int i = 0; i < itemCount && !isCancelled(); ++i) {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null) {
              String uri = audioItem.uri;
              boolean activeItemMatch = audioItem.isSameTrack(activeItem);
              if (owner.cacheService.contains(uri)) {
                CacheItem item = owner.cacheService.getItem(uri);
                // a cached flag is only kept while caching is enabled and the file exists
                if (item.cached && !(cachingEnabled && owner.isCachedFileAvailable(uri))) {
                  // Example: a row marked cached whose file was deleted, or any cached row while
                  // caching is turned off, loses its cached flag here.
                  owner.cacheService.setCached(uri, false);
                  itemsChanged = true;
                }
                CacheItem.CacheState cacheState = item.state;
                // With automatic downloads on, queued entries are downloaded in the background
                // without autoplay. Live sources and items that cannot be downloaded are skipped.
                if (queueDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                    owner.cacheService.download(audioItem.uri, false, false);
                  }
                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                    && (!activeList || !activeItemMatch)) {
                  // the item is no longer being played, so reset it
                  owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  itemsChanged = true;
                }
              }
              // Example: the service is streaming item 2 of this list, so row 2 becomes STREAMING
              // and a row still marked PLAYING becomes STOPPED above. A stopped active item keeps
              // whatever state it had.
              if (activeList && activeItemMatch) {
                // make sure the active item state is marked correctly
                if (service.isPlaying()) {
                  if (service.isStreaming()) {
                    owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                    itemsChanged = true;
                  } else {
                    owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                    itemsChanged = true;
                  }
                } else if (service.isPaused()) {
                  owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  itemsChanged = true;
                }
              }
            }
          }
        } else {
          // With no audio service bound, the pass only clears cached flags whose files are missing
          // or whose caching is disabled.
          int itemCount = playlist.size();
          itemsChanged = false;
          for (int i = 0; i < itemCount && !isCancelled(); ++i) {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null) {
              String uri = audioItem.uri;
              if (owner.cacheService.contains(uri) && owner.cacheService.getItem(uri).cached
                  && !(cachingEnabled && owner.isCachedFileAvailable(uri))) {
                owner.cacheService.setCached(uri, false);
                itemsChanged = true;
              }
            }
          }
        }
      } else {
        if (playlist != null) {
          AudioCacheService acs = owner.cacheService;
        }
        // Without a playlist or a cache service nothing is compared, and no redraw is requested.
        itemsChanged = false;
      }
      return new Boolean(itemsChanged);
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean itemsChanged = (Boolean) result;
      // The task slot is cleared before the pending check, so the syncCache call below can start a
      // fresh task instead of setting the flag again.
      owner.cacheTask = null;
      if (owner.cacheSyncPending) {
        owner.cacheSyncPending = false;
        owner.syncCache();
      }
      // since we may have changed the cache state of some items,
      // refresh the view
      if (!isCancelled() && itemsChanged && owner.recyclerView != null) {
        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final void onCancelled() {
    }
  }

  /**
   * Each tick flips the current time view between visible and invisible while playback is paused.
   * Whoever stops the timer also sets the view back to visible, because a tick may have left it
   * hidden.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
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
   * Listens for the results of SetRingtoneService. Neither the success nor the error action
   * changes the view.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // nothing to update
      } else
      if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.ERROR".equals(action)) {
        // nothing to update
      }
    }
  }

  /**
   * Reacts to the playlist manager's results. A loaded or expanded playlist replaces the
   * activity's list, goes to the service, and has its modes reset from preferences. A missing file
   * triggers an expansion, and an expansion error hides the refresh progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163588.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // remember if the playlist was playing so we will know when play
        // needs to be reset
        boolean playlistActive = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
        // the playlist was loaded from file, now use it
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        Playlist.ShuffleMode shuffleMode = loadPlaylistMode();

        Playlist newPlaylist = Audio163588_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // The list goes to the service before the view refresh, so the service keeps its current
          // track, and any first-launch autoplay in refreshPlaylistView sees the updated service
          // list.
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIcon(loadPlaylistMode());
          updateRepeatIcon(loadRepeatMode());
          // since we have made some changes based on repeat and shuffle changes, save
          savePlaylistToFile();
          if (playlistActive) {
            // force reset of playlist if it was active
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          refreshSeekBar();
          if (audioService != null && isPlayingThisPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinkTimer != null) {
              blinkTimer.start();
            }
          }
        }
      } else
      if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved file, so the playlist is rebuilt from resources. The manager then
        // answers with PLAYLIST_EXPANDED.
        expandPlaylistFile();
      } else
      if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163588.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // remember if the playlist was playing so we will know when play
        // needs to be reset
        boolean playlistActive = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
        // Same hand-over as PLAYLIST_LOADED, except nothing is saved here: the expand request
        // itself asks the manager to save afterwards.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        Playlist.ShuffleMode shuffleMode = loadPlaylistMode();

        Playlist newPlaylist = Audio163588_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIcon(loadPlaylistMode());
          updateRepeatIcon(loadRepeatMode());
          if (playlistActive) {
            // force reset of playlist if it was active
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        // Refresh progress is hidden even when the manager delivered no playlist.
        hideRefreshItem();
      } else
      if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163588.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // nothing to do once saved
      } else
      if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163588.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // valueOf needs an exact PlaylistStatus name. Only ERROR_EXPANDING acts, hiding the
          // refresh progress; every other status is ignored.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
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
   * Fires when the cache service reports its saved index loaded, so rows can show cached states
   * from that index.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // The saved cache index has been loaded.
      syncCache();
    }
  }

  // hands a newly loaded playlist to the service, keeping the track the
  // service is currently on
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Nothing happens without a service or a new list. When the service holds a list that does not
    // match the new one, the method returns early and the service keeps its own list.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // Compares with the playlist field, which both callers set to newPlaylist just before. The
        // index re-match only runs when the service's list is not already equal to it.
        if (!servicePlaylist.isEqualTo(playlist)) {
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }
          // The service's own index is trusted only while that row of the new list holds the item
          // the service is playing. Otherwise the item is looked up in the new list, first as an
          // item and then by its uri, and -1 means it was not found.
          int currentIndex = servicePlaylist.getCurrentIndex();
          // Example: the service is on index 3, but the new list has an extra row, so the track
          // now sits at 4. indexOf finds it at 4, and the new list's current index becomes 4. If
          // neither lookup finds it, -1 fails isValidIndex and the list keeps its own index.
          if (!newPlaylist.isValidIndex(currentIndex)
              || !AudioItem.isSameTrack(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
            // re-match the current service item in the new playlist
            AudioItem serviceItem = audioService.getCurrentItem();
            if (serviceItem != null) {
              currentIndex = newPlaylist.indexOf(serviceItem);
              if (currentIndex == -1) {
                currentIndex = newPlaylist.indexOf(serviceItem.uri);
              }
            } else {
              currentIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(currentIndex)) {
            newPlaylist.setCurrentIndex(currentIndex);
          }
        }
        // The new list takes over the service's playback state before it replaces the service's
        // list.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  private boolean isCachedFileAvailable(String uri) {
    // False for a null or empty uri or with no cache service bound. Otherwise it checks that the
    // file at the cache service's path for that uri exists on disk.
    return cacheService != null && uri != null && uri.length() > 0
        && new File(cacheService.getFilePath(uri)).exists();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Audio163588_activity_title);

    // The stub is replaced by the music_controls layout. With NO_ID as the inflated id, the
    // inflated root keeps the id set in its own layout.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }
    // The play and pause buttons are cached, because updatePlayPauseVisibility swaps them often.
    // The other controls are only wired to onClick.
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
    ImageButton ib = (ImageButton) findViewById(R.id.prev);
    if (ib != null) {
      ib.setOnClickListener(this);
    }
    ib = (ImageButton) findViewById(R.id.next);
    if (ib != null) {
      ib.setOnClickListener(this);
    }
    ib = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (ib != null) {
      ib.setOnClickListener(this);
    }
    ib = (ImageButton) findViewById(R.id.indicator_repeat);
    if (ib != null) {
      ib.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // The -1 sentinel is replaced once per instance.
    if (themeColor == -1) {
      themeColor = AppNames.getDefaultId(this);
    }
    boolean refreshSongInfo;
    // The keys read here must match those written in onSaveInstanceState.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastHtml = savedInstanceState.getString("LastBad7Html");
      pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // If an info fetch was under way or the info dialog was open, the playlist is reloaded
      // without an age limit below.
      refreshSongInfo = pendingInfoItem != null || showingTrackInfo;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // The restored status text goes back into the title view, and setTrackTitle saves it again
      // as statusText.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      refreshSongInfo = false;
    }
    // the first playlist setup after a fresh launch starts playback
    isFirstLaunch = savedInstanceState == null;
    // While the manager is busy, its broadcast supplies the playlist; otherwise the activity
    // decides here how to get one.
    if (!Audio163588_PlaylistManager.isLoadingOrExpanding(Audio163588.this)) {
      // the manager is not loading or expanding, so use static initialization
      playlistExpandable = Playlist.isExpandable(
          this, R.array.Audio163588_track_types, R.array.Audio163588_track_files);
      // An expandable playlist comes from the manager's saved file. 86400000 ms is one day, so a
      // file older than a day is refused. A TTL of 0 is used when the info dialog state is being
      // restored.
      if (playlistExpandable) {
        refreshNeeded = true;
        // reload at once when restoring track info, otherwise only if older than a day
        boolean freshStart = showingTrackInfo || refreshSongInfo;
        long expansionTTL = 86400000L;
        if (freshStart) {
          expansionTTL = 0;
        }
        loadPlaylistIfStale(expansionTTL);
      } else {
        // A fixed playlist is built straight from the resource arrays, with the stored shuffle and
        // repeat modes, and shown at once.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        // store location to use for storage
        playlistExpander.name = "Audio163588/playlist_634957_647135_163588";
        playlistExpander = playlistExpander.withResources(
            this, R.array.Audio163588_track_files,
            R.array.Audio163588_track_titles, R.array.Audio163588_track_descriptions, R.array.Audio163588_track_types);
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = loadPlaylistMode();
        playlistExpander.repeatMode = loadRepeatMode();
        playlistExpander.className = getClass().getName();
        playlist = playlistExpander.build();
        refreshPlaylistView();
      }
    } else {
      // the saved playlist is loaded by the manager
      if (savedInstanceState == null) {
        refreshNeeded = playlistExpandable = Playlist.isExpandable(
            this, R.array.Audio163588_track_types, R.array.Audio163588_track_files);
      }
      if (Audio163588_PlaylistManager.isExpanding(this)) {
        showRefreshItem();
      }
    }

    // the hardware volume keys control the music stream
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // The display rotation is recorded once, at creation.
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      screenRotation = display.getRotation();
    }

    // -1 asks applyThemeColors to take its tint from the toolbar theme instead of a given color.
    applyThemeColors(-1);
  }

  /**
   * Group id of the track info entry. The other entries built below use Menu.FIRST + 0 to 3, which
   * equal groups 1 to 4 in onContextItemSelected.
   */
  final static int MENU_CONTEXT_GROUP_TRACK_INFO = 6;

  @Override
  public void onCreateContextMenu(ContextMenu contextMenu, int id) {
    // id is the row's playlist position, and each entry carries it as its item id. An invalid
    // position produces no menu entries at all.
    if (playlist != null) {
      if (playlist.isValidIndex(id)) {
        AudioItem audioItem = playlist.getItem(id);
        if (audioItem != null) {
          // The track info entry only appears for a real item; a null item gets the generic title
          // instead.
          contextMenu.setHeaderTitle(audioItem.title);

          contextMenu.add(MENU_CONTEXT_GROUP_TRACK_INFO, id, 0, R.string.audio_context_menu_track_info);
        } else {
          contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone is offered only on devices with telephony; see isPhoneCapable.
        if (canSetRingtone && isPhoneCapable()) {
          contextMenu.add(Menu.FIRST + 0, id, 0, R.string.audio_context_menu_ringtone);
        }
        if (canSetNotificationSound) {
          contextMenu.add(Menu.FIRST + 1, id, 0, R.string.audio_context_menu_notification_sound);
        }
        if (canSetAlarmSound) {
          contextMenu.add(Menu.FIRST + 2, id, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (canShare) {
          contextMenu.add(Menu.FIRST + 3, id, 0, R.string.audio_context_menu_share);
        }
        CacheMenu.addEntries(contextMenu, id, audioItem, cacheService);
      }
    }
  }

  @Override
  public void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position >= 0) {
      playTrackAt(position);
      getBroadcastPrefix();
      getActivityTitleForAnalytics();
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = true;
    // The item id is the playlist position set in onCreateContextMenu, and the group id chooses
    // the action. An id of -1 is left to the base class.
    int id = item.getItemId();
    if (id != -1) {
      int groupId = item.getGroupId();
      switch (groupId) {
        case 1: // ringtone
        {
          if (!canSetRingtone) {
            break;
          }

          // Setting a sound takes two permissions in turn: the system settings write permission,
          // then storage. Example: on a device that does not allow settings writes yet, the
          // settings screen opens first, and onActivityResult continues with
          // requestSoundPermission.
          if (canWriteSystemSettings()) {
            requestSoundPermission(REQUEST_SET_RINGTONE, id);
          } else {
            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, id);
          }
          break;
        }
        case 2: // notification
        {
          if (!canSetNotificationSound) {
            break;
          }

          if (canWriteSystemSettings()) {
            requestSoundPermission(REQUEST_SET_NOTIFICATION_SOUND, id);
          } else {
            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, id);
          }
          break;
        }
        case 3: // alarm
        {
          if (!canSetAlarmSound) {
            break;
          }

          if (canWriteSystemSettings()) {
            requestSoundPermission(REQUEST_SET_ALARM_SOUND, id);
          } else {
            requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, id);
          }
          break;
        }
        case 4: // share
        {
          if (!canShare) {
            break;
          }

          Intent intent = null;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(id);
            if (audioItem != null) {
              // describeItem already wraps its text in listening_to. An empty result falls back to
              // listening_to with the app name.
              String trackDescription = describeItem(audioItem);
              if (trackDescription.length() == 0) {
                String nowPlayingString = AppNames.getName(this, themeColor);
                trackDescription = getString(R.string.listening_to, nowPlayingString);
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
          break;
        }
        case MENU_CONTEXT_GROUP_TRACK_INFO:
        {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(id);
            if (audioItem != null) {
              audioItem.source.isLive();
              // The item is stored before the progress dialog is shown, because onPrepareDialog
              // for dialog 3 reads pendingInfoItem to start the fetch.
              pendingInfoItem = audioItem;
              showDialog(3);
            }
          }
          break;
        }
        case 11: // download and play
        {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(id);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
              // With the cache service bound, the download starts directly with autoplay.
              // Otherwise the same request goes to AudioCacheService as an intent carrying the uri
              // and AUTOPLAY true.
              if (cacheService != null) {
                cacheService.download(audioItem.uri, false, true);
              } else {
                Intent intent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra(FROM_URI, audioItem.uri);
                intent.putExtra(AUTOPLAY, true);
                startService(intent);
              }
              getBroadcastPrefix();
              getActivityTitleForAnalytics();
            }
          }
          break;
        }
        case 12: // download
        {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(id);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
              // Same as download-and-play, but with autoplay off.
              if (cacheService != null) {
                cacheService.download(audioItem.uri, false, false);
              } else {
                Intent intent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra(FROM_URI, audioItem.uri);
                intent.putExtra(AUTOPLAY, false);
                startService(intent);
              }
            }
          }
          break;
        }
        case 13: // cancel download
        {
          // Cancelling only works through a bound cache service; without one the selection does
          // nothing.
          if (playlist != null && cacheService != null) {
            AudioItem audioItem = playlist.getItem(id);
            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.uri);
            }
          }
          break;
        }
        case 14: // stream
        {
          playTrackAt(id);
          getBroadcastPrefix();
          getActivityTitleForAnalytics();
          break;
        }
        case 15: // play
        {
          playTrackAt(id);
          getBroadcastPrefix();
          getActivityTitleForAnalytics();
          break;
        }
        case 16: // pause
        {
          if (audioService != null && playlist != null) {
            // Pause acts only when the row is the current track of the playlist the service is
            // playing. The request goes through startService with the service's pause action.
            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
              // this is the index of the track now playing
              audioService.startIndex = 0;
              audioService.setAutoStart(false);
              startService(new Intent(
                  audioService.getPauseAction(), null, this, audioService.getClass()));
            }
          }
          break;
        }
        case 17: // stop
        {
          if (audioService != null && playlist != null) {
            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
              // this is the index of the track now playing
              audioService.startIndex = 0;
              audioService.setAutoStart(false);
              startService(new Intent(
                  audioService.getStopAction(), null, this, audioService.getClass()));
            }
          }
          break;
        }
        case 18: // rewind to start
        {
          if (audioService != null && playlist != null) {
            boolean serviceNeedsReset;
            // For the playing row, the service seeks to 0, and the cached position is reset too.
            // For any other row only the cached resume position is reset, which needs a bound
            // cache service. In both cases the rows are redrawn.
            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
              // this is the index of the track now playing
              audioService.startIndex = 0;
              audioService.setAutoStart(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setPosition(playlist.getUri(id), 0);
              }
              serviceNeedsReset = true;
            } else if (cacheService != null) {
              cacheService.setPosition(playlist.getUri(id), 0);
              serviceNeedsReset = true;
            } else {
              serviceNeedsReset = false;
            }
            if (serviceNeedsReset) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        }
        case 19: // delete download
        {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(id);
            if (audioItem != null) {
              if (cacheService != null) {
                // Deletes the item's cached file, either directly or through an intent with the
                // uri when the cache service is not bound.
                cacheService.deleteFile(audioItem.uri);
              } else {
                Intent intent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.action.DELETE",
                    null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra(FROM_URI, audioItem.uri);
                startService(intent);
              }
            }
          }
          break;
        }
        default:
          handled = super.onContextItemSelected(item);
          break;
      }
    } else {
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }

  private void loadPlaylistIfStale(long ttl) {
    // Asks the playlist manager to load the saved JSON file, allowing at most ttl milliseconds of
    // age. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
    Intent intent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163588.PlaylistManager.action.LOAD",
        null, this, Audio163588_PlaylistManager.class);
    intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME",
        "Audio163588_playlist.json");
    intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.MAX_AGE_MILLISECS",
        ttl);
    startService(intent);
  }

  /**
   * Reads the service position once per run, and posts itself again after 1000 ms while the
   * service is playing. It stops once playback stops, or when the service or seek bar is gone.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          // A position of -1 shows 0:00 while the raw value still goes to the seek bar.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          // keep tracking the position while playing
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Returning from the write settings screen: if settings can now be written, the pending sound
    // request moves on to the storage permission step. Otherwise it is dropped.
    if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
      if (canWriteSystemSettings()) {
        if (pendingPermissionType != -1 && pendingPermissionSound != -1) {
          requestSoundPermission(pendingPermissionType, pendingPermissionSound);
        }
      } else {
        pendingPermissionType = -1;
        pendingPermissionSound = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Recreation for a configuration change is flagged here; onPause clears the flag.
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Only a fetch in progress is stored, so after recreation onCreate sees a null item when none
    // was pending.
    if (pendingInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingInfoItem);
    }
    outState.putString("LastBad7Html", lastHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The scroll offset is read from the live dialog only while it is showing. Otherwise the last
    // stored offset is written again.
    if (showingTrackInfo && trackInfoView != null) {
      View sv = trackInfoView.findViewById(R.id.scrollview);
      if (sv != null) {
        trackInfoScrollY = sv.getScrollY();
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
  protected void onUserLeaveHint() {
  }

  private void refreshPlaylistView() {
    // The first call creates the adapter, with this activity as its click and context menu
    // listener; later calls only swap in the current playlist. The saved scroll position is then
    // applied, and a cache sync follows.
    if (recyclerView != null) {
      int index;
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(
            this, this, this, playlist, R.layout.audio_list_row_audio163588));
      } else {
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      // restore the saved scroll position
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        index = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(index);
        }
      }
      // on a fresh launch, start at the head of the list unless this
      // playlist is already paused in the service
      if (isFirstLaunch && playlist != null && audioService != null) {
        boolean playlistActive = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !playlistActive)) {
          playTrackAt(0);
        }
        isFirstLaunch = false;
      }
      syncCache();
    }
  }

  private void setTrackTitle(String trackTitle) {
    // statusText is updated even when the view cannot be found, so the text is still saved with
    // the instance state.
    statusText = trackTitle;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(trackTitle);
    }
  }

  private void setCurrentTimeText(String timeText) {
    // Looked up on first use, since onStop and playTrackAt may drop the related cached views.
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }
  }

  private void setTotalTimeText(String timeText) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(timeText);
    }
  }

  /**
   * Reads the app-wide REPEAT_MODE preference and defaults to OFF. The stored string must be an
   * exact RepeatMode name, or valueOf throws.
   */
  private Playlist.RepeatMode loadRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getSharedPreferences(
        "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      // The chosen repeat mode for the app overrides
      // the playlist mode
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        // default to not repeating
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Same pattern as loadRepeatMode, using PLAYLIST_MODE with a default of SEQUENTIAL.
   */
  private Playlist.ShuffleMode loadPlaylistMode() {
    Playlist.ShuffleMode playlistMode = null;
    SharedPreferences prefs = getSharedPreferences(
        "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      // The chosen playlist mode for the app overrides
      // the playlist mode
      playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (playlistMode == null) {
      if (playlist != null) {
        playlistMode = playlist.shuffleMode;
      } else if (audioService != null) {
        playlistMode = audioService.getShuffleMode();
      } else {
        // default to not shuffling
        playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return playlistMode;
  }

  private boolean isPlayingThisPlaylist() {
    // False whenever the service or the playlist is missing. Otherwise true when the playlist
    // matches the one the service holds.
    return audioService != null && playlist != null
        && playlist.matches(audioService.getPlaylist());
  }

  private void updatePlayPauseVisibility(boolean showPause) {
    // Pause is shown only while this activity's playlist is the one playing. At any moment exactly
    // one of the play and pause buttons is visible, when both exist.
    showPause = showPause && isPlayingThisPlaylist();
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

  private void playTrackAt(int position) {
    // The chosen index is set on the playlist first. The item is read from the adapter, and
    // without a bound service nothing is started.
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      // The service receives this playlist, and the play intent carries the position in
      // TRACK_INDEX.
      audioService.startIndex = 0; // once we replace the playlist, we need to start back at zero
      audioService.setAutoStart(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra(TRACK_INDEX, position);
      startService(intent);
      // Dropping the cached title view makes refreshSeekBar rewrite the title from the service's
      // now-playing text.
      trackTitleView = null;
      // If the service is not bound, the play intent doubles as the bind intent; otherwise the
      // seek bar is refreshed at once.
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
      } else {
        refreshSeekBar();
      }
    }
  }

  private boolean isNewHtml(String html) {
    // True for any non-null value that differs from lastHtml; null gives false.
    return html != null && !html.equals(lastHtml);
  }

  /**
   * Assets are opened by file descriptor here, while files are passed to the task by uri. If the
   * asset cannot be opened, the info state is reset and the item's title and description shown.
   */
  private void setupTrackInfoProgressTask(final AudioItem audioItem) {
    pendingInfoItem = audioItem;
    TrackInfoListener listener = new Audio163588$17(this, audioItem);
    if (audioItem.isAsset()) {
      AssetMetadataTask task = new AssetMetadataTask(listener);
      infoTask = task;
      try {
        String source = audioItem.uri;
        String folder = playlist != null ? playlist.folder : null;
        // Example: folder "music" and uri "a.mp3" open "music/a.mp3". A null or empty folder uses
        // the uri alone.
        String path = folder != null && !"".equals(folder) ? folder + "/" + source : source;
        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
      } catch (IOException io) {
        io.printStackTrace();

        // all failures go back to same original state
        infoTask = null;
        // Both fields are cleared so a later request starts from scratch. The fallback dialog is
        // posted to the UI thread through the handler.
        pendingInfoItem = null;

        if (uiHandler != null) {
          uiHandler.post(new Audio163588$18(this, audioItem));
        }
      }
    } else {
      FileMetadataTask task = new FileMetadataTask(listener);
      infoTask = task;
      task.execute(new String[]{audioItem.uri});
    }
  }

  /**
   * Called when a metadata fetch ends. It clears the fetch state, then on the UI thread closes the
   * progress dialog, builds the info text and opens dialog 2.
   */
  void showTrackInfoDialog(final AudioItem audioItem, final LoadedTrack metadata) {
    // we won't need this again
    infoTask = null;
    pendingInfoItem = null;
    if (uiHandler != null) {
      uiHandler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);

          // The empty LoadedTrack instance, or null, counts as no metadata; then only the item's
          // title and an empty stream section are used.
          if (metadata != null && metadata != LoadedTrack.empty()) {
            String line = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
              // Example: item title "Radio One" and song "Tune" give "Radio One", two line
              // separators, then "Tune".
              trackInfoTitle = audioItem.title + line + line + metadata.getSongTitle();
            } else {
              trackInfoTitle = audioItem.title;
            }

            String shoutcast = "";
            // The stream section lists online status, current and unique listeners, peak
            // listeners, maximum listeners and bitrate, one per line.
            if (metadata.online != 0) {
              shoutcast = getString(R.string.metadata_status_online);
            } else {
              shoutcast = getString(R.string.metadata_status_offline);
            }
            shoutcast += line;
            shoutcast += getString(R.string.metadata_current_listeners,
                metadata.currentListeners, metadata.uniqueListeners);
            shoutcast += line;
            shoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
            shoutcast += line;
            shoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners);
            shoutcast += line;
            shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
            trackInfoShoutcast = shoutcast;
          } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
          }

          // Artist, album and year are always set empty here, so onPrepareDialog hides those
          // sections for dialogs built this way.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";

          trackInfoDescription = audioItem.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;

          showDialog(2);
          isNewHtml(audioItem.uri);
        }
      });
    }
  }

  private Toast getToast() {
    if (toast == null) {
      toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }
    return toast;
  }

  private void showToast(String message) {
    // Null or empty messages show nothing.
    if (message != null && message.length() > 0) {
      Toast t = getToast();
      if (t != null) {
        t.setText(message);
        t.show();
      }
    }
  }

  private void setPlaylistModeLocal(Playlist.ShuffleMode playlistMode, String message) {
    // The new mode is set on the activity's list and also on the service's list. The service list
    // is shuffled only when its order differs from the list just shuffled, so a shared instance is
    // not shuffled twice.
    if (playlist != null) {
      playlist.shuffleMode = playlistMode;
      if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = playlistMode;
      // shuffle the service playlist too unless it is the one shuffled above
      if (playlistMode == Playlist.ShuffleMode.SHUFFLE
          && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIcon(playlistMode);
    // The mode is saved in the app-wide preferences and written with commit. loadPlaylistMode
    // reads it from there, so it overrides every playlist's own mode.
    SharedPreferences prefs = getSharedPreferences(
        "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor ed = prefs.edit();
      if (ed != null) {
        ed.putString("PLAYLIST_MODE", playlistMode.name());
        ed.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void updateShuffleIcon(Playlist.ShuffleMode playlistMode) {
    ImageButton ib = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (ib != null) {
      // SHUFFLE only changes the tint, while SEQUENTIAL resets the drawable and applies the
      // inactive tint.
      switch (playlistMode) {
        case SHUFFLE:
          ib.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
          break;
        case SEQUENTIAL:
        default:
          ib.setImageDrawable(getResources().
              getDrawable(R.drawable.ic_shuffle_black_24dp));
          ib.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    // The mode goes to the service and the playlist, is shown on the icon and saved as
    // REPEAT_MODE; the toast appears only for a non-empty message.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);
    SharedPreferences prefs = getSharedPreferences(
        "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor ed = prefs.edit();
      if (ed != null) {
        ed.putString("REPEAT_MODE", repeatMode.name());
        ed.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    ImageView ib = (ImageView)findViewById(R.id.indicator_repeat);
    if (ib != null) {
      // Each mode sets both the icon and its tint, so the indicator always matches loadRepeatMode
      // after a call.
      switch (repeatMode) {
        case ONE_TRACK:
          ib.setImageDrawable(getResources().
              getDrawable(R.drawable.ic_repeat_one_black_24dp));
          ib.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          ib.setImageDrawable(getResources().
              getDrawable(R.drawable.ic_repeat_black_24dp));
          ib.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          ib.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
          break;
        case OFF:
        default:
          ib.setImageDrawable(getResources().
              getDrawable(R.drawable.ic_repeat_black_24dp));
          ib.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  @Override
  public void onClick(View v) {
    if (v == null) {
      return;
    }
    int id = v.getId();
    // Play hands this playlist to the service and plays the playlist's current index, or 0 without
    // a playlist. Nothing happens until the service is bound.
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0; // once we replace the playlist, we need to start back at zero

        Intent startIntent = new Intent(audioService.getPlayAction(), null,
            this, audioService.getClass());
        int currentTrackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
        startIntent.putExtra(TRACK_INDEX, currentTrackIndex);
        startIntent.putExtra(PLAYER_TYPE, 0);
        startService(startIntent);
        getBroadcastPrefix();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null,
            this, audioService.getClass()));
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null,
            this, audioService.getClass()));
      }
    } else if (id == R.id.prev) {
      // If the service is playing this playlist, previous and next go to the service. Otherwise
      // only the local index moves and the rows are redrawn, with nothing played.
      if (isPlayingThisPlaylist()) {
        startService(new Intent(audioService.getPreviousAction(), null,
            this, audioService.getClass()));
      } else {
        if (playlist != null) {
          playlist.previous();
          // force update of view if we didn't start service
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    } else if (id == R.id.next) {
      if (isPlayingThisPlaylist()) {
        startService(new Intent(audioService.getNextAction(), null,
            this, audioService.getClass()));
      } else {
        if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          // force update of view if we didn't start service
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    } else if (id == R.id.indicator_shuffle) {
      // The stored mode, not the playlist's own, decides the toggle.
      if (loadPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setPlaylistModeLocal(Playlist.ShuffleMode.SHUFFLE,
            getString(R.string.audio_shuffle_is_on));
      } else {
        setPlaylistModeLocal(Playlist.ShuffleMode.SEQUENTIAL,
            getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      Playlist.RepeatMode repeatMode = loadRepeatMode();
      // Each tap advances OFF to ONE_TRACK, then to ALL_TRACKS, then back to OFF, with a toast
      // naming the new mode.
      switch (repeatMode) {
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

  private ServiceConnection playlistConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The service object is taken from the binder's serviceRef. From here on the
      // service-dependent parts of the panel are refreshed.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;

      refreshSeekBar();

      // A service connecting while paused restarts the blink, since the Paused broadcast was
      // missed while unbound.
      if (audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinkTimer != null) {
          blinkTimer.start();
        }
      }

      if (playlist != null && audioService != null) {
        Playlist sp = audioService.getPlaylist();
        if (sp != null && sp.size() != 0) {
          // Only a non-empty service list that matches this playlist is adopted. A non-empty
          // service list for another playlist is left alone.
          if (playlist.matches(sp)) {
            // use the service's instance so both share the current track
            playlist = sp;
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(sp);
            }
          }
        } else {
          // the service has no playlist yet, so give it ours
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
        }

        // Starts track 0 on a first launch when the service connects after the playlist was set
        // up, under the same check as refreshPlaylistView.
        if (isFirstLaunch) {
          if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
            playTrackAt(0);
          }
          isFirstLaunch = false;
        }
      }
      // Icons are refreshed even without a playlist, from the stored preferences.
      updateShuffleIcon(loadPlaylistMode());
      updateRepeatIcon(loadRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared; audioService keeps the last reference until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // Once bound, the cache service is told which index file this activity uses, and a sync runs
      // at once; this is the first point where a sync can start.
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;

      cacheService.requestCache("Audio163588_cache.dat");
      syncCache();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      // The bound flag is cleared here too, so the next onStart binds again.
      cacheBinding = null;
    }
  };

  /**
   * For example, title "Song", artist "Ann" and track "3" give "Song (Ann, 3)", followed by a
   * space and the uri when it is public. Without a title, the uri alone is used. Non-empty text
   * is wrapped in the listening_to string, and empty text gives an empty string.
   */
  private String describeItem(AudioItem audioItem) {
    String description = "";
    if (audioItem != null) {
      String title = audioItem.title;
      if (title != null && title.length() > 0) {
        String artist = audioItem.artist, composer = audioItem.composer, track = audioItem.track;
        boolean artistValid = artist != null && artist.length() > 0;
        boolean composerValid = composer != null && composer.length() > 0;
        boolean trackValid = track != null && track.length() > 0;
        String details = title;
        // Example with all three values: title "Song", artist "Ann", composer "Bo" and track "3"
        // give "Song (Ann, Bo, 3)".
        if (artistValid || composerValid || trackValid) {
          details = title + " (";
          if (artistValid) {
            details += artist;
            if (composerValid) {
              details += ", " + composer;
            }
            if (trackValid) {
              details += ", " + track;
            }
          } else if (composerValid) {
            details += composer;
            if (trackValid) {
              details += ", " + track;
            }
          } else if (trackValid) {
            details += track;
          }
          details += ")";
        }
        description = details;
        if (audioItem.hasUri()) {
          if (description.length() > 0) {
            description += " ";
          }
          description += audioItem.uri;
        }
      } else {
        // Without a title, the uri alone is the description, and a missing or empty uri leaves it
        // empty.
        title = audioItem.uri;
        if (title != null && title.length() > 0) {
          description = audioItem.uri;
        }
      }
    }
    return description.length() > 0 ? getString(R.string.listening_to, description) : "";
  }

  private void requestSoundPermission(final int permissionCode, int id) {
    // The request is recorded first so that the dialog callbacks and onRequestPermissionsResult
    // know which sound and position to act on.
    pendingPermissionType = permissionCode;
    pendingPermissionSound = id;

    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {

      // With a rationale due, the request is asked only after the user agrees in the dialog; a no
      // or a cancel drops the pending request. Otherwise the permission is requested directly,
      // with the sound type as its request code.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        // show an explanation to the user asynchronously
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog,
                                  int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Audio163588.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        pendingPermissionType);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingPermissionType = -1;
                    pendingPermissionSound = -1;
                    break;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionSound = -1;
              }
            }
        );

      } else {
        // We can request the permission directly.
        ActivityCompat.requestPermissions(this,
            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
            permissionCode);
      }
    }
    else {
      // we already have permission, so do the operation we were
      // planning to do
      switch (permissionCode) {
        case REQUEST_SET_RINGTONE:
          setAsSound(pendingPermissionSound, RingtoneManager.TYPE_RINGTONE);
          break;
        case REQUEST_SET_NOTIFICATION_SOUND:
          setAsSound(pendingPermissionSound, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case REQUEST_SET_ALARM_SOUND:
          setAsSound(pendingPermissionSound, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }

      pendingPermissionType = -1;
      pendingPermissionSound = -1;
    }
  }

  private void requestWriteSettingsPermission(final int permissionRequested, int id) {
    pendingPermissionType = permissionRequested;
    pendingPermissionSound = id;

    // A yes opens the system screen for this package's write settings permission, and its result
    // returns to onActivityResult with code 50. A no or a cancel drops the pending request.
    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent setIntent = new Intent(
                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                setIntent.setData(Uri.parse(
                    "package:com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers"));
                startActivityForResult(setIntent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingPermissionType = -1;
                pendingPermissionSound = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingPermissionSound = -1;
          }
        }
    );
  }

  private void showPermissionDialog(String message,
                                    DialogInterface.OnClickListener okListener,
                                    DialogInterface.OnCancelListener cancelListener) {
    // The same listener serves both buttons; its which argument tells them apart.
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(R.string.yes, okListener)
        .setNegativeButton(R.string.no, okListener)
        .setOnCancelListener(cancelListener);
    builder.create().show();
  }

  private void refreshSeekBar() {
    // The view is looked up on every call, because onStop nulls the field.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      // The bar is disabled unless the service is playing this activity's playlist, so dragging
      // cannot seek another list.
      if (audioService == null || !isPlayingThisPlaylist()) {
        seekBar.setEnabled(false);
      } else {
        seekBar.setEnabled(true);
        // With a loaded track, the bar's maximum is the duration. Progress and both time labels
        // come from the service, with -1 shown as 0:00. The one-second updater runs while playing.
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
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
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          int position = 0;
          seekBar.setProgress(position);
        }
        // User drags seek the service only while this playlist is playing, but the time label
        // follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
              if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                  audioService.seekTo(progress);
                }
                // set the time whether or not we can set
                // the service time
                setCurrentTimeText(TimeFormatter.format(progress));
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
        // Finally the play/pause swap follows the service's actual playing state.
        updatePlayPauseVisibility(audioService.isPlaying());
      }
    }
  }

  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getDefaultPlayMode(this);

    // The playback service is bound with the START action and player type 0. The connection
    // callback then finishes the setup.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent startIntent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.audio.action.START",
          null, this, AudioService.class);
      startIntent.putExtra(PLAYER_TYPE, 0);
      bindService(startIntent, playlistConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      cacheBound = true;
    }

    // All four receivers start here and stop in onStop, so broadcasts only reach the activity
    // while it is started.
    if (audioReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        registerReceiver(audioReceiver, intentFilter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, intentFilter);
      }
    }

    if (cacheReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.broadcast.LOADED");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      cacheReceiver = new AudioCacheServiceReceiver();
      if (cacheReceiver != null) {
        registerReceiver(cacheReceiver, intentFilter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163588.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163588.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163588.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163588.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, intentFilter);
      }
    }

    // Refreshed in case the service is already bound and playing.
    refreshSeekBar();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();

    // The scroll position is stored on every pause.
    savePlaylistPosition();

    retainingConfig = false;
  }

  private void savePlaylistPosition() {
    if (layoutManager != null) {
      // The first completely visible row is saved, or 0 when none is fully visible. The playback
      // state and the current track are stored alongside it.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor ed = prefs.edit();
        if (ed != null) {
          ed.putInt("listIndex", listIndex);
          if (playlist != null) {
            ed.putString("playerState", playlist.playbackState.name());
            ed.putInt("currentTrack", playlist.getCurrentIndex());
          }
          ed.commit();
        }
      }
    }
  }

  @Override
  protected void onStop() {
    super.onStop();

    // An expandable playlist is saved on stop, unless the manager is already saving or expanding
    // it.
    if (playlistExpandable) {
      boolean fromCustomPlaylist = Audio163588_PlaylistManager.isSavingOrExpanding(this);
      if (!fromCustomPlaylist) {
        savePlaylistToFile();
      }
    }

    // Cancelling a sync that is running stops its loop early and suppresses its redraw.
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // Unbinding here also covers a bind that was requested but never connected.
    if (serviceBound || bindRequested) {
      unbindService(playlistConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    if (audioReceiver != null) {
      unregisterReceiver(audioReceiver);
      audioReceiver = null;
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

    // Cached views are dropped, so the next lookups find them again.
    trackTitleView = null;
    seekBar = null;

    // The blink stops with the time left visible, because a later Paused broadcast or connection
    // restarts it.
    if (blinkTimer != null) {
      blinkTimer.stop();
      if (currentTimeView != null) {
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }

    hideRefreshItem();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // A running metadata fetch is cancelled so its callback does not act on a destroyed activity.
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingInfoItem = null;

    audioService = null;
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      // Dialog 2 shows the track info. Both the OK button and cancelling mark it as no longer
      // showing, which stops it being restored.
      case 2: {
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(null)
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
            });
        dialog = builder.create();
        break;
      }
      // Dialog 3 is the progress shown while info is fetched. Cancelling it cancels the task and
      // clears the fetch state.
      case 3: {
        ProgressDialog progress = new ProgressDialog(this);
        dialog = progress;
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (Audio163588.this.infoTask != null) {
              Audio163588.this.infoTask.cancel(true);
              Audio163588.this.infoTask = null;
              Audio163588.this.pendingInfoItem = null;
              removeDialog(3);
            }
          }
        });
        break;
      }
      default:
        dialog = super.onCreateDialog(id);
    }
    return dialog;
  }


  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Each section, with its heading and divider, is shown only when its text is non-empty, and
    // hidden otherwise.
    if (id == 2) {
      if (showingTrackInfo) {
        if (trackInfoView != null) {
          TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (titleView != null) {
            String title = trackInfoTitle;
            // An empty title shows the track_has_no_title text instead.
            if (title != null && title.length() > 0) {
              titleView.setText(title);
            } else {
              String unknown = getString(R.string.track_has_no_title);
              titleView.setText(unknown);
            }
          }
          View artistDivider = trackInfoView.findViewById(R.id.artist_heading);
          View artistLineDivider = trackInfoView.findViewById(R.id.artist_line);
          TextView artistView = (TextView)
              trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistDivider != null) {
              artistDivider.setVisibility(View.VISIBLE);
            }
            if (artistLineDivider != null) {
              artistLineDivider.setVisibility(View.VISIBLE);
            }
            if (artistView != null) {
              artistView.setText(trackInfoArtist);
              artistView.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistDivider != null) {
              artistDivider.setVisibility(View.GONE);
            }
            if (artistLineDivider != null) {
              artistLineDivider.setVisibility(View.GONE);
            }
            if (artistView != null) {
              artistView.setVisibility(View.GONE);
            }
          }
          View albumDivider = trackInfoView.findViewById(R.id.album_heading);
          View albumLineDivider = trackInfoView.findViewById(R.id.album_line);
          TextView albumView = (TextView)
              trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumDivider != null) {
              albumDivider.setVisibility(View.VISIBLE);
            }
            if (albumLineDivider != null) {
              albumLineDivider.setVisibility(View.VISIBLE);
            }
            if (albumView != null) {
              albumView.setText(trackInfoAlbum);
              albumView.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumDivider != null) {
              albumDivider.setVisibility(View.GONE);
            }
            if (albumLineDivider != null) {
              albumLineDivider.setVisibility(View.GONE);
            }
            if (albumView != null) {
              albumView.setVisibility(View.GONE);
            }
          }
          View yearDivider = trackInfoView.findViewById(R.id.year_heading);
          View yearLineDivider = trackInfoView.findViewById(R.id.year_line);
          TextView yearView = (TextView)
              trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearDivider != null) {
              yearDivider.setVisibility(View.VISIBLE);
            }
            if (yearLineDivider != null) {
              yearLineDivider.setVisibility(View.VISIBLE);
            }
            if (yearView != null) {
              yearView.setText(trackInfoYear);
              yearView.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearDivider != null) {
              yearDivider.setVisibility(View.GONE);
            }
            if (yearLineDivider != null) {
              yearLineDivider.setVisibility(View.GONE);
            }
            if (yearView != null) {
              yearView.setVisibility(View.GONE);
            }
          }
          View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLineDivider = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastView = (TextView)
              trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastDivider != null) {
              shoutcastDivider.setVisibility(View.VISIBLE);
            }
            if (shoutcastLineDivider != null) {
              shoutcastLineDivider.setVisibility(View.VISIBLE);
            }
            if (shoutcastView != null) {
              shoutcastView.setText(trackInfoShoutcast);
              shoutcastView.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastDivider != null) {
              shoutcastDivider.setVisibility(View.GONE);
            }
            if (shoutcastLineDivider != null) {
              shoutcastLineDivider.setVisibility(View.GONE);
            }
            if (shoutcastView != null) {
              shoutcastView.setVisibility(View.GONE);
            }
          }
          View descriptionDivider = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLineDivider = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionView = (TextView)
              trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionDivider != null) {
              descriptionDivider.setVisibility(View.VISIBLE);
            }
            if (descriptionLineDivider != null) {
              descriptionLineDivider.setVisibility(View.VISIBLE);
            }
            if (descriptionView != null) {
              descriptionView.setText(trackInfoDescription);
              descriptionView.setVisibility(View.VISIBLE);
              // restore the scroll position after a configuration change
              final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              // The scroll is posted so it runs after the dialog has laid out its content.
              if (scroll != null) {
                scroll.post(new Runnable() {
                  @Override
                  public void run() {
                    scroll.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (descriptionDivider != null) {
              descriptionDivider.setVisibility(View.GONE);
            }
            if (descriptionLineDivider != null) {
              descriptionLineDivider.setVisibility(View.GONE);
            }
            if (descriptionView != null) {
              descriptionView.setVisibility(View.GONE);
            }
          }
        }
      }
    } else if (id == 3) {
      // start fetching the info for the selected item
      final AudioItem audioItem = pendingInfoItem;
      if (audioItem != null) {
        if (audioItem.source.isLive()) {

          if (isNewHtml(audioItem.uri)) {
            pendingInfoItem = audioItem;
            HtmlMetadataTask.DownloadListener listener = new Audio163588$16(this, audioItem);
            HtmlMetadataTask task = new HtmlMetadataTask(listener);
            infoTask = task;
            task.execute(new String[] { audioItem.uri });

          } else {
            showTrackInfoDialog(audioItem, LoadedTrack.empty());
          }

        } else {

          setupTrackInfoProgressTask(audioItem);

        }
      } else {
        if (uiHandler != null) {
          uiHandler.post(new Audio163588$19(this));
        }
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // The share entry is always shown as an action.
    if (showShareAction) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(
              R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh entry exists only for expandable playlists, and any progress requested before
    // the menu existed is shown now.
    if (refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshPending) {
        showRefreshItem();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the submenu entries that match the stored shuffle and repeat modes, not the
    // playlist's own.
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        MenuItem checkedItem = subMenu.findItem(loadPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
            ? R.id.shuffle_mode_off
            : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        int checkedId;
        switch (repeatMode) {
          case OFF:
            checkedId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            checkedId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            checkedId = R.id.repeat_mode_all;
            break;
          default:
            checkedId = R.id.repeat_mode_off;
            break;
        }
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      // Refresh saves the scroll position, then asks the manager to rebuild the playlist from
      // resources.
      case R.id.refresh:
        savePlaylistPosition();
        expandPlaylistFile();
        getBroadcastPrefix();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.repeat_mode_all:
        // Repeat entries apply only when there is a playlist; otherwise they fall through to the
        // base class.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.share: {
        String shareText = "";
        // With a track loaded, the share text is listening_to plus the now-playing text, followed
        // by the item's uri when it has one. Otherwise the playlist's current item is described,
        // and an empty result falls back to the app name.
        if (audioService != null && audioService.hasTrack()) {
          String nowPlaying = audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0
              && !nowPlaying.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.hasUri()) {
            if (shareText.length() > 0) {
              shareText = shareText + " ";
            }
            shareText = shareText + currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          shareText = describeItem(playlist.getCurrentItem());
        }
        String text = shareText.length() == 0
            ? getString(R.string.listening_to, AppNames.getName(this, themeColor))
            : shareText;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
        handled = true;
        break;
      }
      // The shuffle entries return false, so the base class still sees the selection after the
      // mode changes.
      case R.id.shuffle_mode_off:
        setPlaylistModeLocal(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setPlaylistModeLocal(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      default:
        handled = false;
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // requestCode is the sound type code from requestSoundPermission. The sound is set only when
    // the first result is granted, and the pending request is cleared in every case.
    switch (requestCode) {
      case REQUEST_SET_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPermissionSound, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case REQUEST_SET_NOTIFICATION_SOUND:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPermissionSound, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case REQUEST_SET_ALARM_SOUND:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPermissionSound, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingPermissionType = -1;
    pendingPermissionSound = -1;
  }

  private void showRefreshItem() {
    // Without the menu item, the request is remembered until onCreateOptionsMenu can show it.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      refreshPending = false;
    } else {
      // show it once the menu has been created
      refreshPending = true;
    }
  }

  private void hideRefreshItem() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshPending = false;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists are checked on restart. An EXPANDED status triggers a new
    // expansion, and a SAVED one reloads the file when it is older than a day.
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio163588_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylistFile();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylistIfStale(86400000L);
      }
    }
  }

  private void savePlaylistToFile() {
    Intent intent = new Intent(
        "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163588.PlaylistManager.action.SAVE",
        null, this, Audio163588_PlaylistManager.class);
    intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME",
        "Audio163588_playlist.json");
    // The manager receives the playlist itself through setCurrentPlaylist before the save request
    // starts, since the intent carries only the file name.
    Audio163588_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void expandPlaylistFile() {
    Intent intent = new Intent(
        "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163588.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio163588_PlaylistManager.class);
    // A playlist with the current name, source, modes and class is handed to the manager as the
    // base for the expansion. The intent carries the resource array ids, the file name, and a
    // request to save afterwards.
    Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
    pe.name = "Audio163588/playlist_634957_647135_163588";
    pe.source = Playlist.PlaylistSource.AUTOMATIC;
    pe.shuffleMode = loadPlaylistMode();
    pe.repeatMode = loadRepeatMode();
    pe.className = getClass().getName();

    Audio163588_PlaylistManager.setCurrentPlaylist(pe.build());
    intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio163588_track_files);
    intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio163588_track_titles);
    intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio163588_track_descriptions);
    intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio163588_track_types);
    intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME",
        "Audio163588_playlist.json");
    intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        true);
    startService(intent);
    // Refresh progress is shown until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
    showRefreshItem();
  }

  private void applyThemeColors(int tint) {
    // -1 takes the active tint from the toolbar theme's primary color, and keeps the previous tint
    // when no toolbar theme is set. Any other value is used as given.
    if (tint == -1) {
      // derive the active tint from the toolbar theme, if there is one
      int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        int styledColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, themeId));
        activeTint = styledColor;
      }
    } else {
      activeTint = tint;
    }
    // The inactive tint starts equal to the active one and is replaced by the theme-derived color
    // when a toolbar theme exists.
    inactiveTint = activeTint;
    int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      int styledColor = ThemeUtils.getColorFromTheme(ThemeUtils.getTheme(this, themeId), activeTint);
      inactiveTint = styledColor;
    }

    // Playback buttons and time texts get the active tint, while the shuffle and repeat indicators
    // get the inactive tint until their update methods run.
    ImageView iv = (ImageView)findViewById(R.id.play);
    if (iv != null) {
      iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }
    iv = (ImageView)findViewById(R.id.pause);
    if (iv != null) {
      iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }
    TextView tv = (TextView)findViewById(R.id.track_title);
    if (tv != null) {
      tv.setTextColor(activeTint);
    }
    tv = (TextView)findViewById(R.id.time_current);
    if (tv != null) {
      tv.setTextColor(activeTint);
    }
    iv = (ImageView)findViewById(R.id.prev);
    if (iv != null) {
      iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }
    iv = (ImageView)findViewById(R.id.next);
    if (iv != null) {
      iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }
    iv = (ImageView)findViewById(R.id.indicator_shuffle);
    if (iv != null) {
      iv.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
    }
    iv = (ImageView)findViewById(R.id.indicator_repeat);
    if (iv != null) {
      iv.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
    }
    tv = (TextView)findViewById(R.id.time_total);
    if (tv != null) {
      tv.setTextColor(activeTint);
    }
  }

  @Override
  protected void onToolbarSwatchReady(int tint, int selectionTint) {
    // A tint of -1 leaves the panel background as it is. The selection tint is passed on either
    // way, so -1 there means theme-derived colors.
    if (tint != -1) {
      toolbarColor = tint;
      LinearLayout playbackView = (LinearLayout) findViewById(R.id.music_controls);
      if (playbackView != null) {
        playbackView.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(selectionTint);
  }

  private void setAsSound(int position, int type) {
    // The sound can only be set with external storage mounted, a playlist, a valid position, and a
    // source that is not live. A ringtone also needs a phone-capable device; each failure shows
    // its own toast.
    if (Environment.MEDIA_MOUNTED.equals(
        Environment.getExternalStorageState())) {
      AudioItem audioItem = null;
      if (playlist != null) {
        if (playlist.isValidIndex(position)) {
          audioItem = playlist.getItem(position);
        }
        if (audioItem != null) {
          if (!audioItem.source.isLive()) {
            if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(Audio163588.this,
                  R.string.unable_to_set_ringtone_on_wifi,
                  Toast.LENGTH_LONG).show();
            } else {
              // The actual work is done by SetRingtoneService, which receives the item, the
              // playlist folder and the RingtoneManager type.
              Intent intent = new Intent(Audio163588.this,
                  SetRingtoneService.class);
              intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.AUDIO_ITEM",
                  audioItem);
              intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.AUDIO_FOLDER",
                  playlist.folder);
              intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.RINGTONE_TYPE",
                  type);
              startService(intent);
            }
          } else {
            Toast.makeText(Audio163588.this,
                getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)),
                Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(Audio163588.this,
              R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(Audio163588.this,
            R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(Audio163588.this,
          getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)),
          Toast.LENGTH_LONG).show();
    }
  }

  private String getSoundTypeLabel(int type) {
    String label = null;
    // Only the three RingtoneManager types used in this class are accepted; any other value throws
    // IllegalArgumentException.
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        label = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        label = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        label = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return label;
  }

  private static String getBroadcastPrefix() {
    // Always returns "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  private boolean canWriteSystemSettings() {
    // Before API 23 no separate grant exists, so writing is taken as allowed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    } else {
      return true;
    }
  }

  private boolean isPhoneCapable() {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // True when no TelephonyManager is available, or when the device reports any phone type other
    // than NONE.
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }


}
