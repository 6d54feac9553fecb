/*
 * Callback that fills the captured activity's track-info fields from the item and the result,
 * removes dialog 3, clears the info task and pending item, sets showingTrackInfo and shows dialog
 * 2.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

final class Audio163588$17 implements TrackInfoListener {
	final Audio163588 val$this;
	final AudioItem val$item;

	Audio163588$17(Audio163588 activity, AudioItem audioItem) {
		val$this = activity;
		val$item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		val$this.removeDialog(3);
		val$this.infoTask = null;
		val$this.trackInfoTitle = val$item.title;
		// A null result leaves artist, album and year as empty strings rather than null.
		if (trackInfo != null) {
			val$this.trackInfoArtist = trackInfo.artist;
			val$this.trackInfoAlbum = trackInfo.album;
			val$this.trackInfoYear = trackInfo.year;
		} else {
			val$this.trackInfoArtist = "";
			val$this.trackInfoAlbum = "";
			val$this.trackInfoYear = "";
		}
		val$this.trackInfoShoutcast = "";
		val$this.trackInfoDescription = val$item.description;
		val$this.trackInfoScrollY = 0;
		val$this.showingTrackInfo = true;
		val$this.pendingInfoItem = null;
		val$this.showDialog(2);
	}
}
