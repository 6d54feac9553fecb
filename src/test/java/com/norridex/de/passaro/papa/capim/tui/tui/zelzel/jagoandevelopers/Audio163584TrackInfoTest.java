/*
 * Robolectric tests that open Audio163584 from Activity000 with a StubServer behind it, and read
 * the track info dialog that a row's context menu opens. The tests compare the dialog's text views
 * with the served tags or with the item's own text. They use the server's request count for
 * /7.html to show how often the stream's status page is asked for.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;
import java.io.IOException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Track info of Audio163584's remote file and of its live stream when the status page fails, opened from the launcher. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class Audio163584TrackInfoTest
{
	/**
	 * Adapter positions of the remote file and the live stream in the screen's list.
	 */
	private static final int FILE_ROW = 3;
	private static final int STREAM_ROW = 4;

	private Host host;
	private StubServer server;
	private Activity screen;

	@Before
	public void openFromLauncher() throws IOException
	{
		host = new Host();
		server = StubServer.start();
		Activity000 launcher = Robolectric.setupActivity(Activity000.class);
		screen = host.open(launcher, Audio163584.class);
	}

	@After
	public void stopServer()
	{
		server.stop();
	}

	/** Chooses "track info" from the row's context menu and waits for the info dialog. */
	private Dialog trackInfo(int position)
	{
		screen.onContextItemSelected(Host.rowMenuEntry(screen, position, R.string.audio_context_menu_track_info));
		// The dialog may not be up when the menu choice returns, so this polls until the latest
		// dialog is an AlertDialog that is showing.
		host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	private void dismiss(Dialog dialog)
	{
		((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
		// Makes sure the old dialog is gone; otherwise the next trackInfo call could return it at
		// once as the latest showing dialog.
		assertTrue(!dialog.isShowing());
	}

	private static String text(Dialog dialog, int id)
	{
		return ((TextView)dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void remoteFileShowsItsTags()
	{
		Dialog dialog = trackInfo(FILE_ROW);
		assertEquals("Tagged file", text(dialog, R.id.title_text));
		assertEquals("Stub Artist", text(dialog, R.id.artist_text));
		assertEquals("Stub Album", text(dialog, R.id.album_text));
		assertEquals("2024", text(dialog, R.id.year_text));
	}

	@Test
	public void streamWhosePageFailsShowsTheItemAloneAndThePageIsNotAskedForAgainEvenAfterRecreation()
	{
		server.setFailing(true);
		Dialog dialog = trackInfo(STREAM_ROW);
		assertEquals("Live stream", text(dialog, R.id.title_text));
		assertEquals("A live stream with a status page.", text(dialog, R.id.description_text));
		// With the page failing, the view for its information stays hidden.
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals(1, server.requestCount("/7.html"));

		dismiss(dialog);
		dialog = trackInfo(STREAM_ROW);
		assertEquals("Live stream", text(dialog, R.id.title_text));
		assertEquals(1, server.requestCount("/7.html"));

		dismiss(dialog);
		// The returned activity replaces screen, so later menu choices go to the live instance.
		screen = host.recreate(screen);
		dialog = trackInfo(STREAM_ROW);
		assertEquals("Live stream", text(dialog, R.id.title_text));
		assertEquals(1, server.requestCount("/7.html"));
	}
}
