/*
 * Runs the three metadata AsyncTasks against a local stub HTTP server and a bundled asset, and
 * checks what each one hands its listener. The listeners only copy their arguments into fields.
 * Each test executes a task, waits for it with finish, then asserts on those fields. A fresh
 * server starts before each test and stops after it, and one test makes it fail its requests to
 * reach the error path.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MetadataTasksTest
{
    /**
     * The port is read once when the class loads, and 8399 is used when the stubserver.port
     * property is unset.
     */
    private static final String BASE = "http://localhost:" + System.getProperty("stubserver.port", "8399");

    private StubServer server;
    private LoadedTrack loaded;
    private String errorUrl;
    private int errorCode;
    private TrackInfo info;

    /**
     * Records either the loaded track or the failing URL and code; each test checks one and that
     * the other was left unset.
     */
    private final HtmlMetadataTask.DownloadListener downloadListener = new HtmlMetadataTask.DownloadListener()
    {
        @Override
        public void onTrackLoaded(LoadedTrack track)
        {
            loaded = track;
        }

        @Override
        public void onError(String url, int code)
        {
            errorUrl = url;
            errorCode = code;
        }
    };

    private final TrackInfoListener infoListener = new TrackInfoListener()
    {
        @Override
        public void onTrackInfo(TrackInfo trackInfo)
        {
            info = trackInfo;
        }
    };

    @Before
    public void startServer() throws Exception
    {
        server = StubServer.start();
    }

    @After
    public void stopServer()
    {
        server.stop();
    }

    /** Waits for the background work, then runs the result step posted to the main thread. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception
    {
        // Blocks for up to 20 seconds, throwing TimeoutException after that. Without the idle,
        // onPostExecute would stay queued and the listener fields would still be null.
        task.get(20, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void htmlTaskReadsShoutcastStatusOfTheStreamsServer() throws Exception
    {
        HtmlMetadataTask task = new HtmlMetadataTask(downloadListener);
        // The task is given the stream URL, yet the server must see a request for /7.html, so the
        // task fetches a status page from the stream's server.
        task.execute(BASE + "/stream");
        finish(task);
        // Exactly one request, so a successful run fetches the page only once.
        assertEquals(1, server.requestCount("/7.html"));
        assertNotNull(loaded);
        assertEquals(1, loaded.online);
        assertEquals(0, loaded.currentListeners);
        assertEquals(32, loaded.maxListeners);
        assertEquals(128, loaded.bitrate);
        // Online flag, listener counts, bitrate and song title all come from the stub's status
        // page.
        assertEquals("Stub Tones - Live, tone after tone", loaded.getSongTitle());
        assertNull(errorUrl);
    }

    @Test
    public void htmlTaskReportsFailedRequestWithTheStreamUrl() throws Exception
    {
        // From here on the stub server fails every request, so the task must report through
        // onError.
        server.setFailing(true);
        HtmlMetadataTask task = new HtmlMetadataTask(downloadListener);
        task.execute(BASE + "/stream");
        finish(task);
        // On failure the listener still receives a track: the very LoadedTrack.empty() instance,
        // as assertSame checks. The code reported is -1.
        assertSame(LoadedTrack.empty(), loaded);
        assertEquals(BASE + "/stream", errorUrl);
        assertEquals(-1, errorCode);
    }

    @Test
    public void fileTaskReadsId3v1TagFromTheFilesEnd() throws Exception
    {
        FileMetadataTask task = new FileMetadataTask(infoListener);
        // An ID3v1 tag sits in the last 128 bytes of a file, and artist, album and year are read
        // from it.
        task.execute(BASE + "/tagged.mp3");
        finish(task);
        assertEquals("Stub Artist", info.artist);
        assertEquals("Stub Album", info.album);
        assertEquals("2024", info.year);
    }

    @Test
    public void assetTaskGivesEmptyInfoForUntaggedAsset() throws Exception
    {
        // The asset's descriptor is passed as the task's only argument, not a URL.
        AssetFileDescriptor descriptor = RuntimeEnvironment.getApplication().getAssets().openFd("Audio163584/tone_a.wav");
        AssetMetadataTask task = new AssetMetadataTask(infoListener);
        task.execute(descriptor);
        finish(task);
        assertNotNull(info);
        // An untagged file gives empty strings, not null, in each field.
        assertEquals("", info.artist);
        assertEquals("", info.album);
        assertEquals("", info.year);
    }
}
