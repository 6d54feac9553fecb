package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

final class Audio163586$17 implements TrackInfoListener {
	final Audio163586 audio;
	final AudioItem item;

	Audio163586$17(Audio163586 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Called with null when no track info was found. In that case only title and URL are filled,
	 * and artist, album and genre are left empty.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio163586.access$5100(audio);
		audio.infoTitle = item.title;
		if (trackInfo != null) {
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album;
			audio.infoGenre = trackInfo.genre;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoGenre = "";
		}
		audio.infoComment = "";
		audio.infoUrl = item.url;
		Audio163586.access$4900(audio);
		audio.showTrackInfo = true;
		Audio163586.access$5300(audio);
		audio.showDialog(2);
	}
}
