/*
 * Handles the results of a metadata download for one item. A loaded track goes to showTrackInfo
 * along with the item. For an error, the message is kept in lastBadHtml when the code is -3 or -1,
 * and every other code is ignored.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

final class Audio163723$16
	implements HtmlMetadataTask.DownloadListener
{
	final AudioItem item;
	final Audio163723 audio;

	Audio163723$16(Audio163723 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(LoadedTrack track)
	{
		audio.showTrackInfo(this.item, track);
	}

	@Override
	public final void onError(String message, int errorCode)
	{
		// Only messages of these two levels are kept.
		switch (errorCode)
		{
			case -3:
			case -1:
				audio.lastBadHtml = message;
				break;

			default:
				break;
		}
	}
}
