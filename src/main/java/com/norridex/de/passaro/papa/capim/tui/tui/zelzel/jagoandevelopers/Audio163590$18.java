/*
 * Shows dialog 2 for one item using only its title and description, with artist, album, year and
 * shoutcast left empty, and clears the pending task and item.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

final class Audio163590$18 implements Runnable
{

	final AudioItem item;
	final Audio163590 activity;

	Audio163590$18(Audio163590 audio, AudioItem item)
	{
		activity = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// This is the same sequence as the track-info listener, but with no track data.
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingTrackItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		// Set before showDialog, just as the listener does.
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
