/*
 * Holds a screen's tracks with a current index and a play order, and steps through them by repeat
 * and shuffle mode. PlaylistExpander builds a Playlist from the screen's resource arrays, reading
 * podcast feeds over the network, and can be cancelled from another thread while it runs.
 * PlaylistStore writes a playlist's settings and tracks as JSON in the app's files folder and,
 * after load(), rebuilds one through a PlaylistExpander.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

/**
 * The tracks of a screen, the one being played, and the play order.
 */
public class Playlist extends PlaylistDetails
{
	public enum RepeatMode
	{
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ShuffleMode
	{
		SEQUENTIAL, SHUFFLE
	}

	public enum AdvanceReason
	{
		MANUAL, TRACK_COMPLETED
	}

	public enum PlaylistSource
	{
		AUTOMATIC
	}

	/** The track type word that marks a podcast feed, which a playlist manager expands into its episodes. */
	static final String TYPE_FEED = "feed";

	public String id;
	public String name;
	public String folder;
	public String className;
	public PlaylistSource source;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	/** Positions of the items in play order. */
	private final List<Integer> order = new ArrayList<Integer>();
	/**
	 * An index into items, not into the play order; -1 means no current track.
	 */
	private int currentIndex = -1;

	/**
	 * Keeps the given list itself and starts order as 0, 1, ..., n-1, so a shuffled order exists
	 * only after shuffle() is called.
	 */
	Playlist(List<AudioItem> items)
	{
		this.items = items;
		for (int i = 0; i < items.size(); i++)
		{
			order.add(i);
		}
	}

	public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes)
	{
		String[] types = context.getResources().getStringArray(trackTypesRes);
		String[] files = context.getResources().getStringArray(trackFilesRes);
		// Only the types array is checked for a feed; the files array merely bounds the scan to
		// the shorter of the two.
		for (int i = 0; i < types.length && i < files.length; i++)
		{
			if (TYPE_FEED.equals(types[i]))
			{
				return true;
			}
		}
		return false;
	}

	/** Called before a screen compares its playlist with the service's; there is nothing to prepare. */
	public static void prepare()
	{
	}

	public int size()
	{
		return items.size();
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	public void setCurrentIndex(int index)
	{
		currentIndex = index;
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public AudioItem getCurrentItem()
	{
		return isValidIndex(currentIndex) ? items.get(currentIndex) : null;
	}

	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index)
	{
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	public boolean isCurrentIndex(int index)
	{
		return index != -1 && index == currentIndex;
	}

	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (items.get(i).isSameTrack(item))
			{
				return i;
			}
		}
		return -1;
	}

	public int indexOf(String uri)
	{
		for (int i = 0; i < items.size(); i++)
		{
			// Tracks with a null URI are skipped, so a null uri finds nothing.
			if (items.get(i).uri != null && items.get(i).uri.equals(uri))
			{
				return i;
			}
		}
		return -1;
	}

	/** Puts the tracks in a new random play order. */
	public void shuffle()
	{
		// Only the stored order changes; items and currentIndex keep their values, and the order
		// is used only while shuffleMode is SHUFFLE.
		Collections.shuffle(order);
	}

	/**
	 * Moves to the next track in play order. A finished track is played again under ONE_TRACK; past the
	 * last track the list wraps under ALL_TRACKS or when the user asked, and otherwise has no current track.
	 */
	public void advance(AdvanceReason reason)
	{
		// An automatic advance under ONE_TRACK keeps the index, so the same track plays again; a
		// MANUAL advance always moves on.
		if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
		{
			return;
		}
		// With no current track indexOf gives -1 and position 0, so play starts at the first track
		// in play order. E.g. sequential with three tracks and current 2: position 3 reaches the
		// end, becoming 0 for MANUAL or ALL_TRACKS and -1 otherwise.
		int position = playOrder().indexOf(currentIndex) + 1;
		if (position >= items.size())
		{
			position = reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS ? 0 : -1;
		}
		// The isEmpty check keeps a wrap to 0 from calling get(0) on an empty list.
		currentIndex = position == -1 || items.isEmpty() ? -1 : playOrder().get(position);
	}

