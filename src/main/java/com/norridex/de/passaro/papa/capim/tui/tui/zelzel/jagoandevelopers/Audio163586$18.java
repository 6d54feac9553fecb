package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

final class Audio163586$18 implements Runnable {
	final Audio163586 audio;
	final AudioItem item;

	Audio163586$18(Audio163586 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio163586.access$5100(audio);
		Audio163586.access$5300(audio);
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoComment = "";
		audio.infoUrl = item.url;
		Audio163586.access$4900(audio);
		audio.showTrackInfo = true;
		audio.showDialog(2);
	}
}
