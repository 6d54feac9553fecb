package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

/**
 * Receives the result of downloading the track of an {@link AudioItem}.
 */
final class TrackDownloadListener implements HtmlMetadataTask.DownloadListener
{
	/**
	 * The activity that is told about the result.
	 */
	final Audio163720 owner;
	/**
	 * The item whose track is being downloaded. It is passed back with the result.
	 */
	final AudioItem item;


	TrackDownloadListener(Audio163720 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}


	/**Hands the downloaded track to the owner.
	 */
	@Override
	public final void onTrackLoaded(LoadedTrack track)
	{
		// The item is forwarded together with the track, so the owner can match the result to the
		// item.
		owner.hideTrackInfoDialog(item, track);
	}


	/**Keeps the error text for the codes -3 and -1.
	 */
	@Override
	public final void onError(String html, int errorCode)
	{
		// Only codes -3 and -1 keep the text. Other codes are ignored, and the owner is not told
		// about them.
		switch (errorCode)
		{
			case -3:
			case -1:

				owner.lastErrorHtml = html;

				break;
		}
	}
}
