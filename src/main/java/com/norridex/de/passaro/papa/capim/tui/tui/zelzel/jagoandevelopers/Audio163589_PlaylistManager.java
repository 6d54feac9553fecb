/*
 * Loads, expands and saves a playlist on the single worker thread of an IntentService, keeping one
 * process-wide current playlist and reporting each outcome as a broadcast with CATEGORY_DEFAULT.
 * Every status change is held in memory and also written to private shared preferences, so other
 * components can poll it through readStatus and the is* helpers. A load reads a stored playlist
 * and rejects it as STALE when it is older than a maximum age. An expand builds a new playlist
 * from four string-array resources plus the current playlist's metadata, replaces the current
 * playlist, and can then save it. A cancel is acted on in onStartCommand on the main thread, which
 * sets volatile flags that the worker checks.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio163589_PlaylistManager
extends IntentService
{
	/**
	 * Every broadcast sent here sets one of these actions and adds CATEGORY_DEFAULT, so a receiver
	 * must match both.
	 */
	public static final String BROADCAST_ERROR =
		"com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163589.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163589.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED =
		"com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163589.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED =
		"com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163589.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * onHandleIntent dispatches on these actions; only ACTION_CANCEL is also examined in
	 * onStartCommand.
	 */
	public static final String ACTION_CANCEL =
        "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163589.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND =
        "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163589.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD =
        "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163589.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE =
        "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163589.PlaylistManager.action.SAVE";

	/**
	 * The four resource-id extras default to 0 when absent, and all four are passed to
	 * getStringArray during an expand.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME =
        "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID =
		"com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS =
        "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID =
		"com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS =
		"com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID =
		"com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, used when a load intent carries no max-age extra.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L; 	// 24 hours
    /**
     * Name of the private preferences file; the status enum's name() is stored in it under
     * PREFERENCES_STATUS.
     */
    public static final String PREFERENCES_KEY =
		"com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163589.PlaylistManager";
    public static final String PREFERENCES_STATUS = "STATUS";

	/**
	 * Static, so it outlives the service instance; only a successful load or expand replaces it,
	 * and save and expand read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Written by onStartCommand on the main thread and read by the worker thread, hence volatile;
	 * it is never cleared within an instance.
	 */
	private volatile boolean cancelled;
    /**
     * Kept in fields so onStartCommand and onDestroy can reach the store or expander that the
     * worker is currently using.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status; broadcastError and the NOT_LOADED broadcast read it, so
     * setStatus must run before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio163589_PlaylistManager()
    {
        super("Audio163589_PlaylistManager");
    }
    
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }
    
  	/**
  	 * Returns the stored playlist only when it is fresh, otherwise null with the reason left in
  	 * status; e.g. max age 86,400,000 and a file written 25 h ago gives an age of 90,000,000,
  	 * which is over the limit, so the status is STALE.
  	 */
  	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
  		Playlist result = null;
  		store = new Playlist.PlaylistStore();
  		if (store != null)
  		{
            try
    		{
                // The clock is read before load, so the time spent loading does not add to the
                // age.
                long nowMillisecs = System.currentTimeMillis();
                store.load(this, filename);
    			// A cancelled or failed store leaves the status as the caller set it and returns
    			// null.
    			if (!store.isCancelled() && !store.isFailed())
    			{
    	            long loadedMillisecs = store.timestamp;
    	            long ageMillisecs = nowMillisecs - loadedMillisecs;
    	            // A max age of 0 or less turns the age check off; a negative age, meaning a
    	            // timestamp later than now, also counts as stale.
    	            if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
    	                setStatus(PlaylistStatus.STALE);
    	            else
    	            {
    					result = store.readPlaylist(this);
    	                setStatus(PlaylistStatus.FRESH);
    	            }
    			}
    		}
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is caught before its superclass IOException so that a
                // missing file is reported as NOT_FOUND instead of as a load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
    		catch (IOException e)
    		{
    			e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
      	return result;
    }

	/**
	 * Returns UNKNOWN when no status has been stored; a stored string that is not a PlaylistStatus
	 * constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx)
    {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFERENCES_STATUS))
			result = PlaylistStatus.valueOf(prefs.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
		return result;
    }

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Succeeds only with a non-null playlist and a non-empty filename; every other path, including
	 * an IOException, falls through to ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
        	store = new Playlist.PlaylistStore(playlist);
        	if (store == null)
        		return;
    		try
			{
				store.save(this, filename);
                // SAVED is set only after save returns without throwing.
                setStatus(PlaylistStatus.SAVED);
                
    			Intent savedBroadcast = new Intent();
            	savedBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            	savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            	savedBroadcast.putExtra(EXTRA_FILENAME, filename);			
    			sendBroadcast(savedBroadcast);
    			
    			// Returning here keeps a successful save from reaching the error path below.
    			return;
			}
    		catch (IOException e)
			{
				e.printStackTrace();
			}
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}
	
    /**
     * commit() writes synchronously, so the stored status is up to date when this returns on the
     * worker thread.
     */
    private void setStatus(PlaylistStatus status)
    {
    	this.status = status;

    	SharedPreferences prefs = getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);
        if (prefs != null)
        {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null)
        	{
        		editor.putString(PREFERENCES_STATUS, status.name());
        		editor.commit();
        	}
        }
    }

	/**
	 * The status name tells receivers which step failed; the filename and playlist id extras are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction(BROADCAST_ERROR);
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        	errorBroadcast.putExtra(EXTRA_FILENAME, filename);            
        if (playlistId != null)
        	errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);            
        sendBroadcast(errorBroadcast);
	}
	
	/**
	 * EXPANDING counts as loading and also as saving, since an expand reads the current playlist
	 * and may write it.
	 */
	static boolean isExpanding(ContextWrapper ctx)
	{
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * A store is marked cancelled unless a save is under way, so a running save is not cut short;
     * the expander is cancelled either way.
     */
    @Override
    public void onDestroy()
    {
    	if (status != PlaylistStatus.SAVING)
    	{
	    	if (store != null && (store.isPending() || store.isRunning()))
	    		store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
    	}
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();

        super.onDestroy();
    }

    /**
     * IntentService calls this on one worker thread, one intent at a time, in the order the
     * intents arrived.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored first so that isLoading is true for the whole load;
                // loadPlaylist then overwrites it with the result.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs =
                	intent.getLongExtra(
                		EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                
                if (filename != null && !"".equals(filename))
                {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is tested before the result, so a cancelled load is reported as
					// CANCELLED_LOADING and not as NOT_LOADED.
					if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled()))
					{
		            	setStatus(PlaylistStatus.CANCELLED_LOADING);
		            	broadcastError(filename, null);
					}
					else if (playlist != null)
					{
		    			if (playlist != null)
		    			{
		        			Intent loadedBroadcast = new Intent();
		                	loadedBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
		                	loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		        			// The shared playlist is replaced only on a fresh load, before the
		        			// broadcast goes out.
		        			currentPlaylist = playlist;
		        			loadedBroadcast.putExtra(EXTRA_FILENAME, filename);
		        			sendBroadcast(loadedBroadcast);
		    			}
					}
                	else
                	{
            			Intent loadedBroadcast = new Intent();
                    	loadedBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    	loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    	// Here the status is STALE, NOT_FOUND or ERROR_LOADING, or LOADING if the
                    	// store failed without an exception.
                    	loadedBroadcast.putExtra(EXTRA_STATUS, status.name());
                    	loadedBroadcast.putExtra(EXTRA_FILENAME, filename);
            			sendBroadcast(loadedBroadcast);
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

            	// Expanding works on the shared current playlist; with none loaded,
            	// ERROR_EXPANDING is broadcast with neither filename nor id.
            	Playlist playlist = currentPlaylist;
            	if (playlist != null)
            	{
		        	String listId = playlist.id;
		        	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		        	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		        	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		        	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		        	String filename = intent.getStringExtra(EXTRA_FILENAME);
		        	// The save runs only when the flag is set and the filename is not empty; a
		        	// null filename passes this test, and savePlaylist then reports ERROR_SAVING.
		        	boolean saveAfterExpanding =
		        		!"".equals(filename) 
		        		&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		
		        	Playlist expandedPlaylist = null;
		    		if (cancelled)
		    		{
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, playlist.id);
		    		}
		    		else if (playlist != null)
		    		{
		    			Resources res = getResources();
		    			if (res != null)
		    			{
		    				// Stored in the field before expanding so a cancel arriving meanwhile
		    				// can call expander.cancel().
		    				expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
		    				if (expander != null)
		    				{
		    					String[] files = res.getStringArray(filesResId);
		    					String[] titles = res.getStringArray(titlesResId);
		    					String[] descriptions = res.getStringArray(descriptionsResId);
		    					String[] trackTypes = res.getStringArray(trackTypesResId);
	    						// Metadata is copied from the source playlist, so the expanded one
	    						// keeps its source, description, category and language.
	    						expander.source = playlist.source;
	    						expander.description = playlist.description;
	    						expander.category = playlist.category;
	    						expander.language = playlist.language;
		    					expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
		    				}
		    			}
		    		}
		
					if (status == PlaylistStatus.CANCELLED_EXPANDING)
					{
						// Already reported when the cancel was seen before expanding.
					}
					else if (expander != null && expander.isCancelled())
					{
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, listId);
					}
					else if (expandedPlaylist != null)
					{
		                // Order of statuses on this path: EXPANDED, then SAVING and SAVED or
		                // ERROR_SAVING if a save follows.
		                setStatus(PlaylistStatus.EXPANDED);
		    			if (expandedPlaylist != null)
		    			{
		        			Intent expandedBroadcast = new Intent();
		                	expandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
		                	expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		        			// The new playlist becomes current before the broadcast and before any
		        			// save.
		        			currentPlaylist = expandedPlaylist;
		            		expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);            
		        			sendBroadcast(expandedBroadcast);
		    			}
	    				if (saveAfterExpanding)
	    					savePlaylist(expandedPlaylist, filename);
					}
		        	else
		        	{
		                setStatus(PlaylistStatus.ERROR_EXPANDING);
		                broadcastError(null, listId);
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

                String filename = intent.getStringExtra(EXTRA_FILENAME);

	            // Saves whatever playlist is current, which is null if nothing has been loaded or
	            // expanded; a null playlist ends in ERROR_SAVING.
	            savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
            	// Cancelling is handled in onStartCommand
            }
        }
    }
    
    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a store or expander
     * while the worker is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
            	cancelled = true;
            	if (store != null)
            		store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
            	if (expander != null)
            		expander.cancel();
            	// stopSelf() ends the service, and onDestroy then repeats the cancellation checks.
            	stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
