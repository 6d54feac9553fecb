/*
 * Drives a playlist screen for a bound playback service, keeping its seek bar, play/pause buttons,
 * title text and list rows in step with that service. onStart binds the playback and cache
 * services and registers four broadcast receivers, and onStop undoes each one. The playlist is
 * either built at once from resource arrays in onCreate or delivered later by a playlist manager
 * service through load and expand broadcasts; each delivered list replaces the shared playlist
 * field and is pushed into the playback service by syncServicePlaylist. A background CacheSyncTask
 * matches per-track cache state against files on disk and against the playing track. Shuffle and
 * repeat modes persist in a named preferences file, and the list scroll position persists in the
 * activity's own preferences.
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
 * Acts as the click listener, row click listener and row context menu listener all at once;
 * refreshPlaylistView passes this same instance to the PlaylistAdapter for all three roles.
 */
public class Audio163590 extends AndromoActivity
       implements View.OnClickListener,
                  PlaylistAdapter.ItemClickListener,
                  PlaylistAdapter.ContextMenuListener
  {
/////// Static Variables ///////////////
  private static boolean sFirstLaunch = true;
  /**
   * Shared by every instance of the screen and used only by isParentReachable, with the "material"
   * key.
   */
  private static AndromoActivity.AppChecker parentChecker = new AndromoActivity.AppChecker();
/////// Inner Classes ///////
    public class AudioServiceReceiver extends BroadcastReceiver {
      /**
       * Ignores every broadcast unless the service currently holds a playlist matching this
       * screen's list, so playback started from another screen never moves these controls.
       * STATE_CHANGED switches the buttons, the blinking and the title per state. POSITION_CHANGED
       * moves the seek bar. NOW_PLAYING_TEXT_CHANGED replaces the title. ERROR shows the error
       * text in the title slot. TRACK_CHANGED is accepted by the filter but has no branch body
       * here.
       */
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (isPlayingPlaylist() == false) {
          return;
          }
        if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.STATE_CHANGED".equals(action)) {
          // A cache pass is queued first so that row cache states such as PLAYING, PAUSED and
          // STREAMING follow the new state. The pass runs asynchronously, so the UI updates below
          // do not wait for it.
          syncCache();
          String stateName = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.STATE");
          int playerType = intent.getIntExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.PLAYER_TYPE", 0);
          // Enum.valueOf throws IllegalArgumentException for a name that PlaybackState does not
          // contain, and NullPointerException if the STATE extra is missing. The sender must
          // therefore always supply a valid state name.
          switch(AudioService.PlaybackState.valueOf(stateName))
            {
            case Paused:
              {
              updatePlayPauseButtons(false);
              // While the service is paused, the current-time text blinks. Every other state stops
              // the blink and forces the text visible, because a stopped blink can leave it in the
              // invisible phase.
              if (blinkScheduler != null) {
                blinkScheduler.start();
                }
              break;
              }
            case Playing:
              {
              updateSeekBar();
              updatePlayPauseButtons(true);
              if (blinkScheduler != null && currentTimeView != null) {
                blinkScheduler.stop();
                currentTimeView.setVisibility(View.VISIBLE);
                }
              break;
              }
            case Preparing:
              {
              // Preparing means a new track is loading. The title takes the service's now-playing
              // text, and the position resets to zero so the previous track's time is not shown.
              if (audioService != null) {
                setTrackTitle(audioService.getNowPlayingText());
                }
              updatePlayPauseButtons(true);
              if (blinkScheduler != null && currentTimeView != null) {
                blinkScheduler.stop();
                currentTimeView.setVisibility(View.VISIBLE);
                }
              if (seekBar != null) {
                seekBar.setProgress(0);
                }
              setCurrentTimeText("0:00");
              break;
              }
            case Stopped:
              {
              // onStop nulls seekBar. A Stopped broadcast that arrives before updateSeekBar runs
              // again therefore has to look the view up once more before it can reset it.
              if (seekBar == null) {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
              if (seekBar != null) {
                seekBar.setProgress(0);
                }
              setCurrentTimeText("0:00");
              updatePlayPauseButtons(false);
              if (blinkScheduler != null && currentTimeView != null) {
                blinkScheduler.stop();
                currentTimeView.setVisibility(View.VISIBLE);
                }
              // The title is blanked on stop only when it is not already the no_track placeholder,
              // so that placeholder survives a stop.
              if (statusText != null &&
                  !statusText.equals(getString(R.string.no_track))) {
                /// show blank text when stopped
                setTrackTitle("");
                }
              break;
              }
            default:
              {
              break;
              }
            }
        // recyclerView is assigned in onCreate before any receiver is registered in onStart.
        // Redrawing every row lets the adapter repaint play and pause markers for the new state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged(); // force redraw
          }
        } else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.POSITION_CHANGED".equals(action)) {
        // SEEK_POSITION defaults to 0 when the extra is absent. It is written to the seek bar
        // unchanged, so it must be in the same units as the duration that updateSeekBar passes to
        // setMax.
        if (seekBar != null) {
          int seekPos = intent.getIntExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPos);
          setCurrentTimeText(TimeFormatter.format(seekPos));
          }
        } else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.NOW_PLAYING_TEXT");
        // A missing or empty text becomes the no_track placeholder. A real text that arrives while
        // the service is Stopped is blanked instead, unless the title already shows the
        // placeholder, which matches what the Stopped case does.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else {
          if (audioService != null) {
            if (audioService.getState() == AudioService.PlaybackState.Stopped) {
              if (statusText != null &&
                  !statusText.equals(getString(R.string.no_track))) {
                /// show blank text when stopped
                nowPlayingText = "";
                }
              }
            }
          }
        setTrackTitle(nowPlayingText);
        } else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.TRACK_CHANGED".equals(action)) {
        } else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.ERROR".equals(action)) {
        // Without an ERROR_MESSAGE extra, the current title is left as it is.
        String text = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.ERROR_MESSAGE");
        if (text != null) {
          setTrackTitle(text);
          }
        }
      }
      } // end AudioServiceReceiver class
  /**
   * Registered in onStart for the cache service's LOADED broadcast. After the saved cache index
   * finishes loading, a fresh sync pass lets the rows show the restored entries.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
        // The saved cache index has been loaded.
        syncCache();
      } // end onReceive
      } // end AudioCacheServiceReceiver class
    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        boolean success = false;
        if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.RINGTONE_SET".equals(action)) {
          success = true;
          } else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.ERROR".equals(action)) {
          success = false;
          }
      } // end onReceive
      } // end SetRingtoneReceiver class
    /**
     * Consumes the playlist manager's results. A loaded or expanded list replaces the shared
     * playlist, takes the persisted modes and is pushed into the playback service. NOT_LOADED
     * falls back to expanding the list from resources. An ERROR carrying the ERROR_EXPANDING
     * status stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Because && binds tighter than ||, the test reads: service missing, or (service has a
        // list and that list does not match ours). The service is therefore told to take the new
        // list only when it exists and either holds no list or already plays a list matching this
        // one. A service busy with another screen's list is left alone.
        boolean updateService = true;
        String action = intent.getAction();
        if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163590.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
          if (audioService == null ||
              audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
            updateService = false;
            }
          // The modes are read from preferences before the list is swapped in, so the user's
          // persisted choices override whatever the loaded list carried.
          Playlist.RepeatMode repeatMode = loadRepeatMode();
          Playlist.ShuffleMode shuffleMode = loadShuffleMode();
          Playlist loadedList = Audio163590_PlaylistManager.getCurrentPlaylist();
          if (loadedList != null) {
            playlist = loadedList;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // syncServicePlaylist runs before the view refresh. The service then already holds the
            // new list when refreshPlaylistView checks refreshOnConnect and decides whether to
            // auto-play the first track.
            syncServicePlaylist(playlist);
            refreshPlaylistView();
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
            // The freshly loaded list is written back through the manager's SAVE action, using the
            // static current playlist that savePlaylist sets.
            savePlaylist();
            // updateService is false whenever audioService is null, so the service dereference
            // below cannot run without a service.
            if (updateService) {
              audioService.setPlaylist(playlist);
              audioService.startIndex = 0;
              }
            updateSeekBar();
            // Restarts the blink when the service is paused on this same list, because the new
            // list replaced the state the blink was showing.
            if (audioService != null && isPlayingPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused) {
              if (blinkScheduler != null) {
                blinkScheduler.start();
                }
              }
            }
          } else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
          // No saved list could be used, so the list is built again from the resource arrays. The
          // result comes back as PLAYLIST_EXPANDED.
          expandPlaylist();
          } else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163590.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
          // The same service-update rule as in the LOADED branch: the service takes the list only
          // if it holds no list or a matching one.
          if (audioService == null ||
              audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
            updateService = false;
            }
          Playlist.RepeatMode repeatMode = loadRepeatMode();
          Playlist.ShuffleMode shuffleMode = loadShuffleMode();
          Playlist loadedList = Audio163590_PlaylistManager.getCurrentPlaylist();
          if (loadedList != null) {
            playlist = loadedList;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            syncServicePlaylist(playlist);
            refreshPlaylistView();
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
            if (updateService) {
              audioService.setPlaylist(playlist);
              audioService.startIndex = 0;
              }
            }
          // Stops the refresh spinner even when the manager returned no list, so a failed
          // expansion does not leave it spinning.
          stopRefreshAnimation();
          } else if (!"com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163590.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                     "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163590.PlaylistManager.broadcast.ERROR".equals(action)) {
          // The first test is always true once the action equals ERROR, so this branch handles
          // only ERROR; PLAYLIST_SAVED falls through without effect. valueOf throws for a status
          // name that PlaylistStatus does not contain.
          String statusName = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.STATUS");
          if (statusName != null) {
            PlaylistStatus status = PlaylistStatus.valueOf(statusName);
            switch (status)
              {
              case ERROR_EXPANDING:
                {
                stopRefreshAnimation();
                break;
                }
              default:
                {
                break;
                }
              }
            }
          }
      } // end onReceive
      } // end PlaylistManagerReceiver class
    /**
     * Runs one cache reconciliation pass on a background thread. The result is a Boolean that is
     * true when any cache entry changed. onPostExecute runs on the main thread, redraws the list
     * when needed and starts one queued pass if syncCache was called while this one ran.
     */
    final class CacheSyncTask extends AsyncTask {
      /**
       * Set by syncCache before execute. doInBackground reads the activity's playlist, service and
       * cache fields through it from the worker thread.
       */
      Audio163590 activity; // outer class instance
      @Override
      protected final void onCancelled() {
        return;
        }
      @Override
      protected final void onPostExecute(Object result) {
        Boolean changed = (Boolean) result;
        // cacheTask is cleared before calling syncCache, so the queued call starts a new task
        // instead of only setting the pending flag again.
        activity.cacheTask = null;
        if (activity.cacheSyncPending) {
          activity.cacheSyncPending = false;
          activity.syncCache();
          }
        // Redraws only when this pass changed something and was not cancelled, which avoids a full
        // list rebind on every idle pass.
        if (!isCancelled() && changed.booleanValue() == true &&
            activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged(); // force redraw
            }
          }
        }
      @Override
      protected final Object doInBackground(Object[] params) {
        // Takes snapshots of the fields once, so a list or service swapped mid-pass does not mix
        // two lists in one loop.
        Playlist playlist = activity.playlist;
        AudioService service = activity.audioService;
        if (playlist == null || activity.cacheService == null) {
          return new Boolean(false); //< false -> didn't update
          }
        // Both preferences are read once per pass. Turning offline playback off marks every cached
        // entry uncached on the next pass.
        boolean offlinePlayback = CachePreferences.isCacheEnabled();
        boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
        boolean updated = false;
        if (service != null) {
          // When another list is playing, the empty placeholder item stands in for the current
          // item, so no row of this list can count as current.
          boolean isPlayingPlaylist = playlist.matches(service.getPlaylist());
          AudioItem currentItem = isPlayingPlaylist
            ? service.getCurrentItem()
            : AudioItem.empty();
          int end = playlist.size();
          for (int i = 0; i < end; ++i) {
            // Cancellation is checked once per track. A cancelled pass returns whatever it changed
            // so far, but onPostExecute is skipped in that case.
            if (isCancelled()) {
              return new Boolean(updated);
              }
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem == null) {
              continue; // for i
              }
            String url = audioItem.uri;
            boolean isCurrentItem = audioItem.isSameTrack(currentItem);
            // Tracks unknown to the cache service skip the cached-file check and the state fixes
            // below. They can still take a playing state in the current-track block that follows.
            if (activity.cacheService.contains(url)) {
              CacheItem cacheItem = activity.cacheService.getItem(url);
              if (cacheItem.cached) {
                // A cached entry stays cached only while caching is enabled and its file still
                // exists; otherwise it is marked uncached.
                if (offlinePlayback == false ||
                    activity.cacheService == null ||
                    url == null || url.length() <= 0 ||
                    (new File(activity.cacheService.getFilePath(url))).exists() == false) {
                  activity.cacheService.setCached(url, false);
                  updated = true;
                  }
                }
              CacheItem.CacheState cacheOp = cacheItem.state;
              // Queued entries are downloaded only when auto download is on and the item is
              // downloadable and not a live source.
              if (autoDownload == true &&
                  cacheOp == CacheItem.CacheState.QUEUED) {
                if (audioItem.isDownloadable() &&
                    !audioItem.source.isLive()) {
                  activity.cacheService.download(audioItem.uri,
                                                 false, false);
                  }
                } else if (cacheOp == CacheItem.CacheState.PLAYING ||
                           cacheOp == CacheItem.CacheState.STREAMING) {
                // A PLAYING or STREAMING state left on a track the service is no longer on is
                // reset to STOPPED. Example: the service moves from row 2 to row 3; on the next
                // pass row 2 loses its PLAYING state and row 3 gains it below.
                if (isPlayingPlaylist == false ||
                    isCurrentItem == false) {
                  activity.cacheService.setStatus(url,
                                                 CacheItem.CacheState.STOPPED);
                  updated = true;
                  }
                }
              } // end if cacheService contains item
            /// Update current track state
            if (isPlayingPlaylist == true && isCurrentItem == true) {
              if (service.isPlaying()) {
                if (service.isStreaming()) {
                  activity.cacheService.setStatus(url,
                                                 CacheItem.CacheState.STREAMING);
                  updated = true;
                  } else {
                  activity.cacheService.setStatus(url,
                                                 CacheItem.CacheState.PLAYING);
                  updated = true;
                  }
                } else if (service.isPaused()) {
                activity.cacheService.setStatus(url,
                                               CacheItem.CacheState.PAUSED);
                updated = true;
                }
              } // if we're playing the same playlist and on the same track
            } // end loop over tracks
          } else {
          // Without a playback service only the cached-file check runs. There are no auto
          // downloads and no state changes.
          int end = playlist.size();
          for (int i = 0; i < end; ++i) {
            if (isCancelled()) {
              return new Boolean(updated);
              }
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem == null) {
              continue; // for i
              }
            String url = audioItem.uri;
            // Unlike the branch above, tracks unknown to the cache are skipped entirely here.
            if (activity.cacheService.contains(url) == false) {
              continue; // for i
              }
            CacheItem cacheItem = activity.cacheService.getItem(url);
            if (cacheItem.cached) {
              if (offlinePlayback == false ||
                  activity.cacheService == null ||
                  url == null || url.length() <= 0 ||
                  (new File(activity.cacheService.getFilePath(url))).exists() == false) {
                activity.cacheService.setCached(url, false);
                updated = true;
                }
              }
            } // end loop over tracks
          } // end if audioService
        // Boxed because AsyncTask is used raw with Object results; onPostExecute casts the result
        // back to Boolean.
        return new Boolean(updated); // true -> updated, false -> not updated
        } // end doInBackground()
      } // end CacheSyncTask class
      // Service connections etc.
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs on the main thread after bindService. It hands this screen's list to a service that
        // has none, adopts the service's list when it matches ours, then applies the persisted
        // shuffle and repeat indicators.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
          // Assumes the binder is a ServiceBinder whose serviceRef yields an AudioService; any
          // other binder type fails with a ClassCastException here.
          audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
          serviceBound = true;
          updateSeekBar();
          // Restores the blink for a service that was already paused before this screen bound to
          // it.
          if (audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinkScheduler != null) {
              blinkScheduler.start(); // blink the time while paused
              }
            }
          if (playlist != null && audioService != null) {
            Playlist serviceList = audioService.getPlaylist();
            // Three cases. The service has no list or an empty one: it gets ours, and auto start
            // is switched off. The service's list matches ours: we adopt the service's instance.
            // Otherwise the service keeps its other list untouched.
            if (serviceList == null || serviceList.size() == 0) {
              // Service doesn't have a playlist to play yet, or it's empty
              audioService.setPlaylist(playlist);
              audioService.startIndex = 0;
              audioService.setAutoStart(false);
              } else if (playlist.matches(serviceList) == true) {
              // Adopting the service's instance makes the screen and the service share one
              // Playlist object, so later index and mode changes on either side are seen by both.
              playlist = serviceList;
              audioService.startIndex = 0;
              audioService.setAutoStart(false);
              PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
              if (adapter != null) {
                adapter.setPlaylist(serviceList);
                }
              }
            // refreshOnConnect is true only after a fresh start with no saved state, so the first
            // track is played at most once. refreshPlaylistView clears the same flag, and whichever
            // of the two runs first with a connected service decides, under the same check.
            if (refreshOnConnect == true) {
              // Reads as stopped, or (paused and playing another list). A service paused on this
              // same list is therefore not restarted from track 0.
              if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
                playTrackAt(0);
                }
              refreshOnConnect = false;
              }
            }
          updateShuffleIndicator(loadShuffleMode());
          updateRepeatIndicator(loadRepeatMode());
        } // end onServiceConnected()
        @Override
        public final void onServiceDisconnected(ComponentName name) {
          // serviceBinding is left as is; onStop checks both flags before calling unbindService.
          serviceBound = false;
        } // end onServiceDisconnected()
      };
    /**
     * Binds the cache service, names the index file to load, and starts an immediate sync pass
     * with whatever entries are already present. The LOADED broadcast triggers another pass once
     * the index has loaded.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
          cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
          cacheServiceBound = true;
          // The index loads asynchronously; its completion reaches AudioCacheServiceReceiver,
          // which calls syncCache again.
          cacheService.requestCache("Audio163590_cache.dat");
          syncCache();
        } // end onServiceConnected()
        @Override
        public final void onServiceDisconnected(ComponentName name) {
          cacheServiceBound = false;
          // Only the registry and the bound flag are cleared; cacheService keeps its last
          // reference.
          cacheRegistry = null;
        } // end onServiceDisconnected()
      };
/////// Instance Variables /////
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Shared by the UI, the receivers and CacheSyncTask's worker thread. It stays null until built
     * in onCreate or delivered by a manager broadcast, and each later delivery replaces it.
     */
    private Playlist playlist;
    private int lastRotation = -1;
    private boolean retainingConfig;
    /**
     * Remembers a spinner request made before onCreateOptionsMenu created the refresh item;
     * onCreateOptionsMenu replays it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu. It is true only for expandable
     * playlists and survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * True only when onCreate ran without saved state. It allows at most one automatic play of
     * track 0, in whichever of onServiceConnected or refreshPlaylistView first sees a connected
     * service.
     */
    private boolean refreshOnConnect;
    /**
     * Only ever cleared in this class, when the cache service disconnects.
     */
    private CacheBinder cacheRegistry;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private MenuItem refreshMenuItem;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private View trackInfoView;
    int trackInfoScrollY;
    int defaultTitleId = -1;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;
    private int primaryIconColor = 0xdfffffff; /// White at about 87% opacity
    private int secondaryIconColor = 0xdfffffff;
    /**
     * Holds the context menu group (1 ringtone, 2 notification, 3 alarm) while a permission prompt
     * is open; -1 means no request is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist row for the pending request; -1 means none. Both pending fields are
     * cleared together on every exit path.
     */
    private int pendingRingtoneType = -1;
    /**
     * Non-null while a CacheSyncTask is running; syncCache uses it to avoid overlapping passes.
     */
    private CacheSyncTask cacheTask;
    /**
     * Set when syncCache is called during a running pass, so exactly one more pass follows however
     * many calls arrived.
     */
    boolean cacheSyncPending;
    @SuppressWarnings("unused")
    private PlayerType playerType = PlayerType.STREAM;
    private String statusText;
    /**
     * Compared by isNewHtml and carried across recreation under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    private AudioService audioService;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it
     * touch views on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Reused by showToast, so a new message replaces the previous one instead of queueing behind
     * it.
     */
    private Toast toast = null;
    /**
     * True between onServiceConnected and unbinding. playTrackAt binds again only while this is
     * false.
     */
    private boolean serviceBound = false;
    /**
     * True from the bindService call until onStop. It prevents onStart from binding twice before
     * the connection callback arrives.
     */
    private boolean serviceBinding = false;
    /**
     * Each of these flags gates one context menu or options menu entry and its handler.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Tracks the blink phase, so each timer tick shows the opposite of the last one.
     */
    private boolean blinkVisible = false;
    /**
     * True while the track details dialog (id 2) is open. It is saved across recreation so
     * onCreate reads only the cached playlist instead of refreshing it.
     */
    boolean showingTrackInfo;
    /**
     * The item whose details are being fetched. onPrepareDialog for dialog 3 reads it, and it is
     * parcelled into the saved state while a fetch is still running.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata fetch. Cancelling the progress dialog or destroying the activity
     * cancels it.
     */
    BaseMetadataTask trackInfoTask;
    /// Toggles the current time text to make it blink
    private BlinkTimer blinkScheduler = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
          // Does nothing until the current-time view has been found. Callers that stop the timer
          // force the view back to VISIBLE, because it may stop in the hidden phase.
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