	/** Moves to the track before the current one in play order, wrapping to the last. */
	public void previous()
	{
		if (items.isEmpty())
		{
			return;
		}
		// From the first track, or with no current track (indexOf -1, position -2), the last track
		// in play order is chosen.
		int position = playOrder().indexOf(currentIndex) - 1;
		currentIndex = playOrder().get(position < 0 ? items.size() - 1 : position);
	}

	private List<Integer> playOrder()
	{
		// A fresh identity list is built for sequential play, so the stored shuffled order is kept
		// for when shuffle is turned back on.
		if (shuffleMode == ShuffleMode.SHUFFLE)
		{
			return order;
		}
		List<Integer> sequential = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++)
		{
			sequential.add(i);
		}
		return sequential;
	}

	/** The same playlist: both come from the same screen's list. */
	public boolean matches(Playlist other)
	{
		// Compares ids only; a playlist with a null id matches nothing, not even itself.
		return other != null && id != null && id.equals(other.id);
	}

	/** The very same playlist object. */
	public boolean isEqualTo(Object other)
	{
		return this == other;
	}

	/** The same tracks in the same play order. */
	public boolean hasSameOrder(Playlist other)
	{
		if (other == null || other.size() != size())
		{
			return false;
		}
		// Each side walks its own play order and the tracks met are compared pair by pair, so the
		// same tracks in another order do not match.
		List<Integer> mine = playOrder();
		List<Integer> theirs = other.playOrder();
		for (int i = 0; i < size(); i++)
		{
			if (!items.get(mine.get(i)).isSameTrack(other.items.get(theirs.get(i))))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds a playlist from a screen's track arrays, expanding feeds into their episodes.
	 */
	public static class PlaylistExpander extends PlaylistDetails
	{
		public String id;
		/** The storage key, "AudioNNNNNN/playlist_..."; the part before '/' is the asset folder. */
		public String name;
		public String className;
		public PlaylistSource source;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		/** The asset folder, when it is not the storage key's first part. */
		public String rootFolder;

		private static final int PENDING = 0;
		private static final int RUNNING = 1;
		private static final int DONE = 2;
		private static final int FAILED = 3;
		private static final int CANCELLED = 4;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * Volatile so that cancel() from another thread is seen by the loops in expand() and
		 * readFeed(), which check it on each step.
		 */
		private volatile int state = PENDING;

		public PlaylistExpander(Context context)
		{
		}

		public PlaylistExpander(String id, String name)
		{
			this.id = id;
			this.name = name;
		}

		/** Adds the tracks of the four parallel arrays; feed entries are left to expand(). */
		public PlaylistExpander withResources(Context context, int files, int titles, int descriptions, int types)
		{
			// The arrays are walked by the index of the file names, so the other three must be at
			// least as long; each type word, once uppercased, must name an AudioItem.TrackType or
			// valueOf throws.
			String[] typeWords = context.getResources().getStringArray(types);
			String[] fileNames = context.getResources().getStringArray(files);
			String[] titleTexts = context.getResources().getStringArray(titles);
			String[] descriptionTexts = context.getResources().getStringArray(descriptions);
			for (int i = 0; i < fileNames.length; i++)
			{
				if (!TYPE_FEED.equals(typeWords[i]))
				{
					items.add(new AudioItem(fileNames[i], titleTexts[i], descriptionTexts[i], AudioItem.TrackType.valueOf(typeWords[i].toUpperCase(Locale.ROOT))));
				}
			}
			return this;
		}

		/** Adds every track, reading each feed over the network. A feed that can't be read fails the expansion. */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			state = RUNNING;
			try
			{
				for (int i = 0; i < files.length && state == RUNNING; i++)
				{
					if (TYPE_FEED.equals(types[i]))
					{
						readFeed(files[i]);
					}
					else
					{
						items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.valueOf(types[i].toUpperCase(Locale.ROOT))));
					}
				}
				// Locking against the synchronized cancel() keeps a cancel that lands here from
				// being overwritten with DONE.
				synchronized (this)
				{
					if (state == RUNNING)
					{
						state = DONE;
					}
				}
			}
			catch (IOException | XmlPullParserException e)
			{
				e.printStackTrace();
				// Tracks read before the failure stay in items, but build() returns null for
				// FAILED.
				state = FAILED;
			}
			return this;
		}

		/** Adds one track for each item of an RSS feed that encloses a file, and takes the channel's details. */
		private void readFeed(String feedUrl) throws IOException, XmlPullParserException
		{
			HttpURLConnection connection = (HttpURLConnection)new URL(feedUrl).openConnection();
			try
			{
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				{
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
				}
				InputStream in = connection.getInputStream();
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, null);
				AudioItem episode = null;
				String text = "";
				// The loop also ends when the state leaves RUNNING; episodes already added stay.
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && state == RUNNING; event = parser.next())
				{
					String tag = parser.getName();
					if (event == XmlPullParser.START_TAG && "item".equals(tag))
					{
						// Each <item> starts an episode, which is added at </item> only if an
						// <enclosure> gave it a URL; an item without one is dropped.
						episode = new AudioItem(null, null, null, AudioItem.TrackType.FILE);
					}
					else if (event == XmlPullParser.START_TAG && "enclosure".equals(tag) && episode != null)
					{
						episode.uri = parser.getAttributeValue(null, "url");
					}
					else if (event == XmlPullParser.TEXT)
					{
						// The last text seen; it is cleared at each start tag (below), so an empty
						// element yields an empty string, not the previous element's text.
						text = parser.getText().trim();
					}
					else if (event == XmlPullParser.END_TAG && episode != null)
					{
						if ("title".equals(tag))
						{
							episode.title = text;
						}
						else if ("description".equals(tag))
						{
							episode.description = text;
						}
						else if ("item".equals(tag))
						{
							if (episode.uri != null)
							{
								items.add(episode);
							}
							episode = null;
						}
					}
					else if (event == XmlPullParser.END_TAG)
					{
						// Outside any item, these end tags fill the inherited channel details; a
						// channel <title> is not taken.
						if ("description".equals(tag))
						{
							description = text;
						}
						else if ("language".equals(tag))
						{
							language = text;
						}
						else if ("author".equals(tag))
						{
							author = text;
						}
					}
					if (event == XmlPullParser.START_TAG)
					{
						text = "";
					}
				}
			}
			finally
			{
				connection.disconnect();
			}
		}

		/** The playlist, or null when the expansion failed or was cancelled. */
		public Playlist build()
		{
			// A PENDING or RUNNING expander still builds, with whatever tracks it holds so far.
			if (state == FAILED || state == CANCELLED)
			{
				return null;
			}
			Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
			playlist.id = id != null ? id : name;
			playlist.name = name;
			// The id falls back to the name. The folder is the name up to its first '/', e.g.
			// "Audio000001/playlist_a" gives "Audio000001"; a name without '/' or starting with
			// one gives an empty folder.
			playlist.folder = name != null && name.indexOf('/') > 0 ? name.substring(0, name.indexOf('/')) : "";
			playlist.className = className;
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			copyDetailsTo(playlist);
			if (rootFolder != null)
			{
				playlist.folder = rootFolder;
			}
			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				// A new Playlist starts in sequential order, so a SHUFFLE playlist is shuffled
				// here; each build gives a new random order.
				playlist.shuffle();
			}
			return playlist;
		}

		public synchronized void cancel()
		{
			// Besides stopping expand(), a cancel makes build() return null, even after the
			// expansion has finished.
			state = CANCELLED;
		}

		public boolean isCancelled()
		{
			return state == CANCELLED;
		}

		public boolean isPending()
		{
			return state == PENDING;
		}

		public boolean isRunning()
		{
			return state == RUNNING;
		}
	}

	/**
	 * Saves a playlist to a JSON file of the app's files folder and loads it back.
	 */
	public static class PlaylistStore
	{
		public enum LoadState
		{
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		public volatile LoadState state = LoadState.PENDING;
		/** When the loaded playlist was saved, in milliseconds. */
		public long timestamp;
		private Playlist playlist;
		private JSONObject json;

		public PlaylistStore()
		{
		}

		public PlaylistStore(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public boolean isCancelled()
		{
			return state == LoadState.CANCELLED;
		}

		public boolean isFailed()
		{
			return state == LoadState.FAILED;
		}

		public boolean isPending()
		{
			return state == LoadState.PENDING;
		}

		public boolean isRunning()
		{
			return state == LoadState.RUNNING;
		}

		public void load(Context context, String filename) throws IOException
		{
			state = LoadState.RUNNING;
			InputStream in = new FileInputStream(new File(context.getFilesDir(), filename));
			try
			{
				// With the \A delimiter next() returns the whole stream as one token; an empty
				// file gives "", which JSONObject rejects, ending as FAILED and an IOException.
				Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
				json = new JSONObject(scanner.hasNext() ? scanner.next() : "");
				timestamp = json.getLong("savedAt");
				if (state == LoadState.RUNNING)
				{
					state = LoadState.DONE;
				}
			}
			catch (JSONException e)
			{
				state = LoadState.FAILED;
				throw new IOException(e);
			}
			finally
			{
				in.close();
			}
		}

		public void save(Context context, String filename) throws IOException
		{
			state = LoadState.RUNNING;
			try
			{
				JSONObject out = new JSONObject();
				// load() reads this back into timestamp.
				out.put("savedAt", System.currentTimeMillis());
				out.put("id", playlist.id);
				out.put("name", playlist.name);
				out.put("className", playlist.className);
				out.put("repeatMode", playlist.repeatMode.name());
				out.put("shuffleMode", playlist.shuffleMode.name());
				out.put("details", playlist.detailsToJson());
				// This is the item position, not the play-order position.
				out.put("currentIndex", playlist.currentIndex);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items)
				{
					// org.json drops a key put with a null value, and readPlaylist reads a missing
					// key back as null through optString.
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
						.put("description", item.description).put("type", item.source.name()));
				}
				out.put("tracks", tracks);
				FileOutputStream stream = new FileOutputStream(new File(context.getFilesDir(), filename));
				try
				{
					stream.write(out.toString().getBytes("UTF-8"));
				}
				finally
				{
					stream.close();
				}
				state = LoadState.DONE;
			}
			catch (JSONException e)
			{
				state = LoadState.FAILED;
				throw new IOException(e);
			}
		}

		/** The playlist that load() read. */
		public Playlist readPlaylist(Context context)
		{
			try
			{
				// json is set only by load(), so this must follow a successful load(); before it
				// json is null.
				JSONArray tracks = json.getJSONArray("tracks");
				PlaylistExpander expander = new PlaylistExpander(json.optString("id", null), json.optString("name", null));
				for (int i = 0; i < tracks.length(); i++)
				{
					JSONObject track = tracks.getJSONObject(i);
					// The type is read back by the enum name that save() wrote from item.source.
					expander.items.add(new AudioItem(track.optString("uri", null), track.optString("title", null),
						track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type"))));
				}
				expander.className = json.optString("className", null);
				expander.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				expander.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				expander.detailsFromJson(json.getJSONObject("details"));
				// The expander is still PENDING, so build() returns a playlist; under SHUFFLE it
				// draws a new random order, not the one in use when saved.
				Playlist result = expander.build();
				// currentIndex is restored after build(), which leaves it at -1.
				result.currentIndex = json.getInt("currentIndex");
				return result;
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				return null;
			}
		}
	}
}
