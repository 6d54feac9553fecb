package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The offline cache as Audio163584 uses it, where AudioCacheServiceTest does not already cover it. Once the screen is up,
 * the remote file row (http://localhost:8399/tagged.mp3) is served by a server that holds the download open until the test
 * lets it go.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class OfflineCacheTest
{
	private static final String URI = "http://localhost:8399/tagged.mp3";

	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private Host host;
	private Activity screen;

	@Before
	public void openFromLauncher() throws IOException
	{
		StubServer stub = StubServer.start();
		host = new Host();
		Activity000 launcher = Robolectric.setupActivity(Activity000.class);
		screen = host.open(launcher, Audio163584.class);
		stub.stop();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 8399), 0);
		server.createContext("/tagged.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, 2 * 4096);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(new byte[4096]);
				out.flush();
				release.await(10, TimeUnit.SECONDS);
				out.write(new byte[4096]);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		server.start();
	}

	@After
	public void stopServer()
	{
		release.countDown();
		server.stop(0);
	}

	/** Chooses the entry of the row's context menu without running the services it starts. */
	private void choose(int position, int titleId)
	{
		screen.onContextItemSelected(Host.rowMenuEntry(screen, position, titleId));
	}

	@Test
	public void cancelFromTheRowMenuStopsARunningDownload()
	{
		AudioCacheService cache = host.service(AudioCacheService.class);
		choose(3, R.string.audio_context_menu_download);
		// The downloader runs for real, on its own worker thread, so the download is still running when cancel is chosen.
		Intent download = shadowOf(screen.getApplication()).getNextStartedService();
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
		downloader.onStartCommand(download, 0, 1);
		host.await(() -> cache.getStatus(URI) == CacheItem.CacheState.DOWNLOADING);

		choose(3, R.string.audio_context_menu_cancel_download);
		downloader.onStartCommand(shadowOf(screen.getApplication()).getNextStartedService(), 0, 2);
		release.countDown();
		host.await(() -> cache.getStatus(URI) == CacheItem.CacheState.CANCELLED);
		assertTrue(cache.getStatus(URI) == CacheItem.CacheState.CANCELLED);
		assertFalse(cache.isCached(URI));
		assertFalse(new File(cache.getFilePath(URI)).exists());
		assertFalse(new File(cache.getFilePath(URI) + ".part").exists());
	}
}
