package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

final class Audio163723$17
	implements TrackInfoListener
{
	final AudioItem item;
	final Audio163723 audio;

	Audio163723$17(Audio163723 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	/**
	 * A null trackInfo clears artist, album and year, so no values from a previous item remain.
	 * The stream status is always cleared and the description always comes from the item.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		audio.metadataTask = null;
		audio.trackInfoTitle = this.item.title;

		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.description;
		audio.trackInfoScrollY = 0;
		// Set before showDialog(2), so the dialog is shown again after a recreation.
		audio.showingTrackInfo = true;
		audio.trackInfoItem = null;
		audio.showDialog(2);
	}
}
