/*
 * Shows the track info dialog using only the item's title and description, with the artist, album,
 * year and shoutcast fields cleared.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

final class Audio163702$18
  implements Runnable
{
  final Audio163702 activity;
  final AudioItem item;

  Audio163702$18(Audio163702 audio, AudioItem audioItem)
  {
    activity = audio;
    item = audioItem;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is removed and the task and pending item are cleared before the fields are set;
    // showDialog(2) comes last, so it reads the new values.
    activity.removeDialog(3);
    activity.metadataTask = null;
    activity.pendingItem = null;
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.trackInfoShowing = true;
    activity.showDialog(2);
  }
}
