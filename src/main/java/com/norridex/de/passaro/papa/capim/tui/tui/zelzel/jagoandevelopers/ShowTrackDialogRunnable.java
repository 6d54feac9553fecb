/*
 * Replaces the fetching dialog with the track-info dialog for an item. It fills the title and
 * description from the item, blanks artist, album, year and shoutcast fields, and resets the
 * scroll.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

final class ShowTrackDialogRunnable implements Runnable { 
	private final Audio163724 outer;
	private final AudioItem item;
	
	ShowTrackDialogRunnable(Audio163724 outer, AudioItem item) {
		this.outer=outer;
		this.item=item;
	};	
	
	@Override
	public final void run() {
		outer.removeDialog(Audio163724.GETTING_TRACK_INFO_DIALOG);
		// Clearing the task and pending item marks the fetch as finished before the dialog is
		// shown.
		outer.mMetadataTask=null;
		outer.mTrackInfoItem=null;
		outer.mTrackInfoTitle=item.title;
		outer.mTrackInfoArtist="";
		outer.mTrackInfoAlbum="";
		outer.mTrackInfoYear="";
		outer.mTrackInfoShoutcast="";
		outer.mTrackInfoDescription=item.description;
		outer.mTrackInfoScrollY=0;
		outer.mShowingTrackInfo=true;
		outer.showDialog(Audio163724.TRACK_INFO_DIALOG);
	};
}
