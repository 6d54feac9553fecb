/*
 * Copies a track-info result and the captured item into the activity's info fields, then swaps
 * dialog 3 for dialog 2.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

final class Audio163582$17 implements TrackInfoListener {
    Audio163582$17(final Audio163582 activity, final AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // rather than null.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // gettingTrackInfo is cleared only after all the fields are set, just before
        // showDialog(2).
        outer.gettingTrackInfo = null;
        outer.showDialog(2);
    }

    final Audio163582 outer;
    final AudioItem item;
}
