/*
 * Runs playback for one playlist at a time with a single MediaPlayer. Start intents are mapped
 * onto the PlaybackState machine, and each transition is broadcast along with track, text and
 * error events. Bound clients hand over the Playlist and read its position, duration and modes
 * through the binder. The service binds to AudioCacheService so downloaded copies play instead of
 * remote URIs, and it listens for cache broadcasts to autoplay a track once it is ready.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a playlist's tracks with the MediaPlayer, driven by the screens' play, pause, stop, previous and next
 * intents, and tells them what it does through broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	/**
	 * While the state is Preparing a player exists but is not ready yet, so duration, position and
	 * seek treat it as if there were no track.
	 */
	public enum PlaybackState
	{
		Stopped, Preparing, Playing, Paused
	}

	/**
	 * The action and extra strings below must match those used by the screens and the cache
	 * service that send and receive them.
	 */
	private static final String PACKAGE = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers";
	static final String ACTION_PLAY = PACKAGE + ".audio.action.PLAY";
	static final String ACTION_PAUSE = PACKAGE + ".audio.action.PAUSE";
	static final String ACTION_STOP = PACKAGE + ".audio.action.STOP";
	static final String ACTION_NEXT = PACKAGE + ".audio.action.NEXT";
	static final String ACTION_PREVIOUS = PACKAGE + ".audio.action.PREVIOUS";
	static final String BROADCAST_STATE_CHANGED = PACKAGE + ".broadcast.STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = PACKAGE + ".broadcast.POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PACKAGE + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = PACKAGE + ".broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = PACKAGE + ".broadcast.ERROR";
	static final String EXTRA_TRACK_INDEX = PACKAGE + ".extra.TRACK_INDEX";
	static final String EXTRA_STATE = PACKAGE + ".extra.STATE";
	static final String EXTRA_PLAYER_TYPE = PACKAGE + ".extra.PLAYER_TYPE";
	static final String EXTRA_CURRENT_ITEM = PACKAGE + ".extra.CURRENT_ITEM";
	static final String EXTRA_SEEK_POSITION = PACKAGE + ".extra.SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = PACKAGE + ".extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = PACKAGE + ".extra.ERROR_MESSAGE";
	static final String BROADCAST_DOWNLOADED = PACKAGE + ".AudioCache.broadcast.DOWNLOADED";
	static final String BROADCAST_ALREADY_IN_CACHE = PACKAGE + ".AudioCache.broadcast.ALREADY_IN_CACHE";
	static final String EXTRA_FROM_URI = PACKAGE + ".extra.FROM_URI";
	static final String EXTRA_AUTOPLAY = PACKAGE + ".extra.AUTOPLAY";

	/** The track that a playlist handed over with auto-start on begins with. */
	public int startIndex;
	/**
	 * Consulted only in setPlaylist, so it must be set before the playlist is handed over.
	 */
	private boolean autoStart;
	private final ServiceBinder<AudioService> binder = new ServiceBinder<AudioService>(this);
	/**
	 * Null whenever there is no track loaded; hasTrack relies on this.
	 */
	MediaPlayer player;
	private Playlist playlist;
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	/** The offline cache, whose downloaded files are played instead of their remote copies. */
	private AudioCacheService cache;
	private final ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The connection completes asynchronously, so cache stays null at first, and
			// playCurrent then falls back to the remote URI.
			cache = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cache = null;
		}
	};

	/** A track of the playlist that the cache has ready and that was asked for with autoplay is played, as a tap on its row plays it. */
	private final BroadcastReceiver cacheReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Tracks that are not in this playlist, or a missing playlist, give -1 and are
			// ignored.
			int index = playlist != null ? playlist.indexOf(intent.getStringExtra(EXTRA_FROM_URI)) : -1;
			if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false) && index != -1)
			{
				playlist.setCurrentIndex(index);
				playCurrent();
			}
		}
	};

	@Override
	public void onCreate()
	{
		super.onCreate();
		// The bind is undone in onDestroy, and the receiver registered below is unregistered there
		// as well.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		IntentFilter filter = new IntentFilter(BROADCAST_DOWNLOADED);
		filter.addAction(BROADCAST_ALREADY_IN_CACHE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		registerReceiver(cacheReceiver, filter);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent gives a null action, which matches no branch and only returns
		// START_NOT_STICKY.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action))
		{
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			// A paused player resumes in place when no index is given or the index is the current
			// one. For example, paused on track 2, PLAY with index 2 resumes, while index 5
			// rebuilds the player at track 5.
			if (state == PlaybackState.Paused && (index == -1 || playlist.isCurrentIndex(index)))
			{
				player.start();
				setState(PlaybackState.Playing);
			}
			else
			{
				// An invalid index keeps the current track, so PLAY restarts the current track
				// from its beginning.
				if (playlist != null && playlist.isValidIndex(index))
				{
					playlist.setCurrentIndex(index);
				}
				playCurrent();
			}
		}
		else if (ACTION_PAUSE.equals(action) && state == PlaybackState.Playing)
		{
			player.pause();
			setState(PlaybackState.Paused);
		}
		else if (ACTION_STOP.equals(action))
		{
			stop();
		}
		else if (ACTION_NEXT.equals(action) && playlist != null)
		{
			// The MANUAL reason separates a user skip from the TRACK_COMPLETED reason that
			// onCompletion passes.
			playlist.advance(Playlist.AdvanceReason.MANUAL);
			playCurrent();
		}
		else if (ACTION_PREVIOUS.equals(action) && playlist != null)
		{
			playlist.previous();
			playCurrent();
		}
		// After being killed, the service is not restarted until a new intent arrives.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		// The player is released first, while the cache binding and receiver are still in place.
		release();
		unbindService(cacheConnection);
		unregisterReceiver(cacheReceiver);
		super.onDestroy();
	}

	/** Plays the playlist's current track from the start, or stops when there is none. */
	private void playCurrent()
	{
		// Releasing first guarantees that at most one MediaPlayer exists at a time.
		release();
		currentItem = playlist != null ? playlist.getCurrentItem() : null;
		if (currentItem == null)
		{
			stop();
			return;
		}
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			if (currentItem.isAsset())
			{
				// Assets are read through a descriptor with an offset and length. Closing the
				// descriptor right after setDataSource is allowed by the MediaPlayer API.
				AssetFileDescriptor descriptor = getAssets().openFd(currentItem.assetPath(playlist.folder));
				player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				descriptor.close();
			}
			else if (cache != null && cache.isCached(currentItem.uri))
			{
				player.setDataSource(cache.getFilePath(currentItem.uri));
			}
			else
			{
				player.setDataSource(currentItem.uri);
			}
			// The state is set to Preparing before the broadcasts go out. After prepareAsync,
			// onPrepared or onError decides what happens next.
			setState(PlaybackState.Preparing);
			sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED).addCategory(Intent.CATEGORY_DEFAULT));
			sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
			player.prepareAsync();
		}
		catch (IOException | RuntimeException e)
		{
			// Falls back to toString for exceptions that carry no message.
			fail(e.getMessage() != null ? e.getMessage() : e.toString());
		}
	}

	private void stop()
	{
		release();
		setState(PlaybackState.Stopped);
	}

	private void release()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
	}

	/**
	 * Stopping first means the Stopped state broadcast goes out before the error broadcast.
	 */
	private void fail(String message)
	{
		stop();
		sendBroadcast(new Intent(BROADCAST_ERROR).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	/**
	 * Mirrors the state into the playlist before broadcasting it; currentItem may be null in the
	 * broadcast.
	 */
	private void setState(PlaybackState newState)
	{
		state = newState;
		if (playlist != null)
		{
			playlist.playbackState = newState;
		}
		sendBroadcast(new Intent(BROADCAST_STATE_CHANGED).addCategory(Intent.CATEGORY_DEFAULT)
			.putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, 0).putExtra(EXTRA_CURRENT_ITEM, currentItem));
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer)
	{
		mediaPlayer.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer)
	{
		// If the advance leaves no current item, playCurrent stops playback.
		playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED);
		playCurrent();
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
	{
		release();
		// Returning true marks the error as handled, so the MediaPlayer does not also call
		// onCompletion. The second release inside fail finds the player already null.
		fail("MediaPlayer error " + what + " (" + extra + ")");
		return true;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	/** Takes a screen's playlist; with auto-start on, plays it from startIndex. */
	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// Auto-start plays only when startIndex is valid for the new playlist; otherwise the
		// playlist is simply stored.
		if (autoStart && playlist != null && playlist.isValidIndex(startIndex))
		{
			playlist.setCurrentIndex(startIndex);
			playCurrent();
		}
	}

	public void setAutoStart(boolean autoStart)
	{
		this.autoStart = autoStart;
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public int getDuration()
	{
		// Returns 0 when there is no player or it is still preparing; getPosition follows the same
		// rule.
		return hasTrack() && state != PlaybackState.Preparing ? player.getDuration() : 0;
	}

	public int getPosition()
	{
		return hasTrack() && state != PlaybackState.Preparing ? player.getCurrentPosition() : 0;
	}

	public void seekTo(int position)
	{
		if (hasTrack() && state != PlaybackState.Preparing)
		{
			player.seekTo(position);
			// The position broadcast is sent only when the seek was actually applied.
			sendBroadcast(new Intent(BROADCAST_POSITION_CHANGED).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_SEEK_POSITION, position));
		}
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode)
	{
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public PlaybackState getState()
	{
		return state;
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	public boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}

	/** A live stream is being played. */
	public boolean isStreaming()
	{
		return hasTrack() && currentItem != null && currentItem.source.isLive();
	}

	public boolean hasTrack()
	{
		return player != null;
	}

	public String getNowPlayingText()
	{
		// Shows the track title unless playback is stopped, in which case the no_track string is
		// returned.
		return currentItem != null && state != PlaybackState.Stopped ? currentItem.title : getString(R.string.no_track);
	}

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}

	public String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}
}
