/*
 * Receives fetched track details and fills the outer activity's track-info fields from the item
 * and the details, then swaps the fetching dialog for the info dialog.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

final class TrackInfoDialogListener implements TrackInfoListener {
	private final Audio163724 outer;
	private final AudioItem item;

	TrackInfoDialogListener(Audio163724 outer, AudioItem item) {
		this.outer=outer;
		this.item=item;
	};
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(Audio163724.GETTING_TRACK_INFO_DIALOG);
		outer.mMetadataTask=null;
		outer.mTrackInfoTitle=item.title;
		// A null result still opens the dialog, with only the item's title and description filled
		// in.
		if (info!=null) {
			outer.mTrackInfoArtist=info.artist;
			outer.mTrackInfoAlbum=info.album;
			outer.mTrackInfoYear=info.year;
		} else {
			// No details
			outer.mTrackInfoArtist="";
			outer.mTrackInfoAlbum="";
			outer.mTrackInfoYear="";
		};
		outer.mTrackInfoShoutcast="";
		outer.mTrackInfoDescription=item.description;
		outer.mTrackInfoScrollY=0;
		// mShowingTrackInfo is set before the pending item is cleared and showDialog runs.
		outer.mShowingTrackInfo=true;
		outer.mTrackInfoItem=null;
		outer.showDialog(Audio163724.TRACK_INFO_DIALOG);	
	};
}
