package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

/**
 * Load callback bound to one AudioItem. It forwards metadata to the owner together with that item.
 */
final class Audio163587$16 implements HtmlMetadataTask.DownloadListener {
    final Audio163587 owner;
    final AudioItem item;

    Audio163587$16(Audio163587 activity, AudioItem audioItem) {
    	owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackLoaded(LoadedTrack metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String msg, int status) {
        // Only these statuses keep the message
        switch (status) {
        // Only statuses -3 and -1 record the message. Any other status leaves lastBadHtml
        // unchanged.
        case -3:
        case -1:
        	owner.lastBadHtml = msg;
        	break;
        default:
        	break;
        }
    }

}
