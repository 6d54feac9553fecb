/*
 * Runnable that closes dialog 3, clears the pending metadata task and loading item, fills the
 * track-info fields with only the item's title and description, and shows dialog 2.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

final class Audio163586$18 implements Runnable {
	final Audio163586 audio;
	final AudioItem item;

	Audio163586$18(Audio163586 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.metadataTask = null;
		audio.loadingItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
