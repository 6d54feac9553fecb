package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

final class Audio163585$18 implements Runnable {
	Audio163585$18(Audio163585 audio, AudioItem item) {
		this.audio= audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Audio163585.access$5100(this.audio);
		Audio163585.access$5300(this.audio);
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio163585.access$4900(this.audio);
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}

	final Audio163585 audio;
	final AudioItem item;
}
