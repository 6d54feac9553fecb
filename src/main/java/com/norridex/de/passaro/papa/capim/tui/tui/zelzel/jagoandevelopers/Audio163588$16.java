/*
 * Listener that passes a loaded track to the captured activity's track-info dialog, and on error
 * codes -1 or -3 stores the returned HTML in the activity's lastHtml field; other codes are
 * ignored.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

final class Audio163588$16 implements HtmlMetadataTask.DownloadListener {
	final Audio163588 val$this;
	final AudioItem val$item;

	Audio163588$16(Audio163588 activity, AudioItem audioItem) {
		val$this = activity;
		val$item = audioItem;
	}

	@Override
	public final void onTrackLoaded(LoadedTrack loadedTrack) {
		val$this.showTrackInfoDialog(val$item, loadedTrack);
	}

	@Override
	public final void onError(String html, int code) {
		switch (code) {
		default:
			break;

		case -1:
		case -3:
			val$this.lastHtml = html;
		}
	}
}
