/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. Progress is kept both in an instance field and in
 * private SharedPreferences under STATUS, so the static helpers can read it from any
 * ContextWrapper without a service instance. The working playlist lives in a static field shared
 * through getCurrentPlaylist and setCurrentPlaylist, and EXPAND and SAVE act on whatever it holds,
 * so a successful LOAD or a setCurrentPlaylist call must come first. CANCEL is handled in
 * onStartCommand on the main thread, where it sets a flag and cancels the active store or
 * expander.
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

public class Audio163725_PlaylistManager extends IntentService {
    public Audio163725_PlaylistManager() {
        super("Audio163725_PlaylistManager");
    }

    /**
     * Outcome broadcasts: LOADED and SAVED carry EXTRA_FILENAME, EXPANDED carries
     * EXTRA_PLAYLIST_ID, and NOT_LOADED and ERROR carry EXTRA_STATUS holding the status name.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163725.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163725.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163725.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163725.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163725.PlaylistManager.broadcast.ERROR";

    /**
     * LOAD, SAVE and EXPAND are processed in onHandleIntent; CANCEL takes effect in onStartCommand
     * so it can reach work that is already running.
     */
    public static final String ACTION_LOAD = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163725.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163725.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163725.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163725.PlaylistManager.action.CANCEL";

    public static final String EXTRA_FILENAME = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * A value of zero or below switches off the age check in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * These four extras name string-array resources; a missing extra yields 0, which is passed to
     * getStringArray unchanged.
     */
    public static final String EXTRA_FILES_RES_ID = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String SHARED_PREFS_NAME = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163725.PlaylistManager";
    /**
     * getStatus parses the stored text back with valueOf, so a stored name must match a current
     * enum constant or valueOf throws.
     */
    private static final String STATUS = "STATUS";

