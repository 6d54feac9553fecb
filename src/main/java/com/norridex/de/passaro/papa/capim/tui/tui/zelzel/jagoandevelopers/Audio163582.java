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
 * The activity is its own click listener for the transport buttons and both PlaylistAdapter
 * listeners. refreshList passes this instance three times when it builds the adapter, so row
 * clicks reach onItemClick and long presses reach onCreateContextMenu.
 */
public class Audio163582 extends AndromoActivity
   implements View.OnClickListener,
              PlaylistAdapter.ItemClickListener,
              PlaylistAdapter.ContextMenuListener
{
// Constants

   private static final int REQUEST_WRITE_SETTINGS = 50;

   /**
    * Request codes for the three sound types. Each is stored in pendingRequestCode, passed to
    * requestPermissions and switched on in onRequestPermissionsResult and
    * requestStoragePermissionThenSet to pick the RingtoneManager type; REQUEST_WRITE_SETTINGS is
    * separate and goes only to startActivityForResult.
    */
   private static final int REQUEST_SET_RINGTONE = 1;
   private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
   private static final int REQUEST_SET_ALARM_SOUND = 3;

   /**
    * Ids for the deprecated showDialog API. onCreateDialog builds the matching dialog and
    * onPrepareDialog fills it; removeDialog with GET_TRACK_INFO_DIALOG_ID throws the progress
    * dialog away so the next showDialog rebuilds it and starts a new fetch.
    */
   private static final int TRACK_INFO_DIALOG_ID = 2;
   private static final int GET_TRACK_INFO_DIALOG_ID = 3;

// Members

   private static boolean defaultState = true;

   /**
    * Shared by every instance; read only by isParentReachable, which asks it about this activity
    * with the key "material".
    */
   private static AndromoActivity.AppChecker tracker = new AndromoActivity.AppChecker();

   // Resource Id of icon to display.
   int iconResId = -1;

   /**
    * Request code waiting for a permission answer, or -1 for none. It is set by both
    * request*ThenSet methods and reset to -1 after a grant, denial, dialog cancel or settings
    * refusal, so a stale value never triggers a later sound change.
    */
   private int pendingRequestCode = -1;
   /**
    * Playlist row that the pending request applies to, or -1. It is kept because the permission
    * and settings answers arrive in separate callbacks that carry no position.
    */
   private int pendingPosition = -1;

   /**
    * Overwritten in onStart with the default play mode read by PodcastPreferences, so the STREAM
    * value holds only until the first start.
    */
   private PlayerType playSource = PlayerType.STREAM;
   /**
    * One Toast is built lazily and reused by showToast, so a quick series of shuffle or repeat
    * messages swaps the text of a single toast instead of queueing several.
    */
   private Toast toast = null;

   // Color for player controls.
   private int accentColor = -536870913;

   // Color for shuffle and repeat indicators.
   private int defaultColor = -536870913;

   // Toolbar color set by user.
   private int toolbarColor;

   // Whether service is bound.
   private boolean serviceBound = false;

   // Whether service is starting up.
   private boolean serviceStarting = false;

   // Text shown as track title.
   private String statusText;

   // Whether ringtone is enabled.
   private boolean ringtoneEnabled = true;

   // Whether notification sound is enabled.
   private boolean notificationSoundEnabled = true;

   // Whether alarm sound is enabled.
   private boolean alarmSoundEnabled = true;

   // Whether share is enabled.
   private boolean shareEnabled = true;

   // Whether share is always enabled as an action button.
   private boolean shareAsAction = true;

   // Audio service.
   private AudioService audioService;

   // Audio cache service.
   private AudioCacheService audioCacheService;

   // Whether cache service is bound.
   private boolean cacheBound;

   // Whether cache service binding is pending or active.
   private boolean cacheStarting;

   // Whether visibility for blink.
   private boolean blinkVisible = false;

   // Handler for posting UI work.
   private final Handler handler = new Handler();

   // Display rotation at creation.
   private int lastRotation = -1;

   // Progress blinker.
   private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
   {
      // Called on each BlinkTimer tick. The blinker is started for a paused track and stopped for
      // every other state, so the current time text flashes only while playback is paused.
      @Override
      public void run()
      {
         // currentTimeView is looked up lazily by setCurrentTime, so a tick before that lookup
         // does nothing and also leaves blinkVisible unflipped.
         if (currentTimeView != null)
         {
            if (blinkVisible)
               currentTimeView.setVisibility(View.VISIBLE);
            else
               currentTimeView.setVisibility(View.INVISIBLE);

            // The flag is flipped after it is applied, so the ticks alternate visible, invisible,
            // visible.
            blinkVisible = !blinkVisible;
         }
      }

   }); // end new Runnable

   /**
    * Bound from onStart and from playTrackAt when not yet bound. Each connection adopts or hands
    * over the playlist, refreshes controls and may start the first track once per fresh creation.
    */
   private ServiceConnection playerConnection = new ServiceConnection()
   {
   // Methods

      @Override
      public final void onServiceConnected(ComponentName className, IBinder binder)
      {
         // Get the service from the binder.
         audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();

         // Marks the binding so onStop unbinds it and playTrackAt skips a second bind.
         // serviceStarting is left set and is cleared only in onStop.
         serviceBound = true;

         // Needs audioService set just above; the bar is enabled only when the service's list
         // matches this activity's playlist.
         updateSeekBar();

         // If we were paused, start the progress blinker.
         if (audioService.getState() == AudioService.PlaybackState.Paused)
         {
            // A reconnect to a paused service would otherwise show a steady time, because the
            // Paused broadcast may have been sent while no receiver was registered.
            if (progressBlinker != null)
               progressBlinker.start();
         }

         // Take over the service playlist if it matches ours, otherwise hand ours to the service.

         if (playlist != null)
         {
            if (audioService != null)
            {
               // Three outcomes. If the service holds a non-empty list that matches ours, its
               // instance is adopted so both sides share one current index and order. If it holds
               // none or an empty one, ours is handed over. If it holds a non-empty list that does
               // not match, nothing changes here.
               Playlist servicePlaylist = audioService.getPlaylist();

               if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
               {
                  // On a match the activity switches to the service's object, and the adapter is
                  // pointed at it too, so rows draw the service's current index and playback
                  // states.
                  if (playlist.matches(servicePlaylist))
                  {
                     playlist = servicePlaylist;

                     // startIndex 0 and autoStart false give the service the list without letting
                     // it begin playback; play only starts through an explicit play intent such as
                     // the one in playTrackAt.
                     audioService.startIndex = 0;
                     audioService.setAutoStart(false);

                     // May be null when the connection arrives before refreshList has created the
                     // adapter; refreshList later builds one with the adopted playlist.
                     PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                     if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                  }
               }
               else
               {
                  // The else belongs to the null-or-empty test, so a non-empty service list that
                  // does not match is never replaced from here.
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
                  audioService.setAutoStart(false);
               }

               // Only the first connection after a fresh onCreate may start track 0, under the same
               // rule as refreshList. Clearing the flag keeps rebinds after onStop from restarting
               // playback. refreshList clears the same flag when it gets there first.
               if (initialLoad)
               {
                  // Track 0 starts when the service is stopped, or is paused on a list that does
                  // not match ours. For example, a service paused on this same list is left
                  // paused, while one paused on another activity's list starts this list at row 0.
                  if (audioService.isStopped() ||
                      (audioService.isPaused() && !playlist.matches(audioService.getPlaylist())))
                     playTrackAt(0);

                  // Cleared whether or not playback started, so a later rebind or refreshList
                  // cannot start track 0 again.
                  initialLoad = false;
               }
            }
         }

         // Indicators come from the saved preferences rather than from the service, because
         // setShuffleMode and setRepeatMode write those preferences and the buttons toggle from
         // them.
         updateShuffleIndicator(getSavedPlaylistMode());
         updateRepeatIndicator(getSavedRepeatMode());
      }

   // Methods

      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
         // Only the flag is cleared; audioService keeps its last reference until onDestroy, so
         // methods that test it for null still reach the old service object.
         serviceBound = false;
      }

   }; // end ServiceConnection()

   /**
    * Bound only in onStart. On connection it opens the named cache and runs the first sync pass;
    * receiver broadcasts trigger the later passes.
    */
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
   // Methods

      @Override
      public final void onServiceConnected(ComponentName className, IBinder binder)
      {
         // Get the service from the binder.
         audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();

         // Set before requestCache so onStop unbinds even if a call below throws.
         cacheBound = true;

         // Ask cache service to create cache.

         audioCacheService.requestCache("Audio163582_cache.dat");
         // syncCache returns early while audioCacheService is null, so this first pass can start
         // only now that the field is set.
         syncCache();
      }

   // Methods

      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
         // Both fields are cleared here; onStart binds again only when cacheBound and
         // cacheStarting are both false, and cacheStarting stays true until onStop.
         cacheBound = false;
         playlistLoader = null;
      }

   }; // end ServiceConnection()

   /**
    * Starts a cache sync pass. While one runs, no second one starts: one more follows when it ends.
    */
   void syncCache()
   {
      // Requests made while a pass runs all collapse into one flag, so three STATE_CHANGED
      // broadcasts during one pass cause exactly one follow-up pass. With no cache service and no
      // running pass, the call is dropped and no flag is left behind.
      if (cacheUpdater != null)
         cacheSyncPending = true;
      else if (audioCacheService != null)
      {
         // The activity reference is set before execute because doInBackground reads every field
         // through it.
         cacheUpdater = new CacheStateUpdater();
         cacheUpdater.activity = this;
         cacheUpdater.execute();
      }
   }

   // Class for updating cache states for items in the list.

   final class CacheStateUpdater extends AsyncTask
   {
   // Members

      Audio163582 activity;

   // Methods

      @Override
      protected final Object doInBackground(Object[] params)
      {
         // Runs off the main thread. The playlist and service are read once at the start, so a
         // playlist replaced during the pass is only seen by the follow-up pass that syncCache
         // queues; audioCacheService is read afresh on every use.
         boolean changed = false;
         Playlist playlist = activity.playlist;
         AudioService service = activity.audioService;

         if ((playlist != null) && (activity.audioCacheService != null))
         {
            // Both cache settings are read once per pass, so a settings change during the pass
            // applies from the next one.
            boolean keepCached = CachePreferences.isCacheEnabled();
            boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

            if (service != null)
            {
               // When the service plays another list, every row is compared with AudioItem.empty()
               // instead of the service's current track, and no row gets a playing, streaming or
               // paused state in this pass.
               boolean matchesPlaylist = playlist.matches(service.getPlaylist());
               AudioItem currentItem = (matchesPlaylist ? service.getCurrentItem() : AudioItem.empty());

               int count = playlist.size();

               // isCancelled is checked before every row, so the cancel(true) in onStop ends the
               // pass between rows rather than after the whole list.
               for (int i = 0; (i < count) && !isCancelled(); i++)
               {
                  AudioItem item = playlist.getItem(i);

                  if (item != null)
                  {
                     String uri = item.uri;
                     // Computed for every row, even those the cache service does not know, because
                     // the state-setting block below does not require an existing cache entry.
                     boolean matches = item.isSameTrack(currentItem);

                     // See if cache item exists for this uri.

                     if (activity.audioCacheService.contains(uri))
                     {
                        // Read only after contains, so the item is expected to exist.
                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                        // Reset the cached flag unless cached files are kept and the file still exists.

                        if (cacheItem.cached && !(keepCached && activity.isCachedFilePresent(uri)))
                        {
                           // With keepCached false every cached row is reset even when its file is
                           // still on disk; with keepCached true only rows whose file is gone are
                           // reset. Setting changed makes onPostExecute redraw the list.
                           activity.audioCacheService.setCached(uri, false);

                           changed = true;
                        }

                        // Get state.

                        CacheItem.CacheState state = cacheItem.state;

                        // See if a queued item needs restarting.

                        if (autoDownload && (state == CacheItem.CacheState.QUEUED))
                        {
                           // A queued row is restarted only if it is downloadable and not a live
                           // stream, with the same arguments as the Download and Cache menu entry,
                           // so a restarted download does not autoplay.
                           if (item.isDownloadable() && !item.source.isLive())
                              activity.audioCacheService.download(item.uri, false, false);
                        }

                        // See if an item thought it was playing or streaming needs to be stopped.

                        else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                        {
                           // A row left in PLAYING or STREAMING is set to STOPPED when the service
                           // is on another list or this row is not its current track. The
                           // service's current row is handled just below instead.
                           if (!matchesPlaylist || !matches)
                           {
                              activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                              changed = true;
                           }
                        }
                     }

                     // See if an item needs either playing or streaming state set on it.

                     if (matchesPlaylist && matches)
                     {
                        // Only the service's current row in a matching list reaches here. Playing
                        // picks STREAMING or PLAYING from isStreaming, paused gives PAUSED, and a
                        // stopped service leaves the row's state as it is. changed is set even if
                        // the state was already equal, so the list redraws on each such pass.
                        if (service.isPlaying())
                        {
                           if (service.isStreaming())
                           {
                              activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                              changed = true;
                           }
                           else
                           {
                              activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                              changed = true;
                           }
                        }
                        else if (service.isPaused())
                        {
                           activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            }
            else
            {
               // With no audio service bound, only the cached flags are reconciled, and play
               // states are left untouched.
               int count = playlist.size();

               for (int i = 0; (i < count) && !isCancelled(); i++)
               {
                  AudioItem item = playlist.getItem(i);

                  if (item != null)
                  {
                     String uri = item.uri;

                     // Reset the cached flag unless cached files are kept and the file still exists.

                     if (activity.audioCacheService.contains(uri) &&
                         activity.audioCacheService.getItem(uri).cached &&
                         !(keepCached && activity.isCachedFilePresent(uri)))
                     {
                        activity.audioCacheService.setCached(uri, false);

                        changed = true;
                     }
                  }
               }
            }
         }

         // The result is boxed because the raw AsyncTask types pass it as Object; onPostExecute
         // casts it back.
         return (new Boolean(changed));
      }

   // Methods

      @Override
      protected final void onCancelled()
      {
      }

      /**
       * Runs on the main thread. AsyncTask calls onCancelled instead of this after a cancel, and
       * that method is empty, so onStop clears cacheUpdater itself when it cancels.
       */
      @Override
      protected final void onPostExecute(Object resultObject)
      {
         // Cleared first so the syncCache call below can start a new pass instead of setting the
         // pending flag again.
         activity.cacheUpdater = null;

         // The follow-up pass starts before this pass's result is applied; both run on the main
         // thread, so the order only affects which task object is running.
         if (activity.cacheSyncPending)
         {
            activity.cacheSyncPending = false;
            activity.syncCache();
         }

         if (!isCancelled())
         {
            Boolean result = (Boolean)resultObject;

            // The full list is redrawn only when the pass changed a flag or state.
            if (result.booleanValue() && (activity.recyclerView != null))
            {
               RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
         }
      }

   }; // end CacheStateUpdater

   // Updater for seek slider.
   private Runnable progressUpdater = new Runnable()
   {
      // Copies the service position into the bar and time label, then reposts itself every 1000 ms
      // while the service reports playing. updateSeekBar posts the first run, and the chain ends
      // on the first tick after playback stops.
      @Override
      public void run()
      {
         if (audioService != null)
         {
            if (seekBar != null)
            {
               // -1 means the service has no position. The -1 is still given to the bar while the
               // label shows 0:00.
               int pos = audioService.getPosition();

               if (pos != -1)
               {
                  seekBar.setProgress(pos);
                  setCurrentTime(TimeFormatter.format(pos));
               }
               else
               {
                  seekBar.setProgress(pos);
                  setCurrentTime("0:00");
               }

               // Reposted on the seek bar's own queue, so after onStop nulls seekBar the next tick
               // finds null and stops.
               if (audioService.isPlaying())
                  seekBar.postDelayed(progressUpdater, 1000);
            }
         }
      }

   }; // end new Runnable()

   // Message receiver for audio service info.
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      /**
       * Every action is ignored unless this activity's playlist matches the service's list, so
       * playback started by another list's activity does not change these controls.
       */
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if (isPlayingThisPlaylist())
         {
            // State changed: Update UI.

            if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.STATE_CHANGED".equals(action))
            {
               // Cache row states are refreshed on every state change so the list shows the new
               // playing, paused or stopped state.
               syncCache();
               String stateName = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.STATE");
               intent.getIntExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.PLAYER_TYPE", 0);

               // valueOf needs the extra to hold an exact PlaybackState constant name; a missing
               // extra or an unknown name throws.
               AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

               switch (state)
               {
                  // updateSeekBar restarts the progress ticks. The blinker is stopped and the time
                  // forced visible, because a blink may have left it hidden.
                  case Playing:
                     updateSeekBar();
                     updatePlayPauseButtons(true);

                     if ((progressBlinker != null) && (currentTimeView != null))
                     {
                        progressBlinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                     }

                     break;

                  // Preparing shows the pause button and resets the time to 0:00 before the new
                  // track has a position, and takes the title from the service.
                  case Preparing:
                     if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());

                     updatePlayPauseButtons(true);

                     if ((progressBlinker != null) && (currentTimeView != null))
                     {
                        progressBlinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                     }

                     // Guarded because onStop nulls seekBar and only updateSeekBar or the Stopped
                     // branch look it up again.
                     if (seekBar != null)
                        seekBar.setProgress(0);

                     setCurrentTime("0:00");
                     break;

                  // The time label starts flashing and stays that way until Playing, Preparing or
                  // Stopped stops the blinker.
                  case Paused:
                     updatePlayPauseButtons(false);

                     if (progressBlinker != null)
                        progressBlinker.start();

                     break;

                  // The bar is looked up here because onStop clears the field and a Stopped
                  // broadcast can arrive before any updateSeekBar call.
                  case Stopped:
                     if (seekBar == null)
                        seekBar = (SeekBar)findViewById(R.id.seekbar);

                     if (seekBar != null)
                        seekBar.setProgress(0);

                     setCurrentTime("0:00");

                     updatePlayPauseButtons(false);

                     if ((progressBlinker != null) && (currentTimeView != null))
                     {
                        progressBlinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                     }

                     // The title is cleared unless it already shows the no-track text; a null
                     // statusText leaves the title as it is.
                     if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");

                     break;

                  default:
                     break;
               }

               // recyclerView is set in onCreate before any receiver is registered in onStart.
               RecyclerView.Adapter adapter = recyclerView.getAdapter();

               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }

            // Position changed: Update status.

            else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.POSITION_CHANGED".equals(action))
            {
               if (seekBar != null)
               {
                  // The position is applied directly; a missing extra gives 0, so the bar jumps to
                  // the start and the label shows 0:00.
                  int position = intent.getIntExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.SEEK_POSITION", 0);
                  seekBar.setProgress(position);
                  setCurrentTime(TimeFormatter.format(position));
               }
            }

            // Now playing text changed: Update UI.

            else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
               String text = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.NOW_PLAYING_TEXT");

               // Empty or missing text becomes the no-track string. For example, when the service
               // is stopped, statusText is "Song A" and the broadcast carries "Song B", the title
               // becomes empty; when statusText already shows no-track, "Song B" is shown.
               if ((text == null) || (text.length() == 0))
                  text = getString(R.string.no_track);

               else
               {
                  // When stopped, clear the text unless it already shows "no track".

                  if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
                  {
                     if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                  }
               }

               // setTrackTitle also stores the text in statusText, which is what the Stopped
               // checks above compare against.
               setTrackTitle(text);
            }

            else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.TRACK_CHANGED".equals(action))
            {
            }

            // Error: display error message as now-playing message.

            else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.ERROR".equals(action))
            {
               // A null message leaves the current title in place.
               String errorMessage = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.ERROR_MESSAGE");

               if (errorMessage != null)
                  setTrackTitle(errorMessage);
            }
         }
      }

   } // end AudioServiceReceiver

   // Message receiver for audio cache service info.
   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      /**
       * Fired for the cache service's LOADED action, the only action in its filter; a new pass
       * applies the loaded cache states to the rows.
       */
      @Override
      public void onReceive(Context context, Intent intent)
      {
         // The saved cache index has been loaded.
         syncCache();
      }

   } // end AudioCacheServiceReceiver

   // Message receiver for Set Ringtone actions.
   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.RINGTONE_SET".equals(action))
         {
         }

         else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.ERROR".equals(action))
         {
         }
      }

   } // end SetRingtoneReceiver

   // Message receiver for Playlist Manager actions.
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
   // Methods

      @Override
      public void onReceive(Context context, Intent intent)
      {
         // Reacts to the playlist manager's results; LOADED and EXPANDED replace the playlist and
         // hand it to the service, and NOT_LOADED falls back to expanding.
         String action = intent.getAction();

         // Got PLAYLIST_LOADED action; service returns a loaded playlist.

         if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163582.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Worked out against the old playlist, before it is replaced. It is true when the
            // service has no list or its list matches the old one, and then the new list is forced
            // onto the service below.
            boolean matchesPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) ||
               audioService.getPlaylist().matches(playlist));

            // Saved modes are read before the swap and applied to the loaded list, so a playlist
            // loaded from disk cannot undo the user's shuffle or repeat choice.
            Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
            Playlist.ShuffleMode savedShuffleMode = getSavedPlaylistMode();

            // The manager hands results through a static holder, which is why no playlist is read
            // from the intent.
            Playlist newList = Audio163582_PlaylistManager.getCurrentPlaylist();

            // A null result changes nothing for LOADED; for EXPANDED the refresh indicator is
            // still hidden further down.
            if (newList != null)
            {
               playlist = newList;
               playlist.repeatMode = savedRepeatMode;
               playlist.shuffleMode = savedShuffleMode;

               // Synchronize the service playlist with the loaded playlist.

               syncServicePlaylist(playlist);

               // Update UI and re-save.

               refreshList();
               updateShuffleIndicator(getSavedPlaylistMode());
               updateRepeatIndicator(getSavedRepeatMode());
               // Saved again so the file holds the modes just applied.
               savePlaylist();

               // syncServicePlaylist returns early when the service holds a different non-matching
               // list; this step still replaces it whenever that list matched the old playlist or
               // was null.
               if (matchesPlaylist)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }

               updateSeekBar();

               // Restarts the blinker after the new list is in place when the service is paused on
               // it, since updateSeekBar alone does not.
               if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
               {
                  if (progressBlinker != null)
                     progressBlinker.start();
               }
            }
         }

         // Couldn't load; expand playlist instead.

         else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // With no saved or fresh enough playlist, it is rebuilt from the resource arrays; that
            // path ends in PLAYLIST_EXPANDED or an ERROR broadcast.
            expandPlaylist();
         }

         // Got PLAYLIST_EXPANDED action; service returns an expanded playlist.

         else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163582.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            // Same steps as PLAYLIST_LOADED, except that no save is sent here, because
            // expandPlaylist already asked the manager to save after expanding, and no seek bar
            // refresh is done.
            boolean matchesPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) ||
               audioService.getPlaylist().matches(playlist));

            Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
            Playlist.ShuffleMode savedShuffleMode = getSavedPlaylistMode();

            Playlist newList = Audio163582_PlaylistManager.getCurrentPlaylist();

            if (newList != null)
            {
               playlist = newList;
               playlist.repeatMode = savedRepeatMode;
               playlist.shuffleMode = savedShuffleMode;

               // Synchronize the service playlist with the expanded playlist.

               syncServicePlaylist(playlist);

               refreshList();
               updateShuffleIndicator(getSavedPlaylistMode());
               updateRepeatIndicator(getSavedRepeatMode());

               // As in the loaded branch, the new list replaces the service's list whenever that
               // list matched the old playlist or was missing.
               if (matchesPlaylist)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }

            // Hide "Refresh" UI indicator.

            hideRefreshAction();
         }

         // Got PLAYLIST_SAVED action; playlist has been saved.

         else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163582.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
         }

         // Got ERROR action; handle error conditions.

         else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163582.PlaylistManager.broadcast.ERROR".equals(action))
         {
            // Errors without a status extra are ignored.
            String statusName = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.STATUS");

            if (statusName != null)
            {
               // valueOf throws for a name that is not a PlaylistStatus constant; only
               // ERROR_EXPANDING changes the UI by hiding the refresh indicator.
               PlaylistStatus status = PlaylistStatus.valueOf(statusName);

               switch (status)
               {
                  case ERROR_EXPANDING:
                     // Hide "Refresh" UI indicator.

                     hideRefreshAction();
                     break;

                  default:
                     break;
               }
            }
         }

      } // end onReceive()

   } // end PlaylistManagerReceiver

