/*
 * Handles a finished track lookup for one item. It clears dialog 3 and the owner's lookup and
 * pending state, copies the item's title and description plus any looked-up artist, album and year
 * into the owner's fields, then shows dialog 2.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

final class Audio163587$17 implements TrackInfoListener {
    final Audio163587 owner;
    final AudioItem item;
    
    Audio163587$17(Audio163587 activity, AudioItem audioItem) {
    	owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        owner.removeDialog(3);
        owner.metadataTask = null;
        owner.trackInfoTitle = item.title;
        // A null result still opens dialog 2, with artist, album and year set to empty strings.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
        	owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
    }

}
