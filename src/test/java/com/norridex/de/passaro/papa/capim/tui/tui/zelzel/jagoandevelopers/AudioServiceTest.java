/*
 * Drives the player service directly, outside any screen, through a Host that keeps one
 * AudioService and delivers its queued intents. Each test starts from the same state: a playlist
 * built from the Audio163584 resource arrays, with track 0 sent to the player. Tests end a track
 * by firing the media player's completion listener. After each play or finish the host is settled,
 * so the service's follow-up work has run before anything is asserted.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import java.io.IOException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The player's rules for a finished track and for a track it cannot play. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	/**
	 * The host caches each service by class name, so later lookups through host return this same
	 * player object.
	 */
	private Host host;
	private AudioService player;
	private Playlist playlist;

	@Before
	public void playFirstTone()
	{
		host = new Host();
		player = host.service(AudioService.class);
		Context app = RuntimeEnvironment.getApplication();
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.name = "Audio163584/playlist";
		playlist = expander.withResources(app, R.array.Audio163584_track_files, R.array.Audio163584_track_titles,
			R.array.Audio163584_track_descriptions, R.array.Audio163584_track_types).build();
		// The tests later change repeatMode on this field and expect the player's next completion
		// to follow it.
		player.setPlaylist(playlist);
		play(0);
	}

	private void play(int index)
	{
		// The intent uses the service's own play action with the track index as an extra, and
		// onStartCommand is called directly with flags 0 and start id 1.
		player.onStartCommand(new Intent(player.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, index), 0, 1);
		host.settle();
	}

	private void finishTrack()
	{
		// Fires the completion listener of the service's media player as if the track had reached
		// its end.
		shadowOf(player.player).invokeCompletionListener();
		host.settle();
	}

	@Test
	public void finishedTrackIsFollowedAsTheRepeatModeSays()
	{
		// Under the playlist's starting repeat mode, finishing track 0 (Tone A) moves on to Tone
		// C.
		finishTrack();
		assertEquals("Tone C", player.getCurrentItem().title);
		// ONE_TRACK replays the same track, so the title stays Tone C.
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		finishTrack();
		assertEquals("Tone C", player.getCurrentItem().title);
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// With ALL_TRACKS, finishing the last track wraps to the first, Tone A.
		play(playlist.size() - 1);
		finishTrack();
		assertEquals("Tone A", player.getCurrentItem().title);
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		// With OFF, finishing the last track leaves the player stopped instead of wrapping.
		play(playlist.size() - 1);
		finishTrack();
		assertTrue(player.isStopped());
	}

	@Test
	public void trackThatCannotBeOpenedStopsWithItsError()
	{
		// A one-element array lets the anonymous receiver store the message, since it cannot
		// assign a local variable.
		String[] message = new String[1];
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				message[0] = intent.getStringExtra("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.ERROR_MESSAGE");
			}
		}, new IntentFilter(AudioService.BROADCAST_ERROR));
		// Robolectric's media player throws this IOException when it is given track 3's URI, so
		// opening that track fails.
		ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getUri(3)), new IOException("no such file"));
		play(3);
		// The player ends stopped, and the exception's message arrives as the error broadcast's
		// extra.
		assertTrue(player.isStopped());
		assertEquals("no such file", message[0]);
	}
}
