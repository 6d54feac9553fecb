/*
 * Takes the result of a track info lookup for one item, closes dialog 3, fills the owner's track
 * info fields and opens dialog 2; a null result leaves artist, album and year empty, while title
 * and description always come from the item.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

final class Audio163725$17 implements TrackInfoListener {
	private final Audio163725 audio;
	private final AudioItem item;
	
	Audio163725$17(Audio163725 audio,AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}else{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Each new info dialog starts scrolled to the top.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		// The item is cleared before the dialog opens, as the lookup for it has now answered.
		audio.pendingTrackInfoItem = null;
		audio.showDialog(2);
	}
}
