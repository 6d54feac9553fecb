/*
 * Shows dialog 2 for the item, with only its title and description. It first removes dialog 3,
 * drops the metadata task, and blanks artist, album, year and shoutcast, so no values from an
 * earlier item remain in the dialog.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

final class Audio163723$18
	implements Runnable
{
	final AudioItem item;
	final Audio163723 audio;

	Audio163723$18(Audio163723 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.metadataTask = null;
		audio.trackInfoItem = null;
		audio.trackInfoTitle = this.item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.description;
		audio.trackInfoScrollY = 0;
		// Set before showDialog, as in the track-info listener, so the dialog is shown again after
		// a recreation.
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
