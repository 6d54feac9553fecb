/*
 * Shows a playlist of audio tracks in a RecyclerView under a bar of play, pause, skip, shuffle and
 * repeat controls, and drives playback through a bound AudioService. It also binds an
 * AudioCacheService for downloads, and talks to a playlist manager service by intents and
 * broadcasts. onCreate either builds the playlist from resource arrays at once or asks the manager
 * to load or expand it, and the PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts then swap in the
 * new playlist and hand it to the service. onStart binds both services and registers four
 * receivers, and onStop unbinds and unregisters them, so each start must be matched by a stop.
 * Shuffle and repeat choices live in shared preferences and are applied to both the activity's
 * playlist and the service's. Row context menus offer track info, sharing, cache actions and a
 * permission chain for setting a track as ringtone, notification or alarm sound, while
 * CacheSyncTask reconciles cache entries with what the service is playing.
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

import com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioService.PlaybackState;
import com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.CacheItem.CacheState;
import com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Playlist.AdvanceReason;
import com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Playlist.PlaylistExpander;
import com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Playlist.PlaylistSource;
import com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Playlist.RepeatMode;
import com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control buttons and as both the row-click and the
 * context-menu listener of PlaylistAdapter; refreshList passes this activity to the adapter in all
 * three roles.
 */
