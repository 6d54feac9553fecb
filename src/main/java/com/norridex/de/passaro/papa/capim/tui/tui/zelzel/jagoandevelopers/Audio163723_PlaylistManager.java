/*
 * Runs playlist work one request at a time on a background worker, driven by intents whose actions
 * are LOAD, EXPAND, SAVE and CANCEL. Each step records a PlaylistStatus through setStatus.
 * setStatus keeps it in a field and in private shared preferences, so other components can poll it
 * with the static getStatus, isLoading, isExpanding and isSaving helpers. Results go out as
 * broadcasts: loaded, not loaded, expanded, saved, or an error carrying the status name and a
 * filename or playlist id. The playlist lives in a static field, so EXPAND and SAVE act on
 * whatever the last LOAD or EXPAND left there.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Playlist.PlaylistExpander;
import com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Playlist.PlaylistStore;
import com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Playlist.PlaylistStore.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio163723_PlaylistManager extends IntentService {	
	/**
	 * Static, so it outlives each service instance. LOAD and EXPAND write it, EXPAND and SAVE read
	 * it, and other classes reach it through the static accessors.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Mirrors the last value written to preferences. It is volatile because onStartCommand and
	 * onDestroy read it on the main thread while onHandleIntent writes it on the worker.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistExpander expander;
	/**
	 * Replaced by each load or save, as expander is by each expand. Volatile so that a CANCEL seen
	 * on the main thread reaches the instance the worker is using.
	 */
	private volatile PlaylistStore store;
	/**
	 * Set by CANCEL in onStartCommand and checked by LOAD and EXPAND before and after their work.
	 */
	private volatile boolean cancelled;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns the stored playlist only if its timestamp is at most staleness ms older than the
	 * time taken before loading. A staleness of zero or less skips the age check. Example: with
	 * staleness 86400000 and a timestamp 10 hours old, delta is 36000000, so the playlist is read.
	 * A timestamp in the future makes delta negative and gives STALE. A cancelled or failed store
	 * returns null and leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename,long staleness) {		
		Playlist ret=null;
		long ts,delta;
		try {
			store=new PlaylistStore();
			if (store!=null) {
				// Taken before load, so time spent loading does not add to the measured age.
				ts=System.currentTimeMillis();
				store.load(this,filename);
				if (!(store.isCancelled() || store.isFailed())) {
					delta=ts-store.timestamp;
					if (staleness<=0 || (delta>=0 && delta<=staleness)) {
						ret=store.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				};
			};
		} catch (FileNotFoundException e) {
			// This must come before the IOException catch because it is a subclass of it; that
			// keeps a missing file apart from other read errors.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		};
		return ret;
	};
	
	/**
	 * Reads the same preferences file that setStatus writes, so any context in the app can see the
	 * service state without reaching the service. Returns UNKNOWN when no status was ever stored.
	 * Enum.valueOf throws if the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		SharedPreferences prefs;
		PlaylistStatus ret=PlaylistStatus.UNKNOWN;
		prefs=ctx.getSharedPreferences("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163723.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs!=null && prefs.contains("STATUS")) {
			ret=PlaylistStatus.valueOf(
				prefs.getString(
						"STATUS", 
						PlaylistStatus.UNKNOWN.name()));
		}; 
		return ret;
	};
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist=playlist;
	};
	
	/**
	 * Needs a non-null playlist and a non-empty filename. Without them, or on an IOException, the
	 * status becomes ERROR_SAVING and an error broadcast carries the filename, which may be null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		Intent info=null;
		if (playlist!=null && (filename!=null && !"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			store=new PlaylistStore(playlist);
			if (store==null) {
				return;
			}
			try {
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				info=new Intent();
				info.setAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163723.PlaylistManager.broadcast.PLAYLIST_SAVED");
				info.addCategory(Intent.CATEGORY_DEFAULT);
				info.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME", filename);				
				sendBroadcast(info);
				// Returning here keeps a successful save from falling through to the error status
				// and broadcast below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,null);
	};
	
	/**
	 * Sets the field first, then uses commit(), which writes synchronously, so a getStatus call
	 * after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		SharedPreferences prefs;
		this.status=status;
		prefs=getSharedPreferences("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163723.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs!=null) {
			SharedPreferences.Editor editor=prefs.edit();
			if (editor!=null) {
				editor.putString("STATUS",status.name());
				editor.commit();
			}
		}
	};
	
	/**
	 * The STATUS extra comes from the current field, so callers set the error status before
	 * calling this.
	 */
	private void broadcastError(String filename,String id) {
		Intent info=new Intent();
		info.setAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163723.PlaylistManager.broadcast.ERROR");
		info.addCategory(Intent.CATEGORY_DEFAULT);
		info.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.STATUS", status.name());
		if (filename!=null) info.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME", filename);
		if (id!=null) info.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.PLAYLIST_ID", id);
		sendBroadcast(info);
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return (getStatus(ctx)==PlaylistStatus.EXPANDING);
	};
	
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status=getStatus(ctx);
		// EXPANDING counts as loading here and also in isSaving, while EXPANDED, SAVED and the
		// error states count as neither.
		return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status=getStatus(ctx);
		return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
	}
	
	public Audio163723_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio163723_PlaylistManager");
	};
	
	@Override
	public void onCreate() {
		super.onCreate();		
	}

	@Override
	public void onDestroy() {		
		// A store is not marked cancelled while a save is in progress, so saving runs to the end
		// even as the service is destroyed.
		if (status!=PlaylistStatus.SAVING && store!=null && (store.isPending() || store.isRunning())) {
			store.state=LoadState.CANCELLED;
		};
		if (expander!=null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		};
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Handles one queued intent at a time on the worker thread; a CANCEL already seen in
		// onStartCommand can interrupt the work running here.
		String action;
		Playlist playlist=null;
		Resources res;
		Intent info=null;
		String filename,id=null;
		long staleness;
		int files,titles,descriptions,trackTypes;
		boolean saveAfterExpanding=false;
		if (intent!=null) {
			action=intent.getAction();
			if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163723.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename=intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, which is 24 hours.
				staleness=intent.getLongExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.MAX_AGE_MILLISECS",86400000L);
				// A missing or empty filename is reported as ERROR_LOADING without trying the
				// store.
				if (filename!=null && !"".equals(filename)) {
					playlist=loadPlaylist(filename,staleness);
					// A cancelled store or a cancelled expander is reported the same way as an
					// explicit cancel.
					if (!cancelled && !(store!=null && store.isCancelled()) && !(expander!=null && expander.isCancelled()) ) {
						// A null playlist with no cancel gives PLAYLIST_NOT_LOADED. Its status is
						// whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
						// if the store failed.
						if (playlist!=null) {
							if (playlist!=null) {
								info=new Intent();
								info.setAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163723.PlaylistManager.broadcast.PLAYLIST_LOADED");
								info.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast, so receivers can read it at once
								// through getCurrentPlaylist. The status stays FRESH.
								currentPlaylist=playlist;
								info.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(info);
							};					
						} else {
							info=new Intent();
							info.setAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163723.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							info.addCategory(Intent.CATEGORY_DEFAULT);
							info.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.STATUS", status.name());
							info.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(info);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				}
			} else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163723.PlaylistManager.action.EXPAND".equals(action)) {		
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the static playlist. When that is null, ERROR_EXPANDING is
				// broadcast with neither filename nor id.
				playlist=currentPlaylist;
				if (playlist!=null) {
					id=playlist.id;
					// Each of these extras names a string-array resource; the four arrays go to
					// expand in this order.
					files=intent.getIntExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILES_RES_ID",0);
					titles=intent.getIntExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.TITLES_RES_ID",0);
					descriptions=intent.getIntExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
					trackTypes=intent.getIntExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
					filename=intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME");
					// A null filename also passes this test. The flag is then read, and
					// savePlaylist reports ERROR_SAVING for that null filename.
					if (!"".equals(filename)) {
						saveAfterExpanding=intent.getBooleanExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.SAVE_AFTER_EXPANDING",saveAfterExpanding);
					}; 
					// A cancel that arrived before expansion starts reports CANCELLED_EXPANDING
					// with the playlist id and stops here.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlist.id);
						return;
					} else if (playlist!=null) {
						res=getResources();
						if (res!=null) {
							expander=new PlaylistExpander(playlist.id,playlist.name);
							if (expander!=null) {
								String[] fileNames=res.getStringArray(files);
								String[] songTitles=res.getStringArray(titles);
								String[] descriptionLines=res.getStringArray(descriptions);
								String[] types=res.getStringArray(trackTypes);
								// The expander takes the source playlist's url, mode, folder and
								// version, so the built playlist keeps them.
								expander.url=playlist.url;
								expander.mode=playlist.mode;
								expander.rootFolder=playlist.folder;
								expander.version=playlist.version;
								playlist=
									expander.expand(
										fileNames, 
										songTitles, 
										descriptionLines, 
										types)
									.build();
							} else {
								playlist=null;
							}
						} else {
							playlist=null;
						}
					};
					// A cancelled expander is reported as a cancel, even if a playlist was built.
					if (expander!=null && expander.isCancelled()) {						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,id);
					} else if (playlist!=null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist!=null) {						
							info=new Intent();
							info.setAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163723.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							info.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the optional
							// save. That save moves the status on to SAVING and then SAVED or
							// ERROR_SAVING.
							currentPlaylist=playlist;
							info.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.PLAYLIST_ID",playlist.id);
							sendBroadcast(info);
						};
						if (saveAfterExpanding) {
							savePlaylist(playlist,filename);
						}; 						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}			
			} else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163723.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the static playlist under the FILENAME extra; savePlaylist does the checks
				// and the reporting.
				savePlaylist(currentPlaylist,intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME"));
			} else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163723.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}		
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent!=null) {
			String action=intent.getAction();
			if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163723.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled=true;
				if (store!=null) {
					store.state=LoadState.CANCELLED;
				};
				if (expander!=null) {
					expander.cancel();
				};
				stopSelf();
			} 
		};
		return super.onStartCommand(intent, flags, startId);
	};
}
