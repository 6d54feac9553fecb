/*
 * Runnable that, for one AudioItem, fills the Audio163583 track-info fields from the item alone,
 * with artist, album, year and shoutcast left blank, then replaces dialog 3 with dialog 2.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

final class AssetErrorCallback implements Runnable {
	AssetErrorCallback(final Audio163583 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
    public final void run() {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.gettingTrackInfoItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Zero offset so a scroll position from an earlier track is not reused.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	final Audio163583 audio;
	final AudioItem item;
}
