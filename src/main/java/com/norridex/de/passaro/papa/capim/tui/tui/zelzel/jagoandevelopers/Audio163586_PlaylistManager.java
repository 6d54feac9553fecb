package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService, so LOAD, EXPAND and SAVE run one at a time on a worker thread. Results go out as
 * broadcasts with CATEGORY_DEFAULT, and each status change is also written to shared preferences
 * for readStatus.
 */
public class Audio163586_PlaylistManager extends IntentService {
	/**
	 * Static, so the playlist outlives this service instance. EXPAND and SAVE work on whatever
	 * LOAD or EXPAND last stored here.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand writes the cancel state on the main thread
	 * while onHandleIntent reads it on the worker thread.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	// Some extras and broadcast constants:
	final static String PLAYLIST_MANAGER_PREFS_KEY = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163586.PlaylistManager";
	final static String STATUS_KEY = "STATUS";
	final static String ACTION_LOAD = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163586.PlaylistManager.action.LOAD";
	final static String ACTION_EXPAND = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163586.PlaylistManager.action.EXPAND";
	final static String ACTION_SAVE = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163586.PlaylistManager.action.SAVE";
	final static String ACTION_CANCEL = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163586.PlaylistManager.action.CANCEL";
	final static String BROADCAST_PLAYLIST_LOADED = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163586.PlaylistManager.broadcast.PLAYLIST_LOADED";
	final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	final static String BROADCAST_PLAYLIST_EXPANDED = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163586.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	final static String BROADCAST_PLAYLIST_SAVED = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163586.PlaylistManager.broadcast.PLAYLIST_SAVED";
	final static String BROADCAST_ERROR = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163586.PlaylistManager.broadcast.ERROR";
	final static String EXTRA_STATUS = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.STATUS";
	final static String EXTRA_FILENAME = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME";
	final static String EXTRA_MAX_AGE_MILLISECS = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.MAX_AGE_MILLISECS";
	final static String EXTRA_FILES_ARRAY_RES_ID = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILES_RES_ID";
	final static String EXTRA_TITLES_ARRAY_RES_ID = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.TITLES_RES_ID";
	final static String EXTRA_TYPES_ARRAY_RES_ID = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	final static String EXTRA_DESCRIPTIONS_ARRAY_RES_ID = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	final static String EXTRA_PLAYLIST_ID = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.PLAYLIST_ID";
	final static String EXTRA_SAVE_AFTER_EXPANDING = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Default "max age" settings:
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24 hrs
	
	public Audio163586_PlaylistManager() {
		super("Audio163586_PlaylistManager");
	}
	
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    		
    		final String action = intent.getAction();
    		
    		// 1.) Load the specified playlist, and then broadcast the result:
        	if (ACTION_LOAD.equals(action)) {
        		setStatus(PlaylistStatus.LOADING);
        		Playlist playlist;
        		Intent finished = null;
        		final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        		// A max age of zero or less turns off the staleness check in loadPlaylist.
        		final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
        		// A missing or empty name is reported without touching the store. A null name also
        		// leaves EXTRA_FILENAME out of the error broadcast.
        		if ((fileName == null) || "".equals(fileName)) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(fileName, null);
        		} else {
            		// Load the playlist:
            		playlist = loadPlaylist(fileName, maxAge);
            		
            		// Check to make sure that we weren't cancelled after loading was
            		// completed in a tight race:
            		if (cancelled || 
            			(playlistStore != null && playlistStore.isCancelled()) ||
            			(expander != null && expander.isCancelled())) {
            			// ACTION_CANCEL is handled in onStartCommand on the main thread, so it can
            			// arrive while loadPlaylist is still running. That is why cancellation is
            			// checked again here.
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(fileName, null);
            		}	
            		// (Otherwise broadcast whether we got the loaded playlist:)
            		else {
            			if (playlist == null) {
            					// EXTRA_STATUS carries whatever loadPlaylist left, such as
            					// NOT_FOUND, STALE or ERROR_LOADING. After a cancelled or failed
            					// store load it is still LOADING.
            					finished = new Intent();
            					finished.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            					finished.addCategory(Intent.CATEGORY_DEFAULT);
            					finished.putExtra(EXTRA_STATUS, status.name());
            					finished.putExtra(EXTRA_FILENAME, fileName);
            					sendBroadcast(finished);
            			} else
            			if (playlist != null) {
            				// Broadcast our data:
            				finished = new Intent();
            				finished.setAction(BROADCAST_PLAYLIST_LOADED);
            				finished.addCategory(Intent.CATEGORY_DEFAULT);
            				// The playlist is stored before broadcasting, so receivers calling
            				// getCurrentPlaylist see the new one.
            				setCurrentPlaylist(playlist);
            				finished.putExtra(EXTRA_FILENAME, fileName);
            				sendBroadcast(finished);
            			}
            		}
            	}
        	} 
    		// 2.) Expand the current playlist, and then broadcast a message
    		// containing the expanded playlist's id:
    		else if (ACTION_EXPAND.equals(action)) {
        		setStatus(PlaylistStatus.EXPANDING);
    			final Playlist toExpand = getCurrentPlaylist();
        		if (toExpand != null) {
        			final String playlistId = toExpand.id;
	    			// Each array id must be supplied. The default 0 is not a valid resource id,
	    			// and getStringArray throws Resources.NotFoundException for it.
	    			final int filesId = intent.getIntExtra(EXTRA_FILES_ARRAY_RES_ID, 0);
	    			final int titlesId = intent.getIntExtra(EXTRA_TITLES_ARRAY_RES_ID, 0);
	    			final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_ARRAY_RES_ID, 0);
	    			final int typesId = intent.getIntExtra(EXTRA_TYPES_ARRAY_RES_ID, 0);
	    			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
	    			// A null name still passes this test. savePlaylist then rejects it with
	    			// ERROR_SAVING and an error broadcast.
	    			final boolean save = !"".equals(fileName) &&
	    				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	        		Playlist playlist = null;
	        		if (cancelled) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, toExpand.id);
	        			return;
	        		} else if (toExpand != null) { // (Otherwise try to do the actual work:)
	        			
	        			// Get the arrays to expand the playlist:
	        			final Resources resources = getResources();
	        			if (resources != null) {
	        				// The expander is kept in a field so onStartCommand and onDestroy can
	        				// cancel it mid-build.
	        				expander = new Playlist.PlaylistExpander(
	        					toExpand.id,
	        					toExpand.name);
	        				
	        				// Make sure that we can still get this object and then expand:
	        				if (expander != null) {
	            				final String[] files = resources.getStringArray(filesId);
	            				final String[] titles =  resources.getStringArray(titlesId);
	            				final String[] descriptions =  resources.getStringArray(descriptionsId);
	            				final String[] types =  resources.getStringArray(typesId);
	            				// The version and category fields are copied so the expanded
	            				// playlist keeps those of the one it replaces.
	            				expander.version = toExpand.version;
	            				expander.inceptionVersion = toExpand.inceptionVersion;
	            				expander.deviceInceptionVersion = toExpand.deviceInceptionVersion;
	            				expander.category = toExpand.category;
	            				
	            				// Get the expanded playlist:
	            				playlist = expander.expand(files,
	            					titles,
	            					descriptions,
	            					types).build();
	        				}
	        			}
	        		}
	
	        		// Check to make sure that we weren't cancelled after expansion completed in a tight race:
	        		if (expander != null && expander.isCancelled()) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlistId);
	        		} else if (playlist != null) {
	        			setStatus(PlaylistStatus.EXPANDED);
	        			
	        			// If all went as it should (well at least we were able to get
	        			// a valid Playlist instance between various kinds of errors and
	        			// cancellations) then broadcast the action.
	        			if (playlist != null) {
	        				final Intent finished = new Intent();
	        				finished.setAction(BROADCAST_PLAYLIST_EXPANDED);
	        				finished.addCategory(Intent.CATEGORY_DEFAULT);
	        				// This replaces the current playlist before saving, so the save below
	        				// writes the expanded playlist.
	        				setCurrentPlaylist(playlist);
	        				finished.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        				sendBroadcast(finished);
	        			}
	        			// Save the playlist if we were asked to; saving broadcasts
	        			// its own result:
	        			final boolean doSavePlaylist = save;
	        			if (doSavePlaylist) {
	        				// This runs after the EXPANDED broadcast. savePlaylist sends its own
	        				// SAVED or ERROR broadcast and moves the status on from EXPANDED.
	        				savePlaylist(playlist, fileName);
	        			}
	        		} else {
	    				setStatus(PlaylistStatus.ERROR_EXPANDING);
	    				broadcastError(null, playlistId);
	        		}
        		} else {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
        		}
        	} 
    		// 3.) Save the playlist to the local store, and then broadcast a
    		// corresponding Intent:
    		else if (ACTION_SAVE.equals(action)) {
        		// SAVING is set even when no playlist is loaded. savePlaylist then switches it to
        		// ERROR_SAVING.
        		setStatus(PlaylistStatus.SAVING);
        		final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        		// Save the playlist and then we'll broadcast the action if that was successful:
        		savePlaylist(getCurrentPlaylist(), fileName);
        	} 
    		// 4.) Cancel requests are handled in onStartCommand():
        	else if (ACTION_CANCEL.equals(action)) {
        		
        	}
    	}
    }
    
    @Override
    public void onDestroy() {
        // Clean up the store:
        if (status != PlaylistStatus.SAVING &&
        	(playlistStore != null) && 
        	(playlistStore.isRunning() ||
        	playlistStore.isPending())) {	// Cancel this if not saving
        	// While SAVING, the store is left alone so the save in progress can finish.
        	playlistStore.state = Playlist.PlaylistStore.LoadState.CANCELLED;
        }
        
        // Clean up the expander:
        if ((expander != null) && 
        	(expander.isRunning() ||
        	expander.isPending())) {
        	expander.cancel();
        }
    	super.onDestroy();
    }
    
    /**
     * 
     * Attempt to load the specific playlist, checking the age and saving the
     * resulting status.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeInMilliseconds) {
    	Playlist playlist = null;
    	final long currentTime;
    	long age;
    	playlistStore = new Playlist.PlaylistStore();
    	if (playlistStore != null) {
    		try {
        		// The time is taken before load, so the load's own duration does not count toward
        		// the age.
        		currentTime = System.currentTimeMillis();
    			playlistStore.load(this, fileName);
    			// A cancelled or failed store returns null and leaves the status as LOADING.
    			if (playlistStore.isCancelled()) {
    				// Do nothing
    			} else if (playlistStore.isFailed()) {
    				// Do nothing
    			} else {
	    			// Example: saved at 1,000 and now 5,000 gives an age of 4,000 ms, which is
	    			// fresh under the 86,400,000 ms default. A timestamp in the future gives a
	    			// negative age and is treated as stale.
	    			age = currentTime - playlistStore.timestamp;
	    			// If an age specified, then we want to ignore the
	    			// saved file if the date is invalid.
	    			if ((maxAgeInMilliseconds > 0) && 
	    				(age < 0 || age > maxAgeInMilliseconds)) {
	    				setStatus(PlaylistStatus.STALE);
	    			}
	    			else
	    			{
						playlist = playlistStore.readPlaylist(this);
	        			setStatus(PlaylistStatus.FRESH);
	    			}
    			}
    		} catch (FileNotFoundException e) {
    			// FileNotFoundException must be caught before IOException because it is a
    			// subclass. A missing file reports NOT_FOUND rather than ERROR_LOADING.
    			setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	return playlist;
	}
    
    /**
     * Save the playlist under the given file name and broadcast the result.
     */
    private void savePlaylist(
    	Playlist playlist, 
    	String fileName) {
    	
    	// Check the parameters:
    	final boolean goodParms = (playlist != null) &&
    		(fileName != null) && !("".equals(fileName));
    	// A null playlist, or a null or empty name, falls through to ERROR_SAVING and an error
    	// broadcast.
    	if (goodParms) {
    		setStatus(PlaylistStatus.SAVING);
    		playlistStore = new Playlist.PlaylistStore(playlist);
    		if (playlistStore != null) {
				try {
					playlistStore.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					// Broadcast that we saved the playlist:
	            	final Intent finished = new Intent();
	            	finished.setAction(BROADCAST_PLAYLIST_SAVED);
	            	finished.addCategory(Intent.CATEGORY_DEFAULT);
	            	finished.putExtra(EXTRA_FILENAME, fileName);
	            	sendBroadcast(finished);
					return; // Return here to avoid error status and broadcast
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}
    	}
		// If we got to here, we should have an error status and
		// broadcast an error:
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
    }


	/**
	 * commit writes synchronously, so readStatus in other components sees the change at once. This
	 * is called from the worker thread, so the blocking write does not stall the UI.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Save the updated status in the shared preferences settings for
		// the playlist manager:
    	final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_KEY, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status field, so callers set the error status first.
	 */
	private void broadcastError(String fileName, String playlistId) {
    	final Intent finished = new Intent();
    	finished.setAction(BROADCAST_ERROR);
    	finished.addCategory(Intent.CATEGORY_DEFAULT);
    	// We should have an error status, for detail, at least:
    	finished.putExtra(EXTRA_STATUS, status.name());
    	
    	// Also add the filename or playlistId, depending on which was passed in:
    	if (fileName != null) {
    		finished.putExtra(EXTRA_FILENAME, fileName);
    	}
    	if (playlistId != null) {
    		finished.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	
    	// Broadcast the error
		sendBroadcast(finished);
	}
    
    /**
     * @return true if the playlist is expanding otherwise
     * false.
     */
    static boolean isExpanding(ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * @return true if the playlist is loading or expanding otherwise
     * false.
     */
    static boolean isLoading(ContextWrapper context) {
    	final PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || 
    		status == PlaylistStatus.EXPANDING;
    }

    /**
     * @return true if the playlist is saving or expanding otherwise
     * false.
     */
    static boolean isSaving(ContextWrapper context) {
    	final PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || 
    		status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * This returns UNKNOWN when nothing has been written yet. valueOf throws
     * IllegalArgumentException for a stored name that is not a PlaylistStatus constant, so
     * renaming a constant breaks values already saved.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	// Read the last saved status from the shared preferences settings for
		// the playlist manager:
    	final SharedPreferences prefs = context.getSharedPreferences(
    		PLAYLIST_MANAGER_PREFS_KEY,  
    		MODE_PRIVATE);
		if ((prefs != null) &&
			prefs.contains(STATUS_KEY)) {
			final String statusName = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
    
    
    // Sets the playlist that expanding and saving work on.
    static void setCurrentPlaylist(Playlist newPlaylist) {
    	currentPlaylist = newPlaylist;
    }


	/**
	 * This runs on the main thread before the intent is queued, so a cancel takes effect even
	 * while onHandleIntent is busy. The cancel intent is still queued afterward and reaches the
	 * empty branch.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Check intent to see if we're asked to cancel:
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
        		if (playlistStore != null) {        		
        			playlistStore.state = Playlist.PlaylistStore.LoadState.CANCELLED;
        		}
        		
        		if (expander != null) {
        			expander.cancel();
        		}
				
				// This stops the service, and onDestroy then cancels any pending expander.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}


}
