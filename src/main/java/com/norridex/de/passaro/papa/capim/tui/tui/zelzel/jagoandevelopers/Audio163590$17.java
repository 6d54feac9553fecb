/*
 * Handles the track-info result for one item by filling the activity's track-info fields from the
 * item and the result, clearing the pending task and item, and replacing dialog 3 with dialog 2.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

final class Audio163590$17 implements TrackInfoListener
{

	final AudioItem item;
	final Audio163590 activity;

	Audio163590$17(Audio163590 audio, AudioItem item)
	{
		activity = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		// A null trackInfo leaves artist, album and year empty.
		activity.trackInfoTask = null;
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
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The scroll position is reset so the new info starts at the top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingTrackItem = null;
		// The fields are all set before dialog 2 is shown.
		activity.showDialog(2);
	}
}
