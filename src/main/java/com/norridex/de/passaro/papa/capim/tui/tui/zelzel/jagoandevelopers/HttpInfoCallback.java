/*
 * DownloadListener for one AudioItem: a loaded track goes with the item to
 * Audio163583.showTrackInfo, and failing HTML is kept for two result codes.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

final class HttpInfoCallback implements HtmlMetadataTask.DownloadListener {
	HttpInfoCallback(final Audio163583 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
    public final void onTrackLoaded(final LoadedTrack track) {
		audio.showTrackInfo(item, track);
	}

	@Override
    public final void onError(final String html, final int resultCode) {
		// Only codes -3 and -1 store the HTML in lastBadHtml; any other code is ignored.
		switch (resultCode) {
		case -3:
		case -1:
			audio.lastBadHtml = html;
			break;
		default:
			break;
		}
	}

	final Audio163583 audio;
	final AudioItem item;
}
