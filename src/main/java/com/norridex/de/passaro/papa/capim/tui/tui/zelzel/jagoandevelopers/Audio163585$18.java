/*
 * Removes dialog 3, clears the metadata task and pending track, then shows dialog 2 with only the
 * item's title and description, leaving the other track info fields empty.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

final class Audio163585$18 implements Runnable {
	Audio163585$18(Audio163585 audio, AudioItem item) {
		this.audio= audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.metadataTask = null;
		this.audio.pendingTrack = null;
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}

	final Audio163585 audio;
	final AudioItem item;
}
