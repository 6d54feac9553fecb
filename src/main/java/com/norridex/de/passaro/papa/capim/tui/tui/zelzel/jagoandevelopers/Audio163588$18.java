/*
 * Runnable that shows dialog 2 with only the item's title and description, blanking the artist,
 * album, year and shoutcast fields after removing dialog 3 and clearing the info task and pending
 * item.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

final class Audio163588$18 implements Runnable {
	final Audio163588 val$this;
	final AudioItem val$item;

	Audio163588$18(Audio163588 activity, AudioItem audioItem) {
		val$this = activity;
		val$item = audioItem;
	}

	@Override
	public final void run() {
		val$this.removeDialog(3);
		val$this.infoTask = null;
		val$this.pendingInfoItem = null;
		val$this.trackInfoTitle = val$item.title;
		val$this.trackInfoArtist = "";
		val$this.trackInfoAlbum = "";
		val$this.trackInfoYear = "";
		val$this.trackInfoShoutcast = "";
		val$this.trackInfoDescription = val$item.description;
		val$this.trackInfoScrollY = 0;
		val$this.showingTrackInfo = true;
		val$this.showDialog(2);
	}
}
