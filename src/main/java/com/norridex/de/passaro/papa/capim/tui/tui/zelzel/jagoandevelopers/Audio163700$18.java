/*
 * Closes dialog 3 on the owner, clears its pending metadata lookup and item, then opens dialog 2
 * showing only the item's title and description.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

final class Audio163700$18 implements Runnable {
	final AudioItem item;
	final Audio163700 owner;
	
	Audio163700$18(Audio163700 audio, AudioItem audioItem) {
		this.owner = audio;
		this.item = audioItem;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.metadataTask = null;
		owner.gettingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		// One chained assignment sets artist, album and year all to the empty string, since this
		// path has no track info.
		owner.trackInfoArtist =
				owner.trackInfoAlbum =
						owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
