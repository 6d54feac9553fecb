package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

/**
 * Shows the track info dialog for an {@link AudioItem} without further track information.
 */
final class ShowTrackInfoRunnable implements Runnable
{
	final Audio163720 owner;
	final AudioItem item;


	ShowTrackInfoRunnable(Audio163720 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}


	/**Fills the track info with the item's title and description and shows the dialog.
	 */
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		// Unlike TrackInfoReadyListener, the pending item is cleared before the fields are filled.
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		// The blanks clear values that an earlier item may have left.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
