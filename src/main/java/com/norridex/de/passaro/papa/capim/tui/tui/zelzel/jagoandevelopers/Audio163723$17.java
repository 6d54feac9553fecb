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
	 * A null trackInfo clears title, artist and album, so no values from a previous item remain.
	 * The comment is always cleared and the description always comes from the item.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		Audio163723.access$5100(audio);
		audio.metadataLocation = this.item.location;

		if (trackInfo != null)
		{
			audio.metadataTitle = trackInfo.title;
			audio.metadataArtist = trackInfo.artist;
			audio.metadataAlbum = trackInfo.album;
		}
		else
		{
			audio.metadataTitle = "";
			audio.metadataArtist = "";
			audio.metadataAlbum = "";
		}

		audio.metadataComment = "";
		audio.metadataDescription = this.item.description;
		Audio163723.access$4900(audio);
		// Set before showDialog(2), so the dialog opens in editing mode.
		audio.editingMetadata = true;
		Audio163723.access$5300(audio);
		audio.showDialog(2);
	}
}
