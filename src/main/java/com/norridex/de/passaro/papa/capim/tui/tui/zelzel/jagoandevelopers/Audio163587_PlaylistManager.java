/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action and reporting each outcome as a broadcast. The playlist being
 * worked on lives in a static field shared with the rest of the package: a load or expand replaces
 * it only on success, and a save writes whatever it holds. Each status change is also committed to
 * private shared preferences, so other components can poll progress through the static readStatus
 * helpers. A cancel intent is handled in onStartCommand on the main thread by flagging the
 * worker's current store and expander, which is why those fields are volatile.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio163587_PlaylistManager extends IntentService {
	public Audio163587_PlaylistManager() {
		super("Audio163587_PlaylistManager");
	}

	// The manager is working on this playlist
	private static Playlist currentPlaylist = null;
	
	/**
	 * Mirrors the value last passed to setStatus; broadcastError and handleActionLoaded put its
	 * name into their broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent and never reset, so once set it also turns later load and expand
	 * requests on this service instance into cancellations.
	 */
	private volatile boolean cancelRequested;
	/**
	 * The store and expander of the running request are kept in fields so onStartCommand and
	 * onDestroy can reach them from the main thread.
	 */
	private volatile Playlist.PlaylistStore storage;
	private volatile Playlist.PlaylistExpander expander;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist (Playlist pl) {
		currentPlaylist = pl;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancellation has to happen here, before the intent is queued, because onHandleIntent
			// would only see it after the running request had finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (storage != null)
					storage.state = Playlist.PlaylistStore.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}

		// Still queues the intent, including a cancel, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// The store is marked cancelled only when the status is not SAVING, leaving a save in
		// progress to run to completion.
		if ((status != PlaylistStatus.SAVING) && (storage != null) && (storage.isPending() || storage.isRunning()))
			storage.state = Playlist.PlaylistStore.LoadState.CANCELLED;
		
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus (PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means one day (86,400,000 ms); zero or a negative value turns
				// off the age check in loadPlaylist.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				Playlist pl = null;
				if ((filename != null) && !"".equals(filename)) {
					pl = loadPlaylist (filename, maxAge);
					// Any of the three cancel signals sends the result to CANCELLED_LOADING, even
					// if a playlist was read.
					if (!cancelRequested && ((storage == null) || !storage.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
						handleActionLoaded (pl, filename);
					} else {
						setStatus (PlaylistStatus.CANCELLED_LOADING);
						broadcastError (filename, null);						
					}
				} else {
					setStatus (PlaylistStatus.ERROR_LOADING);
					broadcastError (filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus (PlaylistStatus.EXPANDING);
				Playlist pl = null;
				// Read once into a local so a change to the static field during expansion does not
				// affect this request.
				final Playlist loPl = currentPlaylist;
				if (loPl != null) {
					// loPl -> pl
					
					final String oldPlaylistId = loPl.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null one passes this test and is then
					// rejected by savePlaylist with ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false));
					
					if (cancelRequested) {
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, loPl.id);
						return;
					} else {
						final Resources res = getResources();
						if (loPl != null && res != null) {
							expander = new Playlist.PlaylistExpander (loPl.id, loPl.name);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// Carries the old playlist's current track, shuffle, repeat and
								// position into the expanded one.
								expander.currentTrack = loPl.currentTrack;
								expander.shuffle = loPl.shuffle;
								expander.repeat = loPl.repeat;
								expander.position = loPl.position;
								pl = expander.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					
					// Checked first, so a cancel that arrives during expansion wins over a
					// playlist that was built.
					if ((expander != null) && expander.isCancelled()) {
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, oldPlaylistId);						
					} else if (pl != null) {
						setStatus (PlaylistStatus.EXPANDED);
						handleActionExpanded (pl);
						// The save runs after the EXPANDED broadcast, so listeners learn of the
						// new playlist before it is written.
						if (saveAfterExpanding)
							savePlaylist (pl, filename);
					} else {
						setStatus (PlaylistStatus.ERROR_EXPANDING);
						broadcastError (null, oldPlaylistId);
					}
				} else {
					setStatus (PlaylistStatus.ERROR_EXPANDING);
					broadcastError (null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus (PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the shared playlist holds; a null playlist ends in ERROR_SAVING.
				savePlaylist (currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing. onStartCommand handles the cancellation of long-running tasks
			}
		}
	}

	private Playlist loadPlaylist (String filename, long maxAge /* In milliseconds */) {
		Playlist pl = null;
		storage = new Playlist.PlaylistStore();
		if (storage != null) try {
			// Taken before load, so the age is measured from when loading began.
			final long now = System.currentTimeMillis();
			storage.load(this, filename);
			// A cancelled or failed load leaves the status at LOADING and returns null.
			if (!storage.isCancelled() && !storage.isFailed()) {
				final long age = now - storage.timestamp;
				// With the default one day, a file stamped 2 hours earlier has age 7,200,000 and
				// is FRESH; a timestamp later than now gives a negative age and STALE. A stale
				// file returns null, which handleActionLoaded reports as PLAYLIST_NOT_LOADED with
				// status STALE.
				if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
					pl = storage.readPlaylist(this);
					setStatus (PlaylistStatus.FRESH);					
				} else
					setStatus (PlaylistStatus.STALE);
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is caught before its superclass IOException, so a missing file
			// is reported as NOT_FOUND rather than ERROR_LOADING.
			setStatus (PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus (PlaylistStatus.ERROR_LOADING);
		}
		return pl;
	}

	/**
	 * Every path that misses the success return falls through to the ERROR_SAVING broadcast at the
	 * end.
	 */
	private void savePlaylist (Playlist pl, String filename) {
		if ((pl != null) && (filename != null) && !"".equals(filename)) {
			setStatus (PlaylistStatus.SAVING);
			// Replacing storage means a later cancel or onDestroy targets this save store, not an
			// earlier load store.
			storage = new Playlist.PlaylistStore (pl);
			if (storage != null) {
				try {
					storage.save (this, filename);
					setStatus (PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra (EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
					return;						
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} 
		setStatus (PlaylistStatus.ERROR_SAVING);
		broadcastError (filename, null);
	}
	
	private void handleActionLoaded (Playlist pl, String filename) {
		if (pl != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The shared playlist is replaced only when a load succeeds.
			currentPlaylist = pl;
			broadcastIntent.putExtra (EXTRA_FILENAME, filename);
			sendBroadcast(broadcastIntent);
		} else {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The status name tells receivers why nothing was loaded, for example NOT_FOUND or
			// STALE.
			broadcastIntent.putExtra (EXTRA_STATUS, status.name());
			broadcastIntent.putExtra (EXTRA_FILENAME, filename);
			sendBroadcast(broadcastIntent);
		}
	}
	
	private void handleActionExpanded (Playlist pl) {
		if (pl != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = pl;
			broadcastIntent.putExtra (EXTRA_PLAYLIST_ID, pl.id);
			sendBroadcast(broadcastIntent);
		}
	}
	
	/**
	 * Filename and playlist id are added only when non-null, so receivers must treat both as
	 * optional.
	 */
	private void broadcastError (String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra (EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra (EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra (EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Stores the status under STATUS in a private preferences file named after the app; commit
	 * writes synchronously, which blocks only the worker thread that calls this.
	 */
	private void setStatus (PlaylistStatus s) {
		status = s;
		SharedPreferences prefs;
		SharedPreferences.Editor editor;
		prefs = getSharedPreferences(APPNAME + ".PlaylistManager", ContextWrapper.MODE_PRIVATE);
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", s.name());
				editor.commit();
			}
		}		
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus (ContextWrapper context) {
		SharedPreferences prefs;
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		prefs = context.getSharedPreferences(APPNAME + ".PlaylistManager", ContextWrapper.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS"))
				s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}
	
	static boolean isLoadingOrExpanding (ContextWrapper context) {
		PlaylistStatus s = readStatus (context);
		return ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding (ContextWrapper context) {
		PlaylistStatus s = readStatus (context);
		return (s == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding (ContextWrapper context) {
		PlaylistStatus s = readStatus (context);
		return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));		
	}
	
	private static final String PACKAGE = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers";
	/**
	 * Actions and broadcasts are prefixed with APPNAME and extras with PACKAGE, so senders and
	 * receivers must use these constants rather than build the strings themselves.
	 */
	private static final String APPNAME = PACKAGE + ".Audio163587";

	// One day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	public static final String ACTION_LOAD = APPNAME + ".PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = APPNAME + ".PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = APPNAME + ".PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = APPNAME + ".PlaylistManager.action.CANCEL";

	public static final String EXTRA_STATUS = PACKAGE + ".PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = PACKAGE + ".PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = PACKAGE + ".PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = PACKAGE + ".PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = PACKAGE + ".PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String BROADCAST_PLAYLIST_LOADED = APPNAME + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = APPNAME + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = APPNAME + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = APPNAME + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = APPNAME + ".PlaylistManager.broadcast.ERROR";
}
