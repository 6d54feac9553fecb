/*
 * A background service that loads, expands and saves a playlist, taking queued intents one at a
 * time on the IntentService worker thread and branching on the LOAD, EXPAND, SAVE and CANCEL
 * actions. The PlaylistStatus of each step is written both to a field and to private
 * SharedPreferences, so the static helpers can report progress to any component that has a
 * ContextWrapper. A successful load or expand leaves its result in the static currentPlaylist,
 * which EXPAND takes as input and SAVE writes out. Results are announced by broadcasts carrying
 * the filename, the playlist id or the status name. CANCEL takes effect in onStartCommand, before
 * it is queued, by setting a flag and cancelling any store or expander still at work.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio163700_PlaylistManager extends IntentService  {


    /**
     * Created per EXPAND request; it is volatile because onStartCommand and onDestroy run on the
     * main thread and may cancel it while the worker thread uses it.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a CANCEL intent in onStartCommand; LOAD and EXPAND check it on the worker
     * thread.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status written by setStatus; the broadcasts read it for their
     * STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load or save, so a cancel reaches only the most recent one.
     */
    private volatile Playlist.PlaylistStore store;
    /**
     * Static, so it outlives a single service instance and can be read through getCurrentPlaylist;
     * LOAD and EXPAND replace it only on success.
     */
    private static Playlist currentPlaylist;

    /**
     * Reads the status that setStatus persisted, so callers outside the service see its progress,
     * and falls back to UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences =
                cw.getSharedPreferences(
                        "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163700.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            String status = sharedPreferences.getString("STATUS",
                    defaultStatus.name());
            // valueOf throws IllegalArgumentException if the stored name matches no constant.
            return PlaylistStatus.valueOf(status);
        }
        return defaultStatus;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so while a status is
     * EXPANDING all three checks return true.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper cw) {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    public Audio163700_PlaylistManager() {
        super("Audio163700_PlaylistManager");
    }

    /**
     * Returns null unless the stored playlist is fresh; a cancelled or failed store leaves the
     * status unchanged, so the caller still sees LOADING.
     */
    private Playlist loadPlaylist(String filename,
                                              long maxAge) {
        Playlist playlist = null;

        this.store = new Playlist.PlaylistStore();
        if (this.store != null) {
            try {
                // The time is taken before the load, so the time spent reading does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                this.store.load(this, filename);
                if ( this.store.isCancelled() || this.store.isFailed() ) {
                    // cancelled or failed
                } else {
                    long age = now - this.store.timestamp;
                    // A maxAge of zero or less turns off the age check. With maxAge 86400000 and a
                    // timestamp one hour old, age is 3600000, which gives FRESH; a timestamp in
                    // the future gives a negative age, which gives STALE.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = this.store.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * The field must be set before any broadcastError call, because that method reads it for the
     * STATUS extra.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences =
                getSharedPreferences("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163700.PlaylistManager",
                        MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor e = sharedPreferences.edit();
            if (e != null) {
                e.putString("STATUS", status.name());
                // commit writes synchronously, which on the worker thread makes the new status
                // visible before the next step starts.
                e.commit();
            }
        }
    }

    /**
     * A null playlist or a null or empty filename is rejected with ERROR_SAVING and an error
     * broadcast, and nothing is written.
     */
    private void savePlaylist(Playlist playlist,
                              String filename) {
        if (playlist == null ||
                filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.store = new Playlist.PlaylistStore(playlist);
        if (this.store == null) {
            return;
        }
        // Only IOException is caught; on success the status becomes SAVED and the broadcast
        // carries the filename.
        try {
            this.store.save(this,
                    filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(
                    "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163700.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(
                    "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME",
                    filename);
            sendBroadcast(broadcast);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The STATUS extra is always included, while the filename and the playlist id are added only
     * when they are non-null.
     */
    private void broadcastError(String filename,
                                String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(
                "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163700.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(
                "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null) {
            broadcast.putExtra(
                    "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(
                    "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A store that is saving is not marked cancelled, so an in-progress save is left alone; a
        // load or an expander still running or pending is cancelled.
        if (status !=  PlaylistStatus.SAVING && store != null &&
                (store.isRunning() || store.isPending())) {
            store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
        }
        if (expander != null &&
                (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163700.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted first, so isLoading is true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                        "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME");
                // The age limit defaults to 86400000 ms (24 hours) when the extra is absent.
                final long maxAge = intent.getLongExtra(
                        "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                Playlist playlist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a playlist read just before a
                    // cancel is discarded and reported as CANCELLED_LOADING.
                    if (this.cancelled ||
                            (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(
                                "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(
                                "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.STATUS",
                                status.name());
                        broadcast.putExtra(
                                "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME",
                                filename);
                        sendBroadcast(broadcast);
                    } else {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(
                                "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163700.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so receivers that call getCurrentPlaylist
                        // get the new playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(
                                "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME",
                                filename);
                        sendBroadcast(broadcast);
                    }
                }
            } else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163700.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the playlist already loaded; when there is none it ends with
                // ERROR_EXPANDING and a broadcast that has no id.
                final Playlist playlist1 = currentPlaylist;
                if (playlist1 != null) {
                    // The id of the source playlist is captured here, so error broadcasts carry it
                    // even when expansion produces nothing.
                    String playlistId = playlist1.id;
                    // All four resource-id extras must be supplied; an absent one reads as 0,
                    // which names no resource, and getStringArray throws
                    // Resources.NotFoundException for it.
                    final int filesId = intent.getIntExtra(
                            "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILES_RES_ID",
                            0);
                    final int namesId = intent.getIntExtra(
                            "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descrsId = intent.getIntExtra(
                            "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                    final int trackTypesId = intent.getIntExtra(
                            "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);
                    final String filename = intent.getStringExtra(
                            "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check when the flag is true, and savePlaylist
                    // then reports ERROR_SAVING.
                    final boolean saveAfter = (! "".equals(filename) &&
                            intent.getBooleanExtra(
                                    "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false));

                    Playlist playlist = null;
                    // A cancel that arrives before expansion starts ends the request without
                    // building anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist1.id);
                        return;
                    } else {
                        final Resources res = getResources();
                        if (res != null) {
                            this.expander = new Playlist.PlaylistExpander(playlist1.id, playlist1.name);
                            if ( expander != null ) {
                                final String[] files = res.getStringArray(filesId);
                                final String[] names = res.getStringArray(namesId);
                                final String[] descrs = res.getStringArray(descrsId);
                                final String[] trackTypes = res.getStringArray(trackTypesId);

                                // The new playlist takes its URL, file prefix and suffix, and
                                // default track type from the loaded one.
                                expander.baseUrl = playlist1.baseUrl;
                                expander.filePrefix = playlist1.filePrefix;
                                expander.fileSuffix = playlist1.fileSuffix;
                                expander.defaultTrackType = playlist1.defaultTrackType;

                                playlist = expander.expand(files, names, descrs, trackTypes).build();
                            }
                        }
                    }
                    // Checking for cancellation before checking the result means a cancelled
                    // expander is never reported as EXPANDED.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        final Intent broadcast = new Intent();
                        broadcast.setAction(
                                "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163700.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the broadcast, and its own id is
                        // sent, not the captured source id.
                        currentPlaylist = playlist;
                        broadcast.putExtra(
                                "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                        sendBroadcast(broadcast);
                        // The save runs after the EXPANDED broadcast, so receivers hear about the
                        // expansion before any save result.
                        if ( saveAfter ) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163700.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again, or sets ERROR_SAVING when there is no current
                // playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(
                        "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163700.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a CANCEL can reach a load or expansion
     * that the worker thread is already running.
     */
    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163700.PlaylistManager.action.CANCEL".equals(action)) {
                // The flag and the cancel calls act on whatever is in progress, and stopSelf then
                // ends the service, whose onDestroy cancels again.
                this.cancelled = true;
                if (this.store != null) store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
                if (this.expander != null) expander.cancel();
                stopSelf();
            }
        }
        // The CANCEL intent is still queued, but the branch for it in onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }


}
