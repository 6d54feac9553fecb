package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

/**
 * After the track information is ready, this class is used to display the track information
 * dialog onto the user's screen.
 */
final class TrackInfoReadyListener implements TrackInfoListener
{
	/**
	 * The activity that shows the track information.
	 */
	final Audio163720 owner;
	/**
	 * The item whose title and description fill the dialog.
	 */
	final AudioItem AudioItem;


	TrackInfoReadyListener(Audio163720 audio, AudioItem audioItem)
	{
		owner = audio;
		this.AudioItem = audioItem;
	}


	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = AudioItem.title;

		// Without track info, the fields are blanked so no values from an earlier item remain.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;

		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = AudioItem.description;
		// Set only after every trackInfo field is set: the new content starts scrolled to the top.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrackInfoItem = null;
		owner.showDialog(2);
	}
}
