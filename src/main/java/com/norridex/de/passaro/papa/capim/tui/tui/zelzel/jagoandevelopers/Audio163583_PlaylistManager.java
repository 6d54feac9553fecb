/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * each chosen by the intent's action, and reports each outcome as a broadcast. A load reads a
 * stored playlist, accepts it unless it is too old, and publishes it in the static
 * currentPlaylist; an expand builds a new playlist from that current one plus four string-array
 * resources and may then save it; a save writes the current playlist to a file. Progress is
 * recorded as a PlaylistStatus both in memory and in shared preferences. Cancel is caught early in
 * onStartCommand.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding or saving a play-list.
 */
public class Audio163583_PlaylistManager extends IntentService {
	/**
	 * Actions this service accepts; CANCEL is acted on in onStartCommand, not in onHandleIntent.
	 */
	public static final String ACTION_LOAD = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163583.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163583.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163583.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163583.PlaylistManager.action.CANCEL";

	/**
	 * Broadcast actions, all sent with CATEGORY_DEFAULT; ERROR carries the status name and, when
	 * known, the file name or playlist id.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163583.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163583.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163583.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163583.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163583.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys on outgoing broadcasts; the file-name key is the same string as the incoming
	 * EXTRA_FILENAME.
	 */
	public static final String BROADCAST_EXTRA_FILENAME = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME";
	public static final String BROADCAST_EXTRA_STATUS = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.STATUS";
	public static final String BROADCAST_EXTRA_PLAYLIST_ID = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Extra keys read from incoming intents; the four resource-id extras name string arrays used
	 * when expanding.
	 */
	private static final String EXTRA_FILENAME = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Shared-preferences file and key that hold the last PlaylistStatus name, written by setStatus
	 * and read by getStoredStatus.
	 */
	private static final String PREFS_PLAYLIST_MANAGER = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163583.PlaylistManager";
	private static final String PREFS_VALUE_PLAYLIST_MANAGER_STATUS = "STATUS";

	/**
	 * Process-wide playlist that load and expand publish and that expand and save read; it
	 * outlives any one service instance.
	 */
	private static Playlist currentPlaylist;

