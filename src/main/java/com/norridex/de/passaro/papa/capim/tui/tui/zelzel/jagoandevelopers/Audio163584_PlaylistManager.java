/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast in CATEGORY_DEFAULT. Cancel requests are caught in
 * onStartCommand on the main thread, so they can stop a store or expander that is already running.
 * The static current playlist is shared state: load and expand set it before broadcasting, while
 * expand and save read it, so an expand or save needs an earlier load or setCurrentPlaylist call.
 * Each status change is written to shared preferences, so other components can poll it through the
 * static getStatus helpers.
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

public class Audio163584_PlaylistManager extends IntentService {

	private static final String ACTION_BASE = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163584.PlaylistManager";

	private static final String ACTION_CANCEL =ACTION_BASE+".action.CANCEL";
	private static final String ACTION_EXPAND =ACTION_BASE+".action.EXPAND";
	private static final String ACTION_LOAD =ACTION_BASE+".action.LOAD";
	private static final String ACTION_SAVE =ACTION_BASE+".action.SAVE";

	private static final String BROADCAST_BASE = ACTION_BASE+".broadcast";
	private static final String BROADCAST_ERROR =BROADCAST_BASE+".ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED =BROADCAST_BASE+".PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED =BROADCAST_BASE+".PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =BROADCAST_BASE+".PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED =BROADCAST_BASE+".PLAYLIST_SAVED";

	private static final String EXTRA_BASE = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =EXTRA_BASE+".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME =EXTRA_BASE+".extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID =EXTRA_BASE+".extra.FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS =EXTRA_BASE+".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =EXTRA_BASE+".extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS =EXTRA_BASE+".extra.STATUS";
	private static final String EXTRA_TITLES_RES_ID =EXTRA_BASE+".extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =EXTRA_BASE+".extra.TRACK_TYPES_RES_ID";

	private static final String PREF_NAME = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163584.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE+".extra.PLAYLIST_ID";

	/**
	 * Static, so it outlives each service instance within the process and is visible to callers
	 * through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistStore storage;
	private volatile PlaylistStatus status;

	public Audio163584_PlaylistManager() {
		super(Audio163584_PlaylistManager.class.getSimpleName());
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * The error broadcast always carries the current status name, and adds filename or playlistId
	 * only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if(filename!=null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId!=null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored string that is not a constant
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if(prefs!=null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, so callers treat an expand
	 * as busy for both.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	/**
	 * Returns null on every path except a fresh, successful read; a cancelled or failed store sets
	 * no status, so the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgePlaylist) {
		Playlist playlist = null;
		storage = new Playlist.PlaylistStore();
		if(storage!=null) {
			try {

				// The time is taken before the load, so the playlist's age is measured from the
				// start of this request.
				final long now = System.currentTimeMillis();

				this.storage.load(this, filename);

				if(storage.isCancelled() || storage.isFailed()) {
					/* Cancelled or failed: nothing to return. */
				} else {

					final long diff = now - storage.timestamp;
					// A maxAge of 0 or less turns the check off, and a timestamp in the future
					// (negative diff) also counts as stale; for example, with a maxAge of 86400000
					// and a file saved 90000000 ms ago, the playlist is STALE and is never read.
					if(maxAgePlaylist > 0 && (diff < 0 || diff > maxAgePlaylist)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = storage.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	@Override
	public void onCreate() {
		super.onCreate();
	}
	@Override
	public void onDestroy() {
		/* A save in progress is left alone; other pending work is stopped. */
		if(status!=PlaylistStatus.SAVING &&
				storage!=null && (storage.isPending() || storage.isRunning())) {
			// The store is cancelled by setting its state directly, so a running load can see the
			// change.
			storage.state = Playlist.PlaylistStore.LoadState.CANCELLED;
		}
		if(expander!=null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent!=null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 86400000 ms, which is 24 hours.
				final long maxAgePlaylist = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
				if(filename!=null && !"".equals(filename)) {

					playlist = this.loadPlaylist(filename, maxAgePlaylist);
					// Checked after the load, so a cancel that arrives while the load runs still
					// yields CANCELLED_LOADING instead of a loaded broadcast.
					if(cancelled ||
							(storage!=null && storage.isCancelled())	||
							(expander!=null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {

						if(playlist!=null) {
							// Yay, it loaded.
							if(playlist!=null) {
								// Set up and send the loaded broadcast.
								Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is published before the broadcast, so receivers can
								// fetch it with getCurrentPlaylist.
								Audio163584_PlaylistManager.setCurrentPlaylist(playlist);
								i.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(i);
							}
						} else {
							// No handy dandy playlist. Broadcast that fact.
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
							// LOADING when the store failed.
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(i);
						}
					}
				} else {

					// A null or empty filename is reported as a load error without touching
					// storage.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist oldPlaylist = Audio163584_PlaylistManager.getCurrentPlaylist();

				if(oldPlaylist!=null) {
					final String playlistId = oldPlaylist.id;

					// A missing extra leaves 0, which getStringArray rejects with
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					final boolean saveAfterExpanding =
							!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist playlist = null;

					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if(oldPlaylist != null) {
						Resources res = this.getResources();
						if(res!=null) {
							// The expander copies the old playlist's id, name and metadata, so the
							// built playlist keeps its identity and gains only the tracks from the
							// four arrays.
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							if(expander!=null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								expander.author = oldPlaylist.author;
								expander.description = oldPlaylist.description;
								expander.genre = oldPlaylist.genre;
								expander.language = oldPlaylist.language;

								Playlist newPlaylist = null;
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes)
										.build();
								playlist = newPlaylist;
							}
						}
					}

					// The expander is cancelled when a cancel request arrives while expand runs.
					if(expander!=null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(playlist!=null) {
						setStatus(PlaylistStatus.EXPANDED);
						if(playlist!=null) {
							// Set up and send the expanded broadcast.
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							Audio163584_PlaylistManager.setCurrentPlaylist(playlist);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(i);
						}

						// The save runs after the expanded broadcast, so receivers get EXPANDED
						// first and then SAVED or an error.
						if(saveAfterExpanding) {
							this.savePlaylist(playlist, filename);
						}
					} else {

						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// There is no current playlist to expand, so the error carries neither
					// filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist newPlaylist = Audio163584_PlaylistManager.getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or a null or empty filename ends in ERROR_SAVING.
				savePlaylist(newPlaylist, filename);
			} else if(ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}

		}
	}
	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches work already
	 * running; the cancelled flag is never reset, so later loads and expands in this instance also
	 * report cancellation.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(storage!=null) {
				storage.state = Playlist.PlaylistStore.LoadState.CANCELLED;
			}
			if(expander!=null) {
				expander.cancel();
			}
			// The cancel intent is still passed to super and queued, but onHandleIntent ignores
			// it.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
	/**
	 * Every failure path, including an IOException from save, falls through to the ERROR_SAVING
	 * status and the error broadcast; success returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist!=null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistStore(playlist);
			if(storage!=null) {
				try {
					storage.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, filename);
					this.sendBroadcast(i);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	static void setCurrentPlaylist(Playlist playlist) {
		Audio163584_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * commit writes synchronously, so getStatus called from another thread sees the new value as
	 * soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if(prefs!=null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if(editor!=null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
}
