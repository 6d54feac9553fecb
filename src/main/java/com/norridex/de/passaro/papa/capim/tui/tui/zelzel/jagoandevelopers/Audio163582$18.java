package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

/**
 * Shows the info dialog with only this item's title and description, with the other fields
 * emptied. Unlike the listener path, gettingTrackInfo is cleared before the fields are set.
 */
final class Audio163582$18 implements Runnable {
    Audio163582$18(final Audio163582 activity, final AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.gettingTrackInfo = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio163582 outer;
    final AudioItem item;
}
