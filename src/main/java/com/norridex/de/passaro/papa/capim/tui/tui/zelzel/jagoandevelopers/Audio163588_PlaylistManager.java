/*
 * Runs playlist load, save and expand requests one intent at a time on the IntentService worker
 * thread and reports each outcome by broadcast. The playlist being worked on lives in a static
 * field shared through getCurrentPlaylist and setCurrentPlaylist: a successful LOAD or EXPAND
 * replaces it, and SAVE writes whatever it holds. Every status change goes through setStatus,
 * which also writes it to private SharedPreferences, so the static status queries can read the
 * last recorded status from any context. A CANCEL intent is acted on in onStartCommand, before it
 * is queued, so it can flag and stop work that onHandleIntent is still doing.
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

public class Audio163588_PlaylistManager extends IntentService
{
	/**
	 * Store used by the latest load or save; it is volatile because onStartCommand and onDestroy
	 * run on the main thread and may mark it cancelled while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistStore loader;
	/**
	 * Expander created by the latest EXPAND in this instance; CANCEL and onDestroy cancel it from
	 * the main thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent; LOAD and EXPAND read it to report a cancelled outcome instead
	 * of success.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status given to setStatus; error and not-loaded broadcasts send
	 * its name, and onDestroy reads it to leave a save running.
	 */
	private volatile PlaylistStatus status;

	/**
	 * Static, so it is shared by every instance of the service and by callers of the static
	 * accessors.
	 */
	private static Playlist currentPlaylist;

	public Audio163588_PlaylistManager()
	{
		super("Audio163588_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	static Playlist getCurrentPlaylist()
	{
		return (currentPlaylist);
	}

	/**
	 * Returns a playlist only when the store finished without cancelling or failing and the file
	 * passes the age check. Otherwise it returns null, with the reason in the status: STALE,
	 * NOT_FOUND or ERROR_LOADING. When the store reports cancelled or failed without an exception,
	 * the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist result = null;
		this.loader = new Playlist.PlaylistStore();
		if (loader != null)
		{
			try
			{
				// The current time is sampled before the load, so the age below is measured from
				// the moment the request started.
				long nowMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed())
				{
					// Check whether we should refuse loading the file
					// because it hasn't been updated in a long time
					long lastModifiedAge_millisecs = nowMillis - loader.timestamp;
					// A maxAge of zero or less turns the check off. With maxAge 86400000 and a
					// file stamped 90000000 ms before now, the age 90000000 exceeds the limit, so
					// the file is STALE. A timestamp in the future gives a negative age and is
					// also treated as STALE.
					if (maxAgeMillisecs > 0L && (lastModifiedAge_millisecs < 0L || lastModifiedAge_millisecs > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return (result);
	}

	/**
	 * Reads the persisted status rather than the instance field, so it works without a service
	 * instance; it returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The preference file name and the "STATUS" key must match the ones setStatus writes.
		SharedPreferences preferences = context.getSharedPreferences("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163588.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS"))
		{
			result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return (result);
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Saves through a new store and broadcasts PLAYLIST_SAVED with the filename. A null playlist,
	 * a null or empty filename, or an IOException ends in ERROR_SAVING and an error broadcast
	 * carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean success = false;
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
	
			this.loader = new Playlist.PlaylistStore(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				
				success = true;
				setStatus(PlaylistStatus.SAVED);

				// Broadcast saved playlist
				Intent result = new Intent();
				result.setAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163588.PlaylistManager.broadcast.PLAYLIST_SAVED");
				result.addCategory(Intent.CATEGORY_DEFAULT);
				result.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME", filename);
				this.sendBroadcast(result);		
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		if (!success)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences preferences = this.getSharedPreferences("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163588.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null)
			{
				preferencesEditor.putString("STATUS", status.name());
				preferencesEditor.commit();
			}
		}
	}

	/**
	 * Sends the current status field as the reason, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent result = new Intent();
		result.setAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163588.PlaylistManager.broadcast.ERROR");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			result.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			result.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.sendBroadcast(result);		
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);			
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus loadStatus = getStatus(context);
		return (loadStatus == PlaylistStatus.LOADING || loadStatus == PlaylistStatus.EXPANDING);			
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus loadStatus = getStatus(context);
		return (loadStatus == PlaylistStatus.SAVING || loadStatus == PlaylistStatus.EXPANDING);			
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// Stop loading (unless saving) and expanding
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			// A pending or running load is cancelled by writing its state directly. The SAVING
			// check above lets a save in progress run to completion.
			loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		// Let this instance of the handler be destroyed
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// This runs on the main thread before the intent joins the queue, so it takes effect
			// while onHandleIntent is still busy with an earlier intent.
			if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163588.PlaylistManager.action.CANCEL".equals(action))
			{
				this.cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				
				// Finish up the service
				this.stopSelf();
			}
		}

		// Every intent, CANCEL included, still goes to the IntentService queue; onHandleIntent
		// ignores CANCEL when it arrives there.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163588.PlaylistManager.action.CANCEL").equals(action))
			{
//do nothing			
			}
			else if (("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163588.PlaylistManager.action.SAVE").equals(action))
			{
				// SAVING is recorded before the filename is read; savePlaylist sets it again only
				// when its input is valid.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME");			
				savePlaylist(currentPlaylist, filename);
			}
			else if (("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163588.PlaylistManager.action.LOAD").equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME");
				// Without the extra, the maximum age defaults to 86400000 ms, which is 24 hours.
				long maxAgeMillisecs = intent.getLongExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);					
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked first, so a load cancelled late reports
					// CANCELLED_LOADING even if a playlist came back. The expander here can only
					// be one left by an earlier EXPAND in this instance.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						// Broadcast loaded playlist
						if (playlist != null)
						{
							Intent result = new Intent();
							result.setAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163588.PlaylistManager.broadcast.PLAYLIST_LOADED");
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist see the new one.
							currentPlaylist = playlist;
							result.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME", filename);
							this.sendBroadcast(result);
						}
					}
					else
					{
						// Broadcast failed load attempt
						Intent result = new Intent();
						result.setAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						result.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here explains the failure: STALE, NOT_FOUND, ERROR_LOADING,
						// or still LOADING when the store cancelled or failed without throwing.
						result.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.STATUS", status.name());
						result.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME", filename);
						this.sendBroadcast(result);
					}
				}
				else
				{
					// A missing or empty filename is reported as a load error without touching the
					// store.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163588.PlaylistManager.action.EXPAND").equals(action))
			{
				Playlist newPlaylist = null;
				setStatus(PlaylistStatus.EXPANDING);

				// Expand the current playlist, if there is one
				Playlist now = currentPlaylist;
				if (now != null)
				{
					String id = now.id;
					int filesResId = intent.getIntExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME");
					// Saving happens only when SAVE_AFTER_EXPANDING is true and the filename is
					// not empty. A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					boolean save = (!("".equals(filename)) && intent.getBooleanExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					// A CANCEL that arrived before this point stops the work before any resources
					// are read.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, now.id);
						return;
					}
					else if (now != null)
					{
						Resources resources = this.getResources();						
						if (resources != null)
						{
							// Create a playlist expander that has the current playlist's attributes
							expander = new Playlist.PlaylistExpander(now.id, now.name);
							if (expander != null)
							{
								// Expand the audio items
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.modifiedMillis = now.modifiedMillis;
								expander.author = now.author;
								expander.description = now.description;
								expander.tag = now.tag;
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Everything is ok if we managed to expand the playlist
					if (expander != null && expander.isCancelled())
					{
						// The expander's own cancel flag wins over a built playlist.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (newPlaylist != null)
					{
						// EXPANDED is set before the broadcast and before the optional save; the
						// save then moves the status on to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null)
						{
							// Broadcast expanded playlist
							Intent result = new Intent();
							result.setAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163588.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							result.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							result.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							this.sendBroadcast(result);
						}

						// Save the expanded playlist?
						if (save)
						{
							savePlaylist(newPlaylist, filename);
						}
					}
					else
					{
						// Reached when getResources returned null or build produced no playlist.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else
				{
					// Without a current playlist there is nothing to expand, so the error carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
		}
	}
}