// Private Methods

   // Returns formatted track title.
   private String formatTrackTitle(AudioItem item)
   {
      // Builds the share text. With a title it is "title (artist, album, year)" using only the
      // non-empty parts, then a space and the URI. For example, title Song, artist Band, no album,
      // year 1999 and uri a.mp3 give "Song (Band, 1999) a.mp3". With no title the URI alone is
      // used, and a null item gives an empty message. A non-empty result is wrapped in the
      // listening_to string, and an empty one is returned as is.
      String msg = "";

      // A null item skips everything, so msg stays empty and the method returns an empty string.
      if (item != null)
      {
         String title = item.title;

         // The title decides the format; the URI-only branch below applies when the title is null
         // or empty.
         if ((title != null) && (title.length() > 0))
         {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean hasArtist = ((artist != null) && (artist.length() > 0));
            boolean hasAlbum = ((album != null) && (album.length() > 0));
            boolean hasYear = ((year != null) && (year.length() > 0));

            if (hasArtist || hasAlbum || hasYear)
            {
               String infoStr = "";

               // When only the year is present, the result before the URI is "Song (1999)".
               msg = title + " ";

               if (hasArtist)
               {
                  infoStr += artist;

                  if (hasAlbum)
                     infoStr += ", " + album;

                  if (hasYear)
                     infoStr += ", " + year;
               }
               else if (hasAlbum)
               {
                  infoStr += album;

                  if (hasYear)
                     infoStr += ", " + year;
               }
               else if (hasYear)
               {
                  infoStr += year;
               }

               msg += "(" + infoStr + ")";
            }
            else
               msg = title;

            // Append current URL.

            if (item.hasUri())
            {
               if (msg.length() > 0)
                  msg += " ";

               msg += item.uri;
            }
         }
         else
         {
            // An empty URI with no title leaves msg empty.
            String uri = item.uri;

            if ((uri != null) && (uri.length() > 0))
               msg = item.uri;
         }
      }

      // Callers test the empty result and then fall back to a listening_to message built from the
      // app name.
      return ((msg.length() > 0) ? getString(R.string.listening_to, msg) : "");
   }

   // Request permission necessary to set ringtone or sound, and then invoke handler when granted.
   private void requestStoragePermissionThenSet(int requestCode, int position)
   {
      // Remember request code and item position for later.

      pendingRequestCode = requestCode;
      // Both values are kept in fields because the dialog buttons, the permission answer and the
      // settings screen answer all arrive later in separate callbacks.
      pendingPosition = position;

      // Check to see if permission to write external storage was granted.

      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
      {
         // No, permission hasn't been granted.
         // See if a rationale should be displayed.

         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            // Shown when the platform says a rationale is needed, which is after an earlier
            // refusal; the platform dialog is only requested once the user taps yes.
            String message = getString(R.string.file_save_permission_request);

            // showPermissionDialog attaches this one listener to both buttons, so it switches on
            // which button was pressed.
            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
            {
               @Override
               public final void onClick(DialogInterface dialog, int which)
               {
                  switch (which)
                  {
                     // Requested with pendingRequestCode so onRequestPermissionsResult picks the
                     // sound type from it and then clears the pending state.
                     case DialogInterface.BUTTON_POSITIVE:
                        // Request permissions.

                        ActivityCompat.requestPermissions(Audio163582.this,
                                                          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                          pendingRequestCode);
                        break;

                     // A no answer, or any other button, drops the pending request so a later
                     // grant cannot set a sound.
                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        // Clear state.

                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                  }
               }
            };

            // Dismissing the dialog by back or outside tap behaves like no.
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
            {
               @Override
               public final void onCancel(DialogInterface dialog)
               {
                  // Clear state.

                  pendingRequestCode = -1;
                  pendingPosition = -1;
               }
            };

            // The answer comes back through okListener or cancelListener; until then
            // pendingRequestCode and pendingPosition stay set.
            showPermissionDialog(message, okListener, cancelListener);
         }

         else
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
      else // permission was already granted.
      {
         // Invoke code to set item as ringtone or the appropriate device sound.

         switch (requestCode)
         {
            // Only the three sound request codes do work; any other code just clears the pending
            // state below.
            case REQUEST_SET_RINGTONE:
               setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
               break;

            case REQUEST_SET_NOTIFICATION_SOUND:
               setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
               break;

            case REQUEST_SET_ALARM_SOUND:
               setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
               break;

            default:
               break;
         }

         // Clear state.

         pendingRequestCode = -1;
         // Cleared right after the synchronous set, since no callback will follow.
         pendingPosition = -1;
      }
   }

   // Load the saved playlist.

   private void loadPlaylist(long maxAgeMillis)
   {
      // The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
      // PlaylistManagerReceiver. onCreate passes 0 when the track info dialog was open or being
      // fetched and a one-day age otherwise; onRestart passes one day.
      Intent serviceIntent =
         new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163582.PlaylistManager.action.LOAD", (Uri)null, this, Audio163582_PlaylistManager.class);

      // The same file name is used by savePlaylist and expandPlaylist, so all three work on one
      // saved playlist.
      serviceIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME", "Audio163582_playlist.json");
      serviceIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

      startService(serviceIntent);
   }

   // Fill the track info fields from an item and its loaded metadata.
   private void showTrackInfo(AudioItem item, LoadedTrack loadedTrack)
   {
      // With no metadata, only the item title is shown and the stream section is emptied; the
      // empty value is recognised by reference comparison with LoadedTrack.empty().
      if ((loadedTrack == null) || (loadedTrack == LoadedTrack.empty()))
      {
         trackInfoTitle = item.title;
         trackInfoShoutcast = "";
      }
      else
      {
         // For item title "Radio X" and song title "Tune", the title becomes "Radio X", a blank
         // line, then "Tune".
         String CRLF = System.getProperty("line.separator");

         // Shoutcast-style track info.

         if (loadedTrack.getSongTitle().length() > 0)
            trackInfoTitle = item.title + CRLF + CRLF + loadedTrack.getSongTitle();
         else
            trackInfoTitle = item.title;

         // A non-zero online value chooses the online text; the lines that follow fill the current
         // and unique listener counts, the peak, the maximum and the bitrate into their string
         // templates, one per line.
         trackInfoShoutcast = ((loadedTrack.online != 0) ? getString(R.string.metadata_status_online)
                                                         : getString(R.string.metadata_status_offline)) + CRLF +
                       getString(R.string.metadata_current_listeners, loadedTrack.currentListeners, loadedTrack.uniqueListeners) + CRLF +
                       getString(R.string.metadata_peak_listeners, loadedTrack.peakListeners) + CRLF +
                       getString(R.string.metadata_max_listeners, loadedTrack.maxListeners) + CRLF +
                       getString(R.string.metadata_bitrate, loadedTrack.bitrate);
      }

      // Leave the other fields blank.

      trackInfoArtist = "";
      // Artist, album and year are always blanked here, so onPrepareDialog hides those three
      // sections for any freshly fetched item.
      trackInfoAlbum = "";
      trackInfoYear = "";

      // The description is copied as it is; onPrepareDialog hides its section when it is null or
      // empty.
      trackInfoDescription = item.description;
   }

   // Called when track info has been loaded; shows the track info dialog.
   void onTrackInfoLoaded(final AudioItem item, final LoadedTrack loadedTrack)
   {
      // Cleared at once on the calling thread so a new fetch can begin, while the dialog work is
      // posted.
      trackInfoTask = null;
      gettingTrackInfo = null;

      if (handler != null)
      {
         // The Handler was built with the activity, on the main thread, so dialog calls run there
         // whatever thread the metadata listener used.
         handler.post(new Runnable()
         {
            @Override
            public void run()
            {
               // Removing rather than dismissing the progress dialog makes the next showDialog
               // rebuild it, so its onPrepareDialog starts a new fetch.
               removeDialog(GET_TRACK_INFO_DIALOG_ID);
               showTrackInfo(item, loadedTrack);
               // A new item's details start at the top; a saved scroll offset is only restored
               // across recreation.
               trackInfoScrollY = 0;
               // Set before showDialog because onPrepareDialog fills the fields only while this
               // flag is true.
               showingTrackInfo = true;
               showDialog(TRACK_INFO_DIALOG_ID);
               differsFromLastHtml(item.uri);
            }
         });
      }
   }

   // Set selected item as Ringtone, if possible.
   private void setAsRingtoneOrSound(int position, int ringtoneType)
   {
      // The checks run in order: storage mounted, playlist present, valid row, not a live stream,
      // and telephony present for a ringtone. Each failure shows its own toast and stops.
      String state = Environment.getExternalStorageState();

      if (Environment.MEDIA_MOUNTED.equals(state))
      {
         if (playlist != null)
         {
            // Get selected item.

            AudioItem item = null;

            // An invalid position leaves item null, which gives the could-not-get-item toast.
            if (playlist.isValidIndex(position))
               item = playlist.getItem(position);

            if (item != null)
            {
               // Live streams can't be set as sounds.

               if (item.source.isLive())
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

               // Ringtones can't be set on devices without telephony.

               else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
               {
                  // hasTelephony returns true when there is no TelephonyManager, so only devices
                  // that report PHONE_TYPE_NONE reach this toast.
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               }
               else
               {
                  // Ask the service to set the item as the sound.

                  Intent serviceIntent = new Intent(this, SetRingtoneService.class);

                  // The AudioItem is put in as a Parcelable; the playlist folder and the
                  // RingtoneManager type go along so the service can find the file and choose the
                  // sound slot.
                  serviceIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.AUDIO_ITEM", item);
                  serviceIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  serviceIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                  startService(serviceIntent);
               }
            }
            else
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         }
         else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
   }

   // Get name of sound type for descriptive texts.

   private String getTypeName(int type)
   {
      // The three RingtoneManager types are the only ones accepted; any other value throws
      // IllegalArgumentException, and each caller here passes one of the three.
      String name = null;

      switch (type)
      {
         case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;

         case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;

         case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;

         // Thrown only for a type outside the three cases above.
         default:
            throw (new IllegalArgumentException("Invalid type: " + type));
      }

      return (name);
   }

   // Set track title text.

   private void setTrackTitle(String title)
   {
      // Stored even if the view is missing, because the receivers compare against statusText and
      // onSaveInstanceState keeps it.
      statusText = title;

      // Looked up again after onStop or playTrackAt clear the field.
      if (trackTitleView == null)
         trackTitleView = (TextView)findViewById(R.id.track_title);

      if (trackTitleView != null)
         trackTitleView.setText(title);
   }

   // Expand playlist.

   private void expandPlaylist()
   {
      // Uses the application context, so the intent does not hold this activity.
      Intent serviceIntent =
         new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163582.PlaylistManager.action.EXPAND", (Uri)null, getApplicationContext(), Audio163582_PlaylistManager.class);

      // The expander gets no resource arrays here; the built list only carries name, source, modes
      // and class name into the manager's static holder, and the resource ids travel as extras.
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

      expander.name = "Audio163582/playlist_634957_647135_163582";
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = getSavedPlaylistMode();
      expander.repeatMode = getSavedRepeatMode();
      expander.className = getClass().getName();

      // Set before startService so the manager finds this list when the EXPAND intent arrives.
      Audio163582_PlaylistManager.setCurrentPlaylist(expander.build());

      serviceIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILES_RES_ID", R.array.Audio163582_track_files);
      serviceIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio163582_track_titles);
      serviceIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio163582_track_descriptions);
      serviceIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio163582_track_types);

      serviceIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME", "Audio163582_playlist.json");
      // Asks the manager to save the expanded list itself, which is why the PLAYLIST_EXPANDED
      // branch does not call savePlaylist.
      serviceIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(serviceIntent);

      // The indicator stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
      showRefreshAction();
   }

   // Set list of tracks to play.

   private void refreshList()
   {
      // With no RecyclerView nothing runs, including the scroll restore, the first-track start and
      // the cache sync.
      if (recyclerView != null)
      {
         // Create adapter if it doesn't exist yet.

         if (recyclerView.getAdapter() == null)
         {
            // Built once; later calls only swap the playlist so scroll state and view holders are
            // kept.
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                                                          this,
                                                          this,
                                                          playlist,
                                                          R.layout.audio_list_row_audio163582);

            recyclerView.setAdapter(adapter);
         }
         else // Adapter exists; tell it about the new playlist.
         {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
               adapter.setPlaylist(playlist);
         }

         // Restore list index saved from last session.

         SharedPreferences prefs = getPreferences(MODE_PRIVATE);

         // getPreferences(MODE_PRIVATE) is this activity's private file. savePreferences writes
         // listIndex there from onPause and before a refresh.
         if (prefs != null)
         {
            // listIndex is written by savePreferences; without a saved value the list starts at
            // row 0.
            int topIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
               layoutManager.scrollToPosition(topIndex);
         }

         // On the initial load, start the first track if the service is stopped,
         // or paused on another playlist.

         if (initialLoad && (playlist != null) && (audioService != null))
         {
            // Reached only when the service connected before the playlist was ready; otherwise
            // onServiceConnected makes the same first-load check.
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean matchesPlaylist = playlist.matches(servicePlaylist);

            // Same rule as onServiceConnected: stopped, or paused on a list that does not match,
            // starts track 0.
            if (audioService.isStopped() ||
                (audioService.isPaused() && !matchesPlaylist))
            {
               playTrackAt(0);
            }

            // Cleared whenever the check ran, even when nothing started, so a later refresh or
            // reconnect never starts track 0.
            initialLoad = false;
         }

         // The pass brings cache and play states in line with the list that was just set.
         syncCache();
      }
   } // end refreshList()

   // Returns the saved repeat mode.

   private Playlist.RepeatMode getSavedRepeatMode()
   {
      // Stored in a named preferences file shared by the shuffle, repeat and menu code. getString
      // returns the OFF name when the key is missing and valueOf never returns null, so the
      // fallbacks below are used only when no preferences object is returned.
      Playlist.RepeatMode repeatMode = null;

      // Get desired saved repeat mode.

      SharedPreferences prefs = getSharedPreferences("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioActivity", MODE_PRIVATE);

      if (prefs != null)
      {
         String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

         // A stored name that is not a RepeatMode constant throws here.
         repeatMode = Playlist.RepeatMode.valueOf(modeName);
      }

      // No saved repeat mode.

      if (repeatMode == null)
      {
         // Use current playlist state.

         if (playlist != null)
            repeatMode = playlist.repeatMode;

         // No playlist. Use audio service state.

         else if (audioService != null)
            repeatMode = audioService.getRepeatMode();

         // No playlist or audio service. Use factory default.

         else
            repeatMode = Playlist.RepeatMode.OFF;
      }

      return (repeatMode);
   }

   // Returns the saved shuffle mode.

   private Playlist.ShuffleMode getSavedPlaylistMode()
   {
      // Same layout as getSavedRepeatMode, with SEQUENTIAL as the default and the PLAYLIST_MODE
      // key.
      Playlist.ShuffleMode shuffleMode = null;

      // Get desired saved shuffle mode.

      SharedPreferences prefs = getSharedPreferences("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioActivity", MODE_PRIVATE);

      if (prefs != null)
      {
         // A stored name that is not a ShuffleMode constant makes valueOf throw on the next line.
         String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

         shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
      }

      // No saved shuffle mode.

      if (shuffleMode == null)
      {
         // Use current playlist state.

         if (playlist != null)
            shuffleMode = playlist.shuffleMode;

         // No playlist. Use audio service state.

         else if (audioService != null)
            shuffleMode = audioService.getShuffleMode();

         // No playlist or audio service. Use factory default.

         else
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }

      return (shuffleMode);
   }

   // Start playing item at position.
   private void playTrackAt(int position)
   {
      // The index is moved before the adapter check, so a position with no adapter item still
      // changes the playlist's current index even though nothing is played.
      if (playlist != null)
         playlist.setCurrentIndex(position);

      boolean playSelected = false;

      // The adapter is the gate: with no adapter, or no item at the position, no play intent is
      // sent.
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      AudioItem item = (adapter != null ? adapter.getItem(position) : null);

      if (item != null)
         playSelected = true;

      if (playSelected)
      {
         if (audioService != null)
         {
            // Make sure service has current list.

            audioService.setPlaylist(playlist);
            // The list is handed over again so the service plays the same object whose index was
            // just set, without starting on its own.
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            // Built from the service's own action and class, so the intent reaches the running
            // service instance.
            Intent playIntent = new Intent(audioService.getPlayAction(), (Uri)null, this, audioService.getClass());

            playIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.TRACK_INDEX", position);

            // After sending, trackTitleView is cleared so the next updateSeekBar takes the new
            // title from the service.
            startService(playIntent);

            // Reset track info.

            trackTitleView = null;

            // Bind to audio service and update UI when connected.

            if (!serviceBound)
            {
               // Marked as starting so onStart does not bind a second time and onStop unbinds even
               // if the connection never arrived.
               serviceStarting = true;

               // Binds with the play intent; onServiceConnected then updates the controls.
               bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
               // Update UI.

               updateSeekBar();
            }
         }
      }
   } // end playTrackAt()

   // Returns the analytics event name.

   private static String getEventName()
   {
      // Always returns "audio_event".
      return ("Audio".toLowerCase() + "_event");
   }

   // Handle selection from shuffle mode options.

   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
   {
      // The activity list is shuffled whenever SHUFFLE is chosen. The service list is shuffled
      // only when hasSameOrder reports that its order differs from the activity list, or when
      // there is no activity list.
      Playlist servicePlaylist = null;

      // Set shuffle option and shuffle playlist, if it's on.

      if (playlist != null)
      {
         // Choosing SEQUENTIAL only sets the mode; the list is not reordered here.
         playlist.shuffleMode = shuffleMode;

         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            playlist.shuffle();
      }

      // Set the shuffle mode on the playlist in the service.

      if (audioService != null)
         servicePlaylist = audioService.getPlaylist();

      // Null when no service is bound or it holds no list; then only the activity list and the
      // saved setting change.
      if (servicePlaylist != null)
      {
         servicePlaylist.shuffleMode = shuffleMode;

         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
         {
            if ((playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
               servicePlaylist.shuffle();
         }
      }

      // Update visual indicator.

      updateShuffleIndicator(shuffleMode);

      // Save shuffle mode for next launch.

      SharedPreferences prefs = getSharedPreferences("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioActivity", MODE_PRIVATE);

      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();

         if (editor != null)
         {
            // commit writes synchronously, so the next getSavedPlaylistMode, used by the shuffle
            // button to toggle, already sees the new value.
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }

      // Show toast message if present.

      if ((message != null) && (message.length() > 0))
         showToast(message);
   } // end setShuffleMode()

   // Update shuffle mode indicator.

   private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
   {
      // Looked up each call rather than cached, so it works before and after onStop.
      ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);

      if (imageButton != null)
      {
         switch (shuffleMode)
         {
            case SHUFFLE:
               // SHUFFLE only tints the icon in the accent colour and leaves the current drawable.
               imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;

            case SEQUENTIAL:
            default:
               // SEQUENTIAL, and any other value, resets the drawable and uses the neutral
               // defaultColor.
               imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               imageButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   // Handle selection from repeat options.

   private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
   {
      // Set associated audio service state.

      if (audioService != null)
         audioService.setRepeatMode(repeatMode);

      // Set repeat mode on playlist.

      if (playlist != null)
         playlist.repeatMode = repeatMode;

      // Update visual indicator.

      updateRepeatIndicator(repeatMode);

      // Save repeat mode for next launch.

      SharedPreferences prefs = getSharedPreferences("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioActivity", MODE_PRIVATE);

      // Saved in the same preferences file as the shuffle mode, so getSavedRepeatMode and
      // onPrepareOptionsMenu read the new mode back.
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();

         if (editor != null)
         {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      // Show toast message if present.

      if ((message != null) && (message.length() > 0))
         showToast(message);
   }

   // Update repeat mode indicator.

   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
   {
      // Each mode sets both the drawable and the tint, so the indicator is correct whatever it
      // showed before.
      ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);

      if (imageView != null)
      {
         switch (repeatMode)
         {
            // ONE_TRACK is the only mode with the repeat-one icon.
            case ONE_TRACK:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;

            case ALL_TRACKS:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
               imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;

            // OFF and ALL_TRACKS share the repeat icon and differ only in tint.
            case OFF:
            default:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   // Returns whether the app may write system settings.

   private boolean canWriteSettings()
   {
      // Before API 23 the check is skipped and writing settings counts as allowed.
      boolean canWriteSettings = true;

      // On M and later, newer permission model requires this.

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
         canWriteSettings = Settings.System.canWrite(this);

      return (canWriteSettings);
   }

   // Returns whether device has telephony support.

   private boolean hasTelephony()
   {
      // A device with no TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts
      // as none.
      TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

      return ((telManager == null) || (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
   }

   // Returns whether the URI differs from the last one whose stream page failed.

   private boolean differsFromLastHtml(String uri)
   {
      // A null URI gives false, so no fetch starts. While lastBadHtml is null, any non-null URI
      // gives true.
      return ((uri != null) && !uri.equals(lastBadHtml));
   }

   // Returns whether a cached file exists for the URI.

   private boolean isCachedFilePresent(String uri)
   {
      // Called from the background cache pass; it needs a bound cache service and a non-empty URI
      // before checking that the file exists.
      return ((audioCacheService != null) && (uri != null) && (uri.length() > 0) &&
              new File(audioCacheService.getFilePath(uri)).exists());
   }

   // Hand a newly loaded playlist to the service, keeping the service's current track if the lists match.

   private void syncServicePlaylist(Playlist newList)
   {
      // Callers assign playlist = newList before calling, so the isEqualTo check compares the
      // service's list with the new one. If the service holds a different list that matches, the
      // new list takes over the service's current track and playback state before replacing it. If
      // that list does not match, it stays on the service untouched and nothing is handed over.
      // With no service list, the new list is set directly.
      if ((audioService != null) && (newList != null))
      {
         Playlist servicePlaylist = audioService.getPlaylist();

         if (servicePlaylist != null)
         {
            Playlist.prepare();

            if (!servicePlaylist.isEqualTo(playlist))
            {
               // A different playlist is in the audio service; leave it alone unless it matches.

               if (!servicePlaylist.matches(newList))
                  return;

               // The service list's index is tried first, before any search in the new list.
               int currentIndex = servicePlaylist.getCurrentIndex();

               // The service list's index is used only while that row of the new list holds the
               // service's current item. Otherwise the item is looked up in the new list, first as
               // an item and then by URI, and the result is -1 when it is absent.
               if (!newList.isValidIndex(currentIndex) || !AudioItem.isSameTrack(newList.getItem(currentIndex), audioService.getCurrentItem()))
               {
                  // Look up the service's current item in the new list, first by item, then by URI.

                  AudioItem currentItem = audioService.getCurrentItem();

                  if (currentItem != null)
                  {
                     // An item match is tried before the URI match.
                     currentIndex = newList.indexOf(currentItem);

                     if (currentIndex == -1)
                        currentIndex = newList.indexOf(currentItem.uri);
                  }
                  else
                     currentIndex = -1;
               }

               // When the track is not found, currentIndex is -1 and the new list keeps its own
               // index.
               if (newList.isValidIndex(currentIndex))
                  newList.setCurrentIndex(currentIndex);
            }

            // The service's playback state is copied whenever it holds a list, whether that list
            // is equal to the new one or only matching.
            newList.playbackState = audioService.getState();
         }

         // Set the new playlist on the service, but don't start.

         audioService.setPlaylist(newList);
         // startIndex is reset, but autoStart is not changed here, unlike playTrackAt and
         // onServiceConnected.
         audioService.startIndex = 0;
      }
   }

   // Helper method to show permission dialog box.

   private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
   {
      // Yes and No both go to okListener, which tells them apart by the button id.
      android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

      builder.setMessage(message);
      builder.setPositiveButton(R.string.yes, okListener);
      builder.setNegativeButton(R.string.no, okListener);
      builder.setOnCancelListener(cancelListener);

      builder.create().show();
   }

   // Helper method to show refresh action and handle deferral.

   private void showRefreshAction()
   {
      // Before onCreateOptionsMenu has created the item, the request is deferred in
      // startProgressWhenReady, which the menu code acts on and onSaveInstanceState keeps across
      // recreation.
      if (refreshMenuItem != null)
      {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

         startProgressWhenReady = false;
      }
      else
         startProgressWhenReady = true;
   }

   // Helper method to hide refresh action and clear deferral.

   private void hideRefreshAction()
   {
      // Also clears any deferred request, so a menu built later does not show a finished refresh.
      if (refreshMenuItem != null)
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

      startProgressWhenReady = false;
   }

   // Update play/pause button visibility.

   private void updatePlayPauseButtons(boolean playing)
   {
      // The pause button shows only when playing is true and the service holds this list;
      // otherwise play shows. With both buttons found, exactly one of them is visible.
      boolean isActive = (playing && isPlayingThisPlaylist());

      if (playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);

      if (playButton != null)
      {
         if (isActive)
            playButton.setVisibility(View.GONE);
         else
            playButton.setVisibility(View.VISIBLE);
      }

      if (pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);

      if (pauseButton != null)
      {
         if (isActive)
            pauseButton.setVisibility(View.VISIBLE);
         else
            pauseButton.setVisibility(View.GONE);
      }
   }

   // Update seek bar.

   private void updateSeekBar()
   {
      // Looked up again on every call, which restores the field after onStop cleared it.
      seekBar = (SeekBar)findViewById(R.id.seekbar);

      if (seekBar != null)
      {
         // Controls are enabled only when the service is on this list; otherwise the bar is
         // disabled and the play and pause buttons are left alone.
         if ((audioService != null) && isPlayingThisPlaylist())
         {
            seekBar.setEnabled(true);

            if (audioService.hasTrack())
            {
               // The duration is the bar's maximum, in the same units as getPosition, so
               // setProgress(pos) places the thumb to scale.
               seekBar.setMax(audioService.getDuration());

               // The title is read from the service only when the view was cleared by onStop or
               // playTrackAt, which leaves a title set by a broadcast unchanged.
               if (trackTitleView == null)
                  setTrackTitle(audioService.getNowPlayingText());

               int pos = audioService.getPosition();

               if (pos != -1)
               {
                  seekBar.setProgress(pos);
                  setCurrentTime(TimeFormatter.format(pos));
               }
               else
               {
                  seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }

               // A duration of -1 shows 0:00 as the total time.
               int dur = audioService.getDuration();

               if (dur != -1)
                  setTotalTime(TimeFormatter.format(dur));
               else
                  setTotalTime("0:00");

               // Starts the one-second progress chain; nothing starts when paused or stopped.
               if (audioService.isPlaying())
                  seekBar.postDelayed(progressUpdater, 1000);
            }
            else
               seekBar.setProgress(0);

            // A new listener is set on every call; the old one is replaced, not added to.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
               {
                  // Progress set by code, as in progressUpdater or broadcasts, is ignored here, so
                  // only user drags seek.
                  if (fromUser)
                  {
                     if (audioService != null)
                     {
                        // The label follows the drag even when the service is on another list, but
                        // the position is only sent for this list.
                        if (isPlayingThisPlaylist())
                           audioService.seekTo(progress);

                        setCurrentTime(TimeFormatter.format(progress));
                     }
                  }
               }

               @Override
               public void onStartTrackingTouch(SeekBar seekBar)
               {
               }

               @Override
               public void onStopTrackingTouch(SeekBar seekBar)
               {
               }

            }); // end new SeekBar.OnSeekBarChangeListener()

            // Set state on play/pause buttons.

            updatePlayPauseButtons(audioService.isPlaying());
         }
         else
            seekBar.setEnabled(false);
      }
   }

   // Set current time indicator.

   private void setCurrentTime(String time)
   {
      // Found lazily; the blink runnable checks the same field, so it stays idle until the first
      // time is shown.
      if (currentTimeView == null)
         currentTimeView = (TextView)findViewById(R.id.time_current);

      if (currentTimeView != null)
         currentTimeView.setText(time);
   }

   // Set total time indicator.

   private void setTotalTime(String time)
   {
      // Looked up once and kept, since onStop does not clear this view.
      if (totalTimeView == null)
         totalTimeView = (TextView)findViewById(R.id.time_total);

      if (totalTimeView != null)
         totalTimeView.setText(time);
   }

   // Save playlist.

   private void savePlaylist()
   {
      // Uses the same file name as loadPlaylist so a later load finds what is saved here.
      Intent serviceIntent =
         new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163582.PlaylistManager.action.SAVE", (Uri)null, this, Audio163582_PlaylistManager.class);

      serviceIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME", "Audio163582_playlist.json");

      // The manager reads the list to save from its static holder, so it is set before the service
      // starts.
      Audio163582_PlaylistManager.setCurrentPlaylist(playlist);
      startService(serviceIntent);
   }

   // Save preferences to shared preferences.

   private void savePreferences()
   {
      if (layoutManager != null)
      {
         // Saves the first fully visible row; with no such row, NO_POSITION is stored as 0.
         int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

         if (topIndex == RecyclerView.NO_POSITION)
            topIndex = 0;

         SharedPreferences prefs = getPreferences(MODE_PRIVATE);

         if (prefs != null)
         {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
               // Read back by refreshList to scroll the list after a reload or refresh.
               editor.putInt("listIndex", topIndex);

               if (playlist != null)
               {
                  // The playback state is stored by name and the current row by index alongside
                  // the scroll position.
                  editor.putString("playerState", playlist.playbackState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }

               // commit is synchronous, so the refresh menu entry's expand that follows reads the
               // updated listIndex.
               editor.commit();
            }
         }
      }
   }

   // Helper method to pop up a toast.

   private void showToast(String message)
   {
      // Null or empty messages are dropped, and the shuffle and repeat menu entries pass null to
      // stay silent.
      if (message != null && message.length() > 0)
      {
         if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

         if (toast != null)
         {
            toast.setText(message);
            toast.show();
         }
      }
   }

   // Request WRITE_SETTINGS permission, and then invoke handler when granted.

   private void requestWriteSettingsThenSet(int requestCode, int position)
   {
      // Remember request code and item position for later.

      pendingRequestCode = requestCode;
      // The pending values survive the trip to the system settings screen and are read in
      // onActivityResult.
      pendingPosition = position;

      String message = getString(R.string.write_settings_permission_request);

      // Attached to both dialog buttons by showPermissionDialog, so it switches on which.
      DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
      {
         @Override
         public final void onClick(DialogInterface dialog, int which)
         {
            switch (which)
            {
               case DialogInterface.BUTTON_POSITIVE:
               {
                  // Opens the system screen where the user allows this package to change system
                  // settings.
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                  // The package URI sends the settings screen straight to this app's entry.
                  intent.setData(Uri.parse("package:com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers"));

                  // The answer comes back to onActivityResult with REQUEST_WRITE_SETTINGS, which
                  // goes on to the storage permission step or clears the pending request.
                  startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
               }
               break;

               case DialogInterface.BUTTON_NEGATIVE:
               default:
                  // Clear state.

                  pendingRequestCode = -1;
                  pendingPosition = -1;

                  break;
            }
         }
      };

      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
      {
         @Override
         public final void onCancel(DialogInterface dialog)
         {
            // Clear state.

            pendingRequestCode = -1;
            pendingPosition = -1;
         }
      };

      showPermissionDialog(message, okListener, cancelListener);
   }

   // Apply theme colors to controls that must be styled in code.

   private void applyThemeColors(int windowColor)
   {
      // -1 means no custom colour. The accent then comes from the toolbar theme's primary colour,
      // and when the theme attribute is missing the accent keeps its previous value.
      if (windowColor == -1)
      {
         int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

         if (toolbarThemeId != 0)
            accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, toolbarThemeId));
      }

      else
         accentColor = windowColor;

      // The neutral colour starts as the accent and is replaced below when a toolbar theme exists.
      defaultColor = accentColor;

      int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

      // getColorFromTheme gets the accent as its second argument, so the accent is still used for
      // the neutral tint when the theme gives nothing.
      if (toolbarThemeId != 0)
         defaultColor = ThemeUtils.getColorFromTheme(ThemeUtils.getTheme(this, toolbarThemeId), accentColor);

      // Play/pause buttons.

      ImageView playView = (ImageView)findViewById(R.id.play);

      if (playView != null)
         playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

      ImageView pauseView = (ImageView)findViewById(R.id.pause);

      if (pauseView != null)
         pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

      // Text views.

      TextView trackTitleView = (TextView)findViewById(R.id.track_title);

      // A local looked up here; the field of the same name is not set by this method.
      if (trackTitleView != null)
         trackTitleView.setTextColor(accentColor);

      TextView currentTimeView = (TextView)findViewById(R.id.time_current);

      if (currentTimeView != null)
         currentTimeView.setTextColor(accentColor);

      // Navigation:

      ImageView prevView = (ImageView)findViewById(R.id.prev);

      if (prevView != null)
         prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

      ImageView nextView = (ImageView)findViewById(R.id.next);

      if (nextView != null)
         nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

      // Shuffle and repeat:

      ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);

      // Both indicators start neutral; updateShuffleIndicator and updateRepeatIndicator switch
      // them to the accent when a mode is on.
      if (shuffleView != null)
         shuffleView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);

      ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);

      if (repeatView != null)
         repeatView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);

      // Time:

      TextView totalTimeView = (TextView)findViewById(R.id.time_total);

      if (totalTimeView != null)
         totalTimeView.setTextColor(accentColor);
   }

   // Returns whether the service is playing this playlist.

   private boolean isPlayingThisPlaylist()
   {
      // Uses matches rather than identity, so a separately loaded copy of the same playlist counts
      // as this playlist.
      return ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()));
   }

