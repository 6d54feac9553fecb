package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

final class Audio163586$16 implements HtmlMetadataTask.DownloadListener {
	final Audio163586 audio;
	final AudioItem item;

	Audio163586$16(Audio163586 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Only codes -3 and -1 record the HTML on the activity; other codes are ignored.
	 */
	@Override
	public final void onError(String html, int code) {
		switch (code) {
		case -3:
		case -1:
			audio.lastHtml = html;
			break;
		default:
			break;
		}
	}
	@Override
	public final void onTrackLoaded(LoadedTrack loadedTrack) {
		audio.showTrackInfo(item, loadedTrack);
	}
}
