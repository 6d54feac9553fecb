/*
 * Runs every test once per entry of Activity000.SCREENS, each time opening that screen from the
 * launcher through a Host, so the services the screen binds or starts really run. A stub server is
 * up during each test, serving remote tracks, a stream status page and feed episodes; some tests
 * make it fail to reach error paths. Most tests act through views or row context menus, then
 * settle the host so queued intents and posted work finish before the player, the cache service or
 * dialogs are read. Where the work runs on other threads, the tests poll with host.await instead.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Each playlist screen of the launcher, opened from it and used as a person would, on a screen tall enough for every row. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class ScreenTest
{
	/**
	 * The run is named by the screen's simple name, the second element of each parameter row.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
	public static Collection<Object[]> screens()
	{
		List<Object[]> screens = new ArrayList<Object[]>();
		for (int i = 0; i < Activity000.SCREENS.length; i++)
		{
			// Each row pairs the index into SCREENS with the class's simple name.
			screens.add(new Object[] {i, Activity000.SCREENS[i].getSimpleName()});
		}
		return screens;
	}

	private final int index;
	private Host host;
	private StubServer server;
	private Activity000 launcher;
	private Activity screen;

	public ScreenTest(int index, String name)
	{
		// name only labels the run and is not kept.
		this.index = index;
	}

	@Before
	public void openFromLauncher() throws IOException
	{
		host = new Host();
		server = StubServer.start();
		launcher = Robolectric.setupActivity(Activity000.class);
		// asSubclass turns the class from SCREENS into a Class of Activity, which open accepts,
		// and fails if the entry is not an Activity.
		screen = host.open(launcher, Activity000.SCREENS[index].asSubclass(Activity.class));
	}

	@After
	public void stopServer()
	{
		server.stop();
	}

	private AudioService player()
	{
		// The host returns the same service each time until endServices, so this is the player the
		// screen drives.
		return host.service(AudioService.class);
	}

	private RecyclerView list()
	{
		return (RecyclerView)screen.findViewById(R.id.recycler);
	}

	private String text(int id)
	{
		return ((TextView)screen.findViewById(id)).getText().toString();
	}

	private void click(int id)
	{
		screen.findViewById(id).performClick();
		// Settling delivers the intents the click started, so the player has acted before the test
		// reads it.
		host.settle();
	}

	/** Opens the row's context menu and chooses the entry with the given title. */
	private void chooseFromRowMenu(int position, int titleId)
	{
		MenuItem item = Host.rowMenuEntry(screen, position, titleId);
		// The menu title becomes the failure message, naming the entry that was missing.
		assertNotNull(screen.getString(titleId), item);
		screen.onContextItemSelected(item);
		host.settle();
	}

	@Test
	public void listsTracksAndPlaysTappedRow()
	{
		// Rows 0 and 1 are Tone A and Tone C on every screen.
		assertEquals("Tone A", ((TextView)list().getChildAt(0).findViewById(R.id.row_title)).getText().toString());
		assertEquals("Tone C", ((TextView)list().getChildAt(1).findViewById(R.id.row_title)).getText().toString());
		list().getChildAt(1).performClick();
		host.settle();
		assertTrue(player().isPlaying());
		assertEquals("Tone C", player().getCurrentItem().title);
		assertEquals("Tone C", text(R.id.track_title));
	}

	@Test
	public void controlsActOnThePlayer()
	{
		// Opening the screen leaves the player already playing.
		assertTrue(player().isPlaying());
		click(R.id.pause);
		assertTrue(player().isPaused());
		click(R.id.play);
		assertTrue(player().isPlaying());
		click(R.id.next);
		assertEquals("Tone C", player().getCurrentItem().title);
		click(R.id.prev);
		assertEquals("Tone A", player().getCurrentItem().title);
		SeekBar seekBar = (SeekBar)screen.findViewById(R.id.seekbar);
		// The listener is called directly with fromUser true; 1500 ms lies inside the 3000 ms
		// length the Host gives every track.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
		host.settle();
		assertEquals(1500, player().getPosition());
		// Stop is an options menu item, not a view, so it is clicked through the shadow.
		shadowOf(screen).clickMenuItem(R.id.stop);
		host.settle();
		assertTrue(player().isStopped());
	}

	@Test
	public void shuffleAndRepeatAreKeptAfterRecreation()
	{
		click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		// After recreation the modes are read from the player service, and the repeat button must
		// show the one-track icon.
		screen.recreate();
		host.settle();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
		ImageButton repeat = (ImageButton)screen.findViewById(R.id.indicator_repeat);
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void trackInfoShowsAnAssetsTitleAndDescription()
	{
		chooseFromRowMenu(0, R.string.audio_context_menu_track_info);
		// The dialog appears only after background loading, so the test polls for up to five
		// seconds.
		host.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Tone A", ((TextView)dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("A one second 440 Hz tone.", ((TextView)dialog.findViewById(R.id.description_text)).getText().toString());
		// The asset carries no artist tag, so the artist line is hidden.
		assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
	}

	@Test
	public void trackInfoShowsTheStatusPageOfALiveStream()
	{
		// Row 4 is the live stream; its title line joins the row title and the song read from the
		// status page.
		chooseFromRowMenu(4, R.string.audio_context_menu_track_info);
		host.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Live stream\n\nStub Tones - Live, tone after tone", ((TextView)dialog.findViewById(R.id.title_text)).getText().toString());
		// Listener counts, maximum 32 and bitrate 128 come from the stub's status page.
		assertEquals("Stream is online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMaximum listeners: 32\nBitrate: 128 kbps",
				((TextView)dialog.findViewById(R.id.shoutcast_text)).getText().toString());
	}

	@Test
	public void feedEntryIsExpandedIntoItsEpisodes()
	{
		// Rows 0 to 4 plus three episodes at rows 5 to 7 make 8, so the feed row itself is
		// replaced by its episodes.
		assertEquals(8, list().getAdapter().getItemCount());
		assertEquals("Tone 1", ((TextView)list().getChildAt(5).findViewById(R.id.row_title)).getText().toString());
		assertEquals("Episode 1: a 440 Hz tone.", ((TextView)list().getChildAt(5).findViewById(R.id.row_description)).getText().toString());
		assertEquals("Tone 3", ((TextView)list().getChildAt(7).findViewById(R.id.row_title)).getText().toString());
	}

	@Test
	public void trackInfoWithoutAnItemSaysSo()
	{
		// The dialog is asked for without a row being chosen first, so there is no item to
		// describe and a toast appears instead.
		screen.showDialog(3);
		host.settle();
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharingARowSendsItsTitle()
	{
		chooseFromRowMenu(1, R.string.audio_context_menu_share);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("Tone C"));
	}

	@Test
	public void downloadedTrackIsPlayedFromTheCacheUntilDeleted()
	{
		// By the time chooseFromRowMenu has settled, the download has finished and the file is
		// cached.
		chooseFromRowMenu(3, R.string.audio_context_menu_download);
		AudioCacheService cache = host.service(AudioCacheService.class);
		String uri = "http://localhost:8399/tagged.mp3";
		assertTrue(cache.isCached(uri));
		// Downloading does not change the track that is playing.
		assertEquals("Tone A", player().getCurrentItem().title);
		java.io.File file = new java.io.File(cache.getFilePath(uri));
		assertTrue(file.exists());
		list().getChildAt(3).performClick();
		host.settle();
		// Tapping the cached row gives the player the local file's path, not the URL.
		assertEquals(org.robolectric.shadows.util.DataSource.toDataSource(file.getPath()), shadowOf(player().player).getDataSource());
		chooseFromRowMenu(3, R.string.audio_context_menu_delete);
		// Deletion completes in the background, so the test polls until the entry is gone.
		host.await(() -> !cache.isCached(uri));
		assertTrue(!file.exists() && !cache.isCached(uri));
	}

	@Test
	public void downloadAndPlayPlaysTheEpisodeFromItsFileOnceTheServerHasIt()
	{
		AudioCacheService cache = host.service(AudioCacheService.class);
		String uri = "http://localhost:8399/episodes/3.wav";
		// The first attempt fails at the server, leaving the entry in ERROR and the player still
		// on Tone A.
		server.setFailing(true);
		chooseFromRowMenu(7, R.string.audio_context_menu_download_and_play);
		host.await(() -> cache.getStatus(uri) == CacheItem.CacheState.ERROR);
		assertEquals("Tone A", player().getCurrentItem().title);
		server.setFailing(false);
		// The retry succeeds, and the player moves to Tone 3, played from the cached file.
		chooseFromRowMenu(7, R.string.audio_context_menu_download_and_play);
		host.await(() -> "Tone 3".equals(player().getCurrentItem().title));
		assertEquals(org.robolectric.shadows.util.DataSource.toDataSource(cache.getFilePath(uri)), shadowOf(player().player).getDataSource());
	}

	/** Leaves the screen and opens it again from the launcher. */
	private void reopen()
	{
		host.close(screen);
		screen = host.open(launcher, Activity000.SCREENS[index].asSubclass(Activity.class));
	}

	@Test
	public void expandAfterACancelIsReportedOnceAsCancelled() throws ClassNotFoundException
	{
		// Action, broadcast and service names are all built from the screen's class name.
		String manager = screen.getClass().getName() + ".PlaylistManager.";
		Class<? extends android.app.Service> type = Class.forName(screen.getClass().getName() + "_PlaylistManager").asSubclass(android.app.Service.class);
		// Cancel is sent before any expansion, so the expand that follows must report the cancel.
		host.service(type).onStartCommand(new Intent(manager + "action.CANCEL"), 0, 1);
		// Broadcasts sent while the screen opened are cleared, so only those from this expand are
		// counted.
		shadowOf(screen.getApplication()).clearBroadcastIntents();
		screen.startService(new Intent(manager + "action.EXPAND", null, screen, type));
		host.settle();
		List<String> reported = new ArrayList<String>();
		for (Intent sent : shadowOf(screen.getApplication()).getBroadcastIntents())
		{
			if ((manager + "broadcast.ERROR").equals(sent.getAction()))
			{
				reported.add(sent.getStringExtra(getClass().getPackage().getName() + ".PlaylistManager.extra.STATUS"));
			}
		}
		// Exactly one ERROR broadcast, with status CANCELLED_EXPANDING: the cancel is not reported
		// twice.
		assertEquals(java.util.Arrays.asList("CANCELLED_EXPANDING"), reported);
	}

	@Test
	public void rowMenuPausesResumesRestartsAndStopsThePlayer()
	{
		// Row 5 is the first feed episode.
		list().getChildAt(5).performClick();
		host.settle();
		// The row menu shows entries that follow the player's state, which reaches the screen
		// later, so each entry is awaited before it is chosen.
		host.await(() -> Host.rowMenuEntry(screen, 5, R.string.audio_context_menu_pause) != null);
		assertNotNull(Host.rowMenuEntry(screen, 5, R.string.audio_context_menu_stop));
		chooseFromRowMenu(5, R.string.audio_context_menu_pause);
		assertTrue(player().isPaused());
		host.await(() -> Host.rowMenuEntry(screen, 5, R.string.audio_context_menu_play) != null);
		chooseFromRowMenu(5, R.string.audio_context_menu_play);
		assertTrue(player().isPlaying());
		// After a seek to 1500 ms, a position under 500 ms shows that restart went back to the
		// start.
		player().seekTo(1500);
		chooseFromRowMenu(5, R.string.audio_context_menu_restart);
		assertTrue(player().getPosition() < 500);
		host.await(() -> Host.rowMenuEntry(screen, 5, R.string.audio_context_menu_stop) != null);
		chooseFromRowMenu(5, R.string.audio_context_menu_stop);
		assertTrue(player().isStopped());
	}

	@Test
	public void queuedDownloadIsResumedWhenTheScreenOpens()
	{
		String uri = "http://localhost:8399/episodes/2.wav";
		// The QUEUED status is set, then the screen and all services are ended as the process
		// would be, so the status must come back from what the cache service saved.
		host.service(AudioCacheService.class).setStatus(uri, CacheItem.CacheState.QUEUED);
		host.close(screen);
		host.endServices();
		// Auto-download is turned on before reopening, so the queued entry is picked up when the
		// screen opens.
		android.preference.PreferenceManager.getDefaultSharedPreferences(launcher).edit().putBoolean("CACHE_AUTO_DOWNLOAD", true).commit();
		screen = host.open(launcher, Activity000.SCREENS[index].asSubclass(Activity.class));
		AudioCacheService cache = host.service(AudioCacheService.class);
		host.await(() -> cache.isCached(uri));
		assertTrue(cache.isCached(uri));
	}

	@Test
	public void keptDownloadIsPlayedFromItsFileUntilTheFileIsGone()
	{
		String uri = "http://localhost:8399/tagged.mp3";
		chooseFromRowMenu(3, R.string.audio_context_menu_download);
		AudioCacheService cache = host.service(AudioCacheService.class);
		assertTrue(cache.isCached(uri));
		// The reopened screen's first sync pass marks this row, which the player is not on, stopped.
		cache.setStatus(uri, CacheItem.CacheState.PLAYING);
		reopen();
		host.await(() -> cache.getStatus(uri) == CacheItem.CacheState.STOPPED);
		list().getChildAt(3).performClick();
		host.settle();
		assertEquals(org.robolectric.shadows.util.DataSource.toDataSource(cache.getFilePath(uri)), shadowOf(player().player).getDataSource());
		// The file is removed outside the cache service; reopening must notice this, drop the
		// entry and offer download again.
		new java.io.File(cache.getFilePath(uri)).delete();
		reopen();
		host.await(() -> !cache.isCached(uri));
		assertNotNull(Host.rowMenuEntry(screen, 3, R.string.audio_context_menu_download));
	}

	@Test
	public void setAsRingtoneWorksFromTheRowsMenu() throws IOException
	{
		// Both permissions and mounted external storage are set so that setting the ringtone can
		// go ahead.
		shadowOf(screen.getApplication()).grantPermissions(android.Manifest.permission.WRITE_SETTINGS, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		chooseFromRowMenu(0, R.string.audio_context_menu_ringtone);
		android.net.Uri ringtone = android.media.RingtoneManager.getActualDefaultRingtoneUri(screen, android.media.RingtoneManager.TYPE_RINGTONE);
		try (java.io.InputStream asset = screen.getAssets().open(screen.getClass().getSimpleName() + "/tone_a.wav");
			java.io.InputStream copy = screen.getContentResolver().openInputStream(ringtone))
		{
			// The ringtone must be a byte-for-byte copy of the screen's tone_a asset.
			assertArrayEquals(com.google.common.io.ByteStreams.toByteArray(asset), com.google.common.io.ByteStreams.toByteArray(copy));
		}
	}

	@Test
	public void upReturnsToTheLauncher()
	{
		// Up must start the launcher and finish this screen.
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}
