/*
 * Receives fetched track info for one audio item and opens the track-info dialog on the activity.
 * Artist, album and year come from the result, or are empty strings when it is null. The loader
 * and pending item are cleared so the fetch counts as finished, and dialog 3 is removed before
 * dialog 2 is shown.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

final class AudioInfoDialogCallback implements TrackInfoListener
{
	final Audio163589 activity;
	final AudioItem item;
	
	AudioInfoDialogCallback(final Audio163589 activity, final AudioItem item)
	{
		super();
		this.activity = activity;
		this.item = item;
	}

	/*-----------------*\
	 * PUBLIC SERVICES *
	\*-----------------*/

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Fill in the track info and display the track info dialog
		activity.removeDialog(3);
		activity.trackInfoLoader = null;
		activity.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			activity.trackInfoArtist = "";					
			activity.trackInfoAlbum = "";					
			activity.trackInfoYear = "";					
		}
		// The shoutcast field is always emptied, whether or not a result arrived.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;					
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingItem = null;
		activity.showDialog(2);
	}
}
