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
 * Audio163702_PlaylistManager is a service that loads, saves and expands Playlists in the background.
 * When it has finished loading, saving, or expanding a Playlist, this service issues the matching
 * broadcast (see {@link #BROADCAST_PLAYLIST_LOADED}, {@link #BROADCAST_PLAYLIST_SAVED}, and
 * {@link #BROADCAST_PLAYLIST_EXPANDED}).
 * 
 * If an operation fails or is cancelled, it issues a broadcast describing the status
 * (see {@link #BROADCAST_PLAYLIST_NOT_LOADED} and {@link #BROADCAST_ERROR}).
 * 
 * The current status is also kept in shared preferences so that it can be read with
 * {@link #getStatus(ContextWrapper)}.
 */
public class Audio163702_PlaylistManager extends IntentService {

    /////////////////////////////////////////////////////////////////////////////////////////////////////
    ////// PublicConstants
    /////////////////////////////////////////////////////////////////////////////////////////////////////
    
    /**
     * Name of the intent action used to load a Playlist using this service. This is an asynchronous
     * operation; the loaded Playlist becomes the current Playlist and a broadcast is sent. Use the
     * filename extra to identify the desired artifact.<br/><br/>
     * 
     * Extras:
     * <ul> 
     * <li>{@link #EXTRA_FILENAME}</li>
     * <li>{@link #EXTRA_MAX_AGE_MILLISECS}</li>
     * </ul>
     */
    public static final String ACTION_LOAD = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163702.PlaylistManager.action.LOAD";
    
    /**
     * Name of the intent action used to save the current Playlist using this service. This is an
     * asynchronous operation; the service broadcasts the filename of the saved Playlist.<br/><br/> 
     * 
     * Extras:
     * <ul>
     * <li>{@link #EXTRA_FILENAME}</li>
     * </ul>
     */
    public static final String ACTION_SAVE = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163702.PlaylistManager.action.SAVE";
    
    /**
     * Name of the intent action used to expand the current Playlist using this service. This is an 
     * asynchronous operation; the expanded Playlist becomes the current Playlist and a broadcast
     * is sent.<br/><br/>
     * 
     * Extras: 
     * <ul>
     * <li>{@link #EXTRA_FILES_RES_ID}</li>
     * <li>{@link #EXTRA_TITLES_RES_ID}</li>
     * <li>{@link #EXTRA_DESCRIPTIONS_RES_ID}</li>
     * <li>{@link #EXTRA_TRACK_TYPES_RES_ID}</li>
     * <li>{@link #EXTRA_SAVE_AFTER_EXPANDING}</li>
     * <li>{@link #EXTRA_FILENAME}</li>
     * </ul>
     * 
     */
    public static final String ACTION_EXPAND = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163702.PlaylistManager.action.EXPAND";
    
    /**
     * Name of the intent action used to cancel loading, saving, or expanding. It is handled in
     * {@link #onStartCommand(Intent, int, int)}, which cancels the running work and stops this
     * service.<br/><br/>
     */
    public static final String ACTION_CANCEL = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163702.PlaylistManager.action.CANCEL";
    
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    ////// Broadcasts
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    
    /**
     * Sent after a Playlist has been loaded. Carries {@link #EXTRA_FILENAME}.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163702.PlaylistManager.broadcast.PLAYLIST_LOADED";
    
    /**
     * Sent when no Playlist could be loaded. Carries {@link #EXTRA_STATUS} and {@link #EXTRA_FILENAME}.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    
    /**
     * Sent after a Playlist has been saved. Carries {@link #EXTRA_FILENAME}.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163702.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Sent when an operation failed or was cancelled. Carries {@link #EXTRA_STATUS} and, if known,
     * {@link #EXTRA_FILENAME} and {@link #EXTRA_PLAYLIST_ID}.
     */
    public static final String BROADCAST_ERROR = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163702.PlaylistManager.broadcast.ERROR";
    
    /**
     * Sent after the current Playlist has been expanded. Carries {@link #EXTRA_PLAYLIST_ID}.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163702.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
    
    
    
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    ////// Extras
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    
    /**
     * See {@link #ACTION_LOAD}, {@link #ACTION_SAVE}, and {@link #ACTION_EXPAND}
     */  
    public static final String EXTRA_FILENAME = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME";
    
    /**
     * Maximum age of a stored Playlist, measured in milliseconds. Defaults to 24 hours, 
     * or 60 * 60 * 24 * 1000 milliseconds. If set to a negative value, or if set to 0, then 
     * no maximum age is observed.
     * 
     * See {@link #ACTION_LOAD} and {@link #BROADCAST_PLAYLIST_NOT_LOADED}.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /**
     * Name of the {@link PlaylistStatus} at the time of a broadcast.
     */
    public static final String EXTRA_STATUS = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.STATUS";
    
    /**
     * Id of the Playlist a broadcast refers to.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * See {@link #ACTION_EXPAND}
     */
    public static final String EXTRA_FILES_RES_ID = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILES_RES_ID";
    
    /**
     * See {@link #ACTION_EXPAND}
     */
    public static final String EXTRA_TITLES_RES_ID = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * See {@link #ACTION_EXPAND}
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    /**
     * See {@link #ACTION_EXPAND}
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    
    /**
     * Boolean extra, indicating whether this service should save the expanded Playlist after 
     * expanding it under the name given by {@link #EXTRA_FILENAME}.<br/><br/>
     * 
     * Defaults to false. See {@link #ACTION_EXPAND}
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    ////// Create
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Creates this service.
     */
    public Audio163702_PlaylistManager() {
        // The name given here becomes the worker thread's name. IntentService runs onHandleIntent
        // for one intent at a time, in arrival order, on that thread.
        super("Audio163702_PlaylistManager");
    }

    
    /**
     * @see android.app.IntentService#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }
  
    
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    ////// Destroy
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    
    /**
     * Destroys this service. A running load is cancelled unless the status is
     * {@link PlaylistStatus#SAVING}, and a running expansion is cancelled.
     * 
     * @see android.app.IntentService#onDestroy()
     */
    @Override
    public void onDestroy()
    {
        // A load or save in progress is marked cancelled only when the status is not SAVING, so a
        // running save is left to finish writing.
        if (status != PlaylistStatus.SAVING && (store != null) && 
                (store.isPending() || store.isRunning())) {
            // Cancel the store's work unless a save is in progress.
            //
            store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
        }
        
        // The expander is cancelled whether it is still pending or already running. An expansion
        // that has already finished is left alone.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            
            expander.cancel();
        }
                
        // Cancellation happens before super.onDestroy(), so that work on the worker thread can
        // observe it.
        super.onDestroy();
    }
    
    
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////// Start Service
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Cancels loading, saving, or expanding operations when {@link #ACTION_CANCEL} is received
     * and stops this service; all intents are then passed on to the IntentService.
     * 
     * @param intent The intent that started this service.
     * @param flags Passed on to the IntentService.
     * @param startId Passed on to the IntentService.
     * @return The value returned by the IntentService.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        // onStartCommand runs on the main thread while onHandleIntent runs on the worker thread. A
        // cancel handled only in onHandleIntent would wait in the queue behind the very work it
        // should stop.
        if (intent != null) {
            
            final String action = intent.getAction();
            
            if (ACTION_CANCEL.equals(action)) {
                
                // Volatile, so the worker thread sees the flag between its steps.
                cancelRequested = true;
                
                if (store != null) {
                    
                    store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
                }
                
                if (expander != null) {
                    
                    expander.cancel();
                }
                
                    // stopSelf() without a start id stops the service even if other intents are
                    // still queued.
                    stopSelf();
            }
            
        }
        
        // Every intent, including the cancel intent, is still handed to IntentService.
        // onHandleIntent ignores ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    ////// On Handle Intent
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    
    /**
     * Executes actions spawned by the {@link #ACTION_LOAD}, {@link #ACTION_SAVE}, and
     * {@link #ACTION_EXPAND} intents.
     * 
     * @param intent See {@link #ACTION_LOAD}, {@link #ACTION_SAVE}, {@link #ACTION_EXPAND},
     * and {@link #ACTION_CANCEL}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        
        if (intent != null) {
            
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
                
                // LOADING is stored before the filename is checked, so getStatus reports the
                // request at once, even when it is rejected.
                setStatus(PlaylistStatus.LOADING);
                
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 24 * 60 * 60 * 1000 is 86,400,000 ms. The L suffix keeps the
                // product in long arithmetic.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                
                // A missing or empty filename is reported as ERROR_LOADING. With a null filename
                // the error broadcast carries no EXTRA_FILENAME.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                                        
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    
                    // Cancellation is checked after loadPlaylist returns, so it overrides a
                    // successfully read playlist. A cancelled expander left from an earlier
                    // expansion also counts.
                    if (cancelRequested || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                        
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        // The current Playlist is replaced before the broadcast, so receivers
                        // calling getCurrentPlaylist see the new one. The status stays FRESH, as
                        // set by loadPlaylist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        
                        sendBroadcast(loadedIntent);
                    }
                    else {

                        // broadcast PLAYLIST_NOT_LOADED because the playlist was not loaded
                        // and was not loading or expanding
                        //
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This status is whatever loadPlaylist left behind: STALE, NOT_FOUND or
                        // ERROR_LOADING. It stays LOADING if the store failed without throwing.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(notLoadedIntent);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);
                
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                // A null current Playlist or a missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_EXPAND.equals(action)) {
                
                setStatus(PlaylistStatus.EXPANDING);

                // A local snapshot, so the whole expansion works on one Playlist even if
                // setCurrentPlaylist replaces it meanwhile.
                final Playlist oldPlaylist = currentPlaylist;
                Playlist newPlaylist = null;
                String playlistId = null;
                
                if (oldPlaylist != null) {

                    playlistId = oldPlaylist.id;
                    
                    // Each resource id defaults to 0 when the extra is absent.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename leaves saveAfter as
                    // requested, and savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfter = "".equals(filename) ? false : 
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    // Checked before any resources are read, so a cancel that arrived earlier
                    // skips the expansion entirely.
                    if (cancelRequested) {
                        // shut down if cancellation requested
                        //
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    }
                    else if (oldPlaylist != null) {
                    
                        Resources resources = getResources();
                        
                        if (resources != null) {
                            
                            // Each expansion replaces the expander field, so cancel and onDestroy
                            // reach only the latest one.
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                            
                            if (expander != null) {
                                
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);
                                                                
                                Playlist.PlaylistExpander px = expander; 
                                
                                // Apply current Playlist state
                                //
                                px.position = oldPlaylist.position;
                                px.flags = oldPlaylist.flags;
                                px.mode = oldPlaylist.mode;
                                px.options = oldPlaylist.options;

                                // Now expand the Playlist
                                //
                                newPlaylist = px.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }    
                    }
                    
                    // As with loading, a cancelled expander wins over a playlist that was produced
                    // anyway.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        
                        // Cancellation has already been reported above.
                    }
                    else if (expander != null && expander.isCancelled()) {
                        
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (newPlaylist != null) {
                        
                        // New playlist created.  
                        //
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        // Set before broadcasting, so receivers of BROADCAST_PLAYLIST_EXPANDED
                        // already get the new Playlist.
                        currentPlaylist = newPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        
                        sendBroadcast(expandedIntent);
                        
                        // The save runs after the EXPANDED broadcast. The stored status therefore
                        // moves EXPANDED, SAVING, then SAVED or ERROR_SAVING, and a receiver may
                        // read SAVING.
                        if (saveAfter) {
                            
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                    else {
                        
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }   
                else {
                
                    // There was no current Playlist to expand, so the error carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if(ACTION_CANCEL.equals(action)) {
                
                // Cancelling is handled in onStartCommand.
            }
        }
    }
    

    /**
     * Cancelled State
     */
    private volatile boolean cancelRequested;
    
    
    /////////////////////////////////////////////////////////////////////////////////////////////////////
    ////// Load Playlist
    /////////////////////////////////////////////////////////////////////////////////////////////////////
    
    /**
     * Loads a {@link Playlist} from a local file. If the file is too old, it is considered stale,
     * the status is set to {@link PlaylistStatus#STALE} and null is returned.<br/><br/>
     * 
     * See {@link #ACTION_LOAD}.
     * 
     * @param filename The local filename to load from.
     * @param maxAge The maximum age of the local file, in milliseconds (1/1000th of a second).
     * @return A deserialized Playlist object, or null if an error occurred (such as the local file
     * not existing or being too old).
     */
    private Playlist loadPlaylist(String filename, final long maxAge) {

        Playlist playlist = null;

        // A fresh store for every load, kept in the field so onStartCommand and onDestroy can mark
        // it cancelled.
        store = new Playlist.PlaylistStore();

        if (store != null) {

            try {
                // Despite its name, this is the current time, read before loading. The age is this
                // time minus the stored timestamp. Example: with maxAge 86,400,000 and a timestamp
                // 90,000,000 ms earlier, the file is STALE. A timestamp in the future is STALE as
                // well. With maxAge 0 or less, neither check applies.
                long lastModified = System.currentTimeMillis();
            
                store.load(this, filename);
                
                // A failed or cancelled load that does not throw returns null and leaves the
                // status at LOADING.
                if (store.isFailed() || store.isCancelled()) {
                    // Verify that the loading wasn't aborted or otherwise had problems
                    
                } else {
                    // Successfully loaded (not returning abnormally at this point)
                    //
                    if (maxAge > 0 && (lastModified - store.timestamp < 0 || // Too early (sometime in the future!)
                                        lastModified - store.timestamp > maxAge)) { // Too late (too old now)
                    
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // unmarshal the old playlist now
                        playlist = store.readPlaylist(this);
                        
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so its catch must stay first
                // or NOT_FOUND is never set.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    
    /**
     * Keeps track of the current Playlist being managed by this class.
     */
    private static Playlist currentPlaylist;

    /**
     * Gets the current Playlist managed by this class.
     * @return A Playlist object, or null if no Playlist has been loaded into this class yet.
     */
    static Playlist getCurrentPlaylist() { 
        // Static, so the Playlist outlives this service instance and is shared with callers in the
        // same process.
        return Audio163702_PlaylistManager.currentPlaylist;
    }
    
    
    /**
     * Sets the current Playlist.
     * 
     * @param playlist The Playlist to set as the current Playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    
    /////////////////////////////////////////////////////////////////////////////////////////////////////
    ////// Save Playlist
    /////////////////////////////////////////////////////////////////////////////////////////////////////
    
    /**
     * Saves a {@link Playlist} to a local file.<br/><br/>
     * 
     * See {@link #ACTION_SAVE}.
     * 
     * @param filename The local filename to save to.
     * @param playlist The Playlist object to be serialized to the local file.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {

        // A null Playlist, or a null or empty filename, is rejected before any store is created.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            
            // The store is replaced with one that wraps the Playlist to be written. Because the
            // status is already SAVING, onDestroy will not cancel it.
            store = new Playlist.PlaylistStore(playlist);
            
            if (store != null) {

                try {
                    // If save throws, no SAVED broadcast is sent; only the error broadcast is.
                    store.save(this, filename);
                    
                    setStatus(PlaylistStatus.SAVED);
                    
                    final Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    intent.putExtra(EXTRA_FILENAME, filename);
                        
                    sendBroadcast(intent);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }


    /**
     * Stores the Playlist that is currently being loaded/saved.
     */
    private volatile Playlist.PlaylistStore store;
    
    /**
     * Stores the PlaylistExpander instance used for expanding playlists.
     */
    private volatile Playlist.PlaylistExpander expander;

    
    /**
     * The current status managed by this class.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Reads the status stored in shared preferences.
     * 
     * @return The stored status, or {@link PlaylistStatus#UNKNOWN} if none is stored.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
                
        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            
            // valueOf throws IllegalArgumentException when the stored name matches no constant.
            // Renaming a PlaylistStatus constant breaks reading values stored earlier.
            value = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        
        return value;
    }
    
    /**
     * Determines whether a Playlist is being expanded.
     * 
     * @return True if a Playlist is being expanded using {@link #ACTION_EXPAND}.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        
        boolean isExpanding = (getStatus(wrapper) == PlaylistStatus.EXPANDING);
        
        return isExpanding;
    }
    
    /**
     * Determines whether a Playlist is being loaded.
     * 
     * @return True if the stored status is loading or expanding.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        
        PlaylistStatus status = getStatus(wrapper);
        
        // EXPANDING counts as loading here, and also as saving in isSaving.
        boolean isLoading = (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);                            
        
        return isLoading;
    }
    
    /**
     * Determines whether a Playlist is being saved.
     * 
     * @return True if the stored status is saving or expanding.
     */
    static boolean isSaving(ContextWrapper wrapper) {
        
        PlaylistStatus status = getStatus(wrapper);
        
        boolean isSaving = (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
        
        return isSaving;
    }


    /**
     * Updates the current status managed by this class.
     * 
     * @param status The new current status.
     */
    private void setStatus(PlaylistStatus status) {
        
        // The field is set first because broadcastError reads it. setStatus must run before
        // broadcastError.
        this.status = status;
        
        // Store status in shared prefs
        //
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        if (prefs != null) {
            
            SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null) {
                
                editor.putString(PREF_STATUS, status.name());
                
                // commit() writes synchronously, so getStatus elsewhere sees the new value once
                // setStatus returns.
                editor.commit();
            }
        }
    }

    
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    ////// Constants
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    
    /**
     * The name used for storing persistent shared preferences.
     */
    static final String PREFS_NAME = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163702.PlaylistManager";

    /**
     * The name used for storing/retrieving the current status of this class, as stored persistently.
     */
    static final String PREF_STATUS = "STATUS";

    
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    ////// Helpers
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    
    private void broadcastError(final String filename, final String playlistId) {

        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        // The status is never null here, since it starts as UNKNOWN and is only set to constants.
        intent.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null) {
         
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
            
        sendBroadcast(intent);
    }
}
