package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

/**
 * Listens for when track info has been retrieved.
 */

final class Audio163700$17 implements TrackInfoListener{
	final Audio163700 owner;
	final AudioItem item;

	Audio163700$17(Audio163700 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	/**
	 * Called when track info has been retrieved.
	 * @param track The track.
	 */
	@Override
	public final void onTrackInfo(TrackInfo track) {
		owner.removeDialog(3);
		owner.metadataTask = null;
		owner.trackInfoTitle = item.title;
		// With no track, artist, album and year become blank strings rather than null.
		if (track != null) {
			owner.trackInfoArtist = track.artist;
			owner.trackInfoAlbum = track.album;
			owner.trackInfoYear = track.year;
		} else {
			owner.trackInfoArtist =
			owner.trackInfoAlbum =
					owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.gettingTrackInfoItem = null;
		owner.showDialog(2);
	}
}
