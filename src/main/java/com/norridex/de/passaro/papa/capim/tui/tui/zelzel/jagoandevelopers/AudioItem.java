package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset of the playlist's folder, a remote file or a live stream.
 */
public class AudioItem implements Parcelable
{
	/** The kinds of track, named in the screens' track type arrays. */
	public enum TrackType
	{
		ASSET, FILE, STREAM;

		public boolean isLive()
		{
			return this == STREAM;
		}
	}

	private static final AudioItem EMPTY = new AudioItem();

	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public String genre;
	public String composer;
	public String track;
	public String subtitle;
	public String uri;
	public TrackType source = TrackType.FILE;

	public AudioItem()
	{
	}

	public AudioItem(String uri, String title, String description, TrackType source)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	protected AudioItem(Parcel in)
	{
		title = in.readString();
		description = in.readString();
		artist = in.readString();
		album = in.readString();
		year = in.readString();
		genre = in.readString();
		composer = in.readString();
		track = in.readString();
		subtitle = in.readString();
		uri = in.readString();
		source = TrackType.valueOf(in.readString());
	}

	public static AudioItem empty()
	{
		return EMPTY;
	}

	public boolean isAsset()
	{
		return source == TrackType.ASSET;
	}

	/** A remote file, which can be downloaded and cached. */
	public boolean isDownloadable()
	{
		return source == TrackType.FILE;
	}

	/** Whether the uri means something outside the app, so it is shown and shared. */
	public boolean hasUri()
	{
		return !isAsset() && uri != null && uri.length() > 0;
	}

	public boolean isSameTrack(AudioItem other)
	{
		return other != null && source == other.source && equal(uri, other.uri) && equal(title, other.title);
	}

	public static boolean isSameTrack(AudioItem first, AudioItem second)
	{
		return first == null ? second == null : first.isSameTrack(second);
	}

	/** The asset's path: its uri within the playlist's folder, or the uri alone when there is no folder. */
	public String assetPath(String folder)
	{
		return folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
	}

	private static boolean equal(String first, String second)
	{
		return first == null ? second == null : first.equals(second);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(genre);
		dest.writeString(composer);
		dest.writeString(track);
		dest.writeString(subtitle);
		dest.writeString(uri);
		dest.writeString(source.name());
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
