/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a saved playlist and accepts it
 * only if it is young enough, EXPAND builds a new playlist from the current one plus four
 * string-array resources, and SAVE writes the current playlist to a file. Results reach other
 * components through broadcasts, and the shared current playlist sits in a static field that LOAD
 * and EXPAND replace and SAVE reads. Each step records a PlaylistStatus both in a field and in
 * private shared preferences, so the static readers at the end can ask for progress from any
 * context. A CANCEL intent is acted on in onStartCommand on the main thread, by raising a flag and
 * cancelling any live store or expander, which LOAD and EXPAND check on the worker thread.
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
import java.util.Date;

public class Audio163724_PlaylistManager extends IntentService{
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, so it is volatile to
	 * keep the latest value visible there.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by EXPAND and reached from onStartCommand and onDestroy on the main thread to cancel a
	 * running expansion, hence volatile.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Replaced by each load and save, and cancelled from the main thread through onStartCommand or
	 * onDestroy.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	/**
	 * Raised by a CANCEL in onStartCommand and read by the worker during LOAD and EXPAND.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives one service instance and is shared with other classes in the package
	 * through the accessors below; EXPAND needs it set and SAVE writes it.
	 */
	private static Playlist currentPlaylist;
	
	
	public Audio163724_PlaylistManager() {
		// The name is given to the worker thread that runs onHandleIntent.
		super("Audio163724_PlaylistManager");
		
	}
	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		/* When an intent is received by an IntentService, it does the following:
		 * 1.Creates a default worker thread that executes all intents delivered to onStartCommand() 
		 * separately from your application's main thread.
		 * 2.Creates a work queue that passes one intent at a time to your onHandleIntent() implementation 
		 * so you never have to worry about multi-threading.
		 * 3.Stops the service after all start requests have been handled.
		 * 4.Provides default implementation of onBind() that returns null.
		 * 5.Provides a default implementation of onStartCommand() that sends the intent to the work queue and 
		 * then to your onHandleIntent() implementation. 
		 */
		if (intent != null) {
			final String action = intent.getAction();
			String filename;
			String compilationId;
			long maxAgeMillisecs;
			boolean saveAfterExpanding;
			if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163724.PlaylistManager.action.LOAD".equals(action)) {
				Playlist playlist;
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME");
				maxAgeMillisecs = intent.getLongExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				// A null or empty filename fails at once with ERROR_LOADING before any store is
				// created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				}else{
					playlist = loadPlaylist(filename,maxAgeMillisecs);
					// Cancellation wins over any result: a playlist loaded while CANCEL arrived is
					// dropped and reported as CANCELLED_LOADING.
					if (cancelled
							|| (playlistStore != null && playlistStore.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) { 
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					}else{
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163724.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Only a usable playlist replaces the shared current one;
								// loadPlaylist has already set the status to FRESH.
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcastIntent);
							}
						}else{
							// The status extra carries why nothing was loaded, for example STALE
							// when the file is older than the limit or NOT_FOUND when it is
							// missing.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163724.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
			}else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163724.PlaylistManager.action.EXPAND".equals(action)) {
				Playlist playlist;
				setStatus(PlaylistStatus.EXPANDING);
				Resources res;
				// EXPAND works from the current playlist; without one it ends in ERROR_EXPANDING
				// with an ERROR broadcast carrying neither filename nor id.
				Playlist compilation = getCurrentPlaylist();
				if (compilation != null) {
					compilationId = compilation.id;
					// All four resource ids must be supplied; getStringArray throws
					// Resources.NotFoundException for an id that names no array, such as the
					// default 0.
					int filesResId = intent.getIntExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILES_RES_ID",0);
					int titlesResId = intent.getIntExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.TITLES_RES_ID",0);
					int descriptionsResId = intent.getIntExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
					int trackTypesResId = intent.getIntExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
					filename = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME");
					// A missing filename comes back as null and passes this test, but savePlaylist
					// then rejects it and reports ERROR_SAVING.
					if (!"".equals(filename) && 
							intent.getBooleanExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
						saveAfterExpanding = true;
					}else{
						saveAfterExpanding = false;
					}
					// A CANCEL that arrived before this intent was handled skips the expansion
					// entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,compilation.id);
						playlist = null;
					}else if (compilation != null) {
						res = getResources();
						if (res != null) {
							// The expander goes into the field before expanding so a CANCEL on the
							// main thread can reach it mid-expansion.
							playlistExpander = new Playlist.PlaylistExpander(compilation.id,compilation.name);
							if (playlistExpander != null) {
								String[] fs = res.getStringArray(filesResId);
								String[] ts = res.getStringArray(titlesResId);
								String[] ds = res.getStringArray(descriptionsResId);
								String[] tts = res.getStringArray(trackTypesResId);
								// The new playlist takes its artist, album, year and composer from
								// the current one.
								playlistExpander.artist = compilation.artist;
								playlistExpander.album = compilation.album;
								playlistExpander.year = compilation.year;
								playlistExpander.composer = compilation.composer;
								
								playlist = 
									playlistExpander.expand(fs,ts,ds,tts).build();
							}else{//if (playlistExpander != null) 
								playlist = null;
							}
						}else{//if (res != null)
							playlist = null;
						}
					}else{
						playlist = null;
					}
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// already reported when the expand was skipped
					}else if (playlistExpander != null && playlistExpander.isCancelled()) {
						// A cancel during expansion discards whatever expand returned.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,compilationId);
					}else{
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163724.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist becomes the current one, so a later SAVE
								// without EXPAND writes it.
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								sendBroadcast(broadcastIntent);
								
							}
							// Saving runs after the EXPANDED broadcast, so receivers learn of the
							// playlist before PLAYLIST_SAVED or an ERROR with ERROR_SAVING
							// follows.
							if (saveAfterExpanding) {
								savePlaylist(playlist,filename);
							}
						}else{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null,compilationId);
						}
					}
				}else{//if (compilation != null)
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
			}else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163724.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163724.PlaylistManager.action.CANCEL".equals(action)) {
				// do nothing here, cancelling is done in onStartCommand()
			}//else
		}//if (intent != null)
	}//protected void onHandleIntent(Intent intent)
	@Override
	public void onCreate() {
		super.onCreate();
	}
	@Override
	public void onDestroy() {
		// Stops running tasks; a store is left alone while the status is SAVING
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null) {
				if (playlistStore.isRunning() ||
						playlistStore.isPending()) {
					playlistStore.state = Playlist.PlaylistStore.LoadState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() ||
					playlistExpander.isPending()) { 
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	/**
	 * Runs on the main thread before the intent joins the work queue, so CANCEL can stop a task
	 * the worker is running now; the CANCEL intent itself is still queued by super.onStartCommand
	 * and ignored in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163724.PlaylistManager.action.CANCEL".equals(action)) { 
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistStore.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Asks the service to stop; onDestroy then cancels anything still running or
				// pending.
				stopSelf();
			}//if (ACTION_CANCEL)
		}//if (intent != null)
		return super.onStartCommand(intent,flags,startId);
	}
	/**
	 * Callers set the status first, because the ERROR broadcast reports the current status name;
	 * filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String compilationId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163724.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME", filename);
		}
		if (compilationId != null) {
			broadcastIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.PLAYLIST_ID", compilationId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	
	
	/**
	 * Reports PLAYLIST_SAVED only when the store's save returns without an IOException; a null
	 * playlist, a null or empty filename, or an IOException all fall through to ERROR_SAVING and
	 * an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
				// SAVING keeps onDestroy from cancelling this store mid-write.
				setStatus(PlaylistStatus.SAVING);
				
				// The store is kept in the field so CANCEL and onDestroy can reach it.
				playlistStore = new Playlist.PlaylistStore(playlist);
				if (playlistStore != null) {
					try {
						// Keeps the IOException handler below valid for the compiler
						if (false) {
							throw (IOException) null;
						}
						playlistStore.save(this,filename);
						setStatus(PlaylistStatus.SAVED);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163724.PlaylistManager.broadcast.PLAYLIST_SAVED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
						return;
					} catch (IOException e) {
						e.printStackTrace();
					}
				
				}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,null);
	}
	/**
	 * Returns the stored playlist only when the store loaded, was neither cancelled nor failed,
	 * and is within maxAgeMillisecs; every other case returns null, leaving the reason in the
	 * status except after cancel or failure, which keep the status the caller set.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
			playlistStore = new Playlist.PlaylistStore();
			if (playlistStore != null) {
				try {
					// The time is taken before the load, so a slow load does not count against the
					// age.
					long dateNow = new Date().getTime();
					playlistStore.load(this,filename);
					if (playlistStore.isCancelled() ||
							playlistStore.isFailed()) {
						// nothing to return
					}else{
						// Example: saved at 1,000 ms, now 90,000,000 ms, limit 86,400,000: age
						// 89,999,000 exceeds the limit, so the status becomes STALE and null is
						// returned.
						long age = dateNow - playlistStore.timestamp;
						if (maxAgeMillisecs > 0 && 
								(age < 0 || age > maxAgeMillisecs)) {// too old, or saved time lies in the future
							setStatus(PlaylistStatus.STALE);
						}else{
							playlist = playlistStore.readPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
						}
					}
				}catch (FileNotFoundException e) {
					// A missing file gets its own status so receivers can tell it from a read
					// error.
					setStatus(PlaylistStatus.NOT_FOUND);
					return null;
				}catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
			}else{
				return null;
			}
		return playlist;
	}//private Playlist loadPlaylist(String filename, long maxAgeMillisecs)

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Package-private, so other classes in the package can set the playlist that EXPAND and SAVE
	 * use.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		
		Audio163724_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * Keeps the field for this instance and copies the name to private preferences under STATUS;
	 * commit writes synchronously, so a readStatus call right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = 
			getSharedPreferences("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163724.PlaylistManager",
					Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	/**
	 * Reads from the same preferences file that setStatus writes, giving UNKNOWN when nothing was
	 * stored; valueOf throws IllegalArgumentException if the stored text names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
			context.getSharedPreferences("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163724.PlaylistManager",
					Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = 
					PlaylistStatus.valueOf(prefs.getString("STATUS", 
							PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		if (Audio163724_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING) {
			return true;
		}else{
			return false;
		}
	}
	/**
	 * EXPANDING counts as loading too.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus readStatus = Audio163724_PlaylistManager.readStatus(context);
		if (readStatus == PlaylistStatus.LOADING || 
				readStatus == PlaylistStatus.EXPANDING) {
			return true;
		}else{
			return false;
		}
	}
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus readStatus = Audio163724_PlaylistManager.readStatus(context);
		if (readStatus == PlaylistStatus.SAVING ||
				readStatus == PlaylistStatus.EXPANDING) {
			return true;
		}else{
			return false;
		}
	}
}//public class Audio163724_PlaylistManager extends IntentService
