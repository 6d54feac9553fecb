/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a playlist from a
 * file, expanding the current playlist with string-array resources, and saving it. Each result
 * goes out as a broadcast with CATEGORY_DEFAULT. The job state is kept twice, in the volatile
 * status field and in a private preferences file. The static getStatus, isLoading, isExpanding and
 * isSaving helpers read it from the file, so other components can check it without binding. The
 * static currentPlaylist links the steps: a load or expand replaces it, and expand and save read
 * it. Cancel is handled in onStartCommand on the main thread, so it can reach a job already
 * running.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio163720_PlaylistManager extends IntentService
{
	/**
	 * These actions are dispatched in onHandleIntent. ACTION_CANCEL works in onStartCommand, and
	 * its queued intent then reaches onHandleIntent, which does nothing with it.
	 */
	public static final String ACTION_LOAD =
		"com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163720.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND =
		"com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163720.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE =
		"com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163720.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL =
		"com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163720.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED =
		"com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163720.PlaylistManager.broadcast" +
		".PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163720.PlaylistManager.broadcast" +
		".PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED =
		"com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163720.PlaylistManager.broadcast" +
		".PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163720.PlaylistManager.broadcast" +
		".PLAYLIST_EXPANDED";
	/**
	 * Carries EXTRA_STATUS, taken from the status field when the broadcast is built, plus
	 * EXTRA_FILENAME or EXTRA_PLAYLIST_ID when the caller passes them.
	 */
	public static final String ERROR_BROADCAST =
		"com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163720.PlaylistManager.broadcast" +
		".ERROR";

	public static final String EXTRA_FILENAME =
		"com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID =
		"com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS =
		"com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.STATUS";

	/**
	 * Read only by ACTION_EXPAND. An extra that is absent is read as resource id 0.
	 */
	public static final String EXTRA_FILES_RES_ID =
		"com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
		"com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers" +
		".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers" +
		".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Holds only KEY_STATUS. The static helpers read the status from here, since they have no
	 * service instance.
	 */
	private static final String PREFERENCES_FILE =
		"com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163720.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	/**
	 * Static, so it is shared by every instance and outlives the service between jobs. A load or
	 * expand writes it only on success.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set only in onStartCommand and never cleared by shown code, so it stays true for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistStore playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	public Audio163720_PlaylistManager()
	{
		super("Audio163720_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns the stored playlist only when the load neither fails nor is cancelled and the file
	 * is fresh enough; otherwise it returns null. A cancelled or failed load leaves the status as
	 * the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistStore();

		if (playlistLoader != null)
		{
			try
			{
				// The time is taken before loading, so a slow load does not add to the age.
				long ts = System.currentTimeMillis();
				playlistLoader.load(Audio163720_PlaylistManager.this, filename);

				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
				{
					long age = ts - playlistLoader.timestamp;

					// With maxAge 86,400,000 ms and a file written 25 h ago, age is 90,000,000 >
					// maxAge, so the status is STALE and null is returned. A negative age (a
					// timestamp in the future) is also stale. A maxAge of 0 or less turns the
					// check off.
					if ((maxAge > 0) && ((age < 0) || (age > maxAge)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistLoader.readPlaylist(Audio163720_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch must stay ahead of the IOException one, since FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = wrapper.getSharedPreferences(PREFERENCES_FILE,
				android.content.Context.MODE_PRIVATE);

		if (settings != null)
		{
			if (settings.contains(KEY_STATUS))
			{
				String s = settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				// setStatus stores name(), so valueOf maps the stored text back to the same
				// constant.
				status = PlaylistStatus.valueOf(s);
			}
		}

		return status;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, reports ERROR_SAVING through the error
	 * broadcast without touching storage. On success, BROADCAST_PLAYLIST_SAVED carries the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist == null) || (filename == null) || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistStore(playlist);

			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(Audio163720_PlaylistManager.this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Updates the field and the preferences file together. The error and not-loaded broadcasts
	 * read the field, so call this before sending them.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences settings = Audio163720_PlaylistManager.this.getSharedPreferences(PREFERENCES_FILE,
				android.content.Context.MODE_PRIVATE);

		if (settings != null)
		{
			SharedPreferences.Editor prefsEditor = settings.edit();

			if (prefsEditor != null)
			{
				prefsEditor.putString(KEY_STATUS, status.name());
				// commit writes synchronously, so the new status is on disk before the next step
				// runs.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Null arguments are left out of the intent. The receiver gets only the status.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper wrapper)
	{
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper wrapper)
	{
		PlaylistStatus status = getStatus(wrapper);
		// EXPANDING counts as loading here and as saving in isSaving.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper wrapper)
	{
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is not cancelled.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) &&
			(playlistLoader.isPending() || playlistLoader.isRunning()))
		{
			playlistLoader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
		}
		// A running expander is cancelled even while a save is in progress.
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			boolean notify;
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 24*60*60*1000 = 86,400,000 ms when the extra is missing.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (24*60*60*1000));
				notify = (true && ((filename != null) && !"".equals(filename)));

				if (notify)
				{
					final Playlist playlist = loadPlaylist(filename, maxAge);

					// The expander check uses whatever expander was left from an earlier expand in
					// this instance.
					if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) ||
						((playlistExpander != null) && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						notify = (true && (playlist != null));

						if (notify)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before sending, so a receiver that calls getCurrentPlaylist
							// sees the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					}
					else
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status shows why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING,
						// or LOADING if the loader failed without throwing.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expands the playlist held by the last successful load or expand. With none, the
				// job fails with ERROR_EXPANDING and no id.
				final Playlist playlist = currentPlaylist;
				notify = (true && (playlist != null));

				if (notify)
				{
					final String playlistId = playlist.id;
					// Each id must name a string-array resource. The four arrays go to expand in
					// the order files, titles, descriptions, types.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean save = (notify &&
						!"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist expandedPlaylist = null;

					// A cancel that arrived before expansion began ends the job here, without
					// building anything.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);

						return;
					}
					else
					{
						if (playlist != null)
						{
							Resources resources = getResources();

							if (notify)
							{
								notify = (resources != null);

								if (notify)
								{
									playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

									if (playlistExpander != null)
									{
										String[] files = resources.getStringArray(filesResId);
										String[] titles = resources.getStringArray(titleResId);
										String[] descriptions = resources.getStringArray(descResId);
										String[] types = resources.getStringArray(typeResId);

										// The fields of the source playlist are copied onto the
										// expander before expand runs.
										playlistExpander.creator = playlist.creator;
										playlistExpander.annotation = playlist.annotation;
										playlistExpander.location = playlist.location;
										playlistExpander.image = playlist.image;

										expandedPlaylist =
											playlistExpander.expand(files, titles, descriptions, types).build();
									}
								}
							}
						}
					}

					// Checked after expand, so a cancel during expansion wins over any result.
					if ((playlistExpander != null) && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (expandedPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							notify = (true && (expandedPlaylist != null));

							if (notify)
							{
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaces the shared playlist before the broadcast, as the load
								// path does.
								currentPlaylist = expandedPlaylist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								sendBroadcast(broadcast);
							}

							if (save)
							{
								// Runs after the EXPANDED broadcast, so the status then moves on
								// to SAVING and then SAVED or ERROR_SAVING.
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Saves the shared playlist. If none has been loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel can reach a load or expand
	 * that is running on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;

			if (playlistLoader != null)
			{
				playlistLoader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
			}
			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}
			stopSelf();
		}

		// The cancel intent is still passed on and queued, which keeps the base class's start
		// bookkeeping.
		return super.onStartCommand(intent, flags, startId);
	}
}
