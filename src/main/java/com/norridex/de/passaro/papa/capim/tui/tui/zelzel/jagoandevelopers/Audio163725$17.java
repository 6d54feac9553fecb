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
		Audio163725.access$5100(audio);
		audio.trackTitle = item.title;
		if (trackInfo != null) {
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackYear = trackInfo.year;
		}else{
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackComposer = "";
		audio.trackDescription = item.description;
		Audio163725.access$4900(audio);
		audio.showingTrackInfo = true;
		Audio163725.access$5300(audio);
		audio.showDialog(2);
	}
}
