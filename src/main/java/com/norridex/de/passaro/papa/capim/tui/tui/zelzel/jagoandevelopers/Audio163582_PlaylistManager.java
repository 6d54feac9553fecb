/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome as a broadcast carrying filename, playlist id or status extras.
 * A loaded or expanded playlist becomes the static currentPlaylist, which a later SAVE or EXPAND
 * works on, so the order of requests matters. Each step writes its PlaylistStatus to a private
 * SharedPreferences file so other components can poll it through the static getters. CANCEL is
 * caught in onStartCommand on the main thread, where it flags the store or expander the worker is
 * using.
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

public class Audio163582_PlaylistManager extends IntentService {

    public Audio163582_PlaylistManager() {
        super("Audio163582_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A store still pending or running is marked cancelled only when status is not SAVING, so a
     * save in progress is left to finish; an active expander is cancelled whatever the status.
     */
    @Override
    public void onDestroy() {
        // Make sure everything is cancelled nicely
        if (
            this.status != PlaylistStatus.SAVING &&
            this.fileStore != null && (
                this.fileStore.isPending() ||
                this.fileStore.isRunning()
            )
        ) {
            this.fileStore.state =
                Playlist.PlaylistStore.LoadState.CANCELLED;
        }
        if (
            this.expander != null && (
                this.expander.isPending() ||
                this.expander.isRunning()
            )
        ) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent does nothing; each intent runs one action branch, and an unrecognised
        // action does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163582.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String folderId =
                    intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME");
                // A missing age extra defaults to 86400000 ms, that is 24 hours; zero or a
                // negative value switches the age check off in loadPlaylist.
                final long maxPlaylistAge =
                    intent.getLongExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // A null or empty folder id skips loading and reports ERROR_LOADING through an
                // error broadcast carrying folderId as given.
                if (folderId != null && !"".equals(folderId)) {
                    // Load the playlist
                    final Playlist playlist =
                        loadPlaylist(folderId, maxPlaylistAge);

                    // Cancellation is checked before the result, so a CANCEL that arrived during
                    // loading wins even when a playlist was read, and currentPlaylist is left
                    // unchanged.
                    if (
                        this.cancelled ||
                        (
                            this.fileStore != null &&
                            this.fileStore.isCancelled()
                        ) || (
                            this.expander != null &&
                            this.expander.isCancelled()
                        )
                    ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(folderId, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163582.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio163582_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME",
                                folderId);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // No playlist and no cancellation: the STATUS extra holds whatever
                        // loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING, or still
                        // LOADING when the store reported failure without throwing.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(
                            "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.STATUS",
                            this.status.name());
                        broadcastIntent.putExtra(
                            "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME",
                            folderId);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(folderId, null);
                }
            } else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163582.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND needs a playlist already in currentPlaylist from a LOAD or
                // setCurrentPlaylist; without one it reports ERROR_EXPANDING with neither filename
                // nor id.
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    // Captured before expansion so the failure broadcasts below name the source
                    // playlist.
                    final String expandFrom = playlist.id;

                    // The four extras are resource ids of string arrays, passed in this order to
                    // expand; each defaults to 0 when absent.
                    final int filesResId =
                        intent.getIntExtra(
                            "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILES_RES_ID",
                            0);
                    final int titlesResId =
                        intent.getIntExtra(
                            "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.TITLES_RES_ID",
                            0);
                    final int descriptionsResId =
                        intent.getIntExtra(
                            "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                    final int trackTypesResId =
                        intent.getIntExtra(
                            "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);
                    final String filename =
                        intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME");
                    // An empty filename turns off the follow-up save even when the flag is set;
                    // the flag defaults to false.
                    final boolean saveAfterExpanding =
                        !"".equals(filename) &&
                        intent.getBooleanExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);


                    Playlist expandedPlaylist = null;
                    // cancelled is only ever set to true in this class, so after one CANCEL every
                    // later EXPAND on the same service instance stops here, and LOAD requests
                    // report CANCELLED_LOADING.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError((String) null, playlist.id);

                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Held in a field so onStartCommand and onDestroy, on the main thread,
                            // can cancel it while expand runs here.
                            this.expander =
                                new Playlist.PlaylistExpander(
                                    playlist.id,
                                    playlist.name);
                            if (this.expander != null) {
                                final String[] files =
                                    res.getStringArray(filesResId);
                                final String[] titles =
                                    res.getStringArray(titlesResId);
                                final String[] descriptions =
                                    res.getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                    res.getStringArray(trackTypesResId);

                                // Metadata the arrays do not supply is copied from the source
                                // playlist onto the expander before building.
                                this.expander.description = playlist.description;
                                this.expander.author = playlist.author;
                                this.expander.category = playlist.category;
                                this.expander.artwork = playlist.artwork;

                                expandedPlaylist =
                                    this.expander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancelled expander takes precedence over a built result, so that result is
                    // dropped and currentPlaylist stays unchanged.
                    if (
                        this.expander != null &&
                        this.expander.isCancelled()
                    ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError((String) null, expandFrom);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163582.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio163582_PlaylistManager.currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.PLAYLIST_ID",
                                expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        // The save runs after the expanded broadcast, so status moves on from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING, each followed by its
                        // own broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError((String) null, expandFrom);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError((String) null, (String) null);
                }
            } else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163582.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds at this moment; savePlaylist sets SAVING
                // again and reports ERROR_SAVING if it is null.
                setStatus(PlaylistStatus.SAVING);

                final String filename =
                    intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME");

                savePlaylist(Audio163582_PlaylistManager.currentPlaylist, filename);
            } else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163582.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before super queues it for onHandleIntent,
     * which lets CANCEL act while a job is running on the worker thread.
     */
    @Override
    public int onStartCommand(
        final Intent intent,
        final int flags,
        final int startId) {

        if (intent != null) {
            final String action = intent.getAction();

            if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163582.PlaylistManager.action.CANCEL".equals(action)) {
                // The flag and the marked store and expander are what the worker's own checks
                // read; the CANCEL intent is still queued by super, where onHandleIntent does
                // nothing with it.
                this.cancelled = true;

                if (this.fileStore != null) {
                    this.fileStore.state =
                        Playlist.PlaylistStore.LoadState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all fall through to
     * ERROR_SAVING and an error broadcast carrying the filename when it is non-null.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // Kept in fileStore so CANCEL and onDestroy can reach it; onDestroy leaves it alone
            // while status is SAVING.
            this.fileStore = new Playlist.PlaylistStore(playlist);

            if (this.fileStore == null) {
                return;
            }

            try {
                this.fileStore.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163582.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);

                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }

    /**
     * Returns the stored playlist only when it is fresh enough, and null otherwise, with the
     * reason left in status; on a cancelled or failed store status is not changed here.
     */
    private Playlist loadPlaylist(
        final String filename,
        final long maxPlaylistAge) {

        Playlist playlist = null;

        this.fileStore = new Playlist.PlaylistStore();

        if (this.fileStore != null) {
            try {
                // The clock is read before loading, so time spent in load does not add to the
                // playlist's age.
                final long currentTimeMilis =
                    System.currentTimeMillis();

                this.fileStore.load(this, filename);

                if (
                    this.fileStore.isCancelled() ||
                    this.fileStore.isFailed()
                ) {
                    return playlist;
                }

                final long playlistAge =
                    currentTimeMilis - this.fileStore.timestamp;

                // Example: with the 86400000 ms default and a timestamp 90000000 ms before the
                // clock reading, age 90000000 exceeds the limit and the result is STALE; a
                // timestamp later than the clock gives a negative age, also STALE, unless
                // maxPlaylistAge is zero or less.
                if (
                    maxPlaylistAge <= 0 ||
                    (playlistAge >= 0 && playlistAge <= maxPlaylistAge)
                ) {
                    playlist = this.fileStore.readPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);
                } else {
                    playlist = null;

                    setStatus(PlaylistStatus.STALE);
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Shared by every instance and caller in the process and held only in memory; written on the
     * worker thread after a load or expand and read by SAVE, EXPAND and the static accessors.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return Audio163582_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        Audio163582_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread.
     */
    private volatile Playlist.PlaylistStore fileStore;
    private volatile Playlist.PlaylistExpander expander;

    private volatile boolean cancelled;

    private volatile PlaylistStatus status =
        PlaylistStatus.UNKNOWN;

    /**
     * commit writes synchronously, so by the time the broadcast that follows is sent, getStatus
     * already reads the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        final SharedPreferences pref =
            getSharedPreferences("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163582.PlaylistManager",
                Context.MODE_PRIVATE);
        if (pref != null) {
            final SharedPreferences.Editor prefEditor =
                pref.edit();

            if (prefEditor != null) {
                prefEditor.putString("STATUS", status.name());
                prefEditor.commit();
            }
        }
    }

    /**
     * Defaults to UNKNOWN when nothing was stored; valueOf throws IllegalArgumentException if the
     * stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status =
            PlaylistStatus.UNKNOWN;

        final SharedPreferences pref =
            context.getSharedPreferences("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163582.PlaylistManager",
                Context.MODE_PRIVATE);

        if (pref != null && pref.contains("STATUS")) {
            status =
                PlaylistStatus.valueOf(
                    pref.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return
            Audio163582_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status =
            Audio163582_PlaylistManager.getStatus(context);

        return
            status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here as well as in isLoading, so during an expand both checks return true.
     */
    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status =
            Audio163582_PlaylistManager.getStatus(context);

        return
            status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING;
    }

    /**
     * Always carries the current status name; callers pass a filename for load and save errors and
     * a playlist id for expand errors, and each extra is added only when non-null.
     */
    private void broadcastError(
        final String filename,
        final String playlistId) {

        final Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.Audio163582.PlaylistManager.broadcast.ERROR");

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(
            "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.STATUS",
            this.status.name());

        if (filename != null) {
            broadcastIntent.putExtra(
                "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.FILENAME",
                filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(
                "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.PlaylistManager.extra.PLAYLIST_ID",
                playlistId);
        }

        sendBroadcast(broadcastIntent);
    }
}