// Public Methods

   // Handle click on a list item: play it.
   @Override
   public final void onItemClick(int position)
   {
      // A negative position is ignored.
      if (position >= 0)
      {
         playTrackAt(position);

         getEventName();
         getActivityTitleForAnalytics();
      }
   }

   // Populate the context menu for a list item.
   @Override
   public final void onCreateContextMenu(ContextMenu menu, int position)
   {
      // Each entry's group id selects the action in onContextItemSelected, and its item id is the
      // row position, which that method reads back. An invalid row gets no entries.
      if ((playlist != null) && playlist.isValidIndex(position))
      {
         AudioItem item = playlist.getItem(position);

         if (item != null)
         {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the row has an item; the sound and share entries are
            // added even for a null item.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         }
         else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

         // The ringtone entry needs the ringtone flag and telephony; notification and alarm sounds
         // need only their flags.
         if (ringtoneEnabled && hasTelephony())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

         if (notificationSoundEnabled)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

         if (alarmSoundEnabled)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

         if (shareEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);

         // Cache entries from CacheMenu use the same position as item id, so the cache cases in
         // onContextItemSelected read the row the same way.
         CacheMenu.addEntries(menu, position, item, audioCacheService);
      }
   }

// Protected Methods

   // Returns the title for analytics.
   @Override
   protected String getActivityTitleForAnalytics()
   {
      // Also used as the toolbar title in onCreate, so analytics and the screen share one string.
      return (getString(R.string.Audio163582_activity_title));
   }

   // Returns the type name for analytics.
   @Override
   protected String getActivityTypeForAnalytics()
   {
      return ("Audio");
   }

   // Returns whether the activity handles custom window color itself.
   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return (false);
   }

   // Returns class names of the parent class in the hierarchy.
   @Override
   public String[] getParentClassNamesArray()
   {
      // Read from the string array resource on each call.
      return (getResources().getStringArray(R.array.activity_000_classes));
   }

   // Returns whether this is a detail activity.
   @Override
   protected boolean isDetailActivity()
   {
      return (false);
   }

   // Returns whether the parent activity can be reached.
   @Override
   protected boolean isParentReachable()
   {
      // Delegates to the static tracker with this activity and the key "material".
      return (tracker.isReachable(this, "material"));
   }

   // Returns whether the toolbar is enabled.
   @Override
   protected boolean isToolbarEnabled()
   {
      return (true);
   }

   /**
    * Receive the result from a previous call to {@link #startActivityForResult(Intent, int)}.
    *
    * @param requestCode The original request code
    * @param resultCode The result reported by the activity we launched.
    * @param data Additional data.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // Only the write-settings screen is handled here; every result still goes to super below.
      switch (requestCode)
      {
         case REQUEST_WRITE_SETTINGS:
            // If settings may now be written, continue with the storage permission.

            if (canWriteSettings())
            {
               // Both values must still be pending; with settings now writable the flow goes on to
               // the storage permission step for the same row and sound type.
               if ((pendingRequestCode != -1) && (pendingPosition != -1))
                  requestStoragePermissionThenSet(pendingRequestCode, pendingPosition);
            }
            else
            {
               // Clear state.

               pendingRequestCode = -1;
               pendingPosition = -1;
            }
            break;

         default:
            break;
      }

      // Called for every request code, after the local handling.
      super.onActivityResult(requestCode, resultCode, data);
   }

   // Handle user pressing back button or gesture.
   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * Click handler.
    *
    * @param view view being clicked.
    */
   @Override
   public void onClick(View view)
   {
      if (view != null)
      {
         // Buttons are told apart by view id.
         int itemId = view.getId();

         // Play:

         if (itemId == R.id.play)
         {
            // Without a bound service the play button does nothing.
            if (audioService != null)
            {
               // Ensure service has current playlist set on it.

               audioService.setPlaylist(playlist);
               // The list is handed over on every press so the service plays this activity's list,
               // even if it was on another.
               audioService.startIndex = 0;

               Intent playIntent = new Intent(audioService.getPlayAction(), (Uri)null, this, audioService.getClass());

               // Resumes at the playlist's current index, or 0 when there is no playlist.
               int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);

               playIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.TRACK_INDEX", trackIndex);
               // The player type extra is 0, the same value onStart puts in its bind intent.
               playIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.PLAYER_TYPE", 0);

               startService(playIntent);

               String eventName = getEventName();
               String label = getActivityTitleForAnalytics();

            }
         }

         // Pause:

         else if (itemId == R.id.pause)
         {
            if (audioService != null)
            {
               // Pause and stop are sent to the service whatever list it holds.
               Intent pauseIntent = new Intent(audioService.getPauseAction(), (Uri)null, this, audioService.getClass());

               startService(pauseIntent);
            }
         }

         // Stop:

         else if (itemId == R.id.stop)
         {
            if (audioService != null)
            {
               Intent stopIntent = new Intent(audioService.getStopAction(), (Uri)null, this, audioService.getClass());

               startService(stopIntent);
            }
         }

         // Previous:

         else if (itemId == R.id.prev)
         {
            // If player is playing this playlist, send service skip previous.

            if (isPlayingThisPlaylist())
            {
               // The service moves to the previous track and reports it through broadcasts.
               Intent prevIntent = new Intent(audioService.getPreviousAction(), (Uri)null, this, audioService.getClass());

               startService(prevIntent);
            }

            // Not playing this playlist, so set location in playlist.

            else if (playlist != null)
            {
               // With the service on another list, only this list's position moves and the rows
               // are redrawn, without starting playback.
               playlist.previous();

               RecyclerView.Adapter adapter = recyclerView.getAdapter();

               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }

         // Next:

         else if (itemId == R.id.next)
         {
            // Mirrors Previous: the service skips when it holds this list, otherwise the local
            // list advances.
            if (isPlayingThisPlaylist())
            {
               Intent nextIntent = new Intent(audioService.getNextAction(), (Uri)null, this, audioService.getClass());

               startService(nextIntent);
            }
            else if (playlist != null)
            {
               // MANUAL is passed as the reason for the local advance, which does not start
               // playback.
               playlist.advance(Playlist.AdvanceReason.MANUAL);

               RecyclerView.Adapter adapter = recyclerView.getAdapter();

               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }

         // Shuffle button:

         else if (itemId == R.id.indicator_shuffle)
         {
            // Toggle shuffle state.

            Playlist.ShuffleMode shuffleMode = getSavedPlaylistMode();

            // The saved mode, not the playlist field, decides the toggle; any value other than
            // SEQUENTIAL turns shuffle off.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }

         // Repeat button:

         else if (itemId == R.id.indicator_repeat)
         {
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();

            // The button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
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

   } // end onClick()

   /**
    * Handle selection of a context menu item.
    *
    * @param item
    *            The context menu item selected.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      // Anything without a recognised group id is handed to super.
      boolean handled = true;

      // onCreateContextMenu stored the row position as the item id, so the id is the playlist row.
      int audioListIndex = item.getItemId();
      int itemId = audioListIndex;

      if (itemId != -1)
      {
         // Groups 1 to 6 come from onCreateContextMenu; the higher groups are expected from
         // CacheMenu.addEntries.
         int groupId = item.getGroupId();

         switch (groupId)
         {
            case 1: // Set as Ringtone.
               if (ringtoneEnabled)
               {
                  // When settings are already writable the flow goes straight to the storage
                  // permission; otherwise the settings screen comes first and onActivityResult
                  // continues to that step.
                  if (canWriteSettings())
                     requestStoragePermissionThenSet(REQUEST_SET_RINGTONE, audioListIndex);
                  else
                     requestWriteSettingsThenSet(REQUEST_SET_RINGTONE, audioListIndex);
               }
               break;

            case 2: // Set as Notification Sound.
               if (notificationSoundEnabled)
               {
                  if (canWriteSettings())
                     requestStoragePermissionThenSet(REQUEST_SET_NOTIFICATION_SOUND, audioListIndex);
                  else
                     requestWriteSettingsThenSet(REQUEST_SET_NOTIFICATION_SOUND, audioListIndex);
               }
               break;

            case 3: // Set as Alarm Sound.
               if (alarmSoundEnabled)
               {
                  if (canWriteSettings())
                     requestStoragePermissionThenSet(REQUEST_SET_ALARM_SOUND, audioListIndex);
                  else
                     requestWriteSettingsThenSet(REQUEST_SET_ALARM_SOUND, audioListIndex);
               }
               break;

            case 4: // Share.
               if (shareEnabled)
               {
                  Intent intent = null;

                  // Sharing needs a playlist and a row item; either failure shows a toast and
                  // nothing is sent.
                  if (playlist != null)
                  {
                     AudioItem audioItem = playlist.getItem(audioListIndex);

                     if (audioItem != null)
                     {
                        // An item with neither title nor URI gives an empty string, which is
                        // replaced by a message built from the app name.
                        String msg = formatTrackTitle(audioItem);

                        if (msg.length() == 0)
                           msg = getString(R.string.listening_to, AppNames.getName(Audio163582.this, iconResId));

                        // A plain-text ACTION_SEND lets the user pick any app that accepts shared
                        // text.
                        intent = new Intent(Intent.ACTION_SEND);

                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, msg);
                     }
                     else
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
                  else
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                  if (intent != null)
                     startActivity(intent);
               }
               break;

            case 6: // Track Info;
               if (playlist != null)
               {
                  // Get selected item.

                  AudioItem selectedItem = playlist.getItem(audioListIndex);

                  if (selectedItem != null)
                  {
                     // The progress dialog fetches the info for both live and non-live items.

                     if (selectedItem.source.isLive())
                     {
                        // The live and non-live branches both set gettingTrackInfo and show the
                        // progress dialog; onPrepareDialog chooses the metadata task by item type.
                        gettingTrackInfo = selectedItem;
                        showDialog(GET_TRACK_INFO_DIALOG_ID);
                     }
                     else
                     {
                        gettingTrackInfo = selectedItem;
                        showDialog(GET_TRACK_INFO_DIALOG_ID);
                     }
                  }
               }
               break;

            case 11: // Download and Play.
               if (playlist != null)
               {
                  // Get selected item.

                  AudioItem selectedItem = playlist.getItem(audioListIndex);

                  if (selectedItem != null)
                  {
                     // Only downloadable, non-live items.

                     if (selectedItem.isDownloadable() && !selectedItem.source.isLive())
                     {
                        // A bound cache service downloads directly; otherwise the cache service is
                        // started with a DOWNLOAD intent. The third argument matches the AUTOPLAY
                        // extra: true here for Download and Play, false for Download and Cache.
                        if (audioCacheService != null)
                           audioCacheService.download(selectedItem.uri, false, true);
                        else
                        {
                           // Start cache service if it's not running.

                           Intent serviceIntent =
                              new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.action.DOWNLOAD", (Uri)null, getApplicationContext(), AudioCacheService.class);

                           // The URI extra names what to download, and AUTOPLAY asks for playback
                           // after the download ends.
                           serviceIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.FROM_URI", selectedItem.uri);
                           serviceIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.AUTOPLAY", true);

                           startService(serviceIntent);
                        }

                        String eventName = getEventName();
                        String label = getActivityTitleForAnalytics();

                     }
                  }
               }
               break;

            case 12: // Download and Cache.
               if (playlist != null)
               {
                  // Get selected item.

                  AudioItem selectedItem = playlist.getItem(audioListIndex);

                  if (selectedItem != null)
                  {
                     // Only downloadable, non-live items.

                     if (selectedItem.isDownloadable() && !selectedItem.source.isLive())
                     {
                        if (audioCacheService != null)
                           audioCacheService.download(selectedItem.uri, false, false);
                        else
                        {
                           // Start cache service if it's not running.

                           Intent serviceIntent =
                              new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.action.DOWNLOAD", (Uri)null, getApplicationContext(), AudioCacheService.class);

                           serviceIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.FROM_URI", selectedItem.uri);
                           serviceIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.AUTOPLAY", false);

                           startService(serviceIntent);
                        }
                     }
                  }
               }
               break;

            case 13: // Cancel Download.
               if (playlist != null)
               {
                  // Cancelling needs a bound cache service; unlike download and delete, no service
                  // is started for it.
                  if (audioCacheService != null)
                  {
                     AudioItem selectedItem = playlist.getItem(audioListIndex);

                     if (selectedItem != null)
                        audioCacheService.cancelDownload(selectedItem.uri);
                  }
               }
               break;

            case 14: // Play.
               // Groups 14 and 15 both play the row.
               playTrackAt(audioListIndex);

               String eventName = getEventName();
               String label = getActivityTitleForAnalytics();

               break;

            case 15: // Play.
               playTrackAt(audioListIndex);

               eventName = getEventName();
               label = getActivityTitleForAnalytics();

               break;

            case 16: // Pause.
            {
               if (audioService != null && playlist != null)
               {
                  // Pause and stop act only when the service holds this list and the row is its
                  // current track, so a menu on another row does nothing.
                  if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(audioListIndex))
                  {
                     audioService.startIndex = 0;
                     audioService.setAutoStart(false);

                     Intent serviceIntent =
                                new Intent(audioService.getPauseAction(), (Uri)null, this, audioService.getClass());

                     startService(serviceIntent);
                  }
               }
            }
            break;

            case 17: // Stop.
            {
               if (audioService != null && playlist != null)
               {
                  if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(audioListIndex))
                  {
                     audioService.startIndex = 0;
                     audioService.setAutoStart(false);

                     Intent serviceIntent =
                                new Intent(audioService.getStopAction(), (Uri)null, this, audioService.getClass());

                     startService(serviceIntent);
                  }
               }
            }
            break;

            case 18: // Restart.
            {
               // When the row is the service's current track in this list, the service seeks to 0
               // and the stored position is reset too; for any other row only the cache service's
               // stored position is reset. Rows are redrawn only if one of these ran.
               boolean handledRestart = false;

               if (audioService != null && playlist != null)
               {
                  if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(audioListIndex))
                  {
                     audioService.startIndex = 0;
                     audioService.setAutoStart(false);

                     // Go to beginning of song.

                     audioService.seekTo(0);

                     // Save seek position in cache.

                     if (audioCacheService != null)
                        audioCacheService.setPosition(playlist.getUri(audioListIndex), 0);

                     handledRestart = true;
                  }
                  else if (audioCacheService != null) // Set seek position to beginning.
                  {
                     // Only the stored position is reset, so this row starts from 0 next time it
                     // plays.
                     audioCacheService.setPosition(playlist.getUri(audioListIndex), 0);

                     handledRestart = true;
                  }

                  // Item has changed and needs to be updated.

                  if (handledRestart)
                  {
                     // Redrawn so the row's progress or state display reflects the reset position.
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();

                     if (adapter != null)
                        adapter.notifyDataSetChanged();
                  }
               }
            }
            break;

            case 19: // Delete cached file.

               if (playlist != null)
               {
                  // Get selected item.

                  AudioItem selectedItem = playlist.getItem(audioListIndex);

                  if (selectedItem != null)
                  {
                     // Without a bound cache service, a DELETE intent starts the service to remove
                     // the file.
                     if (audioCacheService != null)
                        audioCacheService.deleteFile(selectedItem.uri);
                     else
                     {
                        // Start cache service if it's not running.

                        Intent serviceIntent =
                           new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.action.DELETE", (Uri)null, getApplicationContext(), AudioCacheService.class);

                        serviceIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.FROM_URI", selectedItem.uri);

                        startService(serviceIntent);
                     }
                  }
               }
           break;

            default:
               // Unknown groups are left to super, which sets the returned handled flag.
               handled = super.onContextItemSelected(item);
               break;
         }
      }
      else
         handled = super.onContextItemSelected(item);

      return (handled);
   }

   /**
    * Create/recreate activity.
    *
    * @param savedInstanceState state to restore.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      // The base class sets the content view, so the stub and the views looked up below exist
      // after this call.
      super.onCreate(savedInstanceState);

      setToolbarTitle(R.string.Audio163582_activity_title);

      // Inflate music controls.

      ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);

      if (viewStub != null)
      {
         // The stub is filled with the shared music controls layout.
         viewStub.setLayoutResource(R.layout.music_controls);
         // With NO_ID the inflated view keeps the id from its own layout, which
         // onToolbarSwatchReady uses to find the controls container.
         viewStub.setInflatedId(View.NO_ID);

         // A null inflation hides the stub so no empty space is left.
         View view = viewStub.inflate();

         if (view == null)
            viewStub.setVisibility(View.GONE);
      }

      // Button callbacks.

      if (playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);

      if (playButton != null)
         playButton.setOnClickListener(this);

      if (pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);

      if (pauseButton != null)
         pauseButton.setOnClickListener(this);

      ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

      if (prevButton != null)
         prevButton.setOnClickListener(this);

      ImageButton nextButton = (ImageButton)findViewById(R.id.next);

      if (nextButton != null)
         nextButton.setOnClickListener(this);

      ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

      if (shuffleButton != null)
         shuffleButton.setOnClickListener(this);

      ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);

      if (repeatButton != null)
         repeatButton.setOnClickListener(this);

      // Whether track info was being fetched before recreation.

      boolean isGettingTrackInfo = false;

      // Set up the track list.

      recyclerView = (RecyclerView)findViewById(R.id.recycler);

      // The list's size does not depend on its contents, so RecyclerView skips a full relayout
      // when rows change.
      recyclerView.setHasFixedSize(true);

      // Kept in a field so savePreferences and refreshList can save and restore the top row.
      layoutManager = new LinearLayoutManager(this);

      recyclerView.setLayoutManager(layoutManager);

      // Filled once from AppNames; the share code uses it to build the app-name message.
      if (iconResId == -1)
         iconResId = AppNames.getDefaultId(this);

      // Restore saved state.

      if (savedInstanceState != null)
      {
         // Every key read here is written by onSaveInstanceState with the same name, including
         // "LastBad7Html".
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBadHtml = savedInstanceState.getString("LastBad7Html");

         gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         // A pending fetch is restored as its item; onPrepareDialog restarts the fetch when the
         // deprecated dialog machinery re-shows the progress dialog.
         isGettingTrackInfo = (gettingTrackInfo != null);

         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

         // Restore scroll position for track info.

         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         // Restore previous text.

         statusText = savedInstanceState.getString("StatusText");

         // The restored title goes straight to the view so it shows before any service broadcast.
         if (statusText != null)
            setTrackTitle(statusText);

         // Restores the deferred refresh indicator, needRefreshAction and playlistExpandable so
         // the options menu and onRestart behave as before recreation.
         startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      // Only a fresh creation may start track 0; after a rotation the player is left as it is.
      initialLoad = (savedInstanceState == null);

      // When a load is already running in the manager, no second one starts and its broadcast is
      // awaited.
      if (!Audio163582_PlaylistManager.isLoading(this))
      {
         // Expandable playlists go through the manager and need the refresh action; others are
         // built here at once.
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio163582_track_types, R.array.Audio163582_track_files);

         if (playlistExpandable)
         {
            // Keeps the refresh menu item for this playlist.
            needRefreshAction = true;

            // A max age of 0 is used when the track info dialog was open or being fetched;
            // otherwise 24 * 60 * 60 * 1000 = 86,400,000 ms.
            loadPlaylist((showingTrackInfo || isGettingTrackInfo) ? 0 : (24 * 60 * 60 * 1000)); // 1 day.
         }

         // Construct a playlist from resources.

         else
         {
            // Built synchronously from the four resource arrays, so no manager broadcast is
            // involved for this case.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

            expander.name = "Audio163582/playlist_634957_647135_163582";

            Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio163582_track_files,
                                                                                R.array.Audio163582_track_titles,
                                                                                R.array.Audio163582_track_descriptions,
                                                                                R.array.Audio163582_track_types);

            resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
            resourceExpander.shuffleMode = getSavedPlaylistMode();
            resourceExpander.repeatMode = getSavedRepeatMode();
            resourceExpander.className = getClass().getName();

            // The expander applies the saved modes so the first list already has the user's
            // shuffle and repeat settings.
            playlist = resourceExpander.build();

            // If the service has not connected yet, refreshList skips the first-track check and
            // onServiceConnected does it when the binding arrives.
            refreshList();
         }
      }

      else
      {
         // On a fresh creation while a load runs, the expandable flag is worked out here; after
         // recreation the restored values are kept.
         if (savedInstanceState == null)
         {
            // The same test as the not-loading branch, so the refresh item is shown for expandable
            // lists either way.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio163582_track_types, R.array.Audio163582_track_files);
            needRefreshAction = playlistExpandable;
         }

         // Indicate that an expansion is in progress.

         if (Audio163582_PlaylistManager.isExpanding(this))
            showRefreshAction();
      }

      // Raise or lower volume on hardware volume control actions.

      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // Attach content ads.

      AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

      // Record current rotation.

      WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
      // Saved so lastRotation holds the rotation at creation.
      Display display = wm.getDefaultDisplay();

      // A missing display leaves lastRotation at -1.
      if (display != null)
         lastRotation = display.getRotation();

      // Apply default colors until color swatch is ready to assign them.

      applyThemeColors(-1);
   }

   /**
    * Creates the track info and progress dialogs.
    *
    * @param id the dialog identifier.
    *
    * @return the {@link Dialog} instance created.
    */
   @SuppressWarnings("deprecation")
   @Override
   protected Dialog onCreateDialog(int id)
   {
      // The deprecated dialog API calls this once per id until removeDialog, and onPrepareDialog
      // runs before every showing.
      Dialog dialog = null;

      switch (id)
      {
         case TRACK_INFO_DIALOG_ID:
            LayoutInflater inflater = LayoutInflater.from(this);

            // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read its
            // scroll offset.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            // No title is set because the layout carries the track title itself.
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(null).setView(trackInfoView);

            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialog, int which)
               {
                  // Cleared on OK so a recreation does not reopen the dialog.
                  showingTrackInfo = false;
               }
            };

            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  // Dismissing by back or outside tap also clears the flag.
                  showingTrackInfo = false;
               }
            };

            // Only a positive button is set; the cancel listener covers the other ways to close.
            builder.setPositiveButton(android.R.string.ok, okListener);
            builder.setOnCancelListener(cancelListener);

            dialog = builder.create();
            break;

         case GET_TRACK_INFO_DIALOG_ID:
            // The progress dialog only shows a spinner; the fetch itself starts in
            // onPrepareDialog.
            ProgressDialog pd = new ProgressDialog(this);

            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            // Cancelling stops the running metadata task and forgets the item. removeDialog is
            // called so a later request builds a fresh dialog and starts a new fetch.
            pd.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialogInterface)
               {
                  // Without a running task the cancel only closes the dialog and gettingTrackInfo
                  // stays set.
                  if (trackInfoTask != null)
                  {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;

                     gettingTrackInfo = null;
                     removeDialog(GET_TRACK_INFO_DIALOG_ID);
                  }
               }
            });

            dialog = pd;
            break;

         default:
            dialog = super.onCreateDialog(id);
            break;
      }

      return (dialog);
   }

   /**
    * Create options menu.
    *
    * @param menu menu object for this activity.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      // The refresh item and the deferred indicator are tied to the menu, so expand requests made
      // before the menu existed are shown here.
      boolean success = false;

      // Inflate menu.

      MenuInflater menuInflater = getMenuInflater();
      menuInflater.inflate(R.menu.audio_list_options_menu, menu);

      // Show share as an action with its icon.

      if (shareAsAction)
      {
         // Share is forced into the toolbar with its icon when shareAsAction is set; otherwise the
         // item is removed.
         MenuItem shareItem = menu.findItem(R.id.share);

         if (shareItem != null)
         {
            // SHOW_AS_ACTION_ALWAYS keeps share visible on the toolbar instead of in the overflow.
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (shareItem != null)
            {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
         menu.removeItem(R.id.share);

      // If the playlist is expandable, keep the refresh menu item and show the action, if necessary.

      if (needRefreshAction)
      {
         // Kept so showRefreshAction and hideRefreshAction can expand and collapse its action
         // view.
         refreshMenuItem = menu.findItem(R.id.refresh);

         // A refresh asked for before the menu existed is shown now.
         if (startProgressWhenReady)
            showRefreshAction();
      }

      // Otherwise, remove the refresh menu item.

      else
      {
         // Nulled so showRefreshAction defers instead of touching a removed item.
         refreshMenuItem = null;

         menu.removeItem(R.id.refresh);
      }

      // The base class finishes menu setup with the same inflater.
      success = super.onCreateOptionsMenu(menuInflater, menu, false);

      return (success);
   }

   /** Called when the activity is closing
    */
   @Override
   protected void onDestroy()
   {
      // Only the metadata task is cancelled here; the services and receivers were already released
      // in onStop.
      super.onDestroy();

      // Clean up background tasks and services.

      if (trackInfoTask != null)
      {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }

      // Clearing the item stops a later onPrepareDialog on this instance from restarting a fetch.
      gettingTrackInfo = null;

      // The reference kept after unbinding in onStop is dropped only here.
      audioService = null;
   }

   /**
    * Handle user selection from option menu.
    *
    * @param item
    *            The menu item that was selected.
    *
    * @return boolean Return false to allow normal menu processing to proceed,
    *         true to consume it here.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      // The shuffle entries leave handled false, so super.onOptionsItemSelected also runs for
      // them; the repeat entries need a playlist to count as handled.
      boolean handled = false;

      final int itemId = item.getItemId();

      // Passing null as the message keeps these menu changes silent, unlike the toolbar buttons.
      if (itemId == R.id.shuffle_mode_on)
         setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

      else if (itemId == R.id.shuffle_mode_off)
         setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

      else if (itemId == R.id.repeat_mode_off)
      {
         // Without a playlist the repeat choice is ignored and passed to super.
         if (playlist != null)
         {
            setRepeatMode(Playlist.RepeatMode.OFF, null);

            handled = true;
         }
      }

      else if (itemId == R.id.repeat_mode_single)
      {
         if (playlist != null)
         {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

            handled = true;
         }
      }

      else if (itemId == R.id.repeat_mode_all)
      {
         if (playlist != null)
         {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

            handled = true;
         }
      }

      // Stop player.

      else if (itemId == R.id.stop)
      {
         // Stop is reported as handled even without a service.
         if (audioService != null)
         {
            Intent stopIntent = new Intent(audioService.getStopAction(), (Uri)null, this, audioService.getClass());

            startService(stopIntent);
         }

         // Handled whether or not a stop intent was sent.
         handled = true;
      }

      // Refresh playlist.

      else if (itemId == R.id.refresh)
      {
         // Save current position in the playlist.

         savePreferences();

         // Expand the playlist.

         expandPlaylist();

         String eventName = getEventName();
         String label = getActivityTitleForAnalytics();

         // savePreferences ran first, so refreshList can restore the scroll position after the
         // expanded list arrives.
         handled = true;
      }

      // Go to currently playing track.

      else if (itemId == R.id.goto_current_track)
      {
         // This entry only shows a toast.
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

         handled = true;
      }

      // Share menu item.

      else if (itemId == R.id.share)
      {
         // Shares, in order, the service's now-playing text with its URI, or this playlist's
         // current row, or a message built from the app name.
         String msg = "";

         // Share the playing track if there is one; otherwise the current playlist item.

         if (audioService != null && audioService.hasTrack())
         {
            // The no-track text and empty text are left out, so a stopped stream with a URI shares
            // only the URI.
            String track = audioService.getNowPlayingText();

            if ((track != null) && (track.length() > 0) &&
                !track.equals(getString(R.string.no_track)))
            {
               msg += getString(R.string.listening_to, track);
            }

            // For text "Song" and URI "u", the message is the listening_to string filled with
            // "Song", then a space and "u".
            AudioItem audioItem = audioService.getCurrentItem();

            if (audioItem != null && audioItem.hasUri())
            {
               if (msg.length() > 0)
                  msg += " ";

               msg += audioItem.uri;
            }
         }

         else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
         {
            // formatTrackTitle returns an empty string for a row with no title and no URI, which
            // leads to the app-name message below.
            msg = formatTrackTitle(playlist.getCurrentItem());
         }

         // No associated track.

         if (msg.length() == 0)
            msg = getString(R.string.listening_to, AppNames.getName(this, iconResId));

         // The chooser gets plain text with the message.
         Intent intent = new Intent(Intent.ACTION_SEND);

         intent.setType("text/plain");
         intent.putExtra(Intent.EXTRA_TEXT, msg);

         startActivity(intent);

         handled = true;
      }

      return (handled || super.onOptionsItemSelected(item));
   }

   /**
    * Save data when the activity is paused.
    */
   @Override
   protected void onPause()
   {
      // Saving here means the scroll position is kept on every pause, not only when the activity
      // stops.
      super.onPause();

      // Save preferences.

      savePreferences();

      // Reset on each pause; onRetainCustomNonConfigurationInstance sets it again only when the
      // framework keeps state for a configuration change.
      retainingInstance = false;
   }

   /**
    * Prepare dialog for display.
    */
   @SuppressWarnings("deprecation")
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      // Called before every showing of either dialog, so the track info fields are reapplied each
      // time.
      super.onPrepareDialog(id, dialog);

      // The track info layout holds five sections; each is shown only when its text is non-empty,
      // and is hidden otherwise, heading and divider line included.
      if (id == TRACK_INFO_DIALOG_ID)
      {
         // The view is filled only while showingTrackInfo is set, so a restored dialog without
         // that flag keeps its old content.
         if (showingTrackInfo && (trackInfoView != null))
         {
            TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

            if (textView != null)
            {
               // A missing title shows the no-title string instead of an empty line.
               if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                  textView.setText(trackInfoTitle);
               else
                  textView.setText(getString(R.string.track_has_no_title));
            }

            // Artist:

            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);

            // Artist, album and year are blanked by showTrackInfo, so after a fetch these sections
            // stay hidden; only values restored from saved state show them.
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
            {
               if (artistHeadingView != null)
                  artistHeadingView.setVisibility(View.VISIBLE);

               if (artistLineView != null)
                  artistLineView.setVisibility(View.VISIBLE);

               if (artistTextView != null)
               {
                  artistTextView.setText(trackInfoArtist);
                  artistTextView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (artistHeadingView != null)
                  artistHeadingView.setVisibility(View.GONE);

               if (artistLineView != null)
                  artistLineView.setVisibility(View.GONE);

               if (artistTextView != null)
                  artistTextView.setVisibility(View.GONE);
            }

            // Album:

            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);

            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
            {
               if (albumHeadingView != null)
                  albumHeadingView.setVisibility(View.VISIBLE);

               if (albumLineView != null)
                  albumLineView.setVisibility(View.VISIBLE);

               if (albumTextView != null)
               {
                  albumTextView.setText(trackInfoAlbum);
                  albumTextView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (albumHeadingView != null)
                  albumHeadingView.setVisibility(View.GONE);

               if (albumLineView != null)
                  albumLineView.setVisibility(View.GONE);

               if (albumTextView != null)
                  albumTextView.setVisibility(View.GONE);
            }

            // Year:

            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);

            if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
            {
               if (yearHeadingView != null)
                  yearHeadingView.setVisibility(View.VISIBLE);

               if (yearLineView != null)
                  yearLineView.setVisibility(View.VISIBLE);

               if (yearTextView != null)
               {
                  yearTextView.setText(trackInfoYear);
                  yearTextView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (yearHeadingView != null)
                  yearHeadingView.setVisibility(View.GONE);

               if (yearLineView != null)
                  yearLineView.setVisibility(View.GONE);

               if (yearTextView != null)
                  yearTextView.setVisibility(View.GONE);
            }

            // Shoutcast track information:

            View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
            {
               if (shoutcastHeadingView != null)
                  shoutcastHeadingView.setVisibility(View.VISIBLE);

               if (shoutcastLineView != null)
                  shoutcastLineView.setVisibility(View.VISIBLE);

               if (shoutcastTextView != null)
               {
                  shoutcastTextView.setText(trackInfoShoutcast);
                  shoutcastTextView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (shoutcastHeadingView != null)
                  shoutcastHeadingView.setVisibility(View.GONE);

               if (shoutcastLineView != null)
                  shoutcastLineView.setVisibility(View.GONE);

               if (shoutcastTextView != null)
                  shoutcastTextView.setVisibility(View.GONE);
            }

            // Description:

            View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);

            // Only the description section restores the scroll offset, because it is the only part
            // expected to be long.
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
            {
               if (descriptionHeadingView != null)
                  descriptionHeadingView.setVisibility(View.VISIBLE);

               if (descriptionLineView != null)
                  descriptionLineView.setVisibility(View.VISIBLE);

               if (descriptionTextView != null)
               {
                  descriptionTextView.setText(trackInfoDescription);
                  descriptionTextView.setVisibility(View.VISIBLE);

                  // Restore scroll position.

                  final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                  if (scrollView != null)
                  {
                     // Posted so the scroll runs after layout; scrolling before the text is
                     // measured would clamp the offset to 0.
                     scrollView.post(new Runnable()
                     {
                        @Override
                        public void run()
                        {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            }
            else
            {
               if (descriptionHeadingView != null)
                  descriptionHeadingView.setVisibility(View.GONE);

               if (descriptionLineView != null)
                  descriptionLineView.setVisibility(View.GONE);

               if (descriptionTextView != null)
                  descriptionTextView.setVisibility(View.GONE);
            }
         }
      }

      // Start fetching track info for the progress dialog.

      else if (id == GET_TRACK_INFO_DIALOG_ID)
      {
         // The progress dialog starts its own fetch from gettingTrackInfo; with no item a runnable
         // is posted instead.
         final AudioItem item = gettingTrackInfo;

         if (item != null)
         {
            // Live stream: fetch stream metadata unless this URI was the last one that failed.

            if (item.source.isLive())
            {
               // A URI equal to lastBadHtml skips the network fetch and shows the item's own title
               // and description at once.
               if (differsFromLastHtml(item.uri))
               {
                  gettingTrackInfo = item;

                  // The listener gets the activity and the item so the result can be passed on
                  // with the item it belongs to.
                  HtmlMetadataTask.DownloadListener streamListener = new Audio163582$16(this, item);

                  HtmlMetadataTask htmlTask = new HtmlMetadataTask(streamListener);

                  // Stored so the progress dialog's cancel and onDestroy can cancel it.
                  trackInfoTask = htmlTask;
                  // The stream URI is the task's only input.
                  htmlTask.execute(new String[]{item.uri});
               }

               // No metadata available.

               else
               {
                  // An empty LoadedTrack makes showTrackInfo show only the item's title and
                  // description.
                  onTrackInfoLoaded(item, LoadedTrack.empty());
               }
            }

            // Not a live stream: read metadata from the asset or file.

            else
            {
               // Local files and assets share one listener and differ only in the task that reads
               // them.
               gettingTrackInfo = item;

               TrackInfoListener fileListener = new Audio163582$17(this, item);

               // Fetch track from assets.

               if (item.isAsset())
               {
                  // Stored before openFd so the field is set even though the catch below clears it
                  // again.
                  AssetMetadataTask assetTask = new AssetMetadataTask(fileListener);

                  trackInfoTask = assetTask;

                  try
                  {
                     String uri = item.uri;
                     String folder = (playlist != null) ? playlist.folder : null;
                     // For folder "tracks" and URI "a.mp3" the asset is "tracks/a.mp3"; a null or
                     // empty folder uses the URI alone.
                     String assetName = ((folder != null) && !"".equals(folder)) ? folder + "/" + uri : uri;

                     // openFd throws an IOException for a missing or compressed asset. The catch
                     // clears the fetch and shows the title and description.
                     assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                  }
                  catch (IOException e)
                  {
                     e.printStackTrace();

                     // Clearing both fields lets a new request start and stops a recreation from
                     // retrying this asset.
                     trackInfoTask = null;
                     gettingTrackInfo = null;

                     if (handler != null)
                     {
                        handler.post(new Audio163582$18(this, item));
                     }
                  }
               }

               // No, fetch from local file system.

               else
               {
                  // Items that are neither live nor assets are read by path from the file system.
                  FileMetadataTask fileTask = new FileMetadataTask(fileListener);

                  trackInfoTask = fileTask;
                  fileTask.execute(new String[]{item.uri});
               }
            }
         }
         else if (handler != null)
         {
            handler.post(new Audio163582$19(this));
         }
      }

   } // end onPrepareDialog()

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      // Check marks come from the saved modes, the same values the toolbar indicators use.
      MenuItem item = menu.findItem(R.id.shuffle_mode);

      if (item != null)
      {
         SubMenu subMenu = item.getSubMenu();

         if (subMenu != null)
         {
            // Any shuffle value other than SEQUENTIAL checks the on entry.
            MenuItem subItem = subMenu.findItem(getSavedPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
                                                ? R.id.shuffle_mode_off
                                                : R.id.shuffle_mode_on);

            if (subItem != null)
               subItem.setChecked(true);
         }
      }

      item = menu.findItem(R.id.repeat_mode);

      if (item != null)
      {
         SubMenu subMenu = item.getSubMenu();

         if (subMenu != null)
         {
            Playlist.RepeatMode mode = getSavedRepeatMode();

            MenuItem subItem = null;

            // An unknown repeat value checks the off entry.
            switch (mode)
            {
               case OFF:
                  subItem = subMenu.findItem(R.id.repeat_mode_off);
                  break;

               case ONE_TRACK:
                  subItem = subMenu.findItem(R.id.repeat_mode_single);
                  break;

               case ALL_TRACKS:
                  subItem = subMenu.findItem(R.id.repeat_mode_all);
                  break;

               default:
                  subItem = subMenu.findItem(R.id.repeat_mode_off);
                  break;
            }

            if (subItem != null)
               subItem.setChecked(true);
         }
      }

      // The base class gets the menu afterwards.
      return (super.onPrepareOptionsMenu(menu));
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      // Sound types are chosen by request code, but the row comes from pendingPosition, which was
      // stored when the request began.
      switch (requestCode)
      {
         case REQUEST_SET_RINGTONE:
            // An empty grant array, which the platform gives for an interrupted request, counts as
            // refused.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
               // Permission was granted.

               setAsRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;

         case REQUEST_SET_NOTIFICATION_SOUND:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
               // Permission was granted.

               setAsRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

         case REQUEST_SET_ALARM_SOUND:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
               // Permission was granted.

               setAsRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_ALARM);
            }
            break;

         default:
            // Other codes go to super, yet the pending state below is still cleared.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      // Clear state.

      pendingRequestCode = -1;
      // Cleared after every answer, so a granted or refused request cannot be replayed later.
      pendingPosition = -1;
   }

   /**
    * Restore playlist after returning to activity.
    */
   @Override
   protected void onRestart()
   {
      // Reloads only expandable playlists; a resource-built playlist stays as it was.
      super.onRestart();

      // Reload or re-expand the playlist if it's expandable.

      if (playlistExpandable)
      {
         // Ads are refreshed only for expandable playlists.
         AdManager.refresh();

         // An EXPANDED status re-expands, a SAVED status reloads with a one-day max age, and any
         // other status does nothing.
         PlaylistStatus status = Audio163582_PlaylistManager.getStatus(this);

         if (status == PlaylistStatus.EXPANDED)
            expandPlaylist();
         else if (status == PlaylistStatus.SAVED)
            loadPlaylist(24 * 60 * 60 * 1000); // 1 day.
      }
   }

   /**
    * Restore data when activity is continued.
    *
    * @param savedInstanceState
    *            last known state.
    */
   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      // All saved state is already read in onCreate.
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   @SuppressWarnings("deprecation")
   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      // Flag that a configuration change is in progress.

      retainingInstance = true;

      // Flagged first so the base class's retain logic runs with the flag set.
      return (super.onRetainCustomNonConfigurationInstance());
   }

   /**
    * Save data prior to destruction of activity.
    */
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      // The keys match those read in onCreate, including "LastBad7Html".
      super.onSaveInstanceState(outState);

      // Written only while a fetch is pending, so onCreate sees null and skips restarting the
      // fetch otherwise.
      if (gettingTrackInfo != null)
         outState.putParcelable("GettingTrackInfo", gettingTrackInfo);

      // Kept so a stream that failed before recreation is still skipped afterwards.
      outState.putString("LastBad7Html", lastBadHtml);

      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

      // The scroll offset is read from the live dialog only while it shows; otherwise the last
      // stored offset is written into trackInfoScrollY, and it is saved only when the view was
      // read.
      if (showingTrackInfo && (trackInfoView != null))
      {
         View view = trackInfoView.findViewById(R.id.scrollview);

         if (view != null)
         {
            // Also stored in the field, so a later onPrepareDialog in this instance restores the
            // same offset.
            trackInfoScrollY = view.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);

      // The refresh state and the expandable flag travel with the instance so onCreate need not
      // ask the manager again after a rotation.
      outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      // The title text is saved so onCreate can show it before any broadcast.
      outState.putString("StatusText", statusText);
   }

   @Override
   protected void onStart()
   {
      // Every bind and registration here is undone in onStop, so they are paired per visible
      // period.
      super.onStart();

      // Read default play mode from shared preferences.

      playSource = PodcastPreferences.getDefaultPlayMode(this);

      // Bind audio service.

      if (!serviceBound && !serviceStarting)
      {
         // Set before binding so a second onStart or playTrackAt does not bind again while the
         // connection is pending.
         serviceStarting = true;

         // The START action and player type 0 go with the bind intent; BIND_AUTO_CREATE creates
         // the service if it is not running.
         Intent playIntent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.audio.action.START", (Uri)null, this, AudioService.class);

         playIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.PLAYER_TYPE", 0);

         bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
      }

      if (!cacheBound && !cacheStarting)
      {
         // Both cache flags must be false to bind; onStop resets them.
         cacheStarting = true;
         bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      }

      // Create audio player receiver.

      if (audioServiceReceiver == null)
      {
         // The filter lists the five actions AudioServiceReceiver handles; TRACK_CHANGED is
         // matched there but changes nothing.
         IntentFilter audioServiceFilter = new IntentFilter("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.STATE_CHANGED");

         audioServiceFilter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.NOW_PLAYING_TEXT_CHANGED");
         audioServiceFilter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.POSITION_CHANGED");
         audioServiceFilter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.TRACK_CHANGED");
         audioServiceFilter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.ERROR");

         audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

         // Registered once per start; onStop unregisters it and nulls the field so the next start
         // registers a new one.
         audioServiceReceiver = new AudioServiceReceiver();

         if (audioServiceReceiver != null)
            registerReceiver(audioServiceReceiver, audioServiceFilter);
      }

      // Listens only for the cache service's LOADED action, which triggers a cache sync pass.
      if (audioCacheServiceReceiver == null)
      {
         IntentFilter audioCacheServiceFilter = new IntentFilter("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.broadcast.LOADED");

         audioCacheServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

         audioCacheServiceReceiver = new AudioCacheServiceReceiver();
         registerReceiver(audioCacheServiceReceiver, audioCacheServiceFilter);
      }

      // Create Set Ringtone service receiver.

      if (ringtoneReceiver == null)
      {
         IntentFilter ringtoneReceiverFilter = new IntentFilter("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.RINGTONE_SET");

         ringtoneReceiverFilter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.ERROR");

         ringtoneReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

         ringtoneReceiver = new SetRingtoneReceiver();

         if (ringtoneReceiver != null)
            registerReceiver(ringtoneReceiver, ringtoneReceiverFilter);
      }

      // Create Playlist Manager service receiver.

      if (playlistReceiver == null)
      {
         // The five playlist manager actions are the ones PlaylistManagerReceiver tests for.
         IntentFilter playlistReceiverFilter = new IntentFilter("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163582.PlaylistManager.broadcast.PLAYLIST_LOADED");

         playlistReceiverFilter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         playlistReceiverFilter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163582.PlaylistManager.broadcast.PLAYLIST_SAVED");
         playlistReceiverFilter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163582.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         playlistReceiverFilter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163582.PlaylistManager.broadcast.ERROR");

         playlistReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistReceiver = new PlaylistManagerReceiver();

         if (playlistReceiver != null)
            registerReceiver(playlistReceiver, playlistReceiverFilter);
      }

      // Update activity UI from service state.

      updateSeekBar();
   }

   @Override
   protected void onStop()
   {
      // Stop undoes onStart in reverse: save, cancel the cache pass, unbind, unregister, then
      // reset the UI fields.
      super.onStop();

      // Save the current playlist if it's expandable.

      if (playlistExpandable)
      {
         // No save is sent while the manager is already saving.
         if (!Audio163582_PlaylistManager.isSaving(this))
            savePlaylist();
      }

      // Stop the cache status updater.

      if (cacheUpdater != null)
      {
         // Cancelled and cleared here because the task's empty onCancelled does not clear the
         // field; without this a later syncCache would only set the pending flag.
         cacheUpdater.cancel(true);
         cacheUpdater = null;
      }

      // Unbind service.

      if (serviceBound || serviceStarting)
      {
         // Unbinds even while the binding is still pending, so no connection outlives the visible
         // period.
         unbindService(playerConnection);

         serviceBound = false;
         serviceStarting = false;
      }

      // The same rule as the player binding; cacheStarting is set from the first bind until here.
      if (cacheBound || cacheStarting)
      {
         unbindService(cacheConnection);
         cacheBound = false;
         cacheStarting = false;
      }

      // Unregister player receiver.

      if (audioServiceReceiver != null)
      {
         // Each receiver is unregistered and nulled so onStart's null test registers it again.
         unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (audioCacheServiceReceiver != null)
      {
         unregisterReceiver(audioCacheServiceReceiver);
         audioCacheServiceReceiver = null;
      }

      // Unregister ringtone service receiver.

      if (ringtoneReceiver != null)
      {
         unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }

      // Unregister playlist manager service receiver.

      if (playlistReceiver != null)
      {
         unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      // The blinker is stopped and the time left visible so the next start does not show a hidden
      // label.
      if (progressBlinker != null)
      {
         progressBlinker.stop();

         // Forced visible because the last tick may have hidden it.
         if (currentTimeView != null)
            currentTimeView.setVisibility(View.VISIBLE);
      }

      // Nulled so the next use looks the views up again.
      trackTitleView = null;
      seekBar = null;

      // Also clears any deferred refresh so it is not shown after a restart.
      hideRefreshAction();
   }

   /** Called when custom activity color swatch has been selected.
    */
   @Override
   protected void onToolbarSwatchReady(int color, int windowColor)
   {
      // -1 means no toolbar colour, and the controls keep their background.
      if (color != -1)
      {
         // Set controls background to toolbar color.

         toolbarColor = color;

         // Found by the id kept from the ViewStub inflation in onCreate.
         LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);

         if (controlsLayout != null)
            controlsLayout.setBackgroundColor(toolbarColor);
      }

      // Applied for every swatch, with -1 meaning the toolbar theme decides the accent.
      applyThemeColors(windowColor);
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   /**
    * Set the user interface for this activity.
    */
   @Override
   protected void setContentView()
   {
      // The base class calls this to set the layout that holds the list, the controls stub and the
      // ad container.
      setContentView(R.layout.audio_main);
   }

// Private Data

   // Media player UI references.

   private TextView currentTimeView;
   /**
    * Looked up lazily by setTotalTime and kept for the activity's life.
    */
   private TextView totalTimeView;
   private TextView trackTitleView;

   /**
    * Found lazily by onCreate and updatePlayPauseButtons; only one of the two is visible at a
    * time.
    */
   private ImageButton playButton;
   private ImageButton pauseButton;

   private SeekBar seekBar;

   // Media player receivers.

   private AudioServiceReceiver audioServiceReceiver;
   /**
    * Non-null only between onStart and onStop.
    */
   private AudioCacheServiceReceiver audioCacheServiceReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;

   // Menu items.

   private MenuItem refreshMenuItem;

   // RecyclerView and layout manager.

   protected RecyclerView recyclerView;
   /**
    * Set in onCreate and read by refreshList and savePreferences for the saved top row.
    */
   protected LinearLayoutManager layoutManager;

   // Whether to show refresh progress once the menu item exists.

   private boolean startProgressWhenReady;

   // Whether the refresh action is needed.

   private boolean needRefreshAction;

   // Whether playlist is expandable.

   private boolean playlistExpandable;

   // The current playlist.

   private Playlist playlist;

   // Whether showing track info.

   boolean showingTrackInfo;

   // Item whose track info is being fetched.

   AudioItem gettingTrackInfo;

   /**
    * Volatile so a write made on one thread is seen by reads on another. Read by
    * differsFromLastHtml and kept across recreation under "LastBad7Html".
    */
   volatile String lastBadHtml;

   // Whether this is the first load after creation.
   private boolean initialLoad;

   // Flag indicating that the instance is being retained.

   private boolean retainingInstance;

   // Loader for playlist cache.
   private CacheBinder playlistLoader;

   // Track info dialog view.

   private View trackInfoView;

   // Bundled track data.

   int trackInfoScrollY;

   /**
    * Filled by showTrackInfo or restored in onCreate, shown by onPrepareDialog and saved by
    * onSaveInstanceState.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;

   /**
    * The running metadata fetch, or null; cancelled by the progress dialog's cancel or by
    * onDestroy.
    */
   BaseMetadataTask trackInfoTask;

   // Cache updater task.
   private CacheStateUpdater cacheUpdater;
   /**
    * Set by syncCache when a pass is already running, and cleared by onPostExecute, which then
    * starts one more pass.
    */
   boolean cacheSyncPending;

} // end Audio163582
