/*
 * Opens the track-info dialog for one audio item without fetched details. Title and description
 * come from the item, while artist, album, year and shoutcast are emptied. Like the callback
 * variant, it clears the loader and pending item and replaces dialog 3 with dialog 2.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

final class AudioInfoDialogRunnable implements Runnable
{
	final Audio163589 activity;
	final AudioItem item;
	
	AudioInfoDialogRunnable(final Audio163589 activity, final AudioItem item)
	{
		super();
		this.activity = activity;
		this.item = item;
	}

	/*-----------------*\
	 * PUBLIC SERVICES *
	\*-----------------*/

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.trackInfoLoader = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";					
		activity.trackInfoAlbum = "";					
		activity.trackInfoYear = "";					
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;					
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
