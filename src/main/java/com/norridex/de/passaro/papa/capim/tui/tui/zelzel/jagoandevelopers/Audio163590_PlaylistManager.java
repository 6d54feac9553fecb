package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

/**
 * Loads, expands and saves playlists on a background thread.
 */

public class Audio163590_PlaylistManager extends IntentService {
	/**
	 * Static so the playlist outlives each service instance. LOAD and EXPAND replace it, EXPAND
	 * and SAVE read it, and other components read it through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
	 * hence volatile. It is never reset, so every later job on this instance sees it.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the status that setStatus also writes to preferences. broadcastError and
	 * PLAYLIST_NOT_LOADED report this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on the worker thread but cancelled from onStartCommand and onDestroy on the main
	 * thread, hence volatile.
	 */
	private volatile Playlist.PlaylistStore playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	 
	/**
	 * Constructs a new Audio163590_PlaylistManager service.
	 */
	public Audio163590_PlaylistManager() {
		// Names the worker thread that runs onHandleIntent one intent at a time.
		super("Audio163590_PlaylistManager");
	}

	/**
	 * Gets the current playlist.
	 * @return Returns the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Loads a playlist from storage.
	 * @param fileName The file name of the playlist to load.
	 * @param maxAgeMillisecs The maximum age of a stored playlist in milliseconds.
	 * If the last modified timestamp of the file is older than this then it will be ignored.
	 * @return Returns the loaded playlist or null if the file was not found or it was
	 * out of date.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		// Assigned before reading so a CANCEL arriving mid-read can reach this store.
		playlistFile = new Playlist.PlaylistStore();
		
		try {
			long now = System.currentTimeMillis();
			Date lastModifiedDate = null;
			
			playlistFile.load(this, fileName);
			// A cancelled or failed read sets no status, so the status stays LOADING and null is
			// returned.
			if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
				lastModifiedDate = new Date(playlistFile.timestamp);
				long ageMillisecs = now - lastModifiedDate.getTime();
				
				// A maxAgeMillisecs of zero or less disables the age check. A future timestamp
				// (negative age) counts as stale. With the one-day default, a file last modified
				// 25 hours ago has an age of 90000000 ms and is reported STALE.
				if (maxAgeMillisecs > 0 &&
					(ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = playlistFile.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * Gets the last reported status of the service.
	 * @param context The current context.
	 * @return Returns the current status of the service.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Same preferences file name and key as setStatus; both must change together.
		SharedPreferences appSettings = context.getSharedPreferences(
				"com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163590.PlaylistManager",
				Context.MODE_PRIVATE);
		if (appSettings != null && appSettings.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(appSettings.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Sets the internal current playlist.
	 * @param playlist The playlist to set as the current one.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves a playlist.
	 * @param playlist The playlist to save.
	 * @param fileName The file name of the playlist when it is saved.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null fileName still reaches broadcastError, which then leaves out the FILENAME extra.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Assigned to the field so onDestroy can see a write in progress.
			playlistFile = new Playlist.PlaylistStore(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(
							"com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163590.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(
							"com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME",
							fileName);
					sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}

	/**
	 * Stores the new status in the preferences store.
	 * @param status The new status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		// commit writes synchronously, so the status is stored before any broadcast that follows
		// and receivers calling getStatus see it.
		SharedPreferences appSettings = getSharedPreferences(
				"com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163590.PlaylistManager",
				Context.MODE_PRIVATE);
		if (appSettings != null) {
			Editor editor = appSettings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an error message.
	 * @param fileName The file name of the file.
	 * @param id The id of the playlist.
	 */
	private void broadcastError(String fileName, String id) {
		// Reports the status field, so callers set the status before calling this.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
				"com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163590.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				"com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.STATUS",
				status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(
					"com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME",
					fileName);
		}
		if (id != null) {
			broadcastIntent.putExtra(
					"com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.PLAYLIST_ID",
					id);
		}
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Determines if the playlist is being expanded.
	 * @param context The current context.
	 * @return Returns true if the playlist is being expanded and false if it isn't.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determines if the service is loading a playlist.
	 * @param context The current context.
	 * @return Returns true if the service is loading and false if not.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the service is currently saving a playlist.
	 * @param context The current context
	 * @return Returns true if the service is currently saving a playlist.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Called when the service is first created.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Called when the service is destroyed.
	 */
	@Override
	public void onDestroy() {
		// A store is left running while SAVING so the write can finish; any other read or write in
		// progress is marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null &&
				(playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistStore.LoadState.CANCELLED;
		}
		
		if (expander != null &&
				(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Handles each of service's actions via an intent.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163590.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(
						"com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME");
				// Defaults to one day.
				long maxAgeMillisecs = intent.getLongExtra(
						"com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// Cancellation is checked only after loadPlaylist returns; a cancel during the
					// read discards any result.
					if (!cancelled &&
							(playlistFile == null || !playlistFile.isCancelled()) &&
							(expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(
										"com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163590.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before sending so receivers of PLAYLIST_LOADED see the new
								// playlist through getCurrentPlaylist.
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra(
										"com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME",
										fileName);
								sendBroadcast(broadcastIntent);
							}
						} else {
							// The status sent here is whatever loadPlaylist left: STALE,
							// NOT_FOUND, ERROR_LOADING, or LOADING after a cancelled or failed
							// read.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									"com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(
									"com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.STATUS",
									status.name());
							broadcastIntent.putExtra(
									"com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME",
									fileName);
							sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163590.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				String id = null;
				Playlist expandedPlaylist = null;
				if (playlist != null) {
					id = playlist.id;
					// An absent extra leaves an id of 0, which getStringArray rejects with
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra(
							"com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
							"com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
							"com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
							"com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					Resources resources = null;
					String fileName = intent.getStringExtra(
							"com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME");
					// A null fileName still enables saving here; savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileName) &&
							intent.getBooleanExtra(
									"com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null &&
							(resources = getResources()) != null) {
						// Stored in the field before building so onStartCommand can cancel it
						// while tracks are added.
						expander = new Playlist.PlaylistExpander(playlist.id,
								playlist.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							Playlist.PlaylistExpander playlistExpander = expander;
							playlistExpander.description = playlist.description;
							playlistExpander.info = playlist.info;
							playlistExpander.creator = playlist.creator;
							playlistExpander.image = playlist.image;
							expandedPlaylist = playlistExpander.expand(
									files, titles, descriptions, trackTypes
								).build();
						}
					}
					
					// Cancellation wins over a result: a cancelled expander reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									"com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163590.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast and the save, so receivers and later
							// SAVE requests work on the expanded playlist.
							setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(
									"com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163590.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(),
						intent.getStringExtra(
								"com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME"));
			} else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163590.PlaylistManager.action.CANCEL".equals(action)) {
				// The cancel already took effect in onStartCommand before this queued intent
				// arrived.
				return;
			}
		}
	}

	/**
	 * Called each time a client starts the service; handles cancel requests
	 * immediately instead of queueing them.
	 * @param intent The intent used to start the service.
	 * @param flags The start flags.
	 * @param startId The id of this start request.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches the job in
		// progress instead of waiting behind it.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163590.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistStore.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued like any other.
		return super.onStartCommand(intent, flags, startId);
	}
}
