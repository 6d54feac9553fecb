/*
 * Opens dialog 2 for one item without looked-up details. It clears dialog 3 and the lookup and
 * pending state, and fills only the title and description.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

final class Audio163587$18 implements Runnable {
    final Audio163587 owner;
    final AudioItem item;

    Audio163587$18(Audio163587 activity, AudioItem audioItem) {
    	owner = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.metadataTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The scroll offset restarts at zero for each item shown.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
