/*
 * Robolectric tests that open the Audio163584 screen through Host from a fresh Activity000
 * launcher, with a StubServer serving the feed. They check the list rows, the saved playlist file
 * and the refresh spinner against the server's request count. Each test gets its own host, server
 * and launcher, and the server is stopped afterwards.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The podcast feed of Audio163584, opened from the launcher: saved list and its age, refresh, failures. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class Audio163584FeedTest
{
	private Host host;
	private StubServer server;
	private Activity000 launcher;

	@Before
	public void start() throws IOException
	{
		host = new Host();
		server = StubServer.start();
		launcher = Robolectric.setupActivity(Activity000.class);
	}

	@After
	public void stopServer()
	{
		server.stop();
	}

	private Activity open()
	{
		return host.open(launcher, Audio163584.class);
	}

	private static RecyclerView list(Activity screen)
	{
		return (RecyclerView)screen.findViewById(R.id.recycler);
	}

	private static String rowTitle(Activity screen, int position)
	{
		// Uses the child index as the adapter position, which holds only while the list shows from
		// its first row and the wanted row is laid out.
		return ((TextView)list(screen).getChildAt(position).findViewById(R.id.row_title)).getText().toString();
	}

	private static MenuItem refreshItem(Activity screen)
	{
		return ((Toolbar)screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
	}

	@Test
	public void savedListIsUsedWithinADayAndFetchedAgainAfter() throws IOException
	{
		host.close(open());
		assertEquals(1, server.requestCount("/feed.rss"));

		Activity again = open();
		assertEquals(1, server.requestCount("/feed.rss"));
		// Once five episodes are served, rows 5 to 9 hold Tone 1 to Tone 5, so the count rises by
		// one per episode: 8 here, 9 with four episodes, 10 with five.
		assertEquals(8, list(again).getAdapter().getItemCount());
		assertEquals("Tone 1", rowTitle(again, 5));
		assertEquals("Episode 1: a 440 Hz tone.", ((TextView)list(again).getChildAt(5).findViewById(R.id.row_description)).getText().toString());
		host.close(again);

		File saved = new File(launcher.getFilesDir(), "Audio163584_playlist.json");
		String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
		// Moving savedAt back by 172,800,000 ms (two days) makes the saved list older than a day,
		// so the next opening fetches the feed again.
		long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
		// The regex replaces only the first "savedAt" number and leaves the rest of the saved JSON
		// as it was.
		Files.write(saved.toPath(), json.replaceFirst("\"savedAt\":\\d+", "\"savedAt\":" + twoDaysAgo).getBytes(StandardCharsets.UTF_8));
		server.setEpisodeCount(4);
		Activity later = open();
		assertEquals(2, server.requestCount("/feed.rss"));
		assertEquals(9, list(later).getAdapter().getItemCount());
	}

	@Test
	public void refreshFetchesTheFeedAgainWithTheSpinnerShowingMeanwhile()
	{
		Activity screen = open();
		server.setEpisodeCount(5);
		shadowOf(screen).clickMenuItem(R.id.refresh);
		// Checked before settle, so the spinner must show while the fetch is still pending.
		assertTrue(refreshItem(screen).isActionViewExpanded());
		host.settle();
		assertFalse(refreshItem(screen).isActionViewExpanded());
		assertEquals(2, server.requestCount("/feed.rss"));
		assertEquals(10, list(screen).getAdapter().getItemCount());
		assertEquals("Tone 5", rowTitle(screen, 9));
	}

	@Test
	public void failedRefreshKeepsTheListAndStopsTheSpinner()
	{
		Activity screen = open();
		server.setFailing(true);
		shadowOf(screen).clickMenuItem(R.id.refresh);
		host.settle();
		assertFalse(refreshItem(screen).isActionViewExpanded());
		assertEquals(8, list(screen).getAdapter().getItemCount());

		// A stopped server fails at the connection instead of answering, a second kind of failure
		// that must end the same way.
		server.stop();
		shadowOf(screen).clickMenuItem(R.id.refresh);
		host.settle();
		assertFalse(refreshItem(screen).isActionViewExpanded());
		assertEquals(8, list(screen).getAdapter().getItemCount());
	}

	@Test
	public void feedThatCannotBeReadOnFirstOpeningLeavesTheListEmpty()
	{
		server.setFailing(true);
		Activity screen = open();
		assertEquals(1, server.requestCount("/feed.rss"));
		// getChildCount counts laid-out rows, so 0 means no row is shown at all.
		assertEquals(0, list(screen).getChildCount());
		assertFalse(refreshItem(screen).isActionViewExpanded());
	}
}
