/*
 * Listener for one item's HTML metadata download: a loaded track is shown in the activity for that
 * item, and an error may save its HTML on the activity.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

final class Audio163590$16 implements HtmlMetadataTask.DownloadListener
{

	final AudioItem item;
	final Audio163590 activity;

	Audio163590$16(Audio163590 audio, AudioItem item)
	{
		activity = audio;
		this.item = item;
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		// Only error codes -1 and -3 keep the returned text
		switch (errorCode)
		{
		case -3:
		case -1:
			// Any other code leaves lastBadHtml as it was.
			activity.lastBadHtml = html;
			break;

		default:
			break;
		}
	}

	@Override
	public final void onTrackLoaded(LoadedTrack loadedTrack)
	{
		activity.showTrackInfo(item, loadedTrack);
	}
}
