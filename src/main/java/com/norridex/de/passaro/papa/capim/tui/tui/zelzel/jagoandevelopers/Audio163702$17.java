package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

final class Audio163702$17
  implements TrackInfoListener
{
  final Audio163702 activity;
  final AudioItem item;

  Audio163702$17(Audio163702 audio, AudioItem audioItem)
  {
    activity = audio;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed and the finished task cleared before the fields are filled. showDialog comes last
    // so the dialog reads the new values.
    activity.removeDialog(3);
    activity.metadataTask = null;
    activity.trackInfoTitle = item.title;
    if (trackInfo != null)
    {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      // Without track info the fields are blanked so values from an earlier track do not show.
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.trackInfoShowing = true;
    activity.pendingItem = null;
    activity.showDialog(2);
  }
}