    /**
     * Instance copy used for the EXTRA_STATUS of broadcasts; outside callers see only the
     * SharedPreferences copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty; access is not synchronized.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the main thread and read on the worker thread, hence volatile; it is never
     * cleared, so it stays set for the rest of this instance.
     */
    private volatile boolean cancelRequested;

    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        SharedPreferences prefs;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * EXPANDING counts as both loading and saving, so isLoading and isSaving are both true during
     * an expansion.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context)== PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Replaced on each load or save so that a CANCEL can mark the store currently in use.
     */
    private volatile Playlist.PlaylistStore playlistStorage;
    /**
     * Returns a playlist only when the load was neither cancelled nor failed and the data is
     * fresh; otherwise it returns null after setting STALE, NOT_FOUND or ERROR_LOADING, or leaves
     * the LOADING status untouched when the store reports cancelled or failed.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        long currentTime;
        Playlist playlist = null;
        playlistStorage = new Playlist.PlaylistStore();
        if (playlistStorage != null) {
            try {
                currentTime = System.currentTimeMillis();
                playlistStorage.load(this, filename);
                if (!playlistStorage.isCancelled() && !playlistStorage.isFailed()) {
                    long playlistTimeToLiveMillisecs = playlistStorage.timestamp;
                    // The store's timestamp is taken as the moment the data was written, and the
                    // age is measured from just before load was called.
                    long playlistAgeMillisecs = currentTime - playlistTimeToLiveMillisecs;
                    // Example: with the default limit of 86400000 and a timestamp 90000000 ms old,
                    // the age exceeds the limit and the result is STALE with no playlist; a
                    // negative age, meaning a future timestamp, is also stale; a limit of 0
                    // accepts any age.
                    if (maxAgeMillisecs > 0 && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStorage.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e) {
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
     * On success it sets SAVED, broadcasts PLAYLIST_SAVED with the filename and returns early; a
     * null playlist, a null or empty filename or an IOException all fall through to ERROR_SAVING
     * and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStorage = new Playlist.PlaylistStore(playlist);
            if (playlistStorage != null) {
                try {
                    playlistStorage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Send broadcast
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Held in a field so that onStartCommand and onDestroy can cancel an expansion in progress.
     */
    private volatile Playlist.PlaylistExpander expander;

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so the new status is stored before any broadcast that
        // follows and receivers calling getStatus see it.
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the instance field, so setStatus has to be called before this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (playlistStorage != null) {
                    // Marking the state directly is what loadPlaylist detects through isCancelled
                    // once load returns.
                    playlistStorage.state = Playlist.PlaylistStore.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // onDestroy then cancels any store or expander that is still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Resources resources;
            boolean saveAfterExpanding;

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist;
                // Default maximum age is one day
                long maxPlaylistAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxPlaylistAgeMillisecs);
                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist came back; the expander is included
                    // because a cancel may have arrived during an earlier expansion.
                    if (cancelRequested || (playlistStorage != null && playlistStorage.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Send broadcast
                            Intent playlistLoadedBroadCastIntent = new Intent();
                            playlistLoadedBroadCastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistLoadedBroadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only on success; a failed or stale
                            // load leaves the previous one in place.
                            currentPlaylist = playlist;
                            playlistLoadedBroadCastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(playlistLoadedBroadCastIntent);
                        }
                    } else {
                        // Send broadcast
                        Intent broadcastIntentPlaylistNotLoaded = new Intent();
                        broadcastIntentPlaylistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        broadcastIntentPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntentPlaylistNotLoaded.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntentPlaylistNotLoaded);
                    }
                } else {
                    // Reached when the filename extra is null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Captured once so the expansion and the id used in error broadcasts refer to the
                // same playlist.
                Playlist playlistToExpand = currentPlaylist;
                Playlist expandedPlaylist = null;

                if (playlistToExpand != null) {
                    String playlistId = playlistToExpand.id;

                    int resIdFilenames = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int resIdDescrs = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int resIdRawTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // True only when the flag is set and the filename is not empty; a null
                    // filename passes this test and is then rejected by savePlaylist with
                    // ERROR_SAVING.
                    saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    }
                    else if (playlistToExpand != null && (resources = getResources()) != null) {
                        // The expander takes id and name from the current playlist, copies its
                        // category, description, language and artwork, and gets the track data
                        // from the four resource arrays.
                        expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                        if (expander != null) {
                            String[] filenames = resources.getStringArray(resIdFilenames);
                            String[] titles = resources.getStringArray(resIdTitles);
                            String[] descrs = resources.getStringArray(resIdDescrs);
                            String[] rawTypes = resources.getStringArray(resIdRawTypes);

                            expander.category = playlistToExpand.category;
                            expander.description = playlistToExpand.description;
                            expander.language = playlistToExpand.language;
                            expander.artwork = playlistToExpand.artwork;
                            expandedPlaylist = expander.expand(filenames, titles, descrs, rawTypes).build();
                        }
                    }
                    // A cancellation during expand wins over any built result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            // Send broadcast
                            Intent playlistExpandedBroadcastIntent = new Intent();
                            playlistExpandedBroadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpandedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one before the broadcast,
                            // so receivers calling getCurrentPlaylist get the new version.
                            currentPlaylist = expandedPlaylist;
                            playlistExpandedBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(playlistExpandedBroadcastIntent);
                        }
                        // The status then moves from EXPANDED to SAVING and on to SAVED or
                        // ERROR_SAVING, each step with its own broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Reached when no playlist has been loaded or set before EXPAND.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, and a null current playlist or missing filename
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the store is left alone so a write in progress is not
        // cancelled; a load that is pending or running is marked cancelled.
        if (status != PlaylistStatus.SAVING && playlistStorage != null && (playlistStorage.isPending()||playlistStorage.isRunning())) {
            playlistStorage.state = Playlist.PlaylistStore.LoadState.CANCELLED;
        }
        // Stops an expansion that is still queued or running when the service goes away.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
}
