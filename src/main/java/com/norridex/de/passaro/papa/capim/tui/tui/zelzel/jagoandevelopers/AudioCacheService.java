/*
 * Keeps an in-memory map of audio cache items keyed by source URI, and hands the slow work to
 * helper services: FileDownloader fetches files, while AudioCacheSaver and AudioCacheLoader write
 * the map to a dat file and read it back. Requests come in two ways, as start intents through
 * onStartCommand or as direct calls through the CacheBinder methods a bound client reaches via
 * ServiceBinder. Both paths reach the same methods. Three inner receivers, registered in onCreate
 * and unregistered in onDestroy, turn the helpers' result broadcasts into cache updates and
 * AudioCache broadcasts. The file-name fields track which dat file is loaded, loading, saving or
 * waiting to be loaded. Through them, switching files saves the current map first and loads the
 * new one only once the save reports back.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * A background service that provides
 * audio files caching.
 */
public class AudioCacheService extends android.app.Service implements CacheBinder
{
    /**
     * The three receivers are created and registered in onCreate only while the field is null, and
     * onDestroy unregisters them and sets the fields back to null.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Backing map that every CacheBinder method here delegates to. It is created in the
     * constructor, replaced by the map carried in a LOADED broadcast, and set to null in
     * onDestroy. The delegating methods check for null and return a neutral value ("", false, NONE
     * or CacheItem.empty()).
     */
    private CacheBinder cache;
    /**
     * External listener set through setListener. The wrapper installed on the map reads this field
     * on each change, so a listener set after the map was created still gets notified.
     */
    private CacheBinder.Listener listener;
    /**
     * Dat file whose contents the map currently holds. It stays empty until the first matching
     * LOADED broadcast; requestCache compares requests against it and onDestroy saves to it.
     */
    private String loadedFileName = "";
    /**
     * Name of the load or save in flight. loadCache and saveCache refuse a second request for the
     * same name while it is set, and the receivers handle only result broadcasts whose FILENAME
     * equals it. loadingFileName is null until onCreate sets it.
     */
    private String loadingFileName;
    private String savingFileName;
    /**
     * File that requestCache wants loaded once the current save finishes; the saver receiver
     * consumes it after any save result.
     */
    private String pendingFileName = "";
    private boolean isLoading;
    private boolean isSaving;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the service.
     */
    private final Handler handler = new Handler();



    /**
     * Creating the map here means cache is already set before onCreate runs.
     */
    public AudioCacheService()
    {
        cache = new AudioCacheMap();
    }