public class Audio163725 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	
	private static boolean enabled = true;
	/**
	 * Set from the binder in serviceConnection and cleared only in onDestroy. Binding is
	 * asynchronous, so most callers check it for null before use.
	 */
	private AudioService audioService;
	/**
	 * Set when the cache connection arrives. CacheSyncTask also reads it from its background
	 * thread.
	 */
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Taken from the return value of bindService in onStart, so a failed bind leaves it false and
	 * onStop skips the matching unbindService call.
	 */
	private boolean cacheBound;
	/**
	 * Holds at most one running sync pass. While it is set, syncCache only raises
	 * cacheSyncPending, and onPostExecute runs one more pass when the flag is up.
	 */
	private CacheSyncTask cacheSyncTask;
	boolean cacheSyncPending;
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog. It is saved with the instance state and scrolled
	 * back to when the dialog's description is filled in again.
	 */
	int trackInfoScrollY;
	/**
	 * Text for the track info dialog, filled by setTrackInfo and saved and restored through the
	 * instance state bundle so the dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Item whose metadata is being fetched while the progress dialog is up. A non-null value
	 * restored in onCreate makes the playlist load ignore any saved file (max age zero).
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running metadata task. It is cancelled in onDestroy and when the user cancels the progress
	 * dialog.
	 */
	BaseMetadataTask trackInfoTask;
	/**
	 * Compared by isNewHtml: a live stream's metadata page is fetched only when its URI differs
	 * from this value. It is kept in the instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist that must be expanded by the playlist
	 * manager. In that case the playlist is loaded asynchronously and saved to file in onStop.
	 */
	private boolean playlistExpandable;
	private boolean refreshOnStart;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing so
	 * onSaveInstanceState can carry it across recreation.
	 */
	private String statusText;
	private boolean retainingInstance;
	
	/** Request code used when obtaining permission */
	private int pendingRequestCode = -1;
	/** Index in playlist of pending item selected in context menu */
    private int pendingItemIndex = -1;
    
    /**
     * Vibrant swatch colour applied to the music controls background once the toolbar palette is
     * ready.
     */
    private int toolbarColor;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    boolean showingTrackInfo;
    /**
     * -1 until onCreate fills it from AppNames. The share actions use it to name the app when a
     * track gives no text.
     */
    int appIndex = -1;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AppChecker activityHelper = new AppChecker();
    
    /**
     * The activity's own playlist. After onServiceConnected finds a matching playlist in the
     * service, this refers to the service's instance, so index and state changes made there show
     * up in the list.
     */
    private Playlist playlist;
    private CacheBinder cacheHandle;
    /**
     * Reloaded in onStart from the podcast preferences each time the activity becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once and reused, so a quick run of shuffle or repeat taps replaces the text of one
     * toast instead of queuing several.
     */
    private Toast toast = null;
    private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
    /**
     * Tint for the buttons, the time and title texts, and the shuffle and repeat indicators in
     * their on states. applyTheme overwrites it.
     */
    private int iconColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle indicator in SEQUENTIAL and the repeat indicator in OFF. applyTheme
     * starts it equal to iconColor and may replace it with a theme colour.
     */
    private int activeColor = 0xDFFFFFFF;
    /**
     * serviceStarting is raised when bindService is issued and serviceBound when the connection
     * arrives. onStop unbinds if either is set, so a bind that has not connected yet is still
     * released.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Records a refresh animation request made before the options menu existed.
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set only when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Feature switches, all on here. They decide which context menu entries appear, which
     * selections act, and whether the share action is shown.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    
    private boolean blinkOn = false;
    /**
     * On each tick the runnable flips the current-time text between visible and invisible. It is
     * started while playback is paused, and showStatusText and onStop stop it and leave the text
     * visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// The flag is flipped after the view is set. Starting from false, the first tick
				// hides the text and the next one shows it.
				blinkOn = !blinkOn;
			}
		}
	});
    /**
     * Created with the activity on the main thread. Metadata callbacks post their dialog work
     * through it so that work runs on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;
    
    /**
     * Polls the service position once a second while playing. It reschedules itself only when
     * isPlaying is true, so a pause or stop ends the loop, and bindPlaybackControls starts it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// -1 means the service has no position. The seek bar still gets that value,
					// and the time label shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						// Posted on the seek bar, so the tick runs on the main thread through that
						// view.
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * Connection for AudioService. On connect it wires the controls, reconciles the two playlists
	 * and, on a fresh create, may start the first track.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the running service, so the activity calls its
			// methods directly for state and position.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// Runs again now that the service exists: the seek bar is enabled only if the service
			// is on this playlist.
			bindPlaybackControls();
			if (audioService.getState() == PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
            if (playlist != null && audioService != null) {
                // Sync playlist and service
            	Playlist servicePlaylist = audioService.getPlaylist();
            	// A service with no playlist, or an empty one, takes this activity's playlist from
            	// index 0 with autostart off.
            	if (servicePlaylist == null || servicePlaylist.size() == 0) {
            		audioService.setPlaylist(playlist);
            		audioService.startIndex = 0;
            		audioService.setAutoStart(false);
            	}
            	else {
                    // When the service already holds a matching playlist, the activity adopts that
                    // instance so both share one object. A service on a different, non-empty
                    // playlist keeps it, and this activity then ignores its broadcasts.
                    if (playlist.matches(servicePlaylist)) {
                        // Playlist is the same as service's, so copy it
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
            	}
                // refreshOnStart is true only on a fresh create, not a recreation. Clearing it
                // on the first connect means a rotation or a later reconnect does not restart track 0.
                if (refreshOnStart) {
                	// Play the first item of the playlist
                	if (audioService.isStopped()
                			|| (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                		// Example: if the service is paused on another screen's playlist, track 0
                		// of this list starts. If it is paused on this same playlist, it stays
                		// paused.
                		playTrack(0);
                	}
        			refreshOnStart = false;
                }
            }
            // Indicators come from the stored preferences, not from either playlist.
            refreshIndicators();
		}
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Same binder shape as the audio service: the service instance is read from the
			// binder.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// Request access to cache
			cacheService.requestCache("Audio163725_cache.dat");
			// First sync pass once the cache is available. Later passes follow state changes and
			// cache LOADED broadcasts.
			syncCache();
		}
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// Dropped together with the flag so no stale cache handle outlives the connection.
			cacheHandle = null;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio163725_activity_title);
		
		// The control bar is inflated from a stub. With NO_ID the inflated root keeps the id from
		// its own layout instead of taking the stub's.
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
        // Findbyview for the play and pause button
        if (playButton == null) {
            // Buttons are found lazily and cached. updatePlayPauseButtons repeats the same lookup
            // when these fields are still null.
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

		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}

		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

		// The layout must contain this RecyclerView. It is used without a null check, and other
		// methods read its adapter directly.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// Only the first create fills the index; -1 marks it unset.
		if (appIndex == -1) {
			appIndex = AppNames.getDefaultId(this);
		}
		
		// Restores each value written by onSaveInstanceState, under the same keys. Keys that are
		// absent come back as null, false or the given default.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(ShowingTrackInfo);
			lastBadHtml = savedInstanceState.getString(LastBad7Html);
			pendingTrackInfoItem = savedInstanceState.getParcelable(GettingTrackInfo);
			trackInfoTitle = savedInstanceState.getString(TrackInfoTitle);
			trackInfoAlbum = savedInstanceState.getString(TrackInfoAlbum);
			trackInfoArtist = savedInstanceState.getString(TrackInfoArtist);
			trackInfoYear = savedInstanceState.getString(TrackInfoYear);
			trackInfoShoutcast = savedInstanceState.getString(TrackInfoShoutcast);
			trackInfoDescription = savedInstanceState.getString(TrackInfoDescription);
			trackInfoScrollY = savedInstanceState.getInt(TrackInfoScrollY, 0);
			statusText = savedInstanceState.getString(StatusText);
			// A restored status is shown again at once, before any service connection.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(StartProgressWhenActionReady);
			needRefreshAction = savedInstanceState.getBoolean(NeedRefreshAction);
			playlistExpandable = savedInstanceState.getBoolean(PlaylistIsExpandable);
		}
		
		// True only for a fresh create. The first start then plays track 0 under the rules in
		// onServiceConnected and refreshList.
		refreshOnStart = savedInstanceState == null;

		// Three paths. An expandable playlist is requested from the manager. A plain one is built
		// from resources right here. If the manager is already loading, nothing new is requested
		// and only the flags are settled.
		if (!Audio163725_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio163725_track_types, R.array.Audio163725_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Example: with no track info dialog open or pending, a saved playlist may be up
				// to 1000 * 60 * 60 * 24 = 86,400,000 ms (one day) old. With the dialog open or
				// pending, the max age is 0.
				long maxAgeMillis = (showingTrackInfo || (pendingTrackInfoItem != null)) ? 0 : 1000L * 60L * 60L * 24L; // milliseconds * seconds * minutes * hours
				requestPlaylistLoad(maxAgeMillis);
			}
			else {
				// Create playlist and load into adapter
				PlaylistExpander expander = new PlaylistExpander(this);
				// The same name is set in expandPlaylist, so both paths give playlists with one
				// name.
				expander.name = "Audio163725/playlist_634957_647135_163725";
				// Builds the items from four parallel resource arrays: files, titles, descriptions
				// and types.
				PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio163725_track_files, R.array.Audio163725_track_titles, R.array.Audio163725_track_descriptions, R.array.Audio163725_track_types);
				resourceExpander.source = PlaylistSource.AUTOMATIC;
				// Stored modes are applied so a rebuilt playlist keeps the user's last shuffle and
				// repeat choices.
				resourceExpander.shuffleMode = loadShuffleMode();
				resourceExpander.repeatMode = loadRepeatMode();
				resourceExpander.className = getClass().getName();
				playlist = resourceExpander.build();
				// Creates the adapter for the new playlist and restores the saved scroll position.
				refreshList();
			}
		}
		else {
			// Playlist is loading or expanding already
			if ((savedInstanceState == null)) {
				// On a recreation these flags came from the bundle. On a fresh create they are
				// computed, so the refresh action still appears while the manager works.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio163725_track_types, R.array.Audio163725_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			// If the menu does not exist yet, startRefreshAnimation only records the request for
			// onCreateOptionsMenu.
			if (Audio163725_PlaylistManager.isExpanding(this)) {
				// Playlist is currently expanding
	    		startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.rotation = display.getRotation();
		}

		// -1 makes applyTheme take colours from the toolbar theme. onToolbarSwatchReady may later
		// call it again with a palette colour.
		applyTheme(-1);
	}

    @Override
    protected String getActivityTitleForAnalytics() {
    	return getString(R.string.Audio163725_activity_title);
    }
    
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * -1 for the vibrant colour means no swatch, and the controls keep their background. The muted
	 * colour goes to applyTheme, where -1 also falls back to the theme.
	 */
	@Override
    protected void onToolbarSwatchReady(int vibrantColor, int mutedColor) {
		if (vibrantColor != -1) {
			// Set music controls background color
	        toolbarColor = vibrantColor;
	        LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
	        if (layout != null) {
	            layout.setBackgroundColor(toolbarColor);
	        }
		}
		
		// Set text color
        applyTheme(mutedColor);
    }
    
    /**
     * swatchTextColor -1 takes iconColor from the toolbar theme's primary colour. Any other value
     * is used as-is. activeColor starts as iconColor and, when a toolbar theme is set, is replaced
     * by a theme lookup that is given iconColor.
     */
    private void applyTheme(int swatchTextColor) {
    	if (swatchTextColor == -1) {
	    	int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
	    	// A resource id of 0 means the theme defines no toolbar theme attribute, so the
	    	// previous iconColor stays.
	    	if (toolbarThemeResId != 0) {
	            iconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, toolbarThemeResId));
	    	}
    	}
    	else {
    		iconColor = swatchTextColor;
    	}
    	activeColor = iconColor;
    	
    	int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    	if (toolbarThemeResId != 0) {
            activeColor = ThemeUtils.getColorFromTheme(ThemeUtils.getTheme(this, toolbarThemeResId), iconColor);
    	}
        
        // Each view is looked up again because the control bar may not have been inflated. Missing
        // views are skipped.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView statusView = (TextView) findViewById(R.id.track_title);
        if (statusView != null) {
            statusView.setTextColor(iconColor);
        }
        
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(iconColor);
        }
        
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView endTimeView = (TextView) findViewById(R.id.time_total);
        if (endTimeView != null) {
            endTimeView.setTextColor(iconColor);
        }
    }

    /**
     * Updates the shuffle indicator for the given mode.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SHUFFLE keeps the current drawable and tints it with iconColor. SEQUENTIAL and any
            // other value reset the shuffle drawable and tint it with activeColor.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the repeat indicator for the given mode.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            // ONE_TRACK swaps in the repeat-one drawable. OFF, ALL_TRACKS and the default restore
            // the plain repeat drawable, and only OFF and the default use activeColor.
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads both modes from preferences, so the indicators show what was last stored even before a
     * playlist exists.
     */
    private void refreshIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    /**
     * Applies a shuffle mode to this playlist and the service's playlist and stores it.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        // The activity's playlist is reshuffled on each switch to SHUFFLE. Switching back to
        // SEQUENTIAL only changes the mode field here.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // Example: when the activity shares the service's playlist object, shuffling it above
            // already makes hasSameOrder true, so it is not shuffled a second time. With no
            // activity playlist, the service playlist is always shuffled.
            if (shuffleMode == ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // The same preferences file and keys are read by loadShuffleMode and loadRepeatMode.
        // commit writes them at once, before the next read.
        SharedPreferences prefs = getSharedPreferences("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // The options menu passes null, so its choices change the mode without a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies a repeat mode to the service and this playlist and stores it.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        // The service gets the mode through its own setter, and the activity's playlist gets it
        // directly.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioActivity", Context.MODE_PRIVATE);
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

    /**
     * Reads REPEAT_MODE and defaults to OFF. A stored string that is not a RepeatMode name makes
     * valueOf throw IllegalArgumentException.
     */
    private RepeatMode loadRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        // Reached only when no preferences object comes back. It then falls back to the playlist,
        // then the service, then OFF.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as loadRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default.
     */
    private ShuffleMode loadShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Shows a toast message
     * @param message
     */
    private void showToast(String message) {
        // Null or empty messages show nothing. Otherwise the single reused toast gets the new
        // text.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
    /**
     * Sets the value of a TextView designated to show the currently loaded track title.
     * @param status
     */
    private void setTrackTitle(String status) {
        // The text is stored first so it survives even when the view cannot be found yet.
        statusText = status;
        // onStop and playTrack clear this field. The next lookup finds the view again, and
        // bindPlaybackControls treats null as a cue to reload the title.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }
	
	/**
     * Sets the value of a TextView designated to show the currently playing time.
	 * @param time
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	
    /**
     * Sets the value of a TextView designated to show the track length.
     * @param time
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Shows the play or the pause button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when playing is true and the service holds this playlist, so exactly
        // one of the two buttons is visible. Example: the service is playing another screen's
        // list, so Play is shown here.
        boolean showPause = playing && isServicePlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
	protected void onPause() {
		super.onPause();
		// Stores the top visible row and the current track before the activity leaves the
		// foreground.
		savePosition();
		retainingInstance = false;
	}
    
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set before handing back to the base class, and reset in onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

    @Override
	public void onBackPressed() {
        super.onBackPressed();
	}
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
		// The task is cancelled here, but the instance state has already been written, so a
		// pending item can still be restored after recreation.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		// Dropped so nothing refers to the service after destruction. A new instance binds again
		// in onStart.
		audioService = null;
    }
    
	/**
	 * Bundle keys. Each is written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String ShowingTrackInfo = "ShowingTrackInfo";
	private static final String GettingTrackInfo = "GettingTrackInfo";
	private static final String LastBad7Html = "LastBad7Html";
	private static final String TrackInfoTitle = "TrackInfoTitle";
	private static final String TrackInfoAlbum = "TrackInfoAlbum";
	private static final String TrackInfoArtist = "TrackInfoArtist";
	private static final String TrackInfoYear = "TrackInfoYear";
	private static final String TrackInfoShoutcast = "TrackInfoShoutcast";
	private static final String TrackInfoDescription = "TrackInfoDescription";
	private static final String TrackInfoScrollY = "TrackInfoScrollY";

	private static final String StartProgressWhenActionReady = "StartProgressWhenActionReady";
	private static final String PlaylistIsExpandable = "PlaylistIsExpandable";
	private static final String NeedRefreshAction = "NeedRefreshAction";
	private static final String StatusText = "StatusText";
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Written only when non-null. The read in onCreate then returns null, so no fetch resumes.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable(GettingTrackInfo, pendingTrackInfoItem);
		}
		outState.putString(LastBad7Html, lastBadHtml);
		
		outState.putBoolean(ShowingTrackInfo, showingTrackInfo);
		// The scroll offset is captured only while the info dialog is shown. Otherwise no value is
		// written, and onCreate reads the default 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt(TrackInfoScrollY, trackInfoScrollY);
				}
			}
		}
		outState.putString(TrackInfoTitle, trackInfoTitle);
		outState.putString(TrackInfoAlbum, trackInfoAlbum);
		outState.putString(TrackInfoArtist, trackInfoArtist);
		outState.putString(TrackInfoYear, trackInfoYear);
		outState.putString(TrackInfoShoutcast, trackInfoShoutcast);
		outState.putString(TrackInfoDescription, trackInfoDescription);
		
		outState.putBoolean(StartProgressWhenActionReady, startProgressWhenReady);
		outState.putBoolean(NeedRefreshAction, needRefreshAction);
		outState.putBoolean(PlaylistIsExpandable, playlistExpandable);
		outState.putString(StatusText, statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
    /**
     * Starts and binds to the AudioService. 
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Reread each start so a changed preference takes effect when the screen returns.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        
        // Skipped when playTrack has already started a bind that has not yet connected, so the
        // connection is not bound twice.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            // The intent is used only to bind. No startService call is made with it here.
            Intent serviceIntent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.PLAYER_TYPE", 0);
            // Bind to service
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The return value records whether the bind was accepted, so onStop unbinds only a
            // real binding.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Each receiver is created only when null. onStop unregisters it and sets it back to null,
        // so every start registers exactly once.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.STATE_CHANGED");
            filter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.POSITION_CHANGED");
            filter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.TRACK_CHANGED");
            filter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, filter);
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
        
        // Register a receiver to listen for broadcast intents from the playlist manager
        if (playlistReceiver == null) {
            // Listens for the five playlist manager results: loaded, not loaded, saved, expanded
            // and error.
            IntentFilter filter = new IntentFilter("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163725.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163725.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163725.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163725.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163725.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        
        // If the service is not connected yet, the seek bar is disabled. onServiceConnected calls
        // this again once it is.
        bindPlaybackControls();
    }

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only an expandable playlist depends on the manager. EXPANDED re-runs the expansion,
		// SAVED reloads a file up to one day old, and any other status does nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio163725_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				// 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
				long maxAgeMillis = 1000L * 60L * 60L * 24L; // milliseconds * seconds * minutes * hours
				requestPlaylistLoad(maxAgeMillis);
			}
		}
	}
    
	@Override
	protected void onStop() {
		super.onStop();
		
		if (playlistExpandable) {
			// Skips the save when the manager is already saving, so two saves do not overlap.
			if (!Audio163725_PlaylistManager.isSaving(this)) {
				savePlaylistToFile();
			}
		}
		
		// The sync task checks isCancelled between items, so it stops soon after this call.
		if (cacheSyncTask != null) {
        	cacheSyncTask.cancel(true);
        	cacheSyncTask = null;
        }
        
        // Unbind from the service.
        if (serviceBound || serviceStarting) {
            // Includes a bind that is still starting, which matches the bindService call in
            // onStart or playTrack.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        
        // Unregister the broadcast receivers
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Leaves the time text visible, since the blink may have stopped it in the hidden phase.
        if (blinkTimer != null) {
            blinkTimer.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        
        // Clear references to findbyviewed views
        trackTitleView = null;
        seekBar = null;
        
		// Also clears startProgressWhenReady, so a later menu creation does not replay a stale
		// animation.
		stopRefreshAnimation();
	}

	/**
	 * Copies the service's current position and state into the given playlist and hands it to the service.
	 */
	private void syncPlaylist(Playlist newPlaylist) {
		// Does nothing until the service is bound. With no service playlist, the new playlist is
		// handed over without any index or state copying.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service's playlist is the activity's old one, only the playback state
				// is copied. When it is another playlist that does not match the new one, the
				// method returns and the service keeps its own.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's index is trusted only when the new playlist holds the service's
					// current item at it. Otherwise the current item is searched for in the new
					// playlist, first as an item and then by URL. Example: the service index is
					// -1, and its current item is found at position 5 of the new playlist, so the
					// new current index becomes 5.
					int index = servicePlaylist.getCurrentIndex();
					if (!newPlaylist.isValidIndex(index) || !AudioItem.isSameTrack(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's state so the rows can show playing or paused for the
				// current item.
				newPlaylist.playbackState = audioService.getState();
			}
			// startIndex is reset each time a playlist is handed to the service, as in every other
			// hand-off.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	/**
	 * Broadcast receiver for the playlist manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163725.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	        	// Worked out before the playlist field is replaced: true when the service has no
	        	// playlist or holds one matching the old playlist.
	        	boolean serviceIsPlayingPlaylist = audioService != null &&
	        			(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
            	// Stored modes win over whatever the loaded file contained.
            	final RepeatMode repeatMode = loadRepeatMode();
            	final ShuffleMode shuffleMode = loadShuffleMode();
        		Playlist newPlaylist = Audio163725_PlaylistManager.getCurrentPlaylist();
        		if (newPlaylist != null) {
        	    	playlist = newPlaylist;
        	    	playlist.repeatMode = repeatMode;
        	    	playlist.shuffleMode = shuffleMode;
        	    	// Passes index and state from the service into the loaded playlist before the
        	    	// rows are redrawn.
        	    	syncPlaylist(playlist);
        			// Repopulate the list with the loaded playlist
        			refreshList();
        			refreshIndicators();
					// Only the loaded branch saves here. The expansion path asks the manager to
					// save through the SAVE_AFTER_EXPANDING extra.
					savePlaylistToFile();
        			
        	    	// Uses the flag taken before the swap. If the service was on the old version
        	    	// of this playlist, it now receives the new one, even when syncPlaylist
        	    	// returned early.
        	    	if (serviceIsPlayingPlaylist) {
                    	audioService.setPlaylist(playlist);
                    	audioService.startIndex = 0;
        	    	}

        	    	bindPlaybackControls();
                    if (audioService != null) {
                    	// Restarts the blink if the service is paused on this playlist after the
                    	// swap.
                    	if (isServicePlayingPlaylist() && audioService.getState() == PlaybackState.Paused) {
                			if (blinkTimer != null) {
                				blinkTimer.start();
                			}
                    	}
                    }
        		}
	        }
	        else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163725.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	        	// A playlist that cannot be loaded is expanded from the resource arrays instead.
	        	expandPlaylist();
	        }
	        else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163725.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	        	boolean serviceIsPlayingPlaylist = audioService != null &&
	        			(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
            	final RepeatMode repeatMode = loadRepeatMode();
            	final ShuffleMode shuffleMode = loadShuffleMode();
        		Playlist newPlaylist = Audio163725_PlaylistManager.getCurrentPlaylist();
        		if (newPlaylist != null) {
        	    	playlist = newPlaylist;
        	    	playlist.repeatMode = repeatMode;
        	    	playlist.shuffleMode = shuffleMode;
        	    	syncPlaylist(playlist);
        			// Repopulate the list with the expanded playlist
        			refreshList();
        			refreshIndicators();
        			if (serviceIsPlayingPlaylist) {
                    	audioService.setPlaylist(playlist);
                    	audioService.startIndex = 0;
        			}
        		}
				// Stops the animation even when no playlist came back.
				stopRefreshAnimation();
        	}
	        else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163725.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        	}
	        else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163725.PlaylistManager.broadcast.ERROR".equals(action)) {
	            String statusName = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.STATUS");
	            if (statusName != null) {
		            // The STATUS extra must be a PlaylistStatus name, or valueOf throws. Only
		            // ERROR_EXPANDING reacts, by stopping the animation.
		            PlaylistStatus status = PlaylistStatus.valueOf(statusName);
		            switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
		                default:
		                    break;
		            }
	            }
	        }
	    }
	}
	
	/**
	 * Broadcast receiver for the AudioService
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is connected and holds a playlist
            // matching this one.
            boolean serviceIsPlayingPlaylist = isServicePlayingPlaylist();
        	if (!serviceIsPlayingPlaylist) {
            	// Ignore broadcasts unless the service is playing this playlist
                return;
        	}
            if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.STATE_CHANGED".equals(action)) {
                // A state change may change which row is playing or streaming, so the cache states
                // are reconciled.
                syncCache();
                // Playback state changed
                String state = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.STATE");
                intent.getIntExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.PLAYER_TYPE", 0);
                // A missing STATE extra or an unknown name makes valueOf throw.
                PlaybackState playbackState = PlaybackState.valueOf(state);
				switch (playbackState) {
					case Paused:
						updatePlayPauseButtons(false);
	        			if (blinkTimer != null) {
	        				blinkTimer.start();
	        			}
						break;
					case Playing:
						bindPlaybackControls();
						updatePlayPauseButtons(true);
	        			showStatusText();
						break;
					// Preparing counts as playing for the buttons and resets the progress to zero
					// before the new track reports a position.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
	        			showStatusText();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
		                // onStop clears seekBar. Only this branch looks it up again, so a stop
		                // still resets the bar.
		                if (seekBar == null) {
		        			seekBar = (SeekBar) findViewById(R.id.seekbar);
		                }
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
	        			showStatusText();
	        			// Example: a stopped service clears the title, unless the title already
	        			// shows the no-track text, which stays.
	        			if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
                // All rows are redrawn so each one's playing mark follows the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                	adapter.notifyDataSetChanged();
                }
            }
            else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while the seek bar is unbound.
                if (seekBar != null) {
                	int position = intent.getIntExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. While stopped, any other text is blanked
                // unless the title already shows no-track.
                if (newText == null || newText.length() == 0) {
                	newText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == PlaybackState.Stopped && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                	newText = "";
				}
                setTrackTitle(newText);
            }
            else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                	setTrackTitle(errorMessage);
                }
            }
        }
    }
    
    /*
     * Recycler view context menu
     */
    
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		// The same listener serves both Yes and No. Callers switch on the button constant they
		// receive.
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(R.string.yes, onClickListener)
		.setNegativeButton(R.string.no, onClickListener)
		.setOnCancelListener(onCancelListener)
		.create()
		.show();
    }

	@Override
	public void onCreateContextMenu(ContextMenu menu, int selectedIndex) {
		// Each entry uses the row index as its item id and the action as its group id. Example:
		// Share on row 3 becomes group 4, id 3, which onContextItemSelected decodes.
		if (playlist != null && playlist.isValidIndex(selectedIndex)) {
			final AudioItem item = playlist.getItem(selectedIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_TRACK_INFO, selectedIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
    			// Without an item, only a generic header is set and the track info entry is left
    			// out.
    			menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
            	// The ringtone entry appears only on devices that report a phone type.
            	if (isCellular()) {
        			menu.add(MENU_GROUP_RINGTONE, selectedIndex, 0, R.string.audio_context_menu_ringtone);
            	}
            }
            if (notificationEnabled) {
    			menu.add(MENU_GROUP_SOUND, selectedIndex, 0, R.string.audio_context_menu_notification_sound);
        	}
            if (alarmEnabled) {
    			menu.add(MENU_GROUP_ALARM, selectedIndex, 0, R.string.audio_context_menu_alarm_sound);
        	}
            if (shareEnabled) {
	            menu.add(MENU_GROUP_SHARE, selectedIndex, 0, R.string.audio_context_menu_share);
	        }
            // Adds the cache entries for the row. The item here may be null.
            CacheMenu.addEntries(menu, selectedIndex, item, cacheService);
		}
	}

	/**
	 * Group ids of the context menu. The ringtone, sound and alarm values also act as permission
	 * request codes in the permission chain.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_SOUND = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_ADD = 11;
	private static final int MENU_GROUP_DOWNLOAD_REMOVE = 12;
	private static final int MENU_GROUP_DOWNLOAD_CLEAR = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_STREAM = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESTART = 18;
	private static final int MENU_GROUP_CLEAR = 19;

	/**
	 * Ids for showDialog. onCreateDialog builds the dialog and onPrepareDialog fills it.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int PERMISSION_SYSTEM_SETTINGS = 50;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	boolean handled = false;
        int index = item.getItemId();
        // -1 means the entry carries no row index, and it falls through to the base class.
        if (index != -1) {
	        switch (item.getGroupId()) {

				case MENU_GROUP_RINGTONE:
					if (ringtoneEnabled) {
			            // Write-settings permission comes first, then storage. Example on a device
			            // without write access: confirm dialog, settings screen, onActivityResult,
			            // ensureStoragePermission, permission request, onRequestPermissionsResult,
			            // setAsSound.
			            if (canWriteSettings()) {
			                ensureStoragePermission(MENU_GROUP_RINGTONE, index);
			            }
			            else {
			            	ensureSettingsPermission(MENU_GROUP_RINGTONE, index);
			            }
					}
					// Counted as handled even when the feature is off, so the base class never
					// sees the selection.
					handled = true;
					break;
					
				case MENU_GROUP_SOUND:
					if (notificationEnabled) {
			            if (canWriteSettings()) {
			                ensureStoragePermission(MENU_GROUP_SOUND, index);
			            }
			            else {
			            	ensureSettingsPermission(MENU_GROUP_SOUND, index);
			            }
					}
					handled = true;
					break;
					
				case MENU_GROUP_ALARM:
					if (alarmEnabled) {
			            if (canWriteSettings()) {
			                ensureStoragePermission(MENU_GROUP_ALARM, index);
			            }
			            else {
			            	ensureSettingsPermission(MENU_GROUP_ALARM, index);
			            }
					}
					handled = true;
					break;
					
				case MENU_GROUP_SHARE:
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
			    			AudioItem shareItem = playlist.getItem(index);
			    			if (shareItem != null) {
				    			String shareText = describeItem(shareItem);
				    			// An empty description means the item has neither title nor URI.
				    			// The text then names the app.
				    			if (shareText.length() == 0) {
				    				shareText = getString(R.string.listening_to, AppNames.getName(this, appIndex));
				    			}
				    	        intent = new Intent(Intent.ACTION_SEND);
				    	        intent.setType("text/plain");
				    	        intent.putExtra(Intent.EXTRA_TEXT, shareText);
			    			}
			    			else {
			    				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			    			}
		    			}
		    			else {
		    				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    			}
		    			if (intent != null) {
	    	            	startActivity(intent);
		    			}
					}
					handled = true;
					break;
					
				case MENU_GROUP_TRACK_INFO:
			        if (playlist != null) {
			        	AudioItem clickedItem = playlist.getItem(index);
			    		if (clickedItem != null) {
			    			boolean isLiveStream = clickedItem.source.isLive();
							// The fetch does not start here. onPrepareDialog for the progress
							// dialog reads the pending item and starts the right task.
							pendingTrackInfoItem = clickedItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
			    		}
			        }
					handled = true;
					break;
					
				case MENU_GROUP_DOWNLOAD_ADD:
			        if (playlist != null) {
			        	AudioItem clickedItem = playlist.getItem(index);
			    		// Only downloadable, non-live items qualify. If the cache service is not
			    		// bound, the request goes to it by intent.
			    		if (clickedItem != null && clickedItem.isDownloadable() && !clickedItem.source.isLive()) {
			        		if (cacheService != null) {
			        			cacheService.download(clickedItem.uri, false, true);
			        		}
			        		else {
			                    Intent cacheIntent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			                    cacheIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.FROM_URI", clickedItem.uri);
			                    cacheIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.AUTOPLAY", true);
			                    startService(cacheIntent);
			        		}
			                getEventName();
			                getActivityTitleForAnalytics();
			    		}
			        }
					handled = true;
					break;
					
				case MENU_GROUP_DOWNLOAD_REMOVE:
			        if (playlist != null) {
			        	AudioItem clickedItem = playlist.getItem(index);
			    		if (clickedItem != null && clickedItem.isDownloadable() && !clickedItem.source.isLive()) {
			        		if (cacheService != null) {
			        			// Same path as the add case with the last flag false, and AUTOPLAY
			        			// false in the intent fallback.
			        			cacheService.download(clickedItem.uri, false, false);
			        		}
			        		else {
			                    Intent cacheIntent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			                    cacheIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.FROM_URI", clickedItem.uri);
			                    cacheIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.AUTOPLAY", false);
			                    startService(cacheIntent);
			        		}
			    		}
			        }
					handled = true;
					break;
					
				case MENU_GROUP_DOWNLOAD_CLEAR:
			        // Cancelling needs the bound cache service. No intent fallback is sent.
			        if (playlist != null && cacheService != null) {
			        	AudioItem clickedItem = playlist.getItem(index);
			    		if (clickedItem != null) {
			        		cacheService.cancelDownload(clickedItem.uri);
			    		}
			        }
					handled = true;
					break;
					
				case MENU_GROUP_PLAY:
                    playTrack(index);
	                getEventName();
	                getActivityTitleForAnalytics();
					handled = true;
					break;
					
				case MENU_GROUP_STREAM:
                    playTrack(index);
	                getEventName();
	                getActivityTitleForAnalytics();
					handled = true;
					break;
					
				case MENU_GROUP_PAUSE:
					if (audioService != null && playlist != null) {
						boolean serviceIsPlayingPlaylist = playlist.matches(audioService.getPlaylist());
						// Pause and Stop act only on the row that is current in a service holding
						// this playlist. Other rows do nothing.
						boolean isCurrentItem = serviceIsPlayingPlaylist && playlist.isCurrentIndex(index);
						if (serviceIsPlayingPlaylist && isCurrentItem) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					handled = true;
					break;
					
				case MENU_GROUP_STOP:
					if (audioService != null && playlist != null) {
						boolean serviceIsPlayingPlaylist = playlist.matches(audioService.getPlaylist());
						boolean isCurrentItem = serviceIsPlayingPlaylist && playlist.isCurrentIndex(index);
						if (serviceIsPlayingPlaylist && isCurrentItem) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					handled = true;
					break;
					
				case MENU_GROUP_RESTART:
					if (audioService != null && playlist != null) {
						boolean serviceIsPlayingPlaylist = playlist.matches(audioService.getPlaylist());
						boolean isCurrentItem = serviceIsPlayingPlaylist && playlist.isCurrentIndex(index);
						boolean repositionedCurrent = false;
						// The current row seeks the player to 0 and resets its cached position.
						// Any other row only has its cached position reset, which needs the cache
						// service.
						if (serviceIsPlayingPlaylist && isCurrentItem) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setPosition(playlist.getUri(index), 0);
							}
							repositionedCurrent = true;
						}
						else if (cacheService != null) {
							cacheService.setPosition(playlist.getUri(index), 0);
							repositionedCurrent = true;
						}
						if (repositionedCurrent) {
		                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
		                    if (adapter != null) {
		                    	adapter.notifyDataSetChanged();
		                    }
						}
					}
					handled = true;
					break;
					
				case MENU_GROUP_CLEAR:
			        if (playlist != null) {
			        	AudioItem clickedItem = playlist.getItem(index);
			    		if (clickedItem != null) {
			        		if (cacheService != null) {
			        			// Deletes the cached file, either directly or through a DELETE
			        			// intent when the cache service is not bound.
			        			cacheService.deleteFile(clickedItem.uri);
			        		}
			        		else {
			                    Intent cacheIntent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
			                    cacheIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.FROM_URI", clickedItem.uri);
			                    startService(cacheIntent);
			        		}
			    		}
			        }
					handled = true;
					break;
	        		
	        }
        }
        // Unhandled groups go to the base class.
        return handled ? handled : super.onContextItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Hands this playlist to the service and plays its current index, or index 0 when
                // there is no playlist.
                if (audioService != null) {
                	// Hand this playlist to the service and start playing its current track
                	audioService.setPlaylist(playlist);
            		audioService.startIndex = 0;
                    startService(new Intent(audioService.getPlayAction(), null, this, audioService.getClass())
                    	.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0)
                    	.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.PLAYER_TYPE", 0));
	                getEventName();
	                getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
            	// With the service on this playlist, the step goes through the service. Otherwise
            	// only the local index moves and the rows redraw, with no playback.
            	if (isServicePlayingPlaylist()) {
	                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            	}
            	else {
	                if (playlist != null) {
	                	// Move playlist back and refresh the indicator
	            		playlist.previous();
	                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                    if (adapter != null) {
	                    	adapter.notifyDataSetChanged();
		                }
	            	}
            		else {
	        			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        		}
        		}
            }
            else if (id == R.id.next) {
            	if (isServicePlayingPlaylist()) {
	                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            	}
            	else {
	                // Advance playlist and refresh the indicator
	                if (playlist != null) {
	                	playlist.advance(AdvanceReason.MANUAL);
	                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                    if (adapter != null) {
	                    	adapter.notifyDataSetChanged();
		                }
	            	}
            		else {
	        			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        		}
            	}
            }
            else if (id == R.id.indicator_shuffle) {
            	// Toggles based on the stored mode, not on the playlist's field.
            	if (loadShuffleMode() == ShuffleMode.SEQUENTIAL) {
        	    	setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
        	    	setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
            	RepeatMode repeatMode = loadRepeatMode();
            	// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for each
            	// step.
            	switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
            	}
            }
        }
    }

	@Override
	public void onItemClick(int index) {
		// Negative positions, such as a row no longer bound, are ignored.
		if (index >= 0) {
	        playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
		}
	}
    
    private boolean isNewHtml(String html) {
    	// True for any non-null value that differs from lastBadHtml. Example: with lastBadHtml
    	// null, every non-null URI counts as new.
    	return html != null && !html.equals(lastBadHtml); 
    }

    /**
     * Dismisses the progress dialog and shows the track info dialog for the item.
     */
    void showTrackInfo(final AudioItem item, final LoadedTrack trackMetadata) {
        // The task and pending item are cleared at once. The dialog calls are posted so they run
        // on the main thread, whatever thread the callback came from.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, trackMetadata);
                    // A freshly opened dialog starts at the top. Only restored dialogs use a saved
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the track info fields from the item and the stream metadata.
     */
    private void setTrackInfo(AudioItem item, LoadedTrack trackMetadata) {
        // LoadedTrack.empty() is compared by reference, so only that exact instance counts as
        // "no metadata".
        if (trackMetadata != null && trackMetadata != LoadedTrack.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (trackMetadata.getSongTitle().length() > 0) {
                // Example: item title "A" and song title "B" give "A", two line separators, then
                // "B".
                trackInfoTitle = item.title + lineSeparator + lineSeparator + trackMetadata.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            // A nonzero online flag shows the online text. The listener counts and the bitrate
            // follow, one per line.
            trackInfoShoutcast = new StringBuilder()
                    .append(trackMetadata.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(trackMetadata.currentListeners), Integer.valueOf(trackMetadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(trackMetadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(trackMetadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(trackMetadata.bitrate))).toString();
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always blank here, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs on every showDialog, after onCreateDialog on first use. Each section's heading,
        // line and text are shown or hidden together, depending on whether its text is non-empty.
        if (id == DIALOG_TRACK_INFO) {
        	if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					}
					else {
						// An empty title shows a placeholder rather than a blank line.
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the dialog lays out its content.
						// It happens only when a description is shown.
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
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
        }
		else if (id == DIALOG_GETTING_TRACK_INFO) {
	        // Three paths: a live stream fetches its HTML metadata page, an asset item reads
	        // metadata through an asset file descriptor, and any other item reads it from its
	        // path.
	        if (pendingTrackInfoItem != null) {
	        	boolean isLiveStream = pendingTrackInfoItem.source.isLive();
				if (isLiveStream) {
	            	// A URI equal to lastBadHtml is not fetched again; the dialog opens with empty
	            	// metadata.
	            	if (isNewHtml(pendingTrackInfoItem.uri)) {
	    	        	final AudioItem clickedItem = pendingTrackInfoItem;
	            		pendingTrackInfoItem = clickedItem;
		        		HtmlMetadataTask.DownloadListener onTaskFinished = new Audio163725$16(this, clickedItem);
	        			HtmlMetadataTask htmlTask = new HtmlMetadataTask(onTaskFinished);
	        			trackInfoTask = htmlTask;
	            		htmlTask.execute(new String[]{clickedItem.uri});
	            	}
	            	else {
	                	showTrackInfo(pendingTrackInfoItem, LoadedTrack.empty());
	            	}
	        	}
	        	else {
		        	final AudioItem clickedItem = pendingTrackInfoItem;
		    		pendingTrackInfoItem = clickedItem;
	        		TrackInfoListener onTaskFinished = new Audio163725$17(this, clickedItem);
	        		if (clickedItem.isAsset()) {
	        			AssetMetadataTask assetTask = new AssetMetadataTask(onTaskFinished);
	        			trackInfoTask = assetTask;
	        			try {
	        				String filePath = clickedItem.uri;
	        				String folderPath = playlist != null ? playlist.folder : null;
	        				// Example: folder "music" and item "a.mp3" open "music/a.mp3" from the
	        				// assets. A null or empty folder uses the item path as-is.
	        				if (folderPath != null && !"".equals(folderPath)) {
	        					filePath = folderPath + "/" + filePath;
	        				}
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
						} catch (IOException e) {
							e.printStackTrace();
	    					trackInfoTask = null;
	    					pendingTrackInfoItem = null;
	    					if (handler != null) {
	    						handler.post(new Audio163725$18(this, clickedItem));
	    					}
						}
	        		}
	        		else {
	        			FileMetadataTask fileTask = new FileMetadataTask(onTaskFinished);
	        			trackInfoTask = fileTask;
	            		fileTask.execute(new String[]{clickedItem.uri});
	        		}
	        	}
	        }
            else {
				// When no item is pending, a runnable is posted instead of starting a task.
				if (handler != null) {
					handler.post(new Audio163725$19(this));
				}
	        }
        }
	}
    
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
            	// The view is kept in a field because onPrepareDialog fills it and
            	// onSaveInstanceState reads its scroll offset.
            	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                			.setTitle(null)
                			.setView(trackInfoView)
                			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int whichButton) {
				        			// OK and cancel both clear the flag, so the dialog is not
				        			// rebuilt after recreation.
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
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
                dialog = gettingTrackInfoDialog;
                String gettingTrackInfoMessage = getString(R.string.getting_track_info);
                gettingTrackInfoDialog.setMessage(gettingTrackInfoMessage);
                gettingTrackInfoDialog.setIndeterminate(true);
                gettingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
            			// Cancelling stops the task, drops the pending item and removes the dialog
            			// so it is rebuilt next time. With no task running, the dialog is only
            			// dismissed.
            			if (trackInfoTask != null) {
            				trackInfoTask.cancel(true);
            				trackInfoTask = null;
	    					pendingTrackInfoItem = null;
            				removeDialog(DIALOG_GETTING_TRACK_INFO);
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
	 * Asks the playlist manager service to load the saved playlist.
	 * 
	 * @param maxAgeMillis Maximum age in milliseconds of a saved playlist that may be loaded.
	 *                     Zero ignores any previously saved playlist.
	 */
	private void requestPlaylistLoad(long maxAgeMillis) {
		// Uses the same playlist file name as the save and expand requests.
		Intent loadIntent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163725.PlaylistManager.action.LOAD", null, this, Audio163725_PlaylistManager.class)
		.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME", "Audio163725_playlist.json")
    	.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    	startService(loadIntent);
	}

	/**
	 * Asks the playlist manager service to expand the playlist from the track resources.
	 */
	private void expandPlaylist() {
		Intent loadIntent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163725.PlaylistManager.action.EXPAND", null,
    			getApplicationContext(), Audio163725_PlaylistManager.class);
		// A template with this activity's name, modes and class is stored in the manager before
		// the EXPAND intent goes out.
		PlaylistExpander expandableTemplate = new PlaylistExpander(this);
		expandableTemplate.name = "Audio163725/playlist_634957_647135_163725";
		expandableTemplate.source = PlaylistSource.AUTOMATIC;
		expandableTemplate.shuffleMode = loadShuffleMode();
		expandableTemplate.repeatMode = loadRepeatMode();
		expandableTemplate.className = getClass().getName();
		Audio163725_PlaylistManager.setCurrentPlaylist(expandableTemplate.build());
    	loadIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILES_RES_ID", R.array.Audio163725_track_files);
    	loadIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio163725_track_titles);
    	loadIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio163725_track_descriptions);
    	loadIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio163725_track_types);
    	loadIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME", "Audio163725_playlist.json");
		// The manager saves after expanding, which is why the EXPANDED receiver branch does not
		// save.
		loadIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    	startService(loadIntent);
    	// Shows progress until the EXPANDED or ERROR_EXPANDING broadcast stops it.
    	startRefreshAnimation();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.audio_list_options_menu, menu);

	    if (shareActionEnabled) {
		    MenuItem item = menu.findItem(R.id.share);
		    if (item != null) {
		    	// The share action sits in the toolbar with the share icon.
		    	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
	    	}
	    }
	    else {
	    	menu.removeItem(R.id.share);
	    }
	    
		if (needRefreshAction) {
	    	refreshMenuItem = menu.findItem(R.id.refresh);
			// Replays an animation requested before the refresh item existed.
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
	    
		// The three-argument base call finishes the menu setup.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				// Check marks are refreshed from the stored modes each time the menu opens.
				MenuItem checkedItem = subMenu.findItem(loadShuffleMode() == ShuffleMode.SEQUENTIAL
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
				RepeatMode repeatMode = loadRepeatMode();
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
		boolean handled = false;
	    // Handle item selection
	    switch (item.getItemId()) {
			case R.id.refresh:
				// Stores the list position before the playlist is replaced by a new expansion.
				savePosition();
				expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
			    handled = true;
				break;
			case R.id.share:
	        	String shareText = "";
	        	// Example: now-playing text "Song" and current URI U give the listening_to text
	        	// for "Song", a space, then U. Without a service track, the current playlist item
	        	// is described instead.
	        	if (audioService != null && audioService.hasTrack()) {
		            String title = audioService.getNowPlayingText();
		            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
		            	shareText = getString(R.string.listening_to, title);
		            }
	    			AudioItem playingItem = audioService.getCurrentItem();
	    			if (playingItem != null && playingItem.hasUri()) {
		    			if (shareText.length() > 0) {
		    				shareText += " ";
		    			}
		    			shareText += playingItem.uri;
	    			}
		        }
	        	else if (playlist != null && (playlist.getCurrentIndex() != -1)) {
	        		shareText = describeItem(playlist.getCurrentItem());
	        	}
    			// With no text from either source, the message names the app.
    			if (shareText.length() == 0) {
    				shareText = getString(R.string.listening_to, AppNames.getName(this, appIndex));
    			}
    	        Intent intent = new Intent(Intent.ACTION_SEND);
    	        intent.setType("text/plain");
    	        intent.putExtra(Intent.EXTRA_TEXT, shareText);
            	startActivity(intent);
			    handled = true;
				break;
			case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
				break;
			case R.id.shuffle_mode_on:
    	    	// Shuffle choices leave handled false, so the base class also receives the
    	    	// selection.
    	    	setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
		    	setShuffleMode(ShuffleMode.SEQUENTIAL, null);
		    	break;
			case R.id.repeat_mode_single:
        		// Repeat choices act only when a playlist exists.
        		if (playlist != null) {
        	    	setRepeatMode(RepeatMode.ONE_TRACK, null);
        	    	handled = true;
        		}
				break;
			case R.id.repeat_mode_all:
        		if (playlist != null) {
        	    	setRepeatMode(RepeatMode.ALL_TRACKS, null);
        	    	handled = true;
        		}
				break;
			case R.id.repeat_mode_off:
        		if (playlist != null) {
        	    	setRepeatMode(RepeatMode.OFF, null);
        	    	handled = true;
        		}
				break;
			case R.id.goto_current_track:
        	    // Only shows a toast; the list is not scrolled.
        	    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        	    handled = true;
				break;
			default:
				break;
	    }
	    return handled ? handled : super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the top visible list index and, if there is a playlist, the player state and the current track.
	 */
	private void savePosition() {
		// Get current displayed index
		if (layoutManager != null) {
			// -1 means no row is fully visible, and row 0 is stored instead.
			int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (currentIndex == -1) {
				currentIndex = 0;
			}
			
			// The activity's own preferences, separate from the shared mode file. refreshList
			// reads listIndex back.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					// Save the index of the position shown at the top of the list
					editor.putInt("listIndex", currentIndex);
					// The player state and current index are stored only when a playlist exists.
					if (playlist != null) {
						// Save player state
						editor.putString("playerState", playlist.playbackState.name());
						// Save index of currently playing item
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}							
					editor.commit();
				}
			}
		}
	}

	private boolean isServicePlayingPlaylist() {
		// Compares with matches, so a loaded copy of the same playlist still counts.
		return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
	}
	
	private boolean canWriteSettings() {
		boolean canWrite;
        // Before Android M (API 23) the write-settings permission is not checked, and the call
        // returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        	canWrite = Settings.System.canWrite(this);
        }
        else {
            canWrite = true;
        }
        return canWrite;
	}
	
	private void showStatusText() {
        // The blink is stopped only when the time view has been found.
        if (blinkTimer != null && currentTimeView != null) {
	        blinkTimer.stop();
	        currentTimeView.setVisibility(View.VISIBLE);
        }
	}
	
	private boolean isCellular() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as cellular, so the ringtone option stays available.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startRefreshAnimation() {
    	// Without a menu item yet, the request is stored in startProgressWhenReady.
    	if (refreshMenuItem != null) {
    		android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    		startProgressWhenReady = false;
    	}
    	else {
    		startProgressWhenReady = true;
    	}
	}
	
	private void stopRefreshAnimation() {
    	if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    	}
    	startProgressWhenReady = false;
	}

	private void bindPlaybackControls() {
        // Looked up again each call, because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Only enable the seek bar while the service plays this playlist
            if ((audioService != null) && isServicePlayingPlaylist()) {
            	seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
	            	seekBar.setMax(audioService.getDuration());
                    // The title is reloaded only when the view reference was cleared, as after
                    // onStop or playTrack.
                    if (trackTitleView == null) {
                    	setTrackTitle(audioService.getNowPlayingText());
                    }
        			int position = audioService.getPosition();
        			if (position != -1) {
        				seekBar.setProgress(position);
        				setCurrentTime(TimeFormatter.format(position));
        			}
        			else {
        				seekBar.setProgress(0);
        				setCurrentTime("0:00");
        			}
        			int duration = audioService.getDuration();
        			if (duration != -1) {
        				setTotalTime(TimeFormatter.format(duration));
        			}
        			else {
        				setTotalTime("0:00");
        			}
                    // Starts the once-a-second progress poll, which ends by itself when playback
                    // stops.
                    if (audioService.isPlaying()) {
                        // Set progress updater
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Register OnSeekBarChangeListener to respond to changes from the user.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Only user drags seek. Programmatic progress updates report
                                // fromUser false and would otherwise seek to where the player
                                // already is.
                                if (fromUser && (audioService != null)) {
                                	// The playlist must also be playing.
                                	if (isServicePlayingPlaylist()) {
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
                        }
                );
                // Also settles which of play and pause is visible.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
            	seekBar.setEnabled(false);
            }
        }
    }

	
	/**
	 * Writes the playlist to a file for later quicker loading.
	 */
	private void savePlaylistToFile() {
		Intent saveIntent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163725.PlaylistManager.action.SAVE", null, this, Audio163725_PlaylistManager.class)
		.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME", "Audio163725_playlist.json");
		// The playlist is stored in the manager before the SAVE intent goes out.
		Audio163725_PlaylistManager.setCurrentPlaylist(playlist);
    	startService(saveIntent);
	}

	/**
	 * Sets or refreshes the list adapter, restores the saved list position and,
	 * on first start, plays the first track if the service is stopped or paused on another playlist.
	 */
	private void refreshList() {
        if (recyclerView != null) {
        	// The adapter is created once. Later calls only give it the new playlist.
        	if (recyclerView.getAdapter() == null) {
	            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio163725));
	        }
	        else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
	        }
	        
	        // Restore the last visible position, if any. Use default 0 if none.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				// Scrolls to the row stored by savePosition, or row 0.
				int previousPosition = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(previousPosition);
				}
			}
			
    		// Same first-start rule as onServiceConnected. Both clear refreshOnStart, so only the
    		// one that runs first with a connected service can play track 0.
    		if (refreshOnStart && (playlist != null) && (audioService != null)) {
    			boolean isServicePlaying = playlist.matches(audioService.getPlaylist());
    	        if (audioService.isStopped()
    	        		|| (audioService.isPaused() && !isServicePlaying)) {
                    playTrack(0);
    	        }
    			refreshOnStart = false;
    		}
			// Reconciles cache state for the rows of the new playlist.
			syncCache();
        }
	}

	private void playTrack(int index) {
        // Update the playlist matching the track index to be played
        if (playlist != null) {
        	// The current index moves even when nothing ends up played.
        	playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter. With no adapter or no item at the index, nothing is
        // played.
        AudioItem newItem = adapter != null ? adapter.getItem(index) : null;
		if (newItem != null) {
		    if (audioService != null) {
		    	// Hand the playlist to the service and play the item at the index
		    	audioService.setPlaylist(playlist);
	    		audioService.startIndex = 0;
	            audioService.setAutoStart(false);
		        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		        playIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.TRACK_INDEX", index);
		        startService(playIntent);
		        
		        // Cleared so bindPlaybackControls reloads the title for the new track.
		        trackTitleView = null;
		        // If not yet bound, the play intent is also used to bind, and serviceStarting
		        // marks the bind so onStop releases it.
		        if (!serviceBound) {
			        serviceStarting = true;
			        // Bind to service
			        bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		        }
		        else {
		        	bindPlaybackControls();
		        }
		    }
		}
	}
	
    private String getSoundTypeName(int ringtoneType) {
		String soundType;
        // Only the three RingtoneManager types map to a name; any other type throws
        // IllegalArgumentException.
        switch (ringtoneType) {
	        case RingtoneManager.TYPE_RINGTONE:
	        	soundType = getString(R.string.ringtone);
		    	break;
	        case RingtoneManager.TYPE_NOTIFICATION:
	        	soundType = getString(R.string.notification_sound);
		    	break;
	        case RingtoneManager.TYPE_ALARM:
	        	soundType = getString(R.string.alarm_sound);
		    	break;
	        default:
	        	throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
		return soundType;
    }

	/**
     * Starts a service that sets the item at the index as ringtone, notification or alarm sound.
     * The receiver SetRingtoneReceiver receives the response.
     */
    private void setAsSound(int index, int ringtoneType) {
		// Checks run in order: external storage mounted, a playlist, a valid item, not a live
		// stream, and, for ringtones, a phone-capable device. Each failure shows its own toast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				final AudioItem selectedItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (selectedItem != null) {
					if (selectedItem.source.isLive()) {
				    	Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!isCellular() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
				    	Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
					    Intent intent = new Intent(this, SetRingtoneService.class);
					    intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.AUDIO_ITEM", selectedItem);
					    // The playlist folder goes with the item so the service can resolve asset
					    // paths.
					    intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					    intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					    startService(intent);
					}
				}
				else {
			    	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
		    	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			// Notify user that they must insert a storage device to store ringtones
	    	Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
    }

	/**
	 * Explains why the app needs to write system settings and, if the user agrees,
	 * opens the system screen where this permission can be granted.
	 */
    private void ensureSettingsPermission(int requestCode, int index) {
        // The pending code and index are kept so onActivityResult can resume the chain after the
        // settings screen.
        pendingRequestCode = requestCode;
        pendingItemIndex = index;
        
        // Show the user an explanation of why you need the requested permission.
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		            final String packageName = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers";
		            final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
		            // The package URI opens the settings page for this app.
		            intent.setData(Uri.parse("package:" + packageName));
		            startActivityForResult(intent, PERMISSION_SYSTEM_SETTINGS);
		            break;
		        case DialogInterface.BUTTON_NEGATIVE:
		            pendingRequestCode = -1;
		            pendingItemIndex = -1;
		            break;
		        default:
		            pendingRequestCode = -1;
		            pendingItemIndex = -1;
		        }
		    }
        }, new DialogInterface.OnCancelListener() {
        	public void onCancel(DialogInterface dialog) {
	            pendingRequestCode = -1;
	            pendingItemIndex = -1;
        	}
         });
    }

	private void ensureStoragePermission(final int requestCode, int index) {
		// References to pending request are set here in case the request must be deferred
        pendingRequestCode = requestCode;
        pendingItemIndex = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show dialog explaining why the permission is necessary
            	showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		                switch (which){
		                case DialogInterface.BUTTON_POSITIVE:
		                    // Reads the stored code at the moment Yes is pressed.
		                    ActivityCompat.requestPermissions(Audio163725.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
		                    break;
		                case DialogInterface.BUTTON_NEGATIVE:
		                    pendingRequestCode = -1;
		                    pendingItemIndex = -1;
		                    break;
		                default:
		                    pendingRequestCode = -1;
		                    pendingItemIndex = -1;
		                }
		            }
            	}, new DialogInterface.OnCancelListener() {
                	public void onCancel(DialogInterface dialog) {
        	            pendingRequestCode = -1;
        	            pendingItemIndex = -1;
                	}
                 });
            }
            else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Permission has already been granted
            switch (requestCode) {
                // Storage is already granted, so the sound is set at once and the pending values
                // are cleared.
                case MENU_GROUP_RINGTONE:
                	setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                	break;
                case MENU_GROUP_SOUND:
                	setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                	break;
                case MENU_GROUP_ALARM:
                	setAsSound(index, RingtoneManager.TYPE_ALARM);
                	break;
            }
            // In any case, we are done with this request
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
	        case MENU_GROUP_RINGTONE:
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
	            }
	            break;
	        case MENU_GROUP_SOUND:
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
	            }
	            break;
	        case MENU_GROUP_ALARM:
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
	            }
	            break;
	        default:
	            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	            break;
        }
        // Cleared after every result, granted or not.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
	            // Resumes the chain only if a request is still pending. Cancelling the dialog
	            // resets both values to -1.
	            if (pendingRequestCode != -1 && pendingItemIndex != -1) {
	            	ensureStoragePermission(pendingRequestCode, pendingItemIndex);
	            }
            }
            else {
	            // Write access still denied: the pending request is dropped.
	            pendingRequestCode = -1;
	            pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
    	return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
    	// Parent activity class names come from a string array resource.
    	return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
		return true;
    }

    @Override
    protected boolean isDetailActivity() {
    	return false;
    }

    @Override
    protected boolean isParentReachable() {
		// Asks the shared helper with the "material" key.
		return activityHelper.isReachable(this, "material");
    }

	@Override
	protected void setContentView() {
        // Main layout holding the recycler, the control stub and the ad area.
        setContentView(R.layout.audio_main);
	}
	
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
            if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    
	/**
	 * Starts a cache sync pass. While one runs, no second one starts: one more follows when it ends.
	 */
	void syncCache() {
		// Example: a second call during a pass raises the pending flag, and a third call raises
		// the same flag again, so only one more pass follows.
		if (cacheSyncTask != null) {
			cacheSyncPending = true;
		}
		else if (cacheService != null) {
			// Starts only with a bound cache service. Otherwise the call does nothing.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}
	
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Audio163725 activity;
		private AudioItem[] items;
		private boolean currentPlaylist;
		@Override
		protected final void onPreExecute() {
			// Runs on the main thread and copies the items into an array, so the background loop
			// never touches the live playlist.
			Playlist list = activity.playlist;
			if (list != null) {
				items = new AudioItem[list.size()];
				for (int i = 0; i < items.length; i++) {
					items[i] = list.getItem(i);
				}
				// Whether the service holds this playlist is decided here, on the main thread,
				// before the background work starts.
				currentPlaylist = activity.audioService != null && list.matches(activity.audioService.getPlaylist());
			}
		}
		@Override
        protected final void onCancelled() {
        }
		@Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
	    	// With the audio service connected, cache states are reconciled with playback. Without
	    	// it, only stale cached flags are cleared.
	    	if (items != null && activity.cacheService != null) {
		        boolean cacheEnabled = CachePreferences.isCacheEnabled();
		        boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					final boolean isCurrentPlaylist = currentPlaylist;
					// Outside the service's playlist, each item is compared with AudioItem.empty()
					// rather than the service's current item.
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
			    	final int playlistLength = items.length;
					for (int i = 0; i < playlistLength && !isCancelled(); i++) {
						AudioItem item = items[i];
						if (item != null) {
							String url = item.uri;
							boolean isCurrentItem = item.isSameTrack(currentItem);
							boolean updatePlaylist = false;
							if (activity.cacheService.contains(url)) {
								CacheItem cacheProps = activity.cacheService.getItem(url);
								if (cacheProps.cached) {
				                	// Unmark cached tracks without corresponding file
				                	boolean cachedFileExists = cacheEnabled && activity.cacheService != null && url != null && url.length() > 0 && new File(activity.cacheService.getFilePath(url)).exists();
				                	if (!cachedFileExists) {
				                		// Mark as not cached
				                		activity.cacheService.setCached(url, false);
				                		updatePlaylist = true;
				                	}
								}
				                CacheState cacheState = cacheProps.state;
								// With auto download on, queued downloadable, non-live items are
								// passed to the cache service.
								if (autoDownload && cacheState == CacheState.QUEUED) {
					                if (item.isDownloadable() && !item.source.isLive()) {
				                		activity.cacheService.download(item.uri, false, false);
					                }
								}
								else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
									// A playing or streaming mark on any row other than the
									// service's current track is reset to STOPPED.
									if (!isCurrentPlaylist || !isCurrentItem) {
						            	// Mark as stopped (because it's not the service's current playlist track)
				                		activity.cacheService.setStatus(url, CacheState.STOPPED);
				                		updatePlaylist = true;
									}
								}
							}
							// The current track gets STREAMING or PLAYING while playing, and
							// PAUSED while paused.
							if (isCurrentPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(url, CacheState.STREAMING);
										updatePlaylist = true;
									}
									else {
										activity.cacheService.setStatus(url, CacheState.PLAYING);
										updatePlaylist = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(url, CacheState.PAUSED);
									updatePlaylist = true;
								}
							}
							if (updatePlaylist) {
								changed = true;
							}
						}
					}
				}
				else {
			    	final int playlistLength = items.length;
					for (int i = 0; i < playlistLength && !isCancelled(); i++) {
						boolean updatePlaylist = false;
						AudioItem item = items[i];
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.contains(url)) {
								CacheItem cacheProps = activity.cacheService.getItem(url);
								if (cacheProps.cached) {
				                	// Unmark cached tracks without corresponding file
				                	boolean cachedFileExists = cacheEnabled && activity.cacheService != null && url != null && url.length() > 0 && new File(activity.cacheService.getFilePath(url)).exists();
				                	if (!cachedFileExists) {
				                		// Mark as not cached
				                		activity.cacheService.setCached(url, false);
				                		updatePlaylist = true;
				                	}
								}
							}
						}
						if (updatePlaylist) {
							changed = true;
						}
					}
				}
	    	}
            return new Boolean(changed);
        }
        @Override
        protected final void onPostExecute(Object result) {
            // Cleared before the pending pass starts, otherwise syncCache would only raise the
            // flag again.
            activity.cacheSyncTask = null;
            if (activity.cacheSyncPending) {
                activity.cacheSyncPending = false;
                activity.syncCache();
            }
            boolean changed = ((Boolean) result).booleanValue();
            if (!isCancelled()) {
	            // Rows are redrawn only when some entry changed.
	            if (changed) {
	                if (activity.recyclerView != null) {
	                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
	                    if (adapter != null) {
	                    	adapter.notifyDataSetChanged();
	                    }
	                }
	            }
            }
        }
    }
    
    private String describeItem(AudioItem item) {
    	// Example: title "T", artist "A", no album, year "Y" and URI U give "T (A, Y) U", wrapped
    	// in the listening_to text. With no title, only the URI is used.
    	String description = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
		    	description = title;
		    	String artist = item.artist;
		    	String album = item.album;
		    	String year = item.year;
		    	boolean hasArtist = artist != null && artist.length() > 0;
		    	boolean hasAlbum = album != null && album.length() > 0;
		    	boolean hasYear = year != null && year.length() > 0;
		    	// Artist, album and year are joined with ", " inside one pair of brackets, and
		    	// only present values are included.
		    	if (hasArtist || hasAlbum || hasYear) {
		    		description += " (";
		    		if (hasArtist) {
		    			description += artist;
		    			if (hasAlbum) {
		    				description += ", " + album;
		    			}
		    			if (hasYear) {
		    				description += ", " + year;
		    			}
	    		    }
		    		else if (hasAlbum) {
		    			description += album;
		    			if (hasYear) {
		    				description += ", " + year;
		    			}
	    		    }
		    		else if (hasYear) {
		    			description += year;
		    		}
		    		description += ")";
		    	}
		    	if (item.hasUri()) {
					if (description.length() > 0) {
						description += " ";
					}
		    		description += item.uri;
		    	}
	    	}
		    else {
		    	String url = item.uri;
				if (url != null && url.length() > 0) {
			    	description = item.uri;
		    	}
				else {
					description = "";
				}
		    }
    	}
		// The result is wrapped in the listening_to format unless it is empty.
		if (description.length() > 0) {
			description = getString(R.string.listening_to, description);
		}
		return description;
    }
    
	private static String getEventName() {
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
}
