/*
 * Shows a playlist of audio tracks in a RecyclerView with transport controls, and drives playback
 * through a bound AudioService, caching through a bound AudioCacheService, and playlist loading,
 * expanding and saving through intents sent to Audio163584_PlaylistManager. Results come back two
 * ways: through the two ServiceConnection callbacks built in the constructor, and through four
 * broadcast receivers that onStart registers and onStop unregisters. The playlist field is the
 * shared state: receivers replace it, playTrack and syncServicePlaylist hand it to the service,
 * and CacheSyncTask reads it from a background thread. Shuffle and repeat modes are stored in
 * SharedPreferences and read back on every use. Track info uses the managed dialog path, where
 * onPrepareDialog starts a metadata task whose callback ends in displayTrackInfo.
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

public class Audio163584 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Keys for the instance-state Bundle. onSaveInstanceState writes them and onCreate reads them
	 * back, so each key has to match on both sides or the value is lost when the activity is
	 * recreated.
	 */
	private static final String INSTANCE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	/**
	 * Carries needRefreshAction, the flag that decides whether onCreateOptionsMenu keeps the
	 * refresh item.
	 */
	private static final String INSTANCE_DOWNLOADING7 = "NeedRefreshAction";
	private static final String INSTANCE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String INSTANCE_LAST_BAD_TRACK_INFO_HTML = "LastBad7Html";
	private static final String INSTANCE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String INSTANCE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String INSTANCE_TRACK_INFO_HEADING_YEAR = "TrackInfoYear";
	private static final String INSTANCE_TRACK_INFO_HEADING_ALBUM = "TrackInfoAlbum";
	private static final String INSTANCE_TRACK_INFO_HEADING_ARTIST = "TrackInfoArtist";
	private static final String INSTANCE_TRACK_INFO_HEADING_TITLE = "TrackInfoTitle";
	private static final String INSTANCE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String INSTANCE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String INSTANCE_STATUS_TEXT = "StatusText";
	private static final String INSTANCE_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	/**
	 * These three keys go to getPreferences, the activity's own preference file, while shuffle and
	 * repeat go to the named file PREFERENCES_NAME, so the two groups never collide.
	 */
	private static final String PREF_CURRENT_TRACK_INDEX = "currentTrack";
	private static final String PREF_CURRENT_PLAYER_STATE = "playerState";
	private static final String PREF_LIST_INDEX = "listIndex";
	/**
	 * Named preference file that holds the shuffle and repeat mode names. getShuffleMode and
	 * getRepeatMode read it back on each call.
	 */
	private static final String PREFERENCES_NAME = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioActivity";
	private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * IDs for the managed dialogs. showDialog, onCreateDialog and onPrepareDialog all switch on
	 * these two values.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen. onActivityResult matches it to resume a
	 * pending ringtone request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000. It is passed as the maximum age of the saved
	 * playlist file when loading normally.
	 */
	private static final long ONE_DAY_MILLIS = 86400000L;

	// Ringtone types passed to SetRingtoneService
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	/**
	 * Only 1, 2 and 4 are valid. getTypeName throws IllegalArgumentException for any other value,
	 * so setRingtoneFor must only get these.
	 */
	private static final int RINGTONE_TYPE_NOTIFICATION = 2;
	private static final int RINGTONE_TYPE_ALARM = 4;

	// Permission request codes
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	/**
	 * These codes serve three roles: pendingPermissionType, the request code given to
	 * requestPermissions, and the switch keys in onRequestPermissionsResult. They are not the
	 * ringtone types: code 3 maps to type 4, so the two sets can't be swapped.
	 */
	private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_ALARM = 3;

	// Context menu groups
	private static final int CONTEXT_GROUP_RINGTONE = 1;
	/**
	 * The group ID picks the action in onContextItemSelected, and the item ID carries the row
	 * position. Groups 11 to 19 are handled there but are not added by this class's own menu code.
	 */
	private static final int CONTEXT_GROUP_NOTIFICATION = 2;
	private static final int CONTEXT_GROUP_ALARM = 3;
	private static final int CONTEXT_GROUP_SHARE = 4;
	private static final int CONTEXT_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_GROUP_PLAY = 14;
	private static final int CONTEXT_GROUP_PLAY_MENU = 15;
	private static final int CONTEXT_GROUP_PAUSE = 16;
	private static final int CONTEXT_GROUP_STOP = 17;
	private static final int CONTEXT_GROUP_RESTART = 18;
	private static final int CONTEXT_GROUP_DELETE = 19;

	/**
	 * Extra and action names shared with the services and the playlist manager. The receiving side
	 * reads the same strings, so a change here must be mirrored there.
	 */
	private static final String EXTRA_TRACK_INDEX = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.PLAYER_TYPE";
	private static final String EXTRA_FROM_URI = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.AUTOPLAY";
	private static final String ACTION_CACHE_DOWNLOAD = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.action.DOWNLOAD";
	private static final String ACTION_CACHE_DELETE = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.action.DELETE";
	private static final String PLAYLIST_EXTRA_FILENAME = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME";
	private static final String PLAYLIST_FILENAME = "Audio163584_playlist.json";
	private static final String PLAYLIST_NAME = "Audio163584/playlist_634957_647135_163584";

	/**
	 * Broadcast actions that onStart puts into the receivers' intent filters.
	 */
	private static final String BROADCAST_STATE_CHANGED = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.broadcast.ERROR";
	private static final String BROADCAST_RINGTONE_SET = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.RINGTONE_SET";
	private static final String BROADCAST_RINGTONE_ERROR = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163584.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163584.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163584.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163584.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_ERROR = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163584.PlaylistManager.broadcast.ERROR";

	/**
	 * True when the track resources require the playlist manager to build the list. It gates the
	 * load in onCreate, the save in onStop and the resync in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh menu item; when false, onCreateOptionsMenu removes the item and
	 * refreshMenuItem stays null.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when showRefreshProgress runs before the options menu exists. onCreateOptionsMenu
	 * replays the progress once refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True only for a fresh create with no saved state. Whichever of onServiceConnected or
	 * refreshList first sees both a playlist and a service may autoplay track 0, and then clears
	 * it.
	 */
	private boolean startupRefresh;
	private boolean retainingInstance;
	private String statusText;
	private int toolbarColor;
	private CacheBinder cacheHandle;
	/**
	 * The running sync task, or null. While it is non-null, syncCache only sets cacheSyncPending
	 * instead of starting a second task.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Set when a sync is requested during a run; onPostExecute clears it and starts one more pass.
	 */
	boolean cacheSyncPending;
	/**
	 * Static, so every instance of this activity shares the same checker.
	 */
	private static AndromoActivity.AppChecker parentChecker = new AndromoActivity.AppChecker();
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not yet chosen; onCreate replaces it with AppNames.getDefaultId. It is later passed
	 * to AppNames.getName for the fallback share text.
	 */
	int colorThemeId = -1;
	/**
	 * -1 in both pending fields means no ringtone request is in flight. Every dialog outcome and
	 * permission result resets them to -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Starting tint until applyColors replaces it with a color from the toolbar theme or the
	 * toolbar swatch.
	 */
	private int tintColor = -536870913;
	private int defaultTintColor = -536870913;
	private ServiceConnection playerConnection;
	/**
	 * serviceBound becomes true in onServiceConnected. serviceBinding is set as soon as
	 * bindService is called, so onStart and playTrack don't bind a second time while a bind is in
	 * flight.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	private ServiceConnection cacheConnection;
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private PlaylistManagerReceiver playlistReceiver;
	private Runnable progressUpdater;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private boolean blinkOn = false;
	private BlinkTimer blinkTimer;
	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * builds the activity. displayTrackInfo relies on this to run dialog work on that thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	// Dialog
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Dialog text kept in fields so onPrepareDialog can fill the views and onSaveInstanceState can
	 * carry the text across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private MenuItem refreshMenuItem;
	/**
	 * The track whose info is being fetched. It is saved in the Bundle so a recreated activity
	 * knows a fetch was in progress.
	 */
	AudioItem pendingTrack;
	/**
	 * Marked volatile so a write made on another thread is seen on the UI thread. hasNewHtml
	 * compares a track URI against it.
	 */
	volatile String lastBadHtml;
	/**
	 * The running metadata task; progress-dialog cancel and onDestroy cancel it through this
	 * reference.
	 */
	BaseMetadataTask trackInfoLoader;

	/**
	 * Builds the connection callbacks and runnables once per instance. unbindService must get the
	 * same ServiceConnection object that bindService got, so these are kept in fields.
	 */
	public Audio163584() {
		this.playerConnection = new ServiceConnection() {
			// Called when the connection with the service is established
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				// The binder is cast to ServiceBinder, and the service comes from its serviceRef.
				audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
				serviceBound = true;
				// The seek bar can only show position and duration once a service reference
				// exists, so it is refreshed right after binding.
				updateSeekBar();
				// While the service is paused the blink timer is stopped, which matches how
				// AudioServiceReceiver treats a Paused broadcast.
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.stop();
					}
				}

				if (playlist != null && audioService != null) {
					Playlist currentPlaylist = audioService.getPlaylist();

					// If the service has a playlist and it matches; we use that playlist (it will have modified state,
					// etc.)
					if (currentPlaylist != null && currentPlaylist.size() != 0) {
						// When the service already plays an equivalent list, the activity adopts
						// the service's instance so both share one object and the adapter shows
						// the service's current item and state. Setting autoStart to false keeps
						// the service from starting playback on its own.
						if (playlist.matches(currentPlaylist)) {
							playlist = currentPlaylist;
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

							if (adapter != null) {
								adapter.setPlaylist(currentPlaylist);
							}
						}
					}
					// If the service cannot provide a playlist, or if the service playlist is empty, we set it to the
					// active playlist but we don't start playing it.
					else {
						// With no list, or an empty one, in the service, the activity's list is
						// handed over but not played.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
					}
					// Autoplay rule on fresh launch: play track 0 if the service is stopped, or if
					// it is paused on a different list. For example, a service paused on this same
					// list is left as is. Clearing the flag stops refreshList from repeating the
					// check.
					if (startupRefresh) {
						if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(currentPlaylist))) {
							playTrack(0);
						}
						startupRefresh = false;
					}
				}

				// Indicators are redrawn from the stored preferences, not from the service's list.
				updateShuffleIndicator(getShuffleMode());
				updateRepeatIndicator(getRepeatMode());
			}

			// Called when the connection with the service disconnects unexpectedly
			@Override
			public void onServiceDisconnected(ComponentName className) {
				// Only the bound flag is cleared; audioService keeps its last reference.
				serviceBound = false;
			}
		};
		this.cacheConnection = new ServiceConnection() {
			// Called when the connection with the service is established
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				// syncCache does nothing while cacheService is null, so it is called only after
				// the field is assigned and the cache index file has been requested.
				cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
				cacheServiceBound = true;
				cacheService.requestCache("Audio163584_cache.dat");
				syncCache();
			}

			// Called when the connection with the service disconnects unexpectedly
			@Override
			public void onServiceDisconnected(ComponentName className) {
				cacheServiceBound = false;
				cacheHandle = null;
			}
		};
		// Each tick flips visibility. Starting from blinkOn false, the first run hides the time
		// and sets blinkOn true, and the next run shows it again.
		this.blinkTimer = new BlinkTimer(new Runnable() {
			@Override
			public void run() {
				// Toggle the current time to make it blink
				if (currentTimeView != null) {
					if (blinkOn) currentTimeView.setVisibility(View.VISIBLE);
					else currentTimeView.setVisibility(View.INVISIBLE);

					blinkOn = !blinkOn;
				}
			}
		});
		// Reschedules itself every 1000 ms through seekBar.postDelayed, but only while the service
		// reports playing. A pause or stop therefore ends the chain after one more tick.
		this.progressUpdater = new Runnable() {
			@Override
			public void run() {
				if (audioService != null && seekBar != null) {
					int currentPosition = audioService.getPosition();

					// -1 from getPosition means no position, shown as 0:00.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		};

	}

	/**
	 * Builds share text from one track. For example, title Song, artist Ann, no album, year 1999
	 * and URI track.mp3 gives "Song (Ann, 1999) track.mp3", which is then wrapped in the
	 * listening_to string.
	 */
	private String describeTrack(AudioItem item) {
		String result = "";

		if (item != null) {
			result = item.title;
			// A non-empty title leads; artist, album and year follow in that order, separated by
			// commas, inside parentheses.
			if (result != null && result.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// The parentheses appear only when at least one of the three details is non-empty,
				// so a bare title stays without them.
				if (hasArtist || hasAlbum || hasYear) {
					result += " (";
					if (hasArtist) {
						result += artist;
						if (hasAlbum) {
							result += ", " + album;
						}
						if (hasYear) {
							result += ", " + year;
						}
					} else if (hasAlbum) {
						result += album;
						if (hasYear) {
							result += ", " + year;
						}
					} else if (hasYear) {
						result += year;
					}
					result += ")";
				}
				// hasUri decides whether the URI is appended, separated by a single space.
				if (item.hasUri()) {
					if (result.length() > 0) result += " ";
					result += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				// Without a title, the uri is used alone, with no parenthetical details. A null
				// item or an item without title and uri gives an empty string.
				result = item.uri;
			} else {
				result = "";
			}
		}

		// Empty text stays empty instead of being wrapped, so callers can check length zero and
		// fall back to the app name.
		if (result.length() > 0) result = getString(R.string.listening_to, result);

		return result;
	}

	/**
	 * Second step of a ringtone request, after write-settings access. It records the pending type
	 * and row, then either acts at once when storage write permission is held or asks for it. The
	 * request code equals the type, so onRequestPermissionsResult can map the answer back.
	 */
	private void handleStoragePermission(int type, int trackIndex) {
		this.pendingPermissionType = type;
		this.pendingTrackIndex = trackIndex;

		// When permission is missing, the pending fields stay set until a dialog outcome or
		// onRequestPermissionsResult clears them. A direct request uses the type as its request
		// code.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the platform says a rationale should be shown, a yes/no dialog explains the
			// need first. Only a yes goes on to the system request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code comes from the field, which holds the same type
								// that was stored on entry to this method.
								ActivityCompat.requestPermissions(Audio163584.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingPermissionType);
								break;
							// No, any other button and cancel all drop the pending request, so a
							// later result can't act on a stale row.
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancel);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		} else {
			// Permission has already been granted
			switch (type) {
				// Permission is already held, so the ringtone is set at once. Permission code 1
				// maps to type 1, 2 to 2, and 3 to type 4.
				case PERMISSION_REQUEST_RINGTONE:
					setRingtoneFor(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
					break;
				case PERMISSION_REQUEST_NOTIFICATION:
					setRingtoneFor(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQUEST_ALARM:
					setRingtoneFor(pendingTrackIndex, RINGTONE_TYPE_ALARM);
					break;
				default:
					break;
			}
			// Cleared after acting, so the request can't run a second time.
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to read the saved playlist file. maxAge is ONE_DAY_MILLIS for a
	 * normal start and 0 when a track-info fetch was under way. The manager's LOADED and
	 * NOT_LOADED broadcasts are handled in PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163584.PlaylistManager.action.LOAD", null, this,
				Audio163584_PlaylistManager.class);
		// Same file name that savePlaylist and expandPlaylist use, so load, save and expand all
		// work on one file.
		intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Fills the dialog fields from a track and its loaded metadata. Artist, album and year are
	 * always blanked here, so onPrepareDialog hides those sections.
	 */
	private void showTrackInfo(AudioItem track, LoadedTrack result) {
		// Null, or the object returned by LoadedTrack.empty() (compared by reference), leaves just
		// the item title and no stream section.
		if (result != null && result != LoadedTrack.empty()) {
			String newline = System.getProperty("line.separator");
			// Build the track info dialog
			if (result.getSongTitle().length() > 0) {
				// A current song title from the metadata is added under the item title, after two
				// line separators.
				this.trackInfoTitle = track.title + newline + newline + result.getSongTitle();
			} else {
				this.trackInfoTitle = track.title;
			}
			// Stream section with one line each: online or offline (online when online is
			// non-zero), current and unique listeners, peak, maximum, and bitrate.
			this.trackInfoShoutcast = (result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline + getString(
					R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline + getString(R.string.metadata_peak_listeners, result.peakListeners) + newline + getString(
					R.string.metadata_max_listeners, result.maxListeners) + newline + getString(R.string.metadata_bitrate, result.bitrate);
		} else {
			this.trackInfoTitle = track.title;
			this.trackInfoShoutcast = "";
		}
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = track.description;
	}

	/**
	 * Callback end of a track-info fetch. The loader and pending track are cleared on the calling
	 * thread, and the dialog work is posted to the handler so it runs on the handler's looper.
	 */
	void displayTrackInfo(final AudioItem track, final LoadedTrack result) {
		this.trackInfoLoader = null;
		this.pendingTrack = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed before the info dialog is shown, so the two
					// never overlap.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					showTrackInfo(track, result);
					// New info starts scrolled to the top; the saved scroll position applies only
					// when a dialog is restored.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewHtml(track.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and applies tintColor; every other mode resets the
	 * drawable and applies defaultTintColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(defaultTintColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(defaultTintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the local list and to the service's list, then stores it and shows an
	 * optional toast. The local list is reshuffled each time shuffle is turned on.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}
		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			// The service list is shuffled only when the local list is null or hasSameOrder
			// reports the two orders differ, so a list whose order already matches is not shuffled
			// a second time.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !serviceList.hasSameOrder(playlist))) {
				serviceList.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		// Remember the shuffle state
		SharedPreferences state = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		if (state != null) {
			SharedPreferences.Editor editor = state.edit();
			if (editor != null) {
				// Stored as the enum name; getShuffleMode turns it back with valueOf.
				editor.putString(PREF_SHUFFLE_MODE, mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
	}

	/**
	 * OFF uses defaultTintColor, while ONE_TRACK and ALL_TRACKS end up tinted with tintColor.
	 * ONE_TRACK also swaps in the repeat-one drawable.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			switch (mode) {
				case OFF:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(defaultTintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(defaultTintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service gets the mode first so a track ending right now follows it; then the local list,
	 * the indicator and the stored preference are updated.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) playlist.repeatMode = mode;

		updateRepeatIndicator(mode);

		// Remember the repeat state
		SharedPreferences state = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		if (state != null) {
			SharedPreferences.Editor editor = state.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
	}

	/**
	 * Yes and No share one listener, which tells them apart by its which argument. The cancel
	 * listener covers back and outside taps.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Audio163584.this);

		alertDialogBuilder.setMessage(message).setPositiveButton(R.string.yes, listener).setNegativeButton(R.string.no, listener).setOnCancelListener(cancelListener);

		AlertDialog alertDialog = alertDialogBuilder.create();

		alertDialog.show();

	}

	/**
	 * Shows pause only when the service plays this activity's list, so a service busy with another
	 * list shows play here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isPlayingPlaylist();

		// Views are looked up on first use, because the controls come from a ViewStub and may be
		// missing.
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (isPlaying) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (isPlaying) pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty and the mapped file exists
	 * on disk. CacheSyncTask calls it from its background thread.
	 */
	private boolean cachedFileExists(String uri) {
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * True for a non-null URI that differs from lastBadHtml. For example, with lastBadHtml null
	 * and URI a, it returns true; if the URI equals lastBadHtml, onPrepareDialog shows empty info
	 * instead of fetching.
	 */
	private boolean hasNewHtml(String html) {
		boolean result = html != null && !html.equals(this.lastBadHtml);

		return result;
	}

	/**
	 * First step of a ringtone request when settings can't be written. After a Yes, the system
	 * settings screen for this package opens with request code 50, and onActivityResult resumes
	 * with the storage step.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex) {
		this.pendingPermissionType = type;
		this.pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers"));
						// The pending type and row stay set across the settings screen, so
						// onActivityResult can continue with them.
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
					default:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancel);
	}

	// Hands the loaded playlist to the audio service, keeping the playing position if the service plays the same list
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// Hands the loaded list to the service. If the service is on a different list that doesn't
		// match the loaded one, the method returns early and the service keeps its own list.
		if (audioService != null && loadedPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();

			if (currentPlaylist != null) {
				Playlist.prepare();
				// When the service's list is not equal to the local one but matches the loaded
				// one, the loaded list's current index is moved to the track the service is on.
				if (!currentPlaylist.isEqualTo(playlist)) {
					if (!currentPlaylist.matches(loadedPlaylist)) {
						return;
					}
					// The service's index is tried first; it is kept only if it is valid in the
					// loaded list and points to the service's current item.
					int trackIndex = currentPlaylist.getCurrentIndex();
					// No current track, or track doesn't match; try to get from audioservice
					if (!loadedPlaylist.isValidIndex(trackIndex) || !AudioItem.isSameTrack(loadedPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						// Otherwise the current item is searched by object, then by URI. For
						// example, if the track moved from index 3 to 5 after a reload, indexOf
						// gives 5. -1 leaves the index unchanged.
						AudioItem track = audioService.getCurrentItem();

						if (track != null) {
							trackIndex = loadedPlaylist.indexOf(track);
							if (trackIndex == -1) trackIndex = loadedPlaylist.indexOf(track.uri);
						} else {
							trackIndex = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(trackIndex)) loadedPlaylist.setCurrentIndex(trackIndex);
				}
				// Copies the service's play state so rows and buttons show playing or paused
				// correctly.
				loadedPlaylist.playbackState = audioService.getState();
			}
			// Also reached when the service had no list, so a fresh service gets the loaded one.
			audioService.setPlaylist(loadedPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * One Toast is reused and its text replaced, so a quick series of messages shows only the
	 * latest one.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	private void applyColors(int color) {
		// -1 means no swatch color was given; the tint is then taken from the primary color of the
		// toolbar theme, and the previous tint stays if there is no such theme.
		if (color == -1) {
			int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

			if (toolbarThemeId != 0) {
				this.tintColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, toolbarThemeId));
			}
		} else {
			this.tintColor = color;
		}

		// defaultTintColor starts equal to tintColor and is replaced below by a color from the
		// toolbar theme when one is set. It is used for the inactive shuffle and repeat
		// indicators.
		this.defaultTintColor = this.tintColor;

		int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

		if (toolbarThemeId != 0) {
			this.defaultTintColor = ThemeUtils.getColorFromTheme(ThemeUtils.getTheme(this, toolbarThemeId), this.tintColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView track = (TextView) findViewById(R.id.track_title);
		if (track != null) {
			track.setTextColor(this.tintColor);
		}
		TextView current = (TextView) findViewById(R.id.time_current);
		if (current != null) {
			current.setTextColor(this.tintColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(defaultTintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(defaultTintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView total = (TextView) findViewById(R.id.time_total);
		if (total != null) {
			total.setTextColor(this.tintColor);
		}
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, index valid, not a live
	 * stream, and a phone present when the type is ringtone. Only when all pass is
	 * SetRingtoneService started with the item, folder and type.
	 */
	private void setRingtoneFor(int itemIndex, int ringtoneType) {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;

				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				}
				if (item != null) {
					// Live streams can't be set for any type, because there is no finite file to
					// use.
					if (item.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasPhone() && ringtoneType == RINGTONE_TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// Set ringtone in service
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Both time setters look up their view on first use and then keep it until onStop clears
	 * seekBar. The current-time view is kept for the life of the activity.
	 */
	private void setTotalTimeText(String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	/**
	 * Moves the local current index, then, when the adapter row and the service exist, hands over
	 * the list and sends a play intent with the position. Without a service, only the local index
	 * changes.
	 */
	private void playTrack(int position) {
		if (playlist != null) playlist.setCurrentIndex(position);
		// recyclerView is set in onCreate before any caller can reach here; the adapter exists
		// only after refreshList has run.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, position);

			startService(intent);

			// Dropping the cached title view makes the next updateSeekBar look it up again and
			// write the service's now-playing text, since it sets the title only when this field
			// is null.
			this.trackTitleView = null;

			// If no service is bound, the same play intent is also used to bind;
			// onServiceConnected then updates the seek bar.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a ringtone type to its label for messages; any value other than 1, 2 or 4 throws.
	 */
	private String getTypeName(int ringtoneType) {
		String result;

		switch (ringtoneType) {
			case RINGTONE_TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;

			case RINGTONE_TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;

			case RINGTONE_TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return result;
	}

	private void setTrackTitle(String title) {
		// statusText mirrors the shown title. It is saved across recreation and compared with the
		// no_track text when playback stops.
		this.statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) trackTitleView.setText(title);
	}

	/**
	 * Asks the manager to rebuild the playlist from the track resource arrays. A playlist carrying
	 * only name, source, modes and class is registered as the manager's current list first, then
	 * the EXPAND intent carries the array IDs, file name and save flag.
	 */
	private void expandPlaylist() {
		Intent playlistIntent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163584.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio163584_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

		builder.name = PLAYLIST_NAME;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = this.getClass().getName();
		// Registered before startService, so the manager finds the list when it handles the
		// intent.
		Audio163584_PlaylistManager.setCurrentPlaylist(builder.build());
		playlistIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILES_RES_ID", R.array.Audio163584_track_files);
		playlistIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio163584_track_titles);
		playlistIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio163584_track_descriptions);
		playlistIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio163584_track_types);
		playlistIntent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
		playlistIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);

		// Progress shows until PlaylistManagerReceiver gets EXPANDED or ERROR_EXPANDING, or until
		// onStop hides it.
		showRefreshProgress();

	}

	/**
	 * Binds the current playlist to the list view, restores the saved scroll position, may
	 * autoplay on startup, then starts a cache sync. The adapter is created once and later only
	 * gets a new playlist.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, // Playlist to use for adapter
						R.layout.audio_list_row_audio163584)); // Layout to use for rows
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// Reads the first visible row stored by savePosition; 0 when nothing was saved.
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);

				if (this.layoutManager != null) this.layoutManager.scrollToPosition(listIndex);
			}
			// Same autoplay rule as onServiceConnected. Whichever of the two first sees both a
			// playlist and a service applies it and clears startupRefresh.
			if (startupRefresh && playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean match = playlist.matches(servicePlaylist);

				if (audioService.isStopped() || (audioService.isPaused() && !match)) {
					playTrack(0);
				}
				startupRefresh = false;
			}
			syncCache();
		}
	}

	/**
	 * The stored name defaults to OFF. valueOf throws IllegalArgumentException for a name that is
	 * not a constant.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = null;

		SharedPreferences state = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (state != null) {
			String name = state.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());

			result = Playlist.RepeatMode.valueOf(name);
		}
		// Reached only when getSharedPreferences gave null: then the local list, the service, and
		// finally OFF are tried in that order.
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else if (audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				result = Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}

	/**
	 * Same scheme as getRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = null;

		SharedPreferences state = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (state != null) {
			String modeName = state.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());

			result = Playlist.ShuffleMode.valueOf(modeName);
		}

		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	/**
	 * Stores the first fully visible row, plus the local list's play state and current index, in
	 * the activity's preferences.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			// NO_POSITION (-1), as with an empty list, is saved as row 0.
			if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
			// Remember the list's vertical position
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, listIndex);
					// Save current player state and track index
					if (playlist != null) {
						editor.putString(PREF_CURRENT_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(PREF_CURRENT_TRACK_INDEX, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when both exist and the local list matches the service's list. Most control paths
	 * use this check to choose between acting on the service and acting only on local state.
	 */
	private boolean isPlayingPlaylist() {
		boolean result = false;

		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			result = playlist.matches(servicePlaylist);
		}

		return result;
	}

	/**
	 * Before Android M there is no per-app write-settings grant, so the answer is true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Counts as a phone unless TelephonyManager reports PHONE_TYPE_NONE; a missing
	 * TelephonyManager also counts as a phone.
	 */
	private boolean hasPhone() {
		boolean result = true;

		TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		if (telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			result = false;
		}
		return result;
	}

	/**
	 * Expands the refresh item's action view as a progress sign. Before the menu exists, the
	 * request is remembered instead.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			this.startProgressWhenReady = false;
		} else {
			this.startProgressWhenReady = true;
		}
	}

	private void hideRefreshProgress() {
		// Always disable the progress
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Also cancels a deferred start, so a menu created later doesn't show stale progress.
		this.startProgressWhenReady = false;
	}

	/**
	 * Looks the seek bar up on every call, then enables it only when the service plays this list.
	 * It sets the maximum to the duration, writes position and total time, and starts the progress
	 * runnable while playing.
	 */
	private void updateSeekBar() {
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					this.seekBar.setMax(audioService.getDuration());
					// The title is set only when no title view is cached. playTrack clears the
					// cache so a new track's text shows here.
					if (this.trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getPosition();

					if (currentPosition != -1) {
						this.seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						this.seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();

					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					// Starts the one-second update chain; progressUpdater keeps reposting itself
					// only while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				// User drags seek the service only while it still plays this list; the time label
				// follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) audioService.seekTo(progress);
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

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Registers the local list with the manager before sending SAVE, so the manager writes this
	 * list to the shared file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163584.PlaylistManager.action.SAVE", null, this,
				Audio163584_PlaylistManager.class);

		intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
		Audio163584_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as NO_POSITION (-1), are ignored.
		if (position >= 0) {
			// Play the selected track
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}

	}

	/**
	 * Every added entry uses the row position as its item ID, which onContextItemSelected reads
	 * back. An invalid position adds nothing.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only on devices with telephony, matching the check in
			// setRingtoneFor.
			if (this.ringtoneMenuEnabled && hasPhone())
				menu.add(CONTEXT_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			if (this.notificationMenuEnabled)
				menu.add(CONTEXT_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			if (this.alarmMenuEnabled)
				menu.add(CONTEXT_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			if (this.shareMenuEnabled)
				menu.add(CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			// CacheMenu adds the entries that depend on the item and the cache service.
			CacheMenu.addEntries(menu, position, item, cacheService);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio163584_activity_title);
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

	/**
	 * Uses the static checker shared by all instances.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Back from the system write-settings screen. If access is now granted and a request is
	 * pending, the storage-permission step continues with the same type and row; otherwise the
	 * request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
						handleStoragePermission(this.pendingPermissionType, this.pendingTrackIndex);
					}
				} else {
					this.pendingPermissionType = -1;
					this.pendingTrackIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Transport and mode buttons. Play always sends a play intent; previous and next go to the
	 * service only while it plays this list, and otherwise just move the local cursor.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();

			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

					// Resumes at the local current index, or 0 when there is no playlist.
					intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra(EXTRA_PLAYER_TYPE, 0);
					startService(intent);
					getEventName();
					this.getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

					startService(intent);
				} else if (playlist != null) {
					// Nothing plays this list, so only the local cursor moves and the rows are
					// redrawn to show the new current item.
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode newShuffleMode;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(newShuffleMode, getString(R.string.audio_shuffle_is_on));
				} else {
					newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(newShuffleMode, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each
				// step.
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
			}
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result;
		// The item ID is the row position set in onCreateContextMenu.
		int itemIndex = item.getItemId();
		AudioItem audioItem;
		Intent intent;

		// NO_POSITION goes to super unhandled. An unknown group also goes to super from the
		// default branch, which returns directly.
		if (itemIndex != RecyclerView.NO_POSITION) {
			switch (item.getGroupId()) {
				case CONTEXT_GROUP_RINGTONE:
					if (this.ringtoneMenuEnabled) {
						// Ringtone, notification and alarm share one flow: write-settings access
						// first, then storage permission, then setRingtoneFor.
						if (canWriteSettings()) {
							handleStoragePermission(PERMISSION_REQUEST_RINGTONE, itemIndex);
						} else {
							requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, itemIndex);
						}
					}
					break;
				case CONTEXT_GROUP_NOTIFICATION:
					if (this.notificationMenuEnabled) {
						if (canWriteSettings()) {
							handleStoragePermission(PERMISSION_REQUEST_NOTIFICATION, itemIndex);
						} else {
							requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, itemIndex);
						}
					}
					break;
				case CONTEXT_GROUP_ALARM:
					if (this.alarmMenuEnabled) {
						if (canWriteSettings()) {
							handleStoragePermission(PERMISSION_REQUEST_ALARM, itemIndex);
						} else {
							requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, itemIndex);
						}
					}
					break;
				case CONTEXT_GROUP_SHARE:
					if (this.shareMenuEnabled) {
						if (playlist != null) {
							audioItem = playlist.getItem(itemIndex);
							if (audioItem != null) {
								String text = describeTrack(audioItem);
								// An item with neither title nor URI falls back to sharing the app
								// name.
								if (text.length() == 0) {
									text = getString(R.string.listening_to, AppNames.getName(this, this.colorThemeId));
								}
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								intent = null;
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							intent = null;
						}
						if (intent != null) {
							this.startActivity(intent);
						}
					}
					break;
				// Only records the track and shows the progress dialog. onPrepareDialog starts the
				// actual fetch.
				case CONTEXT_GROUP_TRACK_INFO:
					if (this.playlist != null) {
						audioItem = this.playlist.getItem(itemIndex);

						if (audioItem != null) {
							audioItem.source.isLive();
							pendingTrack = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				case CONTEXT_GROUP_DOWNLOAD_AND_PLAY:
					if (playlist != null) {
						audioItem = playlist.getItem(itemIndex);

						if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
							// With the cache service bound it is called directly. Otherwise an
							// intent starts the service with the URI and the autoplay flag set to
							// true.
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true);
							} else {
								intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
								intent.putExtra(EXTRA_AUTOPLAY, true);
								startService(intent);
							}
							getEventName();
							this.getActivityTitleForAnalytics();
						}
					}
					break;
				// Same as download-and-play, with autoplay false in both the direct call and the
				// intent.
				case CONTEXT_GROUP_DOWNLOAD:
					if (playlist != null) {
						audioItem = playlist.getItem(itemIndex);

						if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, false);
							} else {
								intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
								intent.putExtra(EXTRA_AUTOPLAY, false);
								startService(intent);
							}
						}
					}
					break;
				// Cancelling needs a bound cache service; without one nothing happens.
				case CONTEXT_GROUP_CANCEL_DOWNLOAD:
					if (playlist != null && cacheService != null) {
						audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case CONTEXT_GROUP_PLAY:
					playTrack(itemIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case CONTEXT_GROUP_PLAY_MENU:
					playTrack(itemIndex);
					getEventName();
					this.getActivityTitleForAnalytics();
					break;
				// Pause and stop act only when the row is the current track of the list the
				// service is playing, so a menu on another row does nothing.
				case CONTEXT_GROUP_PAUSE:
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case CONTEXT_GROUP_STOP:
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				// For the playing track, playback seeks to 0 and the cached resume position is
				// reset; for any other row, only the cached position is reset. Rows are redrawn
				// when something changed.
				case CONTEXT_GROUP_RESTART:
					if (audioService != null && playlist != null) {
						boolean refresh;

						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (cacheService != null) cacheService.setPosition(playlist.getUri(itemIndex), 0);
							refresh = true;
						} else if (cacheService != null) {
							cacheService.setPosition(playlist.getUri(itemIndex), 0);
							refresh = true;
						} else {
							refresh = false;
						}
						if (refresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletes the cached file, directly when bound or through a DELETE intent
				// otherwise.
				case CONTEXT_GROUP_DELETE:
					if (playlist != null) {
						audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteFile(audioItem.uri);
							} else {
								intent = new Intent(ACTION_CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			result = true;
		} else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	/**
	 * Order matters: controls and the recycler view are set up before state is restored and the
	 * playlist is loaded, because refreshList and playTrack use recyclerView.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio163584_activity_title);
		// The controls layout is inflated into the stub. NO_ID keeps the inflated layout's own
		// root ID.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();

			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (this.playButton == null) this.playButton = (ImageButton) findViewById(R.id.play);
		if (this.playButton != null) playButton.setOnClickListener(this);
		if (this.pauseButton == null) this.pauseButton = (ImageButton) findViewById(R.id.pause);
		if (this.pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

		if (prevButton != null) prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);

		if (nextButton != null) nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) repeatButton.setOnClickListener(this);
		// Assumes the layout has a recycler view; it is used below without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Only the first create picks a default theme ID.
		if (this.colorThemeId == -1)
			this.colorThemeId = AppNames.getDefaultId(this);
		boolean tryingBackupDownload = false;
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean(INSTANCE_SHOWING_TRACK_INFO);
			this.lastBadHtml = savedInstanceState.getString(INSTANCE_LAST_BAD_TRACK_INFO_HTML);
			this.pendingTrack = savedInstanceState.getParcelable(INSTANCE_GETTING_TRACK_INFO);
			// True when a track-info fetch was pending or its dialog was showing before
			// recreation. It turns the playlist load below into a maximum age of 0.
			tryingBackupDownload = this.pendingTrack != null ? true : this.showingTrackInfo;

			this.trackInfoTitle = savedInstanceState.getString(INSTANCE_TRACK_INFO_HEADING_TITLE);
			this.trackInfoAlbum = savedInstanceState.getString(INSTANCE_TRACK_INFO_HEADING_ALBUM);
			this.trackInfoArtist = savedInstanceState.getString(INSTANCE_TRACK_INFO_HEADING_ARTIST);
			this.trackInfoYear = savedInstanceState.getString(INSTANCE_TRACK_INFO_HEADING_YEAR);
			this.trackInfoShoutcast = savedInstanceState.getString(INSTANCE_TRACK_INFO_SHOUTCAST);
			this.trackInfoDescription = savedInstanceState.getString(INSTANCE_TRACK_INFO_DESCRIPTION);
			this.trackInfoScrollY = savedInstanceState.getInt(INSTANCE_TRACK_INFO_SCROLL_Y, 0);
			// A restored title is written back at once so the controls show the previous text.
			this.statusText = savedInstanceState.getString(INSTANCE_STATUS_TEXT);
			if (this.statusText != null) setTrackTitle(this.statusText);
			this.startProgressWhenReady = savedInstanceState.getBoolean(INSTANCE_PROGRESS_WHEN_READY);
			this.needRefreshAction = savedInstanceState.getBoolean(INSTANCE_DOWNLOADING7);
			this.playlistExpandable = savedInstanceState.getBoolean(INSTANCE_PLAYLIST_IS_EXPANDABLE);
		}
		// A recreated activity, as after rotation, never autoplays.
		this.startupRefresh = savedInstanceState == null;

		// If the manager isn't busy, the list is loaded or built now; otherwise its pending
		// broadcast will deliver it.
		if (!Audio163584_PlaylistManager.isLoading(this)) {
			// Try to load playlist from file; if file load requested and failed, it will be downloaded
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio163584_track_types, R.array.Audio163584_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// For example, a normal start loads with ONE_DAY_MILLIS, while a recreation with
				// the track-info dialog open loads with 0.
				loadPlaylist(!this.showingTrackInfo && !tryingBackupDownload ? ONE_DAY_MILLIS : 0);
			} else {
				// Not expandable, so just set the playlist from the resources
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

				// Lists that need no expanding are built directly from the four resource arrays
				// and shown at once.
				builder.name = PLAYLIST_NAME;
				builder = builder.withResources(this, R.array.Audio163584_track_files, R.array.Audio163584_track_titles, R.array.Audio163584_track_descriptions,
						R.array.Audio163584_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = this.getClass().getName();
				this.playlist = builder.build();
				refreshList();
			}
		} else {
			// While the manager is busy, a fresh create still works out whether the refresh item
			// is needed; a restored create already has the flag from the Bundle.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio163584_track_types, R.array.Audio163584_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			// A running expand gets a progress sign now; hiding it is left to the EXPANDED or
			// error broadcast.
			if (Audio163584_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		// Volume keys then control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.attach(this, adView);
		WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = window.getDefaultDisplay();
		if (display != null) this.lastRotation = display.getRotation();
		// Theme tint for now; onToolbarSwatchReady may later call applyColors with a swatch color.
		this.applyColors(-1);
	}

	/**
	 * Builds the two managed dialogs. The info dialog's content view is kept in trackInfoView for
	 * onPrepareDialog and onSaveInstanceState to use.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		DialogInterface.OnClickListener clickListener;
		DialogInterface.OnCancelListener cancelListener;

		switch (id) {
			case DIALOG_TRACK_INFO:
				// Inflated without a parent because the dialog owns the view.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				// OK and cancel both clear showingTrackInfo, so a later recreation won't reopen
				// the dialog.
				clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				};
				cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				};
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

				// set title
				alertDialogBuilder.setTitle(null);
				// set dialog message
				alertDialogBuilder.setView(trackInfoView);
				alertDialogBuilder.setPositiveButton(android.R.string.ok, clickListener).setOnCancelListener(cancelListener);
				result = alertDialogBuilder.create();
				break;
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog dialog = new ProgressDialog(this);
				result = dialog;
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the running loader and removes the dialog,
				// so it is rebuilt fresh next time.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoLoader != null) {
							trackInfoLoader.cancel(true);
							trackInfoLoader = null;
							pendingTrack = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
			}
			break;
			default:
				result = super.onCreateDialog(id);
				break;
		}
		return result;
	}

	/**
	 * The refresh item stays only when needRefreshAction is set. A progress request that arrived
	 * before the menu existed is replayed here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (this.shareActionEnabled) {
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
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			// refreshMenuItem was just assigned, so showRefreshProgress now expands the item and
			// clears the deferred flag.
			if (startProgressWhenReady) showRefreshProgress();
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The loader is cancelled so its callback doesn't reach a destroyed activity.
		if (this.trackInfoLoader != null) {
			this.trackInfoLoader.cancel(true);
			this.trackInfoLoader = null;
		}
		this.pendingTrack = null;
		this.audioService = null;
	}

	/**
	 * Share, refresh, stop and the mode submenu items. Result stays false for the shuffle items,
	 * so super.onOptionsItemSelected also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
			// Share text prefers the service's now-playing text plus the current URI. It falls
			// back to the local current track, and then to the app name.
			case R.id.share:
				String text = "";

				if (audioService != null && audioService.hasTrack()) {
					AudioItem audioItem;
					String nowPlaying = audioService.getNowPlayingText();

					// The no_track text counts as no title.
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlaying);
					}
					audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasUri()) {
						if (text.length() > 0) text += " ";
						text += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Only used when the service has no track; describeTrack returns empty text
					// for a null item.
					text = describeTrack(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppNames.getName(this, this.colorThemeId));
				}

				Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);

				sendIntent.setType("text/plain");
				sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);

				result = true;
				break;

			case R.id.refresh:
				// The scroll position is saved first so refreshList can restore it once the
				// expanded list arrives.
				savePosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

					startService(intent);
				}
				result = true;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
			}

			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			}

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
		}

		if (!result) result = super.onOptionsItemSelected(item);

		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();

		savePosition();

		retainingInstance = false;
	}

	/**
	 * Called before each managed dialog is shown. The info dialog is filled from the stored
	 * fields. The progress dialog starts the right metadata fetch for pendingTrack: HTML for live
	 * streams, the asset path for assets, or the URI for other files.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Fields are applied only while showingTrackInfo is set; each empty field hides its
		// heading, divider and text.
		if (id == DIALOG_TRACK_INFO) {
			if (this.showingTrackInfo) {
				if (this.trackInfoView != null) {
					TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);

					if (titleTextView != null) {
						// An empty title shows the track_has_no_title text instead of a blank
						// line.
						if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
							titleTextView.setText(this.trackInfoTitle);
						} else {
							titleTextView.setText(getString(R.string.track_has_no_title));
						}
					}
					View artistHeadingTextView = this.trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

					if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
						if (artistHeadingTextView != null) artistHeadingTextView.setVisibility(View.VISIBLE);
						if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
						if (artistTextView != null) {
							artistTextView.setText(this.trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingTextView != null) artistHeadingTextView.setVisibility(View.GONE);
						if (artistLineView != null) artistLineView.setVisibility(View.GONE);
						if (artistTextView != null) artistTextView.setVisibility(View.GONE);
					}
					View albumHeadingTextView = this.trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);

					if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
						if (albumHeadingTextView != null) albumHeadingTextView.setVisibility(View.VISIBLE);
						if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
						if (albumTextView != null) {
							albumTextView.setText(this.trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingTextView != null) albumHeadingTextView.setVisibility(View.GONE);
						if (albumLineView != null) albumLineView.setVisibility(View.GONE);
						if (albumTextView != null) albumTextView.setVisibility(View.GONE);
					}
					View yearHeadingTextView = this.trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);

					if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
						if (yearHeadingTextView != null) yearHeadingTextView.setVisibility(View.VISIBLE);
						if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
						if (yearTextView != null) {
							yearTextView.setText(this.trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingTextView != null) yearHeadingTextView.setVisibility(View.GONE);
						if (yearLineView != null) yearLineView.setVisibility(View.GONE);
						if (yearTextView != null) yearTextView.setVisibility(View.GONE);
					}
					View shoutcastHeadingTextView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

					if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingTextView != null) shoutcastHeadingTextView.setVisibility(View.VISIBLE);
						if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(this.trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeadingTextView != null) shoutcastHeadingTextView.setVisibility(View.GONE);
						if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
						if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
					}
					View descriptionHeadingTextView = this.trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);

					if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
						if (descriptionHeadingTextView != null) descriptionHeadingTextView.setVisibility(View.VISIBLE);
						if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
						if (descriptionTextView != null) {
							descriptionTextView.setText(this.trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so scrollTo runs after layout, when the text's height is
								// known; a scroll before layout could land short.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeadingTextView != null) descriptionHeadingTextView.setVisibility(View.GONE);
						if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
						if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// pendingTrack is restored from the Bundle after recreation, so a fetch restarts here
			// if the dialog is rebuilt.
			final AudioItem audioItem = this.pendingTrack;

			if (audioItem != null) {
				if (audioItem.source.isLive()) {
					// A live stream whose URI equals lastBadHtml skips the fetch and shows the
					// dialog with empty metadata.
					if (hasNewHtml(audioItem.uri)) {
						this.pendingTrack = audioItem;
						HtmlMetadataTask loader = new HtmlMetadataTask(new TrackHttpInfoCallback(this, audioItem));

						this.trackInfoLoader = loader;
						loader.execute(audioItem.uri);
					} else {
						// Empty metadata gives a dialog with the title and description only.
						displayTrackInfo(audioItem, LoadedTrack.empty());
					}
				} else {
					this.pendingTrack = audioItem;
					TrackInfoListener callbacks = new TrackAssetInfoCallback(this, audioItem);

					// Assets are opened through AssetManager; everything else goes to
					// FileMetadataTask with its URI.
					if (audioItem.isAsset()) {
						AssetMetadataTask loader = new AssetMetadataTask(callbacks);

						trackInfoLoader = loader;
						try {
							String assetPath = audioItem.uri;
							String folder = playlist != null ? playlist.folder : null;

							// The playlist folder prefixes the asset name; for example, folder
							// audio and URI a.mp3 open audio/a.mp3. An empty or null folder leaves
							// the name as is.
							if (folder != null && !"".equals(folder)) assetPath = folder + "/" + assetPath;
							AssetFileDescriptor fd = getAssets().openFd(assetPath);
							loader.execute(fd);
						} catch (IOException ioe) {
							// On a failed open, the title and description are shown through the
							// handler instead of the loader callbacks.
							ioe.printStackTrace();
							this.trackInfoLoader = null;
							this.pendingTrack = null;
							if (this.handler != null) {
								this.handler.post(new TrackAssetErrorCallback(this, audioItem));
							}
						}
					} else {
						FileMetadataTask loader = new FileMetadataTask(callbacks);

						trackInfoLoader = loader;
						loader.execute(audioItem.uri);
					}
				}
			} else if (this.handler != null) {
				// With no pending track, a callback posted to the handler handles the empty case.
				this.handler.post(new TrackNoItemCallback(this));
			}
		}
	}

	/**
	 * Checks the submenu items that match the stored modes each time the menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Select shuffle setting
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);

		if (shuffleMode != null) {
			SubMenu shuffleModeSubMenu = shuffleMode.getSubMenu();

			if (shuffleModeSubMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();

				// Any mode other than SEQUENTIAL checks the shuffle-on item.
				MenuItem selected = shuffleModeSubMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				if (selected != null) selected.setChecked(true);
			}
		}

		// Select repeat setting
		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);

		if (repeatMode != null) {
			SubMenu repeatModeSubMenu = repeatMode.getSubMenu();

			if (repeatModeSubMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;

				switch (mode) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}

				MenuItem repeatModeItem = repeatModeSubMenu.findItem(itemId);

				if (repeatModeItem != null) repeatModeItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			// Each code is a PERMISSION_REQUEST value passed to requestPermissions. A grant runs
			// setRingtoneFor for the stored row; a denial or an empty result array does nothing.
			case PERMISSION_REQUEST_RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFor(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
				}
				break;

			case PERMISSION_REQUEST_NOTIFICATION:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFor(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
				}
				break;

			case PERMISSION_REQUEST_ALARM:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFor(pendingTrackIndex, RINGTONE_TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is always cleared, including for codes passed to super.
		this.pendingPermissionType = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * On return to the activity, an expandable list is resynced with the manager: an EXPANDED
	 * status starts a new expand, and a SAVED status reloads the file with a one-day maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio163584_PlaylistManager.getStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				this.loadPlaylist(ONE_DAY_MILLIS);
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
		// Flag that we will retain data
		this.retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves dialog state and restore flags. The scroll position is read from the view only while
	 * the info dialog is showing; otherwise onCreate reads the default 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only stored when a fetch is pending, so onCreate reads null otherwise.
		if (pendingTrack != null) outState.putParcelable(INSTANCE_GETTING_TRACK_INFO, pendingTrack);
		outState.putString(INSTANCE_LAST_BAD_TRACK_INFO_HTML, lastBadHtml);

		outState.putBoolean(INSTANCE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (this.showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(INSTANCE_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
			}
		}
		outState.putString(INSTANCE_TRACK_INFO_HEADING_TITLE, this.trackInfoTitle);
		outState.putString(INSTANCE_TRACK_INFO_HEADING_ALBUM, this.trackInfoAlbum);
		outState.putString(INSTANCE_TRACK_INFO_HEADING_ARTIST, this.trackInfoArtist);
		outState.putString(INSTANCE_TRACK_INFO_HEADING_YEAR, this.trackInfoYear);
		outState.putString(INSTANCE_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
		outState.putString(INSTANCE_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
		outState.putBoolean(INSTANCE_PROGRESS_WHEN_READY, this.startProgressWhenReady);
		outState.putBoolean(INSTANCE_DOWNLOADING7, this.needRefreshAction);
		outState.putBoolean(INSTANCE_PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
		outState.putString(INSTANCE_STATUS_TEXT, this.statusText);
	}

	/**
	 * Binds both services and registers the four receivers. Each receiver is registered only when
	 * its field is null, which matches onStop unregistering and clearing it.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Read from the podcast preferences on each start.
		this.playerType = PodcastPreferences.getDefaultPlayMode(this);
		// The START intent with player type 0 is used only to bind; BIND_AUTO_CREATE creates the
		// service if it isn't running.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.audio.action.START", null, this, AudioService.class);

			serviceIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			// Holds the result of bindService, so a failed bind is not unbound in onStop.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Listen for player state changes
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);

			filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			filter.addAction(BROADCAST_POSITION_CHANGED);
			filter.addAction(BROADCAST_TRACK_CHANGED);
			filter.addAction(BROADCAST_ERROR);
			// Every filter adds the default category to go with its actions.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.registerReceiver(this.audioServiceReceiver, filter);
			}
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.broadcast.LOADED");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			this.registerReceiver(this.audioCacheServiceReceiver, filter);
		}
		// Listen for ringtone results
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(BROADCAST_RINGTONE_SET);

			filter.addAction(BROADCAST_RINGTONE_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.registerReceiver(this.ringtoneReceiver, filter);
			}
		}
		// Listen for playlist changes, so we can update the list if it changes.
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);

			filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
			filter.addAction(BROADCAST_PLAYLIST_SAVED);
			filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
			filter.addAction(BROADCAST_PLAYLIST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.registerReceiver(this.playlistReceiver, filter);
			}
		}

		// Refreshes the seek bar with whatever service reference is already held; a new bind
		// updates it again from onServiceConnected.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		// Saves an expandable list unless a save is already running. Then it cancels the sync
		// task, unbinds both services, unregisters every receiver, and drops cached views so the
		// next start finds them again.
		super.onStop();
		// Save the playlist if we'll be destroying it
		if (this.playlistExpandable && !Audio163584_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		// Cancelled so it doesn't run on after the services are unbound; its onPostExecute then
		// doesn't start a follow-up pass.
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		// A completed or still pending bind is unbound. serviceBinding is cleared together with
		// serviceBound, so the next onStart can bind again.
		if (this.serviceBound || this.serviceBinding) {
			unbindService(playerConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		// Only a successful cache bind is unbound.
		if (this.cacheServiceBound) {
			unbindService(cacheConnection);
			this.cacheServiceBound = false;
		}
		if (this.audioServiceReceiver != null) {
			this.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.audioCacheServiceReceiver != null) {
			this.unregisterReceiver(this.audioCacheServiceReceiver);
			this.audioCacheServiceReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		// Cleared so updateSeekBar and the title setters look the views up again after a restart.
		this.trackTitleView = null;
		this.seekBar = null;
		this.hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor) {
		// A primary color of -1 means none, leaving the controls' background as it is.
		if (primaryColor != -1) {
			this.toolbarColor = primaryColor;
			// If the music controls are inflated, set their color
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			// Set background color
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}
		// The dark swatch color becomes the control tint; -1 falls back to the toolbar theme
		// inside applyColors.
		applyColors(primaryDarkColor);
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Starts a cache sync pass. While one runs, no second one starts: one more follows when it ends.
	 */
	void syncCache() {
		if (this.cacheSyncTask != null) {
			// Requests that arrive during a run collapse into one extra pass. For example, three
			// calls during a run give exactly one follow-up task.
			this.cacheSyncPending = true;
		} else if (this.cacheService != null) {
			this.cacheSyncTask = new CacheSyncTask();
			this.cacheSyncTask.activity = this;
			this.cacheSyncTask.execute();
		}
	}

	/**
	 * Reconciles cache entries with files on disk and with what the service is playing. A true
	 * result means some entry changed, and the list is redrawn.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio163584 activity;

		/**
		 * Runs off the UI thread and reads the activity's playlist, service and cache service
		 * fields directly. The service reference is read once at the start.
		 */
		@Override
		protected final Object doInBackground(Object[] ignored) {
			boolean result = false;
			Playlist playlist = this.activity.playlist;
			AudioService service = this.activity.audioService;

			// Nothing runs without both a playlist and a bound cache service; the result is then
			// false.
			if (playlist != null && this.activity.cacheService != null) {
				boolean cachingEnabled = CachePreferences.isCacheEnabled();
				boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();

				// With a service, play states are reconciled as well; without one, only the cached
				// flags are checked.
				if (service != null) {
					boolean playlistPlaying = playlist.matches(service.getPlaylist());
					// When the service plays another list, the items are compared with
					// AudioItem.empty() instead of the service's current item.
					AudioItem currentItem = playlistPlaying ? service.getCurrentItem() : AudioItem.empty();
					int itemCount = playlist.size();

					for (int i = 0; i < itemCount; i++) {
						if (isCancelled()) break;
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							// isCurrentItem is true only for the item the service reports as
							// current.
							boolean isCurrentItem = item.isSameTrack(currentItem);

							if (this.activity.cacheService.contains(uri)) {
								CacheItem cached = this.activity.cacheService.getItem(uri);

								// The cached flag is cleared unless caching is enabled and the
								// file is still on disk. With caching off, every cached flag
								// seen here is reset.
								if (cached.cached && !(cachingEnabled && this.activity.cachedFileExists(uri))) {
									this.activity.cacheService.setCached(uri, false);
									result = true;
								}
								// Download state read before any change made in this pass.
								CacheItem.CacheState state = cached.state;

								// With auto-download on, queued items are started unless they are
								// live or not downloadable.
								if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.source.isLive()) {
										this.activity.cacheService.download(item.uri, false, false);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// A row still marked playing or streaming that is no longer
									// the service's current track is reset to STOPPED.
									if (!playlistPlaying || !isCurrentItem) {
										this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}
							// The current track's state follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. A stopped service leaves it as
							// is. Each pass while playing reports a change, so the rows redraw.
							if (playlistPlaying && isCurrentItem) {
								if (service.isPlaying()) {
									if (service.isStreaming()) {
										this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										result = true;
									} else {
										this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										result = true;
									}
								} else if (service.isPaused()) {
									this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// Same cached-flag check as in the first branch, without the play states.
					int itemCount = playlist.size();

					for (int i = 0; i < itemCount; i++) {
						if (isCancelled()) break;
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;

							if (this.activity.cacheService.contains(uri) && this.activity.cacheService.getItem(uri).cached
									&& !(cachingEnabled && this.activity.cachedFileExists(uri))) {
								this.activity.cacheService.setCached(uri, false);
								result = true;
							}
						}

					}
				}
			}
			// Boxed because the raw AsyncTask passes results as Object.
			return new Boolean(result);
		}

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final void onPostExecute(Object resultObject) {
			// The task field is cleared before the follow-up call, because syncCache starts a new
			// task only while the field is null.
			this.activity.cacheSyncTask = null;
			if (this.activity.cacheSyncPending) {
				this.activity.cacheSyncPending = false;
				this.activity.syncCache();
			}
			Boolean resultBoolean = (Boolean) resultObject;

			// Rows are redrawn only after a pass that changed something.
			if (!isCancelled() && resultBoolean.booleanValue() && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Reacts to AudioService broadcasts only while the service plays this activity's list;
	 * broadcasts about another list are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlayingPlaylist()) {
				// A state change also starts a cache sync, so the row states follow playback.
				if (BROADCAST_STATE_CHANGED.equals(action)) {
					syncCache();
					String stateName = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.STATE");
					intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

					// valueOf throws for a missing or unknown state name.
					switch (AudioService.PlaybackState.valueOf(stateName)) {
						// Preparing shows the pause button and resets the seek bar and time to
						// zero while the new track loads.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// Stopping blanks the title, unless the title already shows the
							// no_track text.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						// On pause the blink timer stops, and the last visibility it set stays.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkTimer != null) {
								blinkTimer.stop();
							}
							break;
						default:
							break;
					}

					// Redraws the rows after every state change so the playing marker follows.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if (BROADCAST_POSITION_CHANGED.equals(action)) {
					int seekPosition;

					// The position extra defaults to 0 when missing; the update needs a seek bar
					// already looked up.
					if (seekBar != null) {
						seekPosition = intent.getIntExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}

				} else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.NOW_PLAYING_TEXT");

					// Empty text shows no_track. For example, if the service is stopped and the
					// title isn't no_track, incoming text is replaced by an empty title, as in the
					// Stopped case above.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else if (audioService != null) {
						if (audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
					setTrackTitle(nowPlayingText);
				} else if (BROADCAST_ERROR.equals(action)) {
					String errorMessage = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.ERROR_MESSAGE");

					// A null message leaves the current title in place.
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Starts a cache sync when the cache index has loaded, so rows reflect cached files.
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

			if (!BROADCAST_RINGTONE_SET.equals(action)) {
				BROADCAST_RINGTONE_ERROR.equals(action);
			}
		}
	}

	/**
	 * Applies the playlist manager's results. LOADED and EXPANDED both adopt the manager's current
	 * list with the stored modes; NOT_LOADED falls back to an expand, and an expand error only
	 * hides the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
				// Worked out before the playlist field is replaced, so it compares the service's
				// list with the previous local one.
				boolean needToSetAudioService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager keeps the result as its current playlist; a null result leaves
				// everything unchanged.
				Playlist loadedPlaylist = Audio163584_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Service sync runs before refreshList, so the adapter shows the current index
					// that syncServicePlaylist copied from the service.
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Writes the loaded list back through the manager, with the stored modes now
					// applied.
					savePlaylist();
					if (needToSetAudioService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					// Seek bar and blink state are brought up to date for the new list; a paused
					// service stops the blink.
					updateSeekBar();
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.stop();
						}
					}
				}
			} else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
				// A failed load is followed by building the list from the resources.
				expandPlaylist();
			} else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
				// Set the playlist on the audio service if it matches the service's playlist
				boolean needToSetAudioService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				// Unlike LOADED, no savePlaylist call is made here; the EXPAND intent carried the
				// SAVE_AFTER_EXPANDING extra.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio163584_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (needToSetAudioService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Progress is hidden whether or not a list arrived.
				hideRefreshProgress();
			} else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
				String stringStatus = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.STATUS");

				if (stringStatus != null) {
					// valueOf throws for a status name that is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);

					// Only ERROR_EXPANDING needs handling, since only an expand shows the progress
					// sign.
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}
}
