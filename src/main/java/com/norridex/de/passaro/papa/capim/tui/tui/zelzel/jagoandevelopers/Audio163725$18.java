package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

/**
 * Shows the track info dialog using only the item title and description. Every other field is
 * empty.
 */
final class Audio163725$18 implements Runnable {
	final Audio163725 audio;
	final AudioItem item;
	Audio163725$18(Audio163725 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio163725.access$5100(audio);
		Audio163725.access$5300(audio);
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackComposer = "";
		audio.trackDescription = item.description;
		Audio163725.access$4900(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