	public Audio163583_PlaylistManager() {
		super("Audio163583_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Loads fileName through a new PlaylistStore and returns the playlist only when the store
	 * neither failed nor was cancelled and the data is fresh; otherwise it returns null. The clock
	 * is read before load, so read time does not count toward age. A maxAgeMsecs of 0 or less
	 * skips the age check, and a negative age counts as stale. Example: with 86400000 and a save
	 * 3600000 ms ago the list is FRESH; saved 90000000 ms ago it is STALE.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMsecs) {
		Playlist p = null;
		playlistStore = new Playlist.PlaylistStore();
		if (playlistStore != null)
			try {
				final long currentMsecs = System.currentTimeMillis();
				playlistStore.load(this, fileName);
				// When the store reports failure or cancel without throwing, status is left as it
				// was (LOADING from onHandleIntent).
				if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
					final long msecsSinceLastSave = currentMsecs - playlistStore.timestamp;
					if (maxAgeMsecs <= 0 || msecsSinceLastSave >= 0 && msecsSinceLastSave <= maxAgeMsecs) {
						p = playlistStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
			}
			catch (final FileNotFoundException e) {
				// A missing file becomes NOT_FOUND rather than ERROR_LOADING; this catch must stay
				// before the IOException one, its superclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		return p;
	}

	/**
	 * Returns UNKNOWN when the key is absent; valueOf throws IllegalArgumentException for a name
	 * that is not a PlaylistStatus constant, so only names written by setStatus belong under this
	 * key.
	 */
	static PlaylistStatus getStoredStatus(final ContextWrapper scontext) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = scontext.getSharedPreferences(Audio163583_PlaylistManager.PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs != null)
			if (prefs.contains(Audio163583_PlaylistManager.PREFS_VALUE_PLAYLIST_MANAGER_STATUS))
				status = PlaylistStatus.valueOf(prefs.getString(Audio163583_PlaylistManager.PREFS_VALUE_PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static void setCurrentPlaylist(final Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * On success broadcasts PLAYLIST_SAVED with the file name; a null playlist, a null or empty
	 * name, or an IOException all end in ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(final Playlist p, final String fileName) {
		final boolean invalidParam = p == null || fileName == null || "".equals(fileName);
		if (!invalidParam) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistStore(p);
			if (playlistStore == null)
				return;
			try {
				playlistStore.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				final Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(BROADCAST_EXTRA_FILENAME, fileName);
				sendBroadcast(i);
				return;
			}
			catch (final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Updates the field and persists the name with commit(), which writes synchronously before
	 * returning.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;

		final SharedPreferences prefs = getSharedPreferences(Audio163583_PlaylistManager.PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(Audio163583_PlaylistManager.PREFS_VALUE_PLAYLIST_MANAGER_STATUS, newStatus.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status name, so setStatus must run first for the right
	 * reason to be reported; null file name or id are left out of the intent.
	 */
	private void broadcastError(final String fileName, final String playListId) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(BROADCAST_EXTRA_STATUS, status.name());
		if (fileName != null)
			i.putExtra(BROADCAST_EXTRA_FILENAME, fileName);
		if (playListId != null)
			i.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playListId);
		sendBroadcast(i);
	}

	/**
	 * These helpers read the persisted status, not the field, so they work from any ContextWrapper
	 * without a reference to the service.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return Audio163583_PlaylistManager.getStoredStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = Audio163583_PlaylistManager.getStoredStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = Audio163583_PlaylistManager.getStoredStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	// ------------------------------------------------------------------------
	// SDK.
	// ------------------------------------------------------------------------

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// While SAVING, the store's state is left as it is; otherwise a pending or running store
		// is marked cancelled. An active expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
				playlistStore.state = Playlist.PlaylistStore.LoadState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// default maximum age: one day
				final long maxAgeMsecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				final boolean invalidParam = fileName == null || "".equals(fileName);
				if (!invalidParam) {
					final Playlist p = loadPlaylist(fileName, maxAgeMsecs);
					// Cancellation wins over any result: the flag set in onStartCommand, or a
					// cancelled store or expander, gives CANCELLED_LOADING even when a playlist
					// was read.
					if (cancelled || playlistStore != null && playlistStore.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else
						if (p != null) {
							if (p != null) {
								final Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// Published before the broadcast so receivers can fetch it with
								// getCurrentPlaylist.
								setCurrentPlaylist(p);
								i.putExtra(BROADCAST_EXTRA_FILENAME, fileName);
								sendBroadcast(i);
							}
						}
						else {
							final Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries whatever status loadPlaylist left, such as STALE or
							// NOT_FOUND, or LOADING when the store failed without throwing.
							i.putExtra(BROADCAST_EXTRA_STATUS, status.name());
							i.putExtra(BROADCAST_EXTRA_FILENAME, fileName);
							sendBroadcast(i);
						}
				}
				else {
					// A null or empty file name fails at once without creating a store.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else
				if (ACTION_EXPAND.equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					// Expanding needs a playlist already published by a load or an earlier expand;
					// without one, the error broadcast has neither file name nor id.
					final Playlist playList = getCurrentPlaylist();
					final boolean invalidPlayList = playList == null;
					if (!invalidPlayList) {
						final String playListId = playList.id;
						Playlist expandedPlaylist = null;
						// A missing resource extra yields 0, which getStringArray rejects with
						// Resources.NotFoundException, so all four must be supplied.
						final int filesresId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						final String fileName = intent.getStringExtra(EXTRA_FILENAME);
						// A null file name passes this check; savePlaylist then rejects it and
						// reports ERROR_SAVING after the EXPANDED broadcast.
						final boolean save = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
						// A cancel seen before work begins ends the expand with
						// CANCELLED_EXPANDING and no resource reads.
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playList.id);
							return;
						}
						else
							if (playList != null) {
								final Resources res = getResources();
								if (res != null) {
									playlistExpander = new Playlist.PlaylistExpander(playList.id, playList.name);
									if (playlistExpander != null) {
										final String[] fileNames = res.getStringArray(filesresId);
										final String[] titles = res.getStringArray(titlesResId);
										final String[] descriptions = res.getStringArray(descriptionsResId);
										final String[] trackTypes = res.getStringArray(trackTypesResId);
										playlistExpander.description = playList.description;
										playlistExpander.language = playList.language;
										playlistExpander.category = playList.category;
										playlistExpander.coverImage = playList.coverImage;
										expandedPlaylist = playlistExpander.expand(fileNames, titles, descriptions, trackTypes).build();
									}
								}
							}
						// A cancelled expander counts as a cancel, not a failure, even if expand
						// returned a playlist.
						final boolean errorExpanding = playlistExpander != null && playlistExpander.isCancelled();
						if (errorExpanding) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playListId);
						}
						else
							if (expandedPlaylist != null) {
								setStatus(PlaylistStatus.EXPANDED);
								if (expandedPlaylist != null) {
									final Intent i = new Intent();
									i.setAction(BROADCAST_PLAYLIST_EXPANDED);
									i.addCategory(Intent.CATEGORY_DEFAULT);
									// Replaces the current playlist before broadcasting, so
									// receivers and any later ACTION_SAVE see the expanded one.
									setCurrentPlaylist(expandedPlaylist);
									i.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
									sendBroadcast(i);
								}
								// Runs after the EXPANDED broadcast on the same thread, moving
								// status to SAVING, then SAVED or ERROR_SAVING.
								if (save)
									savePlaylist(expandedPlaylist, fileName);
							}
							else {
								setStatus(PlaylistStatus.ERROR_EXPANDING);
								broadcastError(null, playListId);
							}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					}
				}
				else
					if (ACTION_SAVE.equals(action)) {
						// savePlaylist sets SAVING again itself; a null current playlist ends in
						// ERROR_SAVING.
						setStatus(PlaylistStatus.SAVING);
						final String fileName = intent.getStringExtra(EXTRA_FILENAME);
						savePlaylist(getCurrentPlaylist(), fileName);
					}
					else
						if (ACTION_CANCEL.equals(action)) {

						}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null)
					playlistStore.state = Playlist.PlaylistStore.LoadState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Written on the main thread in onStartCommand and read on the worker thread; nothing in this
	 * class clears it.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Last value set by setStatus; broadcastError and the NOT_LOADED broadcast report its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistStore playlistStore;
}
