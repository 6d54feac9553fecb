/*
 * Passes the outcome of a metadata download for one audio item back to its activity, which shows
 * the loaded track for that item.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

final class Audio163702$16
  implements HtmlMetadataTask.DownloadListener
{
  final Audio163702 activity;
  final AudioItem item;

  Audio163702$16(Audio163702 audio, AudioItem audioItem)
  {
    activity = audio;
    item = audioItem;
  }

  @Override
  public final void onTrackLoaded(LoadedTrack track)
  {
    activity.showTrackInfo(item, track);
  }

  @Override
  public final void onError(String message, int errorCode)
  {
    // Falls through, so codes -3 and -1 both keep the message in lastTrackInfoHtml; other codes
    // are ignored.
    switch( errorCode )
    {
      case -3:
      case -1:
        activity.lastTrackInfoHtml = message;
    }
  }
}
