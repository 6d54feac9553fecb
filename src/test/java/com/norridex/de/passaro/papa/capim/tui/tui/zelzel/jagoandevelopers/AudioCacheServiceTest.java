package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.preference.PreferenceManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Ends in a dot, so action, broadcast and extra names are built by appending to it, as in P +
     * "extra.FROM_URI".
     */
    private static final String P = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.";
    /**
     * Starts with ID3 but is plain text; the tests only compare it byte for byte with what the
     * cache wrote.
     */
    private static final byte[] SONG = "ID3 not really an mp3".getBytes();

    private Application app;
    private HttpServer server;
    /**
     * volatile because the server's handler thread writes it and the test thread reads it.
     */
    private volatile String acceptHeader;

    @Before
    public void setUp() throws IOException
    {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port; url() reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            respond(exchange, "audio/mpeg", SONG);
        });
        server.createContext("/page.mp3", exchange -> respond(exchange, "text/html; charset=utf-8", "<html></html>".getBytes()));
        server.createContext("/endless.mp3", exchange -> {
            // Sends a little every 10 ms until the client hangs up (or 10 s pass).
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 makes the server send a chunked body of unknown length, so the client
            // keeps reading. 1000 writes of 1024 bytes with 10 ms pauses keep the download running
            // for about 10 s.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 1000; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(10);
                }
            } catch (IOException | InterruptedException e) {
                // client gone
            }
        });
        server.start();
    }

    @After
    public void tearDown()
    {
        server.stop(0);
    }

    private static void respond(HttpExchange exchange, String type, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static Intent action(String name, String uri)
    {
        Intent intent = new Intent(P + "AudioCache.action." + name);
        intent.putExtra(P + "extra.FROM_URI", uri);
        return intent;
    }

    /** Runs the service that was last started (downloader, saver or loader) and delivers its replies. */
    private void runStartedService()
    {
        // getNextStartedService removes and returns the oldest start request, so each call runs
        // exactly the service that the previous step started.
        Intent intent = shadowOf(app).getNextStartedService();
        String name = intent.getComponent().getClassName();
        if (name.equals(FileDownloader.class.getName())) {
            // onHandleIntent is called directly, so the work runs synchronously here instead of on
            // an IntentService worker thread.
            Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
        } else if (name.equals(AudioCacheSaver.class.getName())) {
            Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
        } else {
            // Any other class name is treated as the loader.
            Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
        }
        // Anything the service posted to the main thread runs only when the main looper is idled
        // here.
        ShadowLooper.idleMainLooper();
    }

    private List<Intent> receive(String broadcast)
    {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter(P + "AudioCache.broadcast." + broadcast);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The filter lists CATEGORY_DEFAULT, so broadcasts sent with that category still match.
        // The returned list fills as the main looper delivers them.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        return received;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        // Up to 1000 rounds of 10 ms, about 10 s. Each round idles the main looper first, so state
        // posted from the worker thread is applied before the check.
        for (int i = 0; i < 1000; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    private AudioCacheService downloaded(String uri)
    {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        cache.onStartCommand(action("DOWNLOAD", uri), 0, 1);
        runStartedService();
        return cache;
    }

    @Test
    public void downloadStoresFileAndMarksItCached() throws IOException
    {
        String uri = url("/song.mp3");
        AudioCacheService cache = downloaded(uri);
        assertTrue(cache.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(uri));
        assertArrayEquals(SONG, Files.readAllBytes(new File(cache.getFilePath(uri)).toPath()));
        assertEquals("audio/*", acceptHeader);
    }

    @Test
    public void downloadWithOverwriteReplacesTheCachedFile() throws IOException
    {
        String uri = url("/song.mp3");
        AudioCacheService cache = downloaded(uri);
        File file = new File(cache.getFilePath(uri));
        Files.write(file.toPath(), "old".getBytes());
        cache.onStartCommand(action("DOWNLOAD", uri).putExtra(P + "extra.OVERWRITE", true), 0, 2);
        runStartedService();
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void cacheIndexSurvivesServiceRestart()
    {
        String uri = url("/song.mp3");
        ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
        // requestCache starts a service that the next line runs; the same holds for the download
        // and for destroy below.
        first.get().requestCache("test_cache.dat");
        runStartedService();
        first.get().onStartCommand(action("DOWNLOAD", uri), 0, 1);
        runStartedService();
        String path = first.get().getFilePath(uri);
        first.destroy();
        // Runs the service that destroy started; the second instance finding the file shows that
        // the index reached test_cache.dat.
        runStartedService();

        AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
        assertFalse(second.isCached(uri));
        second.requestCache("test_cache.dat");
        runStartedService();
        assertTrue(second.isCached(uri));
        assertEquals(path, second.getFilePath(uri));
    }

    @Test
    public void deleteRemovesCachedFile()
    {
        // AsyncTasks then run at once on the calling thread, so one idle of the main looper
        // completes the delete.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        String uri = url("/song.mp3");
        AudioCacheService cache = downloaded(uri);
        File file = new File(cache.getFilePath(uri));
        // Registered after the download, so only the delete's broadcasts are counted.
        List<Intent> deleted = receive("DELETED");

        cache.onStartCommand(action("DELETE", uri), 0, 2);
        ShadowLooper.idleMainLooper();
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
        assertEquals(1, deleted.size());
    }

    @Test
    public void htmlResponseIsRefusedWithItsMessage()
    {
        String uri = url("/page.mp3");
        // Registered before the download, so the refusal's broadcast is caught.
        List<Intent> errors = receive("ERROR");
        AudioCacheService cache = downloaded(uri);
        assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(uri));
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
    }

    @Test
    public void cancelStopsRunningDownload() throws InterruptedException
    {
        final String uri = url("/endless.mp3");
        final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        cache.onStartCommand(action("DOWNLOAD", uri), 0, 1);
        Intent download = shadowOf(app).getNextStartedService();
        // Started for real: the IntentService runs the download on its own worker thread.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
        downloader.onStartCommand(download, 0, 1);
        // The endless body keeps the download running, so the test can wait until it is under way
        // before cancelling.
        waitFor(() -> cache.getStatus(uri) == CacheItem.CacheState.DOWNLOADING);

        cache.cancelDownload(uri);
        // cancelDownload starts another request, which is handed to the same downloader instance
        // with startId 2.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        waitFor(() -> cache.getStatus(uri) == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.isCached(uri));
        assertFalse(new File(cache.getFilePath(uri)).exists());
        // Neither the finished file nor a partial ".part" file may be left behind.
        assertFalse(new File(cache.getFilePath(uri) + ".part").exists());
    }

    @Test
    public void downloadIsRefusedWhenCacheIsDisabled()
    {
        // commit writes synchronously, so the setting is in place before the service is created.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("CACHE_ENABLED", false).commit();
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        cache.onStartCommand(action("DOWNLOAD", url("/song.mp3")), 0, 1);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(CacheItem.CacheState.NONE, cache.getStatus(url("/song.mp3")));
    }
}
