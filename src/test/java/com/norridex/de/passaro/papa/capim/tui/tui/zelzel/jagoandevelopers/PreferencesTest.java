/*
 * Opens the Audio163584 screen from the launcher with a stub server running, then reaches the
 * settings activity through the options menu or a direct start. One test toggles a preference row
 * and checks both the stored value and that the cache service then refuses a download. The other
 * checks that the home button finishes the settings.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.view.Menu;
import java.io.IOException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings screen, opened from a playlist screen's options menu. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest
{
	private Host host;
	private StubServer server;
	private Audio163584 screen;

	@Before
	public void openScreen() throws IOException
	{
		// The host is built before the launcher, so its media player setup and service binds are
		// in place when the screen starts.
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

	@Test
	public void optionsMenuOpensSettingsWhoseChangesTheAppReads()
	{
		Menu menu = shadowOf(screen).getOptionsMenu();
		assertTrue(screen.onOptionsItemSelected(menu.findItem(R.id.options_menu_preferences)));
		PodcastPreferences preferences = host.next(screen);
		PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)preferences.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
		// Starting values: the streaming play mode and the cache turned on.
		assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(preferences));
		assertTrue(CachePreferences.isCacheEnabled());
		// Clicking the second row of the preference list must store CACHE_ENABLED as false.
		fragment.getListView().getChildAt(1).performClick();
		assertFalse(PreferenceManager.getDefaultSharedPreferences(preferences).getBoolean("CACHE_ENABLED", true));
		// Once the setting is off, download returns false for the remote track.
		assertFalse(host.service(AudioCacheService.class).download("http://localhost:8399/tagged.mp3", false, false));
	}

	@Test
	public void upClosesTheSettings()
	{
		// Started directly, without the menu, since only the up button is under test here.
		screen.startActivity(new android.content.Intent(screen, PodcastPreferences.class));
		PodcastPreferences preferences = host.next(screen);
		shadowOf(preferences).clickMenuItem(android.R.id.home);
		assertTrue(preferences.isFinishing());
	}
}
