/*
 * TrackInfoListener that copies a lookup result for one AudioItem into the Audio163583 track-info
 * fields, then replaces dialog 3 with dialog 2; title and description always come from the item.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

final class AssetInfoCallback implements TrackInfoListener {
	AssetInfoCallback(final Audio163583 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
    public final void onTrackInfo(final TrackInfo info) {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;
		// A null result is handled like an empty one: artist, album and year become empty strings
		// instead of null.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.gettingTrackInfoItem = null;
		audio.showDialog(2);
	}

	final Audio163583 audio;
	final AudioItem item;
}
