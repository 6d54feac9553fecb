/*
 * Passes a loaded track on to showTrackInfo for its item. On error, it records the failing uri in
 * mBadHtml.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

final class TrackLoadListener implements HtmlMetadataTask.DownloadListener {
	private final Audio163724 outer;
	private final AudioItem item;
	
	TrackLoadListener(Audio163724 outer, AudioItem item) {
		this.outer=outer;
		this.item=item;
	};
	
	@Override
	public final void onTrackLoaded(LoadedTrack metadata) {
		outer.showTrackInfo(
				item,
				metadata);				
	};

	@Override
	public final void onError(String uri, int state) {
		switch (state) {
		// Only states -3 and -1 record the uri; every other error state is ignored.
		case -3:
		case -1: {
			outer.mBadHtml=uri;
			break;
		}
		default: {
			break;
		}
		}
	};
}
