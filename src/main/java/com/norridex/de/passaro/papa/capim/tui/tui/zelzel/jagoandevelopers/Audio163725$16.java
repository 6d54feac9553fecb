/*
 * Listener for an HtmlMetadataTask download tied to one AudioItem: a loaded track is passed to the
 * owning Audio163725 to show its info, and error codes -3 and -1 store the message in lastBadHtml.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

final class Audio163725$16 implements HtmlMetadataTask.DownloadListener {
	private final Audio163725 audio;
	private final AudioItem item;
	
	Audio163725$16(Audio163725 audio,AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(LoadedTrack trackMetadata) {
		audio.showTrackInfo(item, trackMetadata);
	}

	@Override
	public final void onError(String msg,int errorCode) {
		switch (errorCode) {
		// Falls through to the -1 case, so both codes save the message.
		case -3:
		// Every other code is ignored, and lastBadHtml stays as it was.
		case -1:
			audio.lastBadHtml = msg;
			break;
		default:
			break;
		}
	}
	

}