    @Override
    public void onCreate()
    {
        // Runs first, with this service as context, so it comes before the
        // CachePreferences.isCacheEnabled calls made later by download and deleteFile.
        CachePreferences.init(this);

        // Replace a missing or placeholder cache with a fresh one.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        // Intercept status changes and broadcast when something
        // like that happens. But also notify our listener, if we have one.
        cache.setListener(new Listener() {
            @Override
            public void onStatusChanged(String uri, CacheItem.CacheState state)
            {
                // Each change goes out first as a STATUS_CHANGE broadcast and is then passed to
                // the external listener, if one is set.
                broadcastStatus(uri, state);
                if (listener != null) {
                    listener.onStatusChanged(uri, state);
                }
            }
        });

        // Prepare to receive messages from the file downloader
        if (downloaderReceiver == null) {
            IntentFilter intentFilter;

            // The four FileDownloader result actions are routed to FileDownloaderReceiver.
            // CATEGORY_DEFAULT is added to the filter, matching the category the broadcasts built
            // in this class carry.
            intentFilter = new IntentFilter("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, intentFilter);
            }
        }

        // Prepare to receive messages from the cache saver
        if (saverReceiver == null) {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, intentFilter);
                // Registering the saver receiver also resets the save state, so the first
                // saveCache call is not blocked by a stale name.
                isSaving = false;
                savingFileName = "";
            }
        }

        // Prepare to receive messages from the cache loader
        if (loaderReceiver == null) {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, intentFilter);
                isLoading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * Registers a receiver that only accepts broadcasts sent from within this application.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter)
    {
        // The flag overload of registerReceiver exists from API 33. There RECEIVER_NOT_EXPORTED
        // makes the receiver ignore broadcasts sent by other apps. Older versions have no flag, so
        // the two-argument overload is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter);
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The action string selects one branch; any action not listed falls through to the return
        // with no effect.
        String action = intent.getAction();

        // START only brings the service up, so that later start intents or bindings find it
        // running.
        if (action.equals("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.action.START")) {
            // Do nothing
        } else if (action.equals("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the default dat name, and save and
            // load use the same default. For example, SAVE_CACHE with no extra saves to that
            // default file.
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers_cache.dat";
            }
            saveCache(fileName);
        } else if (action.equals("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers_cache.dat";
            }
            loadCache(fileName);
        } else if (action.equals("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.action.SET_ITEM")) {
            // Not handled here
        } else if (action.equals("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.FROM_URI");
            // Both flags default to false when absent. A bare DOWNLOAD intent therefore reuses an
            // existing cached file and does not ask for autoplay.
            boolean overwrite = intent.getBooleanExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.AUTOPLAY", false);
            download(fromUri, overwrite, autoPlay);
        } else if (action.equals("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.FROM_URI");
            // The boolean result of deleteFile is dropped on this path; the outcome reaches
            // callers only through the DELETED or ERROR broadcasts.
            deleteFile(fromUri);
        }

        // START_NOT_STICKY: if the process is killed, the system does not restart the service
        // until another start intent arrives.
        return Service.START_NOT_STICKY;
    }


    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new ServiceBinder wrapping this same instance.
        return new ServiceBinder<AudioCacheService>(this);
    }


    @Override
    public boolean onUnbind(Intent intent)
    {
        // Let onRebind() be called when clients bind again.
        return true;
    }


    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // savingFileName is reset here, so the final saveCache below goes through even if a save
        // of the same name was still in flight. If no file was ever loaded, loadedFileName is
        // empty and that final save is skipped by saveCache's length check.
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            isSaving = false;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            isLoading = false;
            loadingFileName = "";
        }

        // Before destroy, we want to save our loaded cache.
        saveCache(loadedFileName);

        // The map's listener is cleared so the wrapper that calls broadcastStatus is detached.
        // Then the reference is dropped, and every delegating method takes its null branch from
        // here on.
        if (cache != null) {
            cache.setListener(null);
        }
        cache = null;
    }

    /**
     * Broadcasts the status of an item in the cache
     */
    final void broadcastStatus(String fromUri, CacheItem.CacheState status)
    {
        // The status travels as its enum name() string under STATUS and the URI under FILE, so
        // receivers compare against CacheState names.
        Intent intent = new Intent();
        intent.setAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.STATUS", status.name());
        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.FILE", fromUri);
        sendBroadcast(intent);
    }

    /**
     * Broadcasts that an item was cancelled
     */
    final void broadcastCancelled(String fileName)
    {
        // Used for cancelled saves and cancelled loads alike; the dat file name tells them apart
        // only by value.
        Intent intent = new Intent();
        intent.setAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /**
     * Broadcasts that an error ocurred
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries no ERROR_MESSAGE extra, unlike the ERROR broadcasts built in deleteFile and
        // FileDownloaderReceiver.
        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * Saves the audio cache to the specified file.
     *
     * @param filename Path of the dat file
     */
    private void saveCache(String filename)
    {
        // Skips null or empty names, a missing map, and a repeat of the save already in flight.
        // For example, saveCache("a.dat") twice before SAVED starts one save. A different name
        // starts another save and overwrites savingFileName, so a later SAVED for "a.dat" no
        // longer matches and is ignored.
        if (filename != null && filename.length() > 0 &&
                cache != null && !filename.equals(savingFileName))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The cast selects the Parcelable putExtra overload and needs cache to be an
            // AudioCacheMap, which is the only type this class assigns to it.
            intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.FILENAME", filename);

            isSaving = true;
            // The in-flight name is set before startService, so a repeated call made right after
            // is already blocked.
            savingFileName = filename;

            startService(intent);
        }
    }

    /**
     * Loads the audio cache from a previously saved file.
     */
    final void loadCache(String fileName)
    {
        // Same guard as saveCache. While loadingFileName is still null before onCreate, equals
        // returns false and the load is allowed.
        if (fileName != null && fileName.length() > 0 &&
                cache != null && !fileName.equals(loadingFileName))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.FILENAME", fileName);

            isLoading = true;
            loadingFileName = fileName;

            startService(intent);
            // If this load is the one requestCache queued, the pending entry is cleared so the
            // saver receiver does not start it a second time.
            if (fileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Requests the service to load the cache with the specified file name.
     * If the cache had been already loaded, then requests a saving first.
     */
    public final void requestCache(String fileName)
    {
        // Expects a non-null name, because length() is called on it directly. If nothing is
        // loaded, the file loads at once; if the same file is loaded, the request clears any
        // pending name. If a different file is loaded, the new name is queued and the current map
        // is saved first. For example, with "a.dat" loaded, requesting "b.dat" sets pending to
        // "b.dat" and saves "a.dat", and the save result then triggers loadCache("b.dat").
        if (fileName.length() > 0) {
            if (loadedFileName == null || loadedFileName.length() == 0) {
                loadCache(fileName);
            } else if (!fileName.equals(loadedFileName)) {
                pendingFileName = fileName;
                saveCache(loadedFileName);
            } else {
                pendingFileName = "";
            }
        }
    }

    /**
     * Returns false for a missing map, an empty URI or disabled caching, and true when the file is
     * served from the cache or a download has been handed to FileDownloader.
     */
    public final boolean download(String fromUri, boolean overWrite, boolean autoPlay)
    {
        if (cache == null || fromUri == null || fromUri.length() == 0) {
            return false;
        }

        // A cache hit needs overwrite off, the item marked cached and its file still on disk. A
        // cached entry whose file was removed falls through and is downloaded again.
        if (!overWrite && cache.isCached(fromUri)) {
            // If is found on cache, then return
            String filename = cache.getFilePath(fromUri);
            if (new File(filename).exists()) {
                // The item is marked READY, and an ALREADY_IN_CACHE broadcast with the URI, the
                // local path and the autoplay flag lets the caller play the file directly.
                cache.setStatus(fromUri, CacheItem.CacheState.READY);
                // Send a message so our caller can handle it
                Intent intent = new Intent();
                intent.setAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.FROM_URI", fromUri);
                intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.TO_PATH", filename);
                intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.AUTOPLAY", autoPlay);
                sendBroadcast(intent);
                return true;
            }
        }

        // The preference is checked only after the cache-hit path. With caching disabled, files
        // already cached are still served, but nothing new is queued.
        if (!CachePreferences.isCacheEnabled()) {
            return false;
        }

        // This file is not cached, so we'll request to our file downloader
        cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);

        // The cache directory is created before the downloader writes into it. mkdirs also returns
        // false when the directory already exists, and its result is not checked.
        File dir = new File(cache.getCacheDirectory());
        dir.mkdirs();
        // A fresh path is stored on the item before the download starts, so the item exists in the
        // map when FileDownloaderReceiver checks contains for this URI.
        String filename = cache.createFilePath(fromUri);
        cache.setFilePath(fromUri, filename);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.FROM_URI", fromUri);
        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.TO_PATH", cache.getFilePath(fromUri));
        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.AUTOPLAY", autoPlay);
        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.OVERWRITE", overWrite);

        // Refuse HTML responses
        ArrayList<String> unacceptables = new ArrayList<String>();
        unacceptables.add("text/html");
        intent.putStringArrayListExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);

        startService(intent);
        return true;
    }

    /**
     * Cancels a running download
     */
    public final void cancelDownload(String fromUri)
    {
        // Only a DOWNLOADING item gets a CANCEL request; QUEUED and every other status are left
        // untouched. The status becomes CANCELLED only later, when FileDownloaderReceiver handles
        // the downloader's CANCELLED broadcast.
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = cache.getStatus(fromUri);
            if (status == CacheItem.CacheState.QUEUED)
            {
                // Queued downloads are left alone
            }
            else if (status == CacheItem.CacheState.DOWNLOADING)
            {
                // The CANCEL intent names FileDownloader explicitly through the application
                // context and identifies the download by its URI.
                Intent intent = new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.FROM_URI", fromUri);

                startService(intent);
            }
        }
    }

    @Override
    public final CacheItem getItem(String url)
    {
        // This and the following CacheBinder methods forward to the map, and return a neutral
        // default once onDestroy has cleared it.
        if (cache != null) {
            return cache.getItem(url);
        }
        return CacheItem.empty();
    }

    @Override
    public final String getCacheDirectory()
    {
        return cache != null ? cache.getCacheDirectory() : "";
    }

    @Override
    public final void setListener(Listener listener)
    {
        // Stores only the external listener. The map keeps the wrapper from onCreate, which
        // forwards every change to this field.
        this.listener = listener;
    }

    @Override
    public final void setPosition(String fromUri, int position)
    {
        if (cache != null) {
            cache.setPosition(fromUri, position);
        }
    }

    @Override
    public final void setPositionAndStatus(String fromUri, int position, CacheItem.CacheState status)
    {
        if (cache != null) {
            cache.setPositionAndStatus(fromUri, position, status);
        }
    }

    @Override
    public final void setStatus(String fromUri, CacheItem.CacheState status)
    {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    @Override
    public final void setFilePath(String fromUri, String filePath)
    {
        if (cache != null) {
            cache.setFilePath(fromUri, filePath);
        }
    }

    @Override
    public final void setCached(String fromUri, boolean cached)
    {
        if (cache != null) {
            cache.setCached(fromUri, cached);
        }
    }

    @Override
    public final boolean contains(String fromUri)
    {
        return cache != null && cache.contains(fromUri);
    }

    @Override
    public final boolean isCached(String fromUri)
    {
        return cache != null && cache.isCached(fromUri);
    }

    @Override
    public final CacheItem.CacheState getStatus(String fromUri)
    {
        return cache != null ? cache.getStatus(fromUri) : CacheItem.CacheState.NONE;
    }

    @Override
    public final String getFilePath(String fromUri)
    {
        return cache != null ? cache.getFilePath(fromUri) : "";
    }

    @Override
    public final String getUrl(String filePath)
    {
        return cache != null ? cache.getUrl(filePath) : "";
    }

    @Override
    public final String createFilePath(String fromUri)
    {
        return cache != null ? cache.createFilePath(fromUri) : "";
    }

    /**
     * Deletes a file from the cache
     * @return true if the item is cached and the deletion was handled
     */
    public final boolean deleteFile(final String fromUri)
    {
        // Returns false for a missing map, an empty URI, disabled caching or an item not marked
        // cached. Otherwise it returns true, even when there was no path and nothing was changed.
        if (cache == null || fromUri == null || fromUri.length() == 0) {
            return false;
        }
        if (!CachePreferences.isCacheEnabled()) {
            return false;
        }
        if (!cache.isCached(fromUri)) {
            return false;
        }
        final String path = cache.getFilePath(fromUri);
        if (path == null || path.length() <= 0) {
            return true;
        }
        final File file = new File(path);
        // An existing file is deleted on a background task, so true here means the deletion has
        // started, not that it succeeded. The outcome arrives through the callback as a DELETED or
        // ERROR broadcast.
        if (file.exists()) {
            final DeleteTask.DeleteCallback callback = new DeleteTask.DeleteCallback()
            {
                @Override
                public void onResult(boolean success)
                {
                    if (success) {
                        // The callback can run after onDestroy has cleared cache, so the map is
                        // checked again. The item goes back to not cached with status READY.
                        if (cache != null) {
                            cache.setCached(fromUri, false);
                            cache.setStatus(fromUri, CacheItem.CacheState.READY);
                        }
                        Intent intent = new Intent();
                        intent.setAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.broadcast.DELETED");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.FROM_URI", fromUri);
                        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.TO_PATH", path);
                        sendBroadcast(intent);
                    } else {
                        // The message is built from a string resource with the path filled in. It
                        // is broadcast under ERROR_MESSAGE together with the URI under FILE.
                        String message = getString(R.string.unable_to_delete_file, path);
                        Intent intent = new Intent();
                        intent.setAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.broadcast.ERROR");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.ERROR_MESSAGE", message);
                        intent.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.FILE", fromUri);
                        sendBroadcast(intent);
                    }
                }
            };
            // Delete file asyncronously
            new DeleteTask(callback).execute(path);
            return true;
        } else {
            // The file is already gone; just reset the item
            cache.setCached(fromUri, false);
            cache.setStatus(fromUri, CacheItem.CacheState.READY);
            return true;
        }
    }


    /**
     * Turns FileDownloader broadcasts into cache state and AudioCache broadcasts. Every branch
     * ignores URIs the current map does not contain. cache is used without a null check here;
     * onDestroy unregisters this receiver before it sets cache to null.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // DOWNLOADING is tested with its own if rather than else-if. An action equals at most
            // one of these strings, so no broadcast is handled by two branches.
            if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    String filePath = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.TO_PATH");
                    // The item becomes DOWNLOADING, and a DOWNLOADING broadcast passes the URI and
                    // target path on to clients.
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    Intent message = new Intent();
                    message.setAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.broadcast.DOWNLOADING");
                    message.addCategory(Intent.CATEGORY_DEFAULT);
                    message.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.FROM_URI", fromUri);
                    message.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.TO_PATH", filePath);
                    sendBroadcast(message);
                }
            }

            if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    String filePath = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.TO_PATH");
                    // The item is marked cached and DOWNLOADED. The autoplay flag the downloader
                    // echoes back is passed on in the DOWNLOADED broadcast.
                    cache.setCached(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                    boolean autoPlay = intent.getBooleanExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.AUTOPLAY", false);
                    Intent message = new Intent();
                    message.setAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.broadcast.DOWNLOADED");
                    message.addCategory(Intent.CATEGORY_DEFAULT);
                    message.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.FROM_URI", fromUri);
                    message.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.TO_PATH", filePath);
                    message.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(message);
                }
            } else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    // A cancelled download only gets the CANCELLED status; any notice to clients
                    // comes from the map's listener.
                    cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                }
            } else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.ERROR_MESSAGE");
                    // A message from the downloader is passed on in an ERROR broadcast without a
                    // FILE extra. Without one, broadcastError sends an ERROR with an empty FILE.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent message = new Intent();
                        message.setAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.broadcast.ERROR");
                        message.addCategory(Intent.CATEGORY_DEFAULT);
                        message.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.ERROR_MESSAGE", errorMessage);
                        sendBroadcast(message);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }


    /**
     * Handles save results only when FILENAME matches the save in flight, so results of an older
     * save are ignored. Saved, cancelled and error each clear the save state and then start any
     * pending load. A file switch requested through requestCache therefore goes ahead even when
     * the save fails.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {

                    Intent message = new Intent();
                    message.setAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.broadcast.SAVED");
                    message.addCategory(Intent.CATEGORY_DEFAULT);
                    message.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.FILENAME", filename);
                    sendBroadcast(message);

                    isSaving = false;
                    savingFileName = "";

                    // If we have a pending file, load it
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        // Cleared here in every case. loadCache clears it only when it actually
                        // starts; when that file is already loading, the request is skipped and
                        // the pending name must still be dropped.
                        pendingFileName = "";
                    }
                }
            } else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {

                    broadcastCancelled(filename);

                    isSaving = false;
                    savingFileName = "";

                    // If we have a pending file, load it
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {

                    broadcastError();

                    isSaving = false;
                    savingFileName = "";

                    // If we have a pending file, load it
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }

        }
    }


    /**
     * Handles load results only when FILENAME matches the load in flight. On LOADED, the map
     * carried in the broadcast replaces cache and loadedFileName is set. The new object does not
     * have the wrapper from onCreate, so the wrapper is attached again; without it, status changes
     * would reach neither broadcasts nor the external listener.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    // The previous map is dropped here without being saved. requestCache saves it
                    // first whenever a different file was loaded.
                    loadedFileName = filename;

                    // Recover our instance
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.AUDIO_CACHE");
                    if (filename.equals(pendingFileName)) {
                        pendingFileName = "";
                    }

                    // Intercept status changes and broadcast when something
                    // like that happens. But also notify our listener, if we have one.
                    cache.setListener(new Listener() {
                        @Override
                        public void onStatusChanged(String uri, CacheItem.CacheState state)
                        {
                            broadcastStatus(uri, state);
                            if (listener != null) {
                                listener.onStatusChanged(uri, state);
                            }
                        }
                    });

                    Intent message = new Intent();
                    message.setAction("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCache.broadcast.LOADED");
                    message.addCategory(Intent.CATEGORY_DEFAULT);
                    message.putExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.FILENAME", filename);
                    sendBroadcast(message);

                    isLoading = false;
                    loadingFileName = "";
                }
            }
            else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    // A cancelled or failed load leaves cache and loadedFileName unchanged; only
                    // the load state is cleared and clients are told.
                    broadcastCancelled(filename);
                    isLoading = false;
                    loadingFileName = "";
                }
            } else if ("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    isLoading = false;
                    loadingFileName = "";
                }
            }
        }
    }
};
