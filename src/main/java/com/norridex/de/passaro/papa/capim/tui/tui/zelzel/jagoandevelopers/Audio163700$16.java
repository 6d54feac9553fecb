package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

/**
 * Listens for asynchronous track downloads and errors.
 */

final class Audio163700$16 implements HtmlMetadataTask.DownloadListener {
	final Audio163700 owner;
	final AudioItem item;

	Audio163700$16(Audio163700 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	/**
	 * Called when track info is available from the download thread.
	 * @param loadedTrack The loaded track info.
	 */
	@Override
	public final void onTrackLoaded(LoadedTrack loadedTrack) {
		owner.showTrackInfo(item, loadedTrack);
	}

	/**
	 * Called when there's an error.
	 * @param error The text received with the error.
	 * @param errorCode The code of the error that occurred.
	 */
	@Override
	public final void onError(String error, int errorCode) {
		// Only codes -3 and -1 keep the error text in lastBadHtml; any other code is ignored and
		// leaves it unchanged.
		switch(errorCode) {
		case -3:
		case -1:
			owner.lastBadHtml = error;
			break;
		}
	}
}
