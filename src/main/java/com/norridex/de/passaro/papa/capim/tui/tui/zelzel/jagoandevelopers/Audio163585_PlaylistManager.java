/*
 * Loads, expands and saves a playlist on an IntentService worker thread, keeps the result in a
 * static field shared by the whole process, and reports each outcome by broadcast. onHandleIntent
 * handles the LOAD, EXPAND and SAVE actions. LOAD goes through loadPlaylist; EXPAND builds a new
 * playlist from four string-array resources with a PlaylistExpander; SAVE, and an optional save
 * after expanding, go through savePlaylist. Every step records progress with setStatus, which
 * writes both a volatile field and a SharedPreferences entry, so the static readStatus helpers can
 * query it from any ContextWrapper. CANCEL is acted on in onStartCommand on the main thread: it
 * flips the cancelled flag and marks the active loader or expander, and the worker checks these
 * once its blocking call returns.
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

public class Audio163585_PlaylistManager extends IntentService {

    // constants
    private static final int MAX_CACHE_AGE_MILLISECONDS = 1000 * 60 * 60 *24;

    // private static fields
    // one playlist shared by the whole app
    private static Playlist currentPlaylist;

    // private volatile fields
    // shared between the main thread and the worker thread
    private volatile Playlist.PlaylistStore loader;
    /**
     * The expander of the current EXPAND, kept in a field so that onStartCommand and onDestroy can
     * cancel it from the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by CANCEL and never reset in this class, so every later LOAD or EXPAND handled by
     * this service instance reports as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the status that setStatus also persists; broadcasts read this field rather
     * than the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // static methods
    static PlaylistStatus readStatus(ContextWrapper ctx) {

        // Reads the status persisted by setStatus from the same preferences file and key. It
        // returns UNKNOWN when the key is absent, and a stored name that matches no constant makes
        // valueOf throw.
        PlaylistStatus status = null;

        SharedPreferences pref = ctx.getSharedPreferences("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163585.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null && pref.contains("STATUS")) {
            status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        if (status == null) {
            status = PlaylistStatus.UNKNOWN;
        }
        return status;
    }
    /**
     * True while the last persisted status is LOADING or EXPANDING, so callers in other components
     * can see work in progress.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {

        PlaylistStatus currStatus = readStatus(ctx);

        return currStatus == PlaylistStatus.LOADING || currStatus == PlaylistStatus.EXPANDING;
    }
    static boolean isExpanding(ContextWrapper ctx) {

        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper ctx) {

        PlaylistStatus currStatus = readStatus(ctx);

        return currStatus == PlaylistStatus.SAVING || currStatus == PlaylistStatus.EXPANDING;
    }
    /**
     * Plain static accessors with no locking; the worker thread also assigns currentPlaylist
     * directly after a successful load or expansion.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The name passed to super names the worker thread that runs onHandleIntent.
     */
    public Audio163585_PlaylistManager() {
        super("Audio163585_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect even while the
     * worker is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            if (action != null && "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163585.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    // Marks the loader's state directly; loadPlaylist and onHandleIntent see it
                    // through isCancelled once load returns.
                    this.loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
                }
                if (this.expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy cancelling any loader or
                // expander still pending or running.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by super, so it also reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    protected void onHandleIntent(Intent intent) {

        String playlistId;
        int filesResId;
        int titlesResId;
        int descriptionsResId;
        int trackTypesResId;
        String filename;
        String[] filenames;
        String[] titles;
        String[] descriptions;
        String[] trackTypes;
        Playlist pl2;
        boolean save;

        if (intent != null) {

            Playlist pl1;
            final String action = intent.getAction();

            // load playlist
            if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163585.PlaylistManager.action.LOAD".equals(action)) {

                // LOADING is persisted before any work starts, so isLoadingOrExpanding reports
                // true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME");
                // A max age of 0 or less turns off the staleness check in loadPlaylist.
                long maxAgeMillis = intent.getLongExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.MAX_AGE_MILLISECS", MAX_CACHE_AGE_MILLISECONDS);
                if (filename != null && !"".equals(filename)) {
                    pl1 = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading despite a cancel is discarded instead of published.
                    if ((this.cancelled) ||
                            (this.loader != null && this.loader.isCancelled()) ||
                            (this.expander != null && this.expander.isCancelled())) {
                        // tried to cancel loading
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (pl1 != null) {
                        if (pl1 != null) {
                            Intent i2 = new Intent();
                            i2.setAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163585.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            i2.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on a successful load; the status stays
                            // FRESH, as set by loadPlaylist.
                            currentPlaylist = pl1;
                            i2.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(i2);
                        }
                    } else {
                        // Without a cancel, a null playlist carries whatever status loadPlaylist
                        // left (for example STALE or NOT_FOUND), so receivers can tell why nothing
                        // was loaded.
                        Intent i2 = new Intent();
                        i2.setAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163585.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i2.addCategory(Intent.CATEGORY_DEFAULT);
                        PlaylistStatus currentStatus = status;
                        i2.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.STATUS", currentStatus.name());
                        i2.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(i2);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163585.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Expanding needs a playlist already in currentPlaylist; without one the error
                // broadcast has neither filename nor id.
                pl1 = getCurrentPlaylist();
                if (pl1 != null) {
                    playlistId = pl1.id;
                    filesResId = intent.getIntExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME");
                    // A save happens only when the flag is true and the filename is not empty. A
                    // null filename passes this test, but savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    save = !"".equals(filename) && intent.getBooleanExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (this.cancelled) {
                        // cancelled; abort
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl1.id);
                        pl2 = null;
                    } else {
                        if (pl1 != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander is stored in the field before expand runs, so a
                                // CANCEL arriving during expansion can reach it.
                                this.expander = new Playlist.PlaylistExpander(pl1.id, pl1.name);
                                if (this.expander != null) {
                                    filenames = resources.getStringArray(filesResId);
                                    titles = resources.getStringArray(titlesResId);
                                    descriptions = resources.getStringArray(descriptionsResId);
                                    trackTypes = resources.getStringArray(trackTypesResId);

                                    // Only id and name go through the constructor; the remaining
                                    // metadata is copied from the source playlist here.
                                    expander.author = pl1.author;
                                    expander.category = pl1.category;
                                    expander.description = pl1.description;
                                    expander.artwork = pl1.artwork;
                                    pl2 = expander.expand(filenames, titles, descriptions, trackTypes).build();
                                } else {
                                    pl2 = null;
                                }
                            } else {
                                pl2 = null;
                            }
                        } else {
                            pl2 = null;
                        }
                    }
                    // Checking for CANCELLED_EXPANDING first keeps the early cancel, already
                    // broadcast, from being reported a second time below.
                    if (this.status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // cancelled before expanding; already reported above
                    } else if (this.expander != null && this.expander.isCancelled()) {
                        // cancelled while expanding
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (pl2 != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (pl2 != null) {
                            Intent i2 = new Intent();
                            i2.setAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163585.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i2.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces currentPlaylist before the optional
                            // save. A failed save does not undo this; it moves the status on to
                            // SAVING and then SAVED or ERROR_SAVING.
                            currentPlaylist = pl2;
                            i2.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.PLAYLIST_ID", pl2.id);
                            sendBroadcast(i2);
                        }
                        if (save) {
                            savePlaylist(pl2, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163585.PlaylistManager.action.SAVE".equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                filename = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME");
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163585.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public void onDestroy() {
        // stop unfinished work, but let a running save complete
        if (this.status != PlaylistStatus.SAVING) {
            // Only a loader that is still pending or running is marked cancelled. The expander
            // below is cancelled whatever the status.
            if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
                loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())){
            this.expander.cancel();
        }
        super.onDestroy();
    }

    // internal methods
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        // Returns null unless the file loads, the loader is neither cancelled nor failed, and the
        // stored timestamp is within maxAgeMillis.
        Playlist pl = null;

        // A new store is made for each call and published in the field, so CANCEL marks this load.
        this.loader = new Playlist.PlaylistStore();
        if (this.loader != null) {
            try {
                long start = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    // Example: with a max age of 86,400,000 and a timestamp 25 hours before start,
                    // age is 90,000,000 > max, so the status becomes STALE and null is returned. A
                    // negative age (timestamp after start) is also treated as stale.
                    long age = start - this.loader.timestamp;
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        pl = this.loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e1) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e1) {
                e1.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }
    /**
     * Needs a non-null playlist and a non-empty filename; otherwise it falls straight through to
     * the ERROR_SAVING report.
     */
    private void savePlaylist(Playlist pl, String filename) {

        if (pl != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, so onDestroy now sees a store created for saving.
            this.loader = new Playlist.PlaylistStore(pl);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent i2 = new Intent();
                i2.setAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163585.PlaylistManager.broadcast.PLAYLIST_SAVED");
                i2.addCategory(Intent.CATEGORY_DEFAULT);
                i2.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(i2);
                // Returning here skips the error path, which is reached only on rejected input or
                // an IOException.
                return;
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    /**
     * The field is written first, then persisted with commit(), which writes synchronously, so
     * readStatus elsewhere sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus s) {

        this.status = s;
        SharedPreferences pref = getSharedPreferences("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163585.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("STATUS", s.name());
                editor.commit();
            }
        }
    }
    /**
     * The STATUS extra comes from the status field, so every caller sets the status before
     * calling; filename and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent i2 = new Intent();
        i2.setAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163585.PlaylistManager.broadcast.ERROR");
        i2.addCategory(Intent.CATEGORY_DEFAULT);
        PlaylistStatus currentStatus = this.status;
        i2.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.STATUS", currentStatus.name());
        if (filename != null) {
            i2.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            i2.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(i2);
    }
}