/////// Private Utility Functions /////
  private boolean isNewHtml(String newHtml) {
    // Returns true for any non-null text that differs from lastBadHtml. Example: a null URI gives
    // false; a URI equal to lastBadHtml gives false; any other URI gives true and triggers an HTML
    // metadata fetch for a live item.
    if (newHtml == null) {
      return false; //< can't be new
      }
    if (newHtml.equals(lastBadHtml)) {
      return false; //< same bad HTML
      }
    return true; //< is new
    } // end isNewHtml()
  private void setTrackTitle(String title) {
    // statusText is stored even when the view is missing, so onSaveInstanceState keeps the title.
    // The view is looked up lazily and cached until onStop clears it.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
      }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
      }
    } // end setTrackTitle()
  private void setCurrentTimeText(String timeText) {
    // Looked up lazily because receivers can fire before the controls layout has been found; a
    // missing view silently drops the text.
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
      }
    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
      }
    } // end setCurrentTimeText()
  private void setTotalTimeText(String timeText) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
      }
    if (totalTimeView != null) {
      totalTimeView.setText(timeText);
      }
    } // end setTotalTimeText()
  private boolean isPlayingPlaylist() {
    // True only when a service is bound, a list exists and the service's list matches ours. Every
    // control that acts on playback consults this check.
    return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    } // end isPlayingPlaylist()
  private boolean canWriteSettings() {
    // Before Android M there is no runtime permission to write system settings, so the result
    // stays true there.
    boolean result = true;
    // Only for Marshmallow or greater, since permission requests don't exist before that
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (Settings.System.canWrite(this)) {
        result = true;
        } else {
        result = false;
        }
      }
    return result;
    } // end canWriteSettings()
  private void handlePermissionRequest(int ringtoneMenuCode, int rowIndex) {
    // Stores the request first so that the dialog callbacks and onRequestPermissionsResult can
    // finish it. There are three paths: storage already granted, so act now; a rationale dialog
    // followed by a request; or a direct request. The request code equals the menu group, 1 to 3.
    pendingRequestCode = ringtoneMenuCode;
    pendingRingtoneType = rowIndex;
    if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {
      // The platform reports that a rationale is wanted after an earlier denial; the request is
      // then made only after the user agrees in the dialog.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
             Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String rationale = getString(R.string.file_save_permission_request);
        showConfirmDialog(rationale,
          new DialogInterface.OnClickListener() {
           @Override
           public void onClick(DialogInterface dialog, int which) {
             switch(which)
              {
              case DialogInterface.BUTTON_POSITIVE:
                {
                // Uses pendingRequestCode as the request code. It still equals ringtoneMenuCode,
                // so onRequestPermissionsResult can map it back to a ringtone type.
                String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                ActivityCompat.requestPermissions(Audio163590.this,
                  permissions, pendingRequestCode);
                break;
                }
              // The default label shares the negative branch, so any other button value also drops
              // the pending request.
              default:  //  tapped outside dialog
              case DialogInterface.BUTTON_NEGATIVE:
                {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
                break;
                }
                }
            }
          }, /////// end OnClickListener
        new DialogInterface.OnCancelListener() {
           @Override
           public void onCancel(DialogInterface dialog) {
             pendingRequestCode = -1;
             pendingRingtoneType = -1;
             }
          }
          );//////// end OnCancelListener and showConfirmDialog()
        } else {
        // No rationale is needed, so permission is requested at once. The row survives in
        // pendingRingtoneType until the result callback arrives.
        String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        ActivityCompat.requestPermissions(this, permissions, ringtoneMenuCode);
        }
      } else {
      // Storage is already granted, so the ringtone is set at once. Codes other than 1 to 3 do
      // nothing, and the pending request is cleared either way.
      switch(ringtoneMenuCode)
        {
        case 1:
        {
        setRingtoneFromItem(rowIndex, RingtoneManager.TYPE_RINGTONE);
        break;
        }
        case 2:
        {
        setRingtoneFromItem(rowIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
        }
        case 3:
        {
        setRingtoneFromItem(rowIndex, RingtoneManager.TYPE_ALARM);
        break;
        }
        }
      pendingRequestCode = -1;
      pendingRingtoneType = -1;
      }
    } // end handlePermissionRequest()
  private void showConfirmDialog(String rationale,
                                 DialogInterface.OnClickListener onClick,
                                 DialogInterface.OnCancelListener onCancel) {
        // Both buttons share one listener, which tells them apart by the which argument;
        // dismissing the dialog goes to onCancel.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(rationale)
                    .setPositiveButton(R.string.yes, onClick)
                    .setNegativeButton(R.string.no, onClick)
                    .setOnCancelListener(onCancel)
                    .create()
                    .show();
    } // end showConfirmDialog()
  private void requestSettingsPermission(int settingType, int rowIndex) {
    // Opens the system write-settings screen with request code 50 after the user agrees.
    // onActivityResult then continues into handlePermissionRequest with the stored group and row.
    pendingRequestCode = settingType;
    pendingRingtoneType = rowIndex;
    String rationale = getString(R.string.write_settings_permission_request);
    showConfirmDialog(rationale,
      new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
           switch(which)
            {
            case DialogInterface.BUTTON_POSITIVE:
              {
              // The package URI takes the user straight to this app's entry on the write-settings
              // screen.
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:" + "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers"));
              startActivityForResult(intent, 50);
              /// onActivityResult continues the pending request
              break;
              }
            default:  //  tapped outside dialog
            case DialogInterface.BUTTON_NEGATIVE:
              {
              pendingRequestCode = -1;
              pendingRingtoneType = -1;
              break;
              }
            }
          }
        }, // end OnClickListener part of call to showConfirmDialog()
      new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
           pendingRequestCode = -1;
           pendingRingtoneType = -1;
           }
        }
        ); // end call to showConfirmDialog()
    } // end requestSettingsPermission()
  private boolean hasCellularRadio() {
    // Defaults to true when no TelephonyManager is available. Only a phone type of NONE yields
    // false.
    boolean result = true;
    final TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
    if (telephonyManager != null &&
        telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
      result = false;
      }
    return result;
    } // end hasCellularRadio
  private void startRefreshAnimation() {
    // Expanding the action view of the refresh item shows the spinner. Without the item, the
    // request is deferred to onCreateOptionsMenu.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
      } else {
      startProgressWhenReady = true; // item isn't ready/created yet, so do it later in onCreateOptionsMenu
      }
    } // end startRefreshAnimation()
  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }
    startProgressWhenReady = false;
    } // end stopRefreshAnimation()
  /**
   * Reposts itself every 1000 ms while the service reports playing, and stops by itself once
   * playback pauses, stops or fails. A position of -1 shows 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
        if (audioService == null) {
          return;
          }
        if (seekBar != null) {
          // getPosition may return -1 when no position is known. The time text then reads 0:00
          // instead of a formatted negative value.
          int seekPos = audioService.getPosition();
          if (seekPos != -1) {
            seekBar.setProgress(seekPos);
            setCurrentTimeText(TimeFormatter.format(seekPos));
            } else {
            seekBar.setProgress(seekPos);
            setCurrentTimeText("0:00");
            }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000); // until player error or end of track
            }
          } // end if seekBar != null
        } // end run()
    };
  private void updateSeekBar() {
    // Always looks the bar up again, because onStop nulls it. The bar stays disabled unless the
    // service is playing this screen's list. It then takes the track's duration as its max, the
    // current position, and a listener that seeks only on user drags.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      // This early return also skips the play/pause update at the end, so callers that need the
      // buttons refreshed call updatePlayPauseButtons themselves.
      if (audioService == null || isPlayingPlaylist() == false) {
        seekBar.setEnabled(false);
        return;
        }
      seekBar.setEnabled(true);
      // Without a loaded track there is no duration to use as max, so only the progress is reset.
      if (audioService.hasTrack()) {
        int duration = audioService.getDuration();
        seekBar.setMax(duration);
        // trackTitleView is null after onStop and after playTrackAt; this uses that to pull the
        // current title from the service.
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
          }
        int seekPos = audioService.getPosition();
        if (seekPos != -1) {
          seekBar.setProgress(seekPos);
          setCurrentTimeText(TimeFormatter.format(seekPos));
          } else {
          seekBar.setProgress(0);
          setCurrentTimeText("0:00");
          }
        // A duration of -1 means unknown and shows 0:00 as the total.
        duration = audioService.getDuration();
        if (duration != -1) {
          setTotalTimeText(TimeFormatter.format(duration));
          } else {
          setTotalTimeText("0:00");
          }
        if (audioService.isPlaying() == true) {
          seekBar.postDelayed(progressUpdater, 1000); // until player error or end of track
          }
        } else {
        seekBar.setProgress(0); // no player registered with service
        }
      // A new listener replaces the old one on every call, so repeated updates never stack
      // listeners.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          // fromUser filters out the programmatic setProgress calls above and in the receivers,
          // which would otherwise seek on every position broadcast.
          if (fromUser == true && audioService != null) {
            if (isPlayingPlaylist() == true) {
              audioService.seekTo(progress);
              }
            setCurrentTimeText(TimeFormatter.format(progress));
            }
          }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
          }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
      /// Set the play pause button visibility
      updatePlayPauseButtons(audioService.isPlaying());
      }
    } // end updateSeekBar()
  private void updatePlayPauseButtons(boolean isPlaying) {
    // Playing counts only when this screen's list is the one playing, and exactly one of the two
    // buttons is visible. Example: the service plays another screen's list, isPlaying becomes
    // false, and the play button is shown.
    isPlaying = (isPlaying && isPlayingPlaylist());
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
      }
    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
        } else {
        playButton.setVisibility(View.VISIBLE);
        }
      }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
      }
    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
        } else {
        pauseButton.setVisibility(View.GONE);
        }
      }
    } // end updatePlayPauseButtons()
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton shuffleIndicator =
      (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator == null)
      {
      return;
      }
    // SHUFFLE keeps the current drawable and switches only to the primary color. SEQUENTIAL and
    // any other mode reset the drawable and use the secondary color.
    switch (mode)
      {
      case SEQUENTIAL:
        {
        shuffleIndicator.setImageDrawable(
          getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleIndicator.setColorFilter(secondaryIconColor,
                                        PorterDuff.Mode.SRC_IN);
        break;
        }
      case SHUFFLE:
        {
        /// Shuffle on is shown by the primary color instead of the secondary one
        shuffleIndicator.setColorFilter(primaryIconColor,
                                        PorterDuff.Mode.SRC_IN);
        break;
        }
        default:
        {
        shuffleIndicator.setImageDrawable(
          getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleIndicator.setColorFilter(secondaryIconColor,
                                        PorterDuff.Mode.SRC_IN);
        break;
        }
      }
    } // end updateShuffleIndicator()
  private Playlist.ShuffleMode loadShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getSharedPreferences("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      // The preferences file name is shared with setPlaylistMode and loadRepeatMode. An absent key
      // yields SEQUENTIAL, and a stored name that ShuffleMode does not contain makes valueOf
      // throw.
      shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }
    // Reached only if getSharedPreferences returned null. The fallback order is then the screen's
    // list, the service, and finally SEQUENTIAL.
    if (shuffleMode == null)
      {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
        } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
        } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
      }
    return shuffleMode;
    } // end loadShuffleMode()
  private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
    // Our list is shuffled first. The service's list is reshuffled only when there is no screen
    // list or hasSameOrder reports a different order, so one shared list is not shuffled twice.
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
      if (mode == Playlist.ShuffleMode.SHUFFLE &&
          (playlist != null ? !serviceList.hasSameOrder(playlist) : true)) {
        serviceList.shuffle();
        }
      }
    updateShuffleIndicator(mode);
    SharedPreferences prefs = getSharedPreferences("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor stateEditor = prefs.edit();
      if (stateEditor != null) {
        stateEditor.putString("PLAYLIST_MODE", mode.name());
        // commit writes synchronously, so loadShuffleMode in the following onPrepareOptionsMenu
        // already sees the new mode.
        stateEditor.commit();
        }
      }
    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
      }
    } // end setPlaylistMode()
  private Playlist.RepeatMode loadRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getSharedPreferences("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      // An absent key yields OFF. A stored name that RepeatMode does not contain makes valueOf
      // throw, and the fallback chain below runs only if the preferences object is null.
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }
    if (repeatMode == null)
      {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
        } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
        } else {
        repeatMode = Playlist.RepeatMode.OFF;
        }
      }
    return repeatMode;
    } // end loadRepeatMode()
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView repeatIndicator =
      (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator == null)
      {
      return;
      }
    // OFF uses the plain repeat drawable in the secondary color. ONE_TRACK uses the repeat-one
    // drawable and ALL_TRACKS the plain drawable, both in the primary color.
    switch (mode)
      {
      case OFF:
        {
        repeatIndicator.setImageDrawable(
          getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIndicator.setColorFilter(secondaryIconColor,
                                       PorterDuff.Mode.SRC_IN);
        break;
        }
      case ONE_TRACK:
        {
        repeatIndicator.setImageDrawable(
          getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        repeatIndicator.setColorFilter(primaryIconColor,
                                       PorterDuff.Mode.SRC_IN);
        break;
        }
      case ALL_TRACKS:
        {
        repeatIndicator.setImageDrawable(
          getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
        repeatIndicator.setColorFilter(primaryIconColor,
                                       PorterDuff.Mode.SRC_IN);
        break;
        }
        default:
        {
        repeatIndicator.setImageDrawable(
          getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIndicator.setColorFilter(secondaryIconColor,
                                       PorterDuff.Mode.SRC_IN);
        break;
        }
      }
    } // end updateRepeatIndicator()
  private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
    // The service receives the mode through its setter and the screen's list through its field.
    // When both share one list, it is set twice to the same value.
    if (audioService != null) {
      audioService.setRepeatMode(mode);
      }
    if (playlist != null) {
      playlist.repeatMode = mode;
      }
    updateRepeatIndicator(mode);
    SharedPreferences prefs = getSharedPreferences("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor stateEditor = prefs.edit();
      if (stateEditor != null) {
        stateEditor.putString("REPEAT_MODE", mode.name());
        stateEditor.commit();
        }
      }
    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
      }
    } // end setRepeatMode()
    /// Save list position and current track in the activity's preferences
  private void savePlaybackPosition() {
    if (layoutManager != null) {
      // The first fully visible row is saved so that refreshPlaylistView can scroll back to it. -1
      // means no row is fully on screen, which saves 0.
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) {
        // no complete item on screen - return to 0
        index = 0;
        }
      // getPreferences is the activity's own file, separate from the shared mode file, so the list
      // position stays per screen.
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor stateEditor = prefs.edit();
        if (stateEditor != null) {
          stateEditor.putInt("listIndex", index);
          if (playlist != null) {
            stateEditor.putString("playerState", playlist.playbackState.name());
            stateEditor.putInt("currentTrack", playlist.getCurrentIndex());
            }
          stateEditor.commit();
          }
        }
      }
    } // end savePlaybackPosition()
  private void refreshPlaylistView() {
    if (recyclerView != null) {
      RecyclerView view = recyclerView;
      RecyclerView.Adapter adapter = view.getAdapter();
      // The adapter is created once and then only given the new list, so the scroll state and the
      // listeners are kept.
      if (adapter == null) {
        view.setAdapter(
          new PlaylistAdapter(this,   /// context
                              this,   /// click listener
                              this,   /// context menu listener
                              playlist,
                              R.layout.audio_list_row_audio163590));
        } else {
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
        if (playlistAdapter != null) {
          playlistAdapter.setPlaylist(playlist);
          }
        }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        // Scrolls to the row saved by savePlaybackPosition, which runs on pause and before a
        // manual refresh; 0 when nothing was saved.
        int index = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(index);
          }
        }
      // Same test and same one-shot rule as in onServiceConnected. Whichever runs first with a
      // connected service consumes refreshOnConnect.
      if (refreshOnConnect == true && playlist != null && audioService != null) {
        boolean isServicePlaying = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !isServicePlaying) {
          playTrackAt(0);
          }
        refreshOnConnect = false;
        }
      // A new list means new rows, so their cache states are reconciled straight away.
      syncCache();
      }
    } // end refreshPlaylistView()
  /**
   * Starts a cache sync pass. While one runs, no second one starts: one more follows when it ends.
   */
  void syncCache() {
    if (cacheTask != null) {
      cacheSyncPending = true;
      } else if (cacheService != null) {
      // The task needs the activity reference before execute, because doInBackground reads it on
      // the worker thread. Calls made before the cache service connects start nothing, and
      // cacheServiceConnection runs a pass once it connects.
      cacheTask = new CacheSyncTask();
      cacheTask.activity = this;
      cacheTask.execute();
      }
    } // end syncCache()
  /// Lets the service playlist follow the newly loaded one, keeping the current track if possible
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist serviceList = audioService.getPlaylist();
      if (serviceList != null) {
        Playlist.prepare();
        // When the service already holds a list equal to the screen's current list, the index
        // remapping is skipped and only the state is copied. A service list that neither equals
        // ours nor matches the new list makes this return without handing anything over.
        if (!serviceList.isEqualTo(playlist)) {
          if (!serviceList.matches(newPlaylist)) {
            return;
            }
          // The service's current index is trusted only if the new list's item there is the one
          // the service reports as playing. Otherwise the playing item is looked up in the new
          // list, first as the same item and then by URI, so a reloaded list made of new objects
          // still lands on the playing track.
          int index = serviceList.getCurrentIndex();
          if (!newPlaylist.isValidIndex(index) ||
              !AudioItem.isSameTrack(newPlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              // Example: the service is on index 3, but row 3 of the reloaded list is another
              // track. The playing item is searched as an object, then by its URI; if neither is
              // found the index stays -1 and the new list keeps its own index.
              if (index == -1) {
                index = newPlaylist.indexOf(currentItem.uri);
                }
              } else {
              index = -1;
              }
            }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
            }
          }
        // The new list takes the service's current playback state, so rows drawn from it show the
        // right play or pause marker.
        newPlaylist.playbackState = audioService.getState();
        }
      // A service with no list reaches this point directly and is simply given the new list.
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
      }
    } // end syncServicePlaylist()
  private void loadPlaylist(long maxAgeOverride) {
    // Asynchronous. The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when the
    // saved file is missing or older than maxAgeOverride milliseconds.
    Intent intent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163590.PlaylistManager.action.LOAD", null,
                               this, Audio163590_PlaylistManager.class);
    intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME",
                    "Audio163590_playlist.json");
    intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    maxAgeOverride);
    startService(intent);
    } // end loadPlaylist()
  private void savePlaylist() {
    Intent intent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163590.PlaylistManager.action.SAVE", null,
                               this, Audio163590_PlaylistManager.class);
    intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME",
                    "Audio163590_playlist.json");
    // The static current playlist is set before the service starts, because the SAVE action
    // carries only the file name and the manager reads the list from there.
    Audio163590_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
    } // end savePlaylist()
  private void expandPlaylist() {
    Intent intent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163590.PlaylistManager.action.EXPAND",
                               null,
                               getApplicationContext(),
                               Audio163590_PlaylistManager.class);
      // A list built from the expander settings becomes the manager's current playlist; the
      // resource arrays passed below supply the tracks for the expansion.
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.name = "Audio163590/playlist_634957_647135_163590";
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = loadShuffleMode();
      expander.repeatMode = loadRepeatMode();
      expander.className = this.getClass().getName();
      Audio163590_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio163590_track_files);
    intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio163590_track_titles);
    intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio163590_track_descriptions);
    intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio163590_track_types);
    intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME",
                    "Audio163590_playlist.json");
    intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    true);
    startService(intent);
    // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or until
    // onStop.
    startRefreshAnimation();
    } // end expandPlaylist()
    @Override
    protected boolean isParentReachable() {
  		// Delegates to the static checker with the fixed "material" key.
  		return parentChecker.isReachable(this, "material");
  		} // end isParentReachable()
    @Override
    protected String getActivityTitleForAnalytics()
      {
      return getString(R.string.Audio163590_activity_title);
      }
    @Override
    protected String getActivityTypeForAnalytics()
      {
      return "Audio";
      }
    @Override
    protected boolean isDetailActivity() {
      return false;
      }

  private static String getEventPrefix() {
    // Always yields "audio_event"; callers discard the result.
    return "Audio".toLowerCase() + "_event";
    }
    @Override
    protected boolean getHandleCustomWindowColor() { //< Control if we set the window's status bar color or not
      return false;
      }
    @Override
    protected boolean isToolbarEnabled() {
      return true;
      }
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
      // -1 means no swatch color, so the controls background stays as it is; the icon and text
      // colors are reapplied either way.
      if (swatchColor != -1) {
        toolbarColor = swatchColor;
        LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
        if (controlsLayout != null) {
          controlsLayout.setBackgroundColor(toolbarColor);
          }
        }
      applyToolbarColors(swatchTextColor);
      } // end onToolbarSwatchReady()
    @Override
    public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
      }
    @Override
    protected void setContentView() {
      setContentView(R.layout.audio_main);
      }
  /**
   * Inflates the controls, wires the buttons, and restores the track info and refresh flags. It
   * then obtains the playlist: an expandable list is loaded asynchronously from the manager, a
   * fixed list is built at once from resources, and a manager already loading is left to finish
   * and report back by broadcast.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio163590_activity_title);
    /////// handle widgets from music_controls include
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    // With an inflated id of NO_ID, the inflated root keeps the id from its own layout. A failed
    // inflate hides the stub.
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(ViewStub.NO_ID);
      View view = stub.inflate();
      if (view == null) {
        stub.setVisibility(View.GONE);
        }
      }
    // Both buttons are cached in fields, because updatePlayPauseButtons toggles them on every
    // state change.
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
    ImageButton button = (ImageButton) findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
      }
    button = (ImageButton) findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
      }
    button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
      }
    button = (ImageButton) findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
      }
    // Fixed size lets the RecyclerView skip relayout when the adapter reports changes, which
    // happens on every forced redraw.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // -1 marks the id as not yet fetched; it names the app in the default share text.
    if (defaultTitleId == -1) {
      defaultTitleId = AppNames.getDefaultId(this);
      }
    boolean gettingTrackInfo = false;
    // Restores the track info fields for the details dialog, which the platform reopens after
    // recreation, together with the refresh and spinner flags.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      /// was showing the info or still getting it, so it will be shown again
      gettingTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;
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
      }
    // Only a fresh start may auto-play track 0; recreated activities never do.
    refreshOnConnect = (savedInstanceState == null);
    // A manager that is already loading is not asked again, because its broadcast will deliver the
    // list.
    if (Audio163590_PlaylistManager.isLoading(this) == false) {
      playlistExpandable = Playlist.isExpandable(this,
                                    R.array.Audio163590_track_types,
                                    R.array.Audio163590_track_files);
      if (playlistExpandable == true) {
        needRefreshAction = true;
        // 86400000 ms is 24 × 60 × 60 × 1000, one day. A saved list that old or newer is reused,
        // and anything older is fetched again.
        long maxAge = 86400000; /// One day maximum age, before we ask again
        if (showingTrackInfo == true || gettingTrackInfo == true) {
          /// If recreated because of config change e.g. rotation
          /// then just read what's in the cache without updating
          maxAge = 0;
          }
        loadPlaylist(maxAge); ///Asynchronous
        } else { /// Not playlistExpandable
        // A list that needs no expansion is built straight from the resource arrays and shown at
        // once, without involving the manager.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio163590/playlist_634957_647135_163590";
        Playlist.PlaylistExpander filledExpander = expander.withResources(this,
                 R.array.Audio163590_track_files,
                 R.array.Audio163590_track_titles,
                 R.array.Audio163590_track_descriptions,
                 R.array.Audio163590_track_types);
        filledExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        filledExpander.shuffleMode = loadShuffleMode();
        filledExpander.repeatMode = loadRepeatMode();
        filledExpander.className = this.getClass().getName();
        playlist = filledExpander.build();
        refreshPlaylistView();
        } // end no-expansion-needed section
      } else {
      // The manager is still busy. Restored flags stand; a fresh start recomputes them, and the
      // spinner resumes if an expansion is running.
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                                      R.array.Audio163590_track_types,
                                      R.array.Audio163590_track_files);
        }
      if (Audio163590_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
        }
      }
    // Volume keys now adjust music volume while this screen is in front, even when nothing is
    // playing.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    final Display display = windowManager.getDefaultDisplay();
    // The rotation is recorded at creation.
    if(display != null) {
      lastRotation = display.getRotation();
      }
    applyToolbarColors(-1);
    } // end onCreate()
  private void applyToolbarColors(int toolbarTextColor) {
    // -1 means no toolbar text color was given, so the primary color comes from the toolbar theme,
    // or stays at its default when no theme attribute exists.
    if (toolbarTextColor == -1) {
      int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        primaryIconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, toolbarTheme));
        }
      } else {
      primaryIconColor = toolbarTextColor;
      }
    // The secondary color defaults to the primary one and is replaced from the toolbar theme when
    // that theme is set. Only the shuffle and repeat indicators use it.
    secondaryIconColor = primaryIconColor;
    int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      secondaryIconColor = ThemeUtils.getColorFromTheme(ThemeUtils.getTheme(this, toolbarTheme),
                                                            primaryIconColor);
      }
    ImageView button = (ImageView) findViewById(R.id.play);
    if (button != null) {
      button.setColorFilter(primaryIconColor,
                                    PorterDuff.Mode.SRC_IN);
      }
    button = (ImageView) findViewById(R.id.pause);
    if (button != null) {
      button.setColorFilter(primaryIconColor,
                                    PorterDuff.Mode.SRC_IN);
      }
    TextView text = (TextView) findViewById(R.id.track_title);
    if (text != null) {
      text.setTextColor(primaryIconColor);
      }
    text = (TextView) findViewById(R.id.time_current);
    if (text != null) {
      text.setTextColor(primaryIconColor);
      }
    button = (ImageView) findViewById(R.id.prev);
    if (button != null) {
      button.setColorFilter(primaryIconColor,
                                    PorterDuff.Mode.SRC_IN);
      }
    button = (ImageView) findViewById(R.id.next);
    if (button != null) {
      button.setColorFilter(primaryIconColor,
                                    PorterDuff.Mode.SRC_IN);
      }
    button = (ImageView) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setColorFilter(secondaryIconColor,
                                    PorterDuff.Mode.SRC_IN);
      }
    button = (ImageView) findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setColorFilter(secondaryIconColor,
                                    PorterDuff.Mode.SRC_IN);
      }
    text = (TextView) findViewById(R.id.time_total);
    if (text != null) {
      text.setTextColor(primaryIconColor);
      }
    } // end applyToolbarColors()
  @Override
  public void onClick(View v) {
    // Play gives the service this list and starts it at our current index, or 0 without a list.
    // Prev and next go through the service only while it plays this list; otherwise they move our
    // list's cursor and redraw. Shuffle toggles. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then
    // back to OFF.
    if (v == null) return;
    int id = v.getId();
    if (id == R.id.play) {
      // Play does nothing until the service is bound.
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                  audioService.getClass());
        // PLAYER_TYPE 0 selects the default player, as in onStart.
        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.PLAYER_TYPE", 0); // default player type
        startService(intent);
        getEventPrefix();
        getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
        }
      } else if (id == R.id.stop) {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
        }
      } else if (id == R.id.prev) {
      // Without playback of this list, prev only moves the highlighted row; nothing starts
      // playing.
      if (isPlayingPlaylist()) {
        startService(new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass()));
        } else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged(); // force redraw
          }
        } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
      if (isPlayingPlaylist()) {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged(); // force redraw
          }
        } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
      // The current mode is read from preferences rather than the list, so the toggle follows the
      // persisted value.
      Playlist.ShuffleMode shuffleMode = loadShuffleMode();
      if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
        } else {
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
      Playlist.RepeatMode repeatMode = loadRepeatMode();
      // Example: from OFF a tap gives ONE_TRACK, another gives ALL_TRACKS, and a third returns to
      // OFF, each with its toast.
      switch (repeatMode)
        {
        case OFF:
          {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
          break;
          }
        case ONE_TRACK:
          {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
          break;
          }
        case ALL_TRACKS:
          {
          setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
          break;
          }
        default:
          {
          break;
          }
        }
      } // end if/else block indicator_shuffle/indicator_repeat
    } // end onClick() for Audio163590 activity-specific UI
  @Override
  public void onItemClick(int position) {
    // Negative positions are ignored; playTrackAt handles rows outside the list.
    if (position >= 0) {
      playTrackAt(position);
      getEventPrefix();
      getActivityTitleForAnalytics();
      }
    } // end onItemClick()
  /// Prepare Context menu for playlist entries
  @Override
  public void onCreateContextMenu(ContextMenu menu, int position) {
    // Each entry's group id encodes the action, and its item id carries the row, which
    // onContextItemSelected reads back. Invalid rows get no menu entries at all.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        // The track info entry appears only when the row has an item.
        menu.add(6, position, 0, // group 6, id rowIndex, order
                 R.string.audio_context_menu_track_info);
        } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
      // The ringtone entry is offered only on devices with a cellular radio.
      if (ringtoneMenuEnabled == true && hasCellularRadio()) {
        menu.add(1, position, 0, // group 1, id rowIndex, order
                 R.string.audio_context_menu_ringtone);
        }
      if (notificationMenuEnabled == true) {
        menu.add(2, position, 0, // group 2, id rowIndex, order
                 R.string.audio_context_menu_notification_sound);
        }
      if (alarmMenuEnabled == true) {
        menu.add(3, position, 0, // group 3, id rowIndex, order
                 R.string.audio_context_menu_alarm_sound);
        }
      if (shareMenuEnabled == true) {
        menu.add(4, position, 0, // group 4, id rowIndex, order
                 R.string.audio_context_menu_share);
        }
      // The cache helper adds its own entries for the row, based on the item and the cache
      // service's state.
      CacheMenu.addEntries(menu, position, item, cacheService);
      }
    } // end onCreateContextMenu() context menu callback
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean used = true;
    int rowIndex = item.getItemId();
    // An id of -1 carries no row, so the base class handles the item.
    if (rowIndex == -1) {
      return super.onContextItemSelected(item);
      }
    // Groups 1 to 3 first need system-settings write access, then storage access. Both prompts
    // carry the group and row so the ringtone is set once access is granted.
    switch(item.getGroupId())
      {
      case 1:
      {
      if (ringtoneMenuEnabled == false) {
        break;
        }
      if (canWriteSettings()) {
        handlePermissionRequest(1, rowIndex);
        } else {
        requestSettingsPermission(1, rowIndex);
        }
      break;
      }
      case 2:
      {
      if (notificationMenuEnabled == false) {
        break;
        }
      if (canWriteSettings()) {
        handlePermissionRequest(2, rowIndex);
        } else {
        requestSettingsPermission(2, rowIndex);
        }
      break;
      }
      case 3:
      {
      if (alarmMenuEnabled == false) {
        break;
        }
      if (canWriteSettings()) {
        handlePermissionRequest(3, rowIndex);
        } else {
        requestSettingsPermission(3, rowIndex);
        }
      break;
      }
      case 4:
      {
      if (shareMenuEnabled == false) {
        break;
        }
      // The share intent is sent only after an item was found; each failure path shows a toast
      // instead.
      Intent intent = null;
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(rowIndex);
        if (audioItem != null) {
          // Empty only when the item has neither title nor URI. The text then falls back to the
          // listening_to string with the app's name.
          String message = formatTrackLabel(audioItem);
          if (message.length() == 0) {
            message = getString(R.string.listening_to,
                                AppNames.getName(this, defaultTitleId));
            }
          intent = new Intent(Intent.ACTION_SEND);
          intent.setType("text/plain");
          intent.putExtra(Intent.EXTRA_TEXT, message);
          } else {
          Toast.makeText(
            this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
      } else {
        Toast.makeText(
          this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      if (intent != null) {
        startActivity(intent);
        }
      break;
      }
      case 6:
      {
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(rowIndex);
        if (audioItem != null) {
          audioItem.source.isLive();
          // The item is stored before the dialog is shown, because onPrepareDialog for id 3 reads
          // pendingTrackItem to start the metadata fetch.
          pendingTrackItem = audioItem;
          showDialog(3);
          }
        }
      break;
      }
      case 11:
      {
      // Download with autoplay. A bound cache service is called directly; otherwise the cache
      // service is started with a DOWNLOAD intent carrying AUTOPLAY true. Live and
      // non-downloadable items are ignored.
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(rowIndex);
        if (audioItem != null && audioItem.isDownloadable() &&
            !audioItem.source.isLive()) {
          if (cacheService != null) {
            cacheService.download(audioItem.uri,
                                            false, true);
            } else {
            Intent intent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.action.DOWNLOAD",
                                       null,
                                       getApplicationContext(),
                                       AudioCacheService.class);
            intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.FROM_URI", audioItem.uri);
            intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.AUTOPLAY", true);
            startService(intent);
            }
          getEventPrefix();
          getActivityTitleForAnalytics();
          }
        }
      break;
      }
      case 12:
      {
      // Same as group 11, but the intent path sends AUTOPLAY false.
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(rowIndex);
        if (audioItem != null && audioItem.isDownloadable() &&
            !audioItem.source.isLive()) {
          if (cacheService != null) {
            cacheService.download(audioItem.uri,
                                            false, false);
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
      break;
      }
      case 13:
      {
      // Cancelling needs a bound cache service; there is no intent fallback here.
      if (playlist != null && cacheService != null) {
        AudioItem audioItem = playlist.getItem(rowIndex);
        if (audioItem != null) {
          cacheService.cancelDownload(audioItem.uri);
          }
        }
      break;
      }
      // Groups 14 and 15 both simply play the row.
      case 14:
      {
      playTrackAt(rowIndex);
      getEventPrefix();
      getActivityTitleForAnalytics();
      break;
      }
      case 15:
      {
      playTrackAt(rowIndex);
      getEventPrefix();
      getActivityTitleForAnalytics();
      break;
      }
      case 16:
      {
      // Pause and stop (group 17) act only when the row is the current track of the list the
      // service is playing; other rows are ignored.
      if (audioService != null && playlist != null) {
        if (playlist.matches(audioService.getPlaylist()) &&
            playlist.isCurrentIndex(rowIndex)) {
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
          startService(new Intent(audioService.getPauseAction(), null, this,
                                     audioService.getClass()));
          }
        }
      break;
      }
      case 17:
      {
      if (audioService != null && playlist != null) {
        if (playlist.matches(audioService.getPlaylist()) &&
            playlist.isCurrentIndex(rowIndex)) {
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
          startService(new Intent(audioService.getStopAction(), null, this,
                                     audioService.getClass()));
          }
        }
      break;
      }
      case 18:
      {
      // Restart from zero. On the current track the service seeks to 0 and the cached position is
      // reset; on any other row only the cached position is reset, which needs the cache service.
      // The list redraws when either applied.
      if (audioService != null && playlist != null) {
        boolean redrawList = false;
        if (playlist.matches(audioService.getPlaylist()) &&
            playlist.isCurrentIndex(rowIndex)) {
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
          audioService.seekTo(0);
          if (cacheService != null) {
            cacheService.setPosition(playlist.getUri(rowIndex), 0);
            }
          redrawList = true;
          } else if (cacheService != null) {
          cacheService.setPosition(playlist.getUri(rowIndex), 0);
          redrawList = true;
          }
        if (redrawList == true) {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged(); // force redraw
            }
          }
        }
      break;
      }
      case 19:
      {
      // A bound cache service deletes directly; otherwise a DELETE intent starts the service to do
      // it.
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(rowIndex);
        if (audioItem != null) {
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
      }
      default:
      {
      used = false;
      break;
      }
      }
    // Unhandled groups fall through to the base class.
    if (used) {
      return true;
      }
    return super.onContextItemSelected(item);
    } // end onContextItemSelected()
  private void playTrackAt(int rowIndex) {
    // The index is set even when the service is missing, so the highlighted row still moves.
    if (playlist != null) {
      playlist.setCurrentIndex(rowIndex);
      }
    // The item is taken from the adapter only to confirm the row exists; an out-of-range row does
    // nothing further.
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = adapter.getItem(rowIndex);
      }
    if (item != null) {
      if (audioService != null) {
        // The service always receives this screen's list before play, which takes over playback
        // from any other list.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoStart(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                  audioService.getClass());
        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.TRACK_INDEX", rowIndex);
        startService(intent);
        // Clearing the cached view makes updateSeekBar pull the new now-playing title.
        trackTitleView = null; //< force update
        // An unbound service is bound with the same play intent; onServiceConnected then updates
        // the controls.
        if (!serviceBound) {
          serviceBinding = true;
          bindService(intent,
                      serviceConnection,
                      Context.BIND_AUTO_CREATE);
          } else {
          updateSeekBar();
          }
        } // end if service exists
      }
    } // end playTrackAt()
  ///Return "Listening to" text with the title and, if known, "(artist, album, subtitle)"
  private String formatTrackLabel(AudioItem item) {
    // Example: title "Song", artist "A", no album and subtitle "S" give "Song (A, S)", and a
    // remote item then gets a space and its URI appended. With no title the URI alone is used, or
    // empty text. Non-empty text is wrapped in the listening_to string, and empty text stays empty.
    String name = "";
    if (item != null) {
      name = item.title;
      if (name != null && name.length() > 0) {
        String titles = "";
        boolean showTitle = false;
        boolean showAlbum = false;
        boolean showArtist = false;
        String artist = item.artist;
        if (artist != null && artist.length() > 0) {
          showArtist = true;
          }
        String album = item.album;
        if (album != null && album.length() > 0) {
          showAlbum = true;
          }
        String title = item.subtitle;
        if (title != null && title.length() > 0) {
          showTitle = true;
          }
        if (showArtist == true || showAlbum == true || showTitle == true) {
          titles += " (";
          if (showArtist == true) {
            titles += artist;
            if (showAlbum == true) {
              titles += ", " + album;
              }
            if (showTitle == true) {
              titles += ", " + title;
              }
            } else if (showAlbum == true) {
            titles += album;
            if (showTitle == true) {
              titles += ", " + title;
              }
            } else if (showTitle == true) {
            titles += title;
            }
          titles += ")";
          }
        name = name + titles;
        // hasUri decides whether the URI is appended after a space.
        if (item.hasUri()) {
          if (name.length() > 0) {
            name = name + " ";
            }
          name = name + item.uri;
          }
        } else {
        // With no title the URI alone is used, and a null or empty URI leaves the text empty.
        name = item.uri;
        if (name == null || name.length() <= 0) {
          name = "";
          } else {
          name = item.uri;
          }
        }
      }
    name = name.length() > 0 ? getString(R.string.listening_to, name) : "";
    return name;
    } // end formatTrackLabel()
  private String getTypeName(int ringtoneType) {
    String typeName;
    // Only the three RingtoneManager types are valid; anything else throws
    // IllegalArgumentException.
    switch(ringtoneType)
      {
      case RingtoneManager.TYPE_RINGTONE:
        {
        typeName = getString(R.string.ringtone);
        break;
        }
      case RingtoneManager.TYPE_NOTIFICATION:
        {
        typeName = getString(R.string.notification_sound);
        break;
        }
      case RingtoneManager.TYPE_ALARM:
        {
        typeName = getString(R.string.alarm_sound);
        break;
        }
      default:
        {
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
      }
    return typeName;
    } // end getTypeName()
  private void setRingtoneFromItem(int rowIndex, int ringtoneType) {
      AudioItem item = null;
      // Checks in order: storage mounted, a list, a valid row with an item, not a live stream, and
      // a cellular radio for the ringtone type only. Each failed check shows its own toast.
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
        if (playlist != null) {
          if (playlist.isValidIndex(rowIndex) == true) {
            item = playlist.getItem(rowIndex);
            }
          if (item != null) {
            if (item.source.isLive() == false) {
              // Notification and alarm sounds are allowed without a radio; only the phone ringtone
              // needs one.
              if (hasCellularRadio() == true || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
                } else {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                               Toast.LENGTH_LONG).show();
                }
              } else {
              Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                             getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
              }
            } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                           Toast.LENGTH_LONG).show();
            }
          } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        } else {
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                       getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    } // end setRingtoneFromItem()
  @Override
  protected void onUserLeaveHint() {
    } // end onUserLeaveHint
  @Override
  public void onBackPressed() {
    super.onBackPressed();
    } // end onBackPressed
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Code 50 comes from requestSettingsPermission. With access granted and a request pending, the
    // flow resumes at the storage permission step; otherwise the request is dropped.
    if (requestCode == 50) { //< Write system settings permission request
      boolean canWrite = canWriteSettings();
      if (canWrite) {
        if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
          handlePermissionRequest(pendingRequestCode, pendingRingtoneType);
          }
        } else {
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
        }
      }
    super.onActivityResult(requestCode, resultCode, data);
    } // end onActivityResult
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[],
                                         int[] grantResults) {
    // Request codes 1 to 3 are the menu groups passed by handlePermissionRequest, and the row
    // comes from pendingRingtoneType. A denial does nothing.
    switch (requestCode)
      {
      case 1:
      {
      if (grantResults.length > 0 &&
          grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
        }
      break;
      }
      case 2:
      {
      if (grantResults.length > 0 &&
          grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
        }
      break;
      }
      case 3:
      {
      if (grantResults.length > 0 &&
          grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
        }
      break;
      }
      default:
      {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
      }
      }
    // Cleared for every request code, including ones passed on to the base class.
    pendingRequestCode = -1;
    pendingRingtoneType = -1;
    } // end onRequestPermissionsResult()
  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      // The toast is created once with empty text and reused afterwards.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
      if (toast != null) {
        toast.setText(text);
        toast.show();
        }
      }
    } // end showToast()
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // Share is shown as an action button with its icon; when disabled, the item is removed.
    if (shareActionEnabled) {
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
    // The refresh item exists only for expandable lists, and a spinner requested before the menu
    // existed starts now.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshAnimation();
        }
      } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
      }
    // Passes the inflater and menu to the base class overload; its result is the method's result.
    return super.onCreateOptionsMenu(inflater, menu, false);
    } // end onCreateOptionsMenu()
  /// Handle non-context-menu items
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean used;
    // The shuffle items set used to false even though they act, so the base class also receives
    // them. The repeat items report unused without a list and then change nothing.
    switch(item.getItemId())
      {
        case R.id.stop:
        used = true;
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this,
                                  audioService.getClass()));
          }
        break;
      case R.id.repeat_mode_single:
        used = true;
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          } else {
          used = false;
          }
        break;
      case R.id.repeat_mode_all:
        used = true;
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          } else {
          used = false;
          }
        break;
      case R.id.repeat_mode_off:
        used = true;
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          } else {
          used = false;
          }
        break;
      // Unlike the repeat items, shuffle changes apply even without a list, because
      // setPlaylistMode handles a null list.
      case R.id.shuffle_mode_on:
        used = false;
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        used = false;
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.refresh:
        {
        /// First save our playback position to shared preferences
        savePlaybackPosition();
        expandPlaylist();
        getEventPrefix();
        getActivityTitleForAnalytics();
        used = true;
        break;
        }
      case R.id.goto_current_track:
      {
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      used = true;
      break;
      }
      case R.id.share:
      {
      String message = "";
      // Prefers the service's now-playing text plus the current item's URI, even when the service
      // is playing another screen's list.
      if (audioService != null && audioService.hasTrack()) {
        String title = audioService.getNowPlayingText();
        if (title != null && title.length() > 0 &&
            !title.equals(getString(R.string.no_track))) {
          message = getString(R.string.listening_to, title);
          }
        AudioItem audioItem = audioService.getCurrentItem();
        if (audioItem != null && audioItem.hasUri()) {
          if (message.length() > 0) {
            message = message + " ";
            }
          message = message + audioItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
        // Without a service track, our list's current row is formatted, as in the context menu
        // share.
        AudioItem audioItem = playlist.getCurrentItem();
        message = formatTrackLabel(audioItem);
        }
      // Falls back to the app name when nothing describes the track.
      if (message.length() == 0) {
        message = getString(R.string.listening_to,
                            AppNames.getName(this, defaultTitleId));
        }
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, message);
      startActivity(intent);
      used = true;
      break;
      }
      default:
      {
      used = false;
      break;
      }
      }
    return used || super.onOptionsItemSelected(item);
    } // end onOptionsItemSelected()
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
      // Checks the submenu items that match the persisted shuffle and repeat modes, so the radio
      // groups show the current choice.
      MenuItem item = menu.findItem(R.id.shuffle_mode);
      if (item != null) {
          SubMenu shuffleMenu = item.getSubMenu();
          if (shuffleMenu != null) {
              Playlist.ShuffleMode mode = loadShuffleMode();
              item = shuffleMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL
                      ? R.id.shuffle_mode_off
                      : R.id.shuffle_mode_on);
              if (item != null) {
                  item.setChecked(true);
              }
          }
      }
      item = menu.findItem(R.id.repeat_mode);
      if (item != null) {
          SubMenu repeatMenu = item.getSubMenu();
          if (repeatMenu != null) {
              Playlist.RepeatMode mode = loadRepeatMode();
              // Unknown modes fall back to checking the off item.
              int itemId = R.id.repeat_mode_off;
              switch (mode)
                  {
                  case OFF: itemId = R.id.repeat_mode_off; break;
                  case ONE_TRACK: itemId = R.id.repeat_mode_single; break;
                  case ALL_TRACKS: itemId = R.id.repeat_mode_all; break;
                  default: itemId = R.id.repeat_mode_off; break;
                  }
              item = repeatMenu.findItem(itemId);
              if (item != null) {
                  item.setChecked(true);
              }
          }
      }
      return super.onPrepareOptionsMenu(menu);
  }
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch(id)
      {
      case 3: //< Loading Track Details progress dialog
        {
        ProgressDialog progress = new ProgressDialog(this);
        dialog = progress;
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        // Cancelling the progress dialog cancels the fetch and removes the dialog, so the next
        // showDialog(3) builds a fresh one.
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;
              removeDialog(3);
              }
            }
          });
        break;
        }
      case 2: //< Track Details view
        {
        LayoutInflater li = LayoutInflater.from(this);
        // The inflated view is kept so that onPrepareDialog and onSaveInstanceState can reach its
        // fields and scroll position.
        trackInfoView = li.inflate(R.layout.audio_track_info, null);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle(null);
        builder.setView(trackInfoView);
        // OK and cancel both clear showingTrackInfo, which stops recreation from reopening the
        // dialog.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
            }
          });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
            }
          });
        dialog = builder.create();
        break;
        }
      default:
        {
        dialog = super.onCreateDialog(id);
        break;
        }
      } // end switch id
    return dialog;
    } // end onCreateDialog()
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Dialog 2 fills the title, then four optional sections; each section's heading, line and text
    // are hidden together when its value is null or empty.
    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (text != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            text.setText(trackInfoTitle);
            } else {
            text.setText(getString(R.string.track_has_no_title));
            }
          }
        View title = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        text = (TextView) trackInfoView.findViewById(R.id.artist_text);
        // showTrackInfo sets the artist to empty, so this section is hidden unless a restored
        // state carried a value.
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (title != null) {
            title.setVisibility(View.VISIBLE);
            }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
            }
          if (text != null) {
            text.setText(trackInfoArtist);
            text.setVisibility(View.VISIBLE);
            }
          } else {
          if (title != null) {
            title.setVisibility(View.GONE);
            }
          if (line != null) {
            line.setVisibility(View.GONE);
            }
          if (text != null) {
            text.setVisibility(View.GONE);
            }
          }
        title = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        text = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (title != null) {
            title.setVisibility(View.VISIBLE);
            }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
            }
          if (text != null) {
            text.setText(trackInfoAlbum);
            text.setVisibility(View.VISIBLE);
            }
          } else {
          if (title != null) {
            title.setVisibility(View.GONE);
            }
          if (line != null) {
            line.setVisibility(View.GONE);
            }
          if (text != null) {
            text.setVisibility(View.GONE);
            }
          }
        title = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        text = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (title != null) {
            title.setVisibility(View.VISIBLE);
            }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
            }
          if (text != null) {
            text.setText(trackInfoYear);
            text.setVisibility(View.VISIBLE);
            }
          } else {
          if (title != null) {
            title.setVisibility(View.GONE);
            }
          if (line != null) {
            line.setVisibility(View.GONE);
            }
          if (text != null) {
            text.setVisibility(View.GONE);
            }
          }
        title = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (title != null) {
            title.setVisibility(View.VISIBLE);
            }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
            }
          if (text != null) {
            text.setText(trackInfoShoutcast);
            text.setVisibility(View.VISIBLE);
            }
          } else {
          if (title != null) {
            title.setVisibility(View.GONE);
            }
          if (line != null) {
            line.setVisibility(View.GONE);
            }
          if (text != null) {
            text.setVisibility(View.GONE);
            }
          }
        title = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        text = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (title != null) {
            title.setVisibility(View.VISIBLE);
            }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
            }
          if (text != null) {
            text.setText(trackInfoDescription);
            text.setVisibility(View.VISIBLE);
            // The scroll is posted because the scroll view has not laid out its new text yet;
            // scrolling at once would be clamped to the old height.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Restores the saved description scroll, which is 0 for newly shown info.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }});
              }
            }
          } else {
          if (title != null) {
            title.setVisibility(View.GONE);
            }
          if (line != null) {
            line.setVisibility(View.GONE);
            }
          if (text != null) {
            text.setVisibility(View.GONE);
            }
          }
        } // end if showing track info
      } else if (id == 3) {
      final Audio163590 activity = this;
      // Dialog 3 starts a metadata fetch that depends on the item: an HTML fetch for live streams,
      // an asset descriptor for bundled files, and a file fetch for other URIs. The listener later
      // calls showTrackInfo.
      final AudioItem item = pendingTrackItem;
      if (item != null) {
        // Live sources have no file to read, so station data comes from the stream URI.
        if (item.source.isLive()) { /// radio station
          // A URI equal to lastBadHtml is not fetched again, and the dialog falls straight through
          // to showing empty station data.
          if (isNewHtml(item.uri)) {
            pendingTrackItem = item;
            HtmlMetadataTask newTask = new HtmlMetadataTask(new Audio163590$16(this, item));
            trackInfoTask = newTask;
            newTask.execute(new String[] { item.uri });
            } else {
            // The empty track object makes showTrackInfo show only the item's own title and
            // description.
            showTrackInfo(item, LoadedTrack.empty());
            }
          } else { /// not radio station
          pendingTrackItem = item;
          TrackInfoListener listener = new Audio163590$17(this, item);
          if (item.isAsset()) { /// asset file
            AssetMetadataTask newTask = new AssetMetadataTask(listener);
            trackInfoTask = newTask;
            try {
              // Example: folder "music" and URI "a.mp3" give the asset path "music/a.mp3"; a null
              // or empty folder leaves the URI as is.
              String assetPath = item.uri;
              String audioFolder = playlist != null ? playlist.folder : null;
              if (audioFolder != null && "".equals(audioFolder) == false) {
                assetPath = audioFolder + "/" + assetPath;
                }
              newTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
            } catch(IOException e) {
              // If the asset cannot be opened, the fetch state is cleared and the handler gets a
              // follow-up runnable for the item.
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrackItem = null;
              if (handler != null) {
                handler.post(new Audio163590$18(this, item));
                }
              }
            } else { /// file on storage or URL
            // Anything that is neither live nor an asset is read as a file or URL path.
            FileMetadataTask newTask = new FileMetadataTask(listener);
            trackInfoTask = newTask;
            newTask.execute(new String[] { item.uri });
            } // end if file on storage
          } // end if not radio station
        } else if (handler != null) {
        // Without a pending item there is nothing to fetch, so a runnable is posted for the
        // handler.
        handler.post(new Audio163590$19(this));
        }
      } // end if id == 3 for getting track details from correct task
    } // end onPrepareDialog()
  void showTrackInfo(final AudioItem trackItem, final LoadedTrack trackData) {
    // Cleared at once on the calling thread, so a later cancel or onDestroy does not act on a
    // finished fetch.
    trackInfoTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      // The work runs on the main thread through the handler, because the fetch listener may be
      // called from another thread and dialogs must be changed on the main one.
      handler.post(new Runnable() { @Override public void run() {
        removeDialog(3);
        // An identity comparison: only the shared empty instance counts as no data.
        if (trackData != null &&
            trackData != LoadedTrack.empty()) {
          String line = System.getProperty("line.separator");
          // Example: the item title "Radio" and the song "Tune" give "Radio", two line separators,
          // then "Tune"; an empty song title leaves just "Radio".
          if (trackData.getSongTitle().length() > 0) {
            trackInfoTitle = trackItem.title + line + line + trackData.getSongTitle();
            } else {
            trackInfoTitle = trackItem.title;
            }
          String shoutcastText = getString(R.string.metadata_status_offline);
          if (trackData.online != 0) {
            shoutcastText = getString(R.string.metadata_status_online);
            }
          // Each figure goes on its own line below the online or offline status, filled in through
          // the format strings.
          shoutcastText = shoutcastText + line + getString(R.string.metadata_current_listeners, trackData.currentListeners, trackData.uniqueListeners);
          shoutcastText = shoutcastText + line + getString(R.string.metadata_peak_listeners, trackData.peakListeners);
          shoutcastText = shoutcastText + line + getString(R.string.metadata_max_listeners, trackData.maxListeners);
          shoutcastText = shoutcastText + line + getString(R.string.metadata_bitrate, trackData.bitrate);
          trackInfoShoutcast = shoutcastText;
          } else {
          trackInfoTitle = trackItem.title;
          trackInfoShoutcast = "";
          }
        // Artist, album and year are always cleared here, so only the title, status and
        // description sections can appear.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackItem.description;
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(2);
        isNewHtml(trackItem.uri);
        }
        });
      }
    } // end showTrackInfo()
  @Override
  protected void onPause() {
    super.onPause();
    // Saved on every pause, so the list returns to the same row after recreation or a refresh.
    savePlaybackPosition();
    retainingConfig = false;
    } // end onPause()
    @Override
    @SuppressWarnings("deprecation")
    public Object onRetainCustomNonConfigurationInstance() {
      // Set only while the platform retains state for a configuration change; onPause resets it.
      retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    } // end onRetainCustomNonConfigurationInstance()
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // A fetch still running is parcelled, so onCreate can treat it as showing track info and avoid
    // a network refresh.
    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
      }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll is read from the live view only while the dialog is showing; otherwise no key is
    // written and onCreate reads 0.
    if (showingTrackInfo && trackInfoView != null) {
      final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
    // The refresh and spinner flags are kept, so a recreated screen keeps its refresh item and
    // resumes the spinner.
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
    } // end onSaveInstanceState()
  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Cancelling the fetch here stops its listener from touching a destroyed activity's dialogs.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
      }
    pendingTrackItem = null;
    audioService = null;
    } // end onDestroy()
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    /// Field restoring is done in onCreate
    } // end onRestoreInstanceState()
  @Override
  protected void onStart() {
    super.onStart();
    // Reads the default play mode into playerType each time the screen starts.
    playerType = PodcastPreferences.getDefaultPlayMode(this);
    // Binds once per start. The START intent with PLAYER_TYPE 0 creates the service if needed, and
    // serviceBinding blocks a second bind until onStop.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.audio.action.START",
                                 null, this, AudioService.class);
      intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.PLAYER_TYPE", 0);
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      }
    if (!cacheServiceBound) {
      // The flag takes bindService's result, so a failed bind is retried on the next start.
      cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
      }
    // Each receiver is created and registered only when its field is null, and onStop nulls them,
    // so registrations are never doubled.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.STATE_CHANGED");
      filter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.POSITION_CHANGED");
      filter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.TRACK_CHANGED");
      filter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, filter);
        }
      }
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, filter);
        }
      }
    if (audioCacheServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.broadcast.LOADED");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      if (audioCacheServiceReceiver != null) {
        registerReceiver(audioCacheServiceReceiver, filter);
        }
      }
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163590.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163590.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163590.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163590.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, filter);
        }
      }
    // Brings the controls in line with whatever service is already bound; without one the bar is
    // disabled.
    updateSeekBar();
    } // end onStart()
  @Override
  protected void onStop() {
    super.onStop();
    // An expandable list is saved on stop unless the manager is already saving it.
    if (playlistExpandable == true && Audio163590_PlaylistManager.isSaving(this) == false) {
      /// Expandable playlist that isn't saved yet
      savePlaylist();
      }
    // A running pass is cancelled and forgotten, so a new start may begin a fresh pass.
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
      }
    // Unbinds while still binding as well, because bindService was already called and the
    // connection must be released.
    if (serviceBound || serviceBinding) {
      unbindService(serviceConnection);
      serviceBound = false;
      serviceBinding = false;
      }
    if (cacheServiceBound) {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
      }
    if (audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
      }
    if (ringtoneReceiver != null) {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
      }
    if (playlistReceiver != null) {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
      }
    if (audioCacheServiceReceiver != null) {
      unregisterReceiver(audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
      }
    // The cached views are dropped and looked up again after restart; updateSeekBar and
    // setTrackTitle both handle the null.
    trackTitleView = null;
    seekBar = null;
    // The blink stops and the time is forced visible, because it may have stopped in the hidden
    // phase.
    if (blinkScheduler != null) {
      blinkScheduler.stop();
      if (currentTimeView != null) {
        currentTimeView.setVisibility(View.VISIBLE);
        }
      }
    stopRefreshAnimation();
    } // end onStop
  @Override
  protected void onResume() {
    super.onResume();
    } // end onResume()
    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable lists the ad is refreshed. An EXPANDED status expands again and a SAVED
        // status reloads with the one-day limit, so a returning user sees a current list.
        if (playlistExpandable == true) {
          AdManager.refresh();
          PlaylistStatus status = Audio163590_PlaylistManager.getStatus(this);
          if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(86400000L);
            }
          }
    } // end onRestart()
  } // end Audio163590 class
