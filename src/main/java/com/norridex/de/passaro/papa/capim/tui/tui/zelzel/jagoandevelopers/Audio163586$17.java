package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

final class Audio163586$17 implements TrackInfoListener {
	final Audio163586 audio;
	final AudioItem item;

	Audio163586$17(Audio163586 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Called with null when no track info was found. In that case only title and description are filled,
	 * and artist, album and year are left empty.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.metadataTask = null;
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.loadingItem = null;
		audio.showDialog(2);
	}
}
