/*
 * Forwards the outcome of an HTML metadata download for one item to the activity. A loaded track
 * goes to showTrackInfo. On error statuses -3 and -1 the received HTML is kept in lastBadHtml, and
 * any other status is ignored.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

final class AudioItemCallback implements HtmlMetadataTask.DownloadListener
{
	final Audio163589 activity;
	final AudioItem item;
	
	AudioItemCallback(final Audio163589 activity, final AudioItem item)
	{
		super();
		this.activity = activity;
		this.item = item;
	}

	/*-----------------*\
	 * PUBLIC SERVICES *
	\*-----------------*/

	@Override
	public final void onTrackLoaded(LoadedTrack loadedTrack)
	{
		activity.showTrackInfo(item, loadedTrack);
	}

	@Override
	public final void onError(String html, int status)
	{
		switch (status)
		{
			case -3:
			case -1:
			{
				activity.lastBadHtml = html;
				break;
			}
			default:
			{
				break;
			}
		}
	}
}
