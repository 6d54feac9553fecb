/*
 * Track info callback that removes dialog 3, clears the metadata task and pending track, fills the
 * activity's track info fields from the item and the result, then shows dialog 2.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

final class Audio163585$17 implements TrackInfoListener {
	Audio163585$17(Audio163585 audio, AudioItem item) {
		this.audio= audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.audio.removeDialog(3);
		this.audio.metadataTask = null;
		this.audio.trackInfoTitle = this.item.title;
		// For a null result, artist, album and year are set to empty, while the title and
		// description still come from the item.
		if (trackInfo != null)
		{
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.pendingTrack = null;
		this.audio.showDialog(2);
	}

	final Audio163585 audio;
	final AudioItem item;
}
