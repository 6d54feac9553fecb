/*
 * Forwards a download's loaded track, with the item captured at construction, to the activity's
 * onTrackInfoLoaded.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

final class Audio163582$16 implements HtmlMetadataTask.DownloadListener {
    Audio163582$16(final Audio163582 activity, final AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackLoaded(final LoadedTrack loadedTrack) {
        outer.onTrackInfoLoaded(item, loadedTrack);
    }

    @Override
    public final void onError(final String html, final int errorCode) {
        // Only codes -3 and -1 store the HTML in lastBadHtml; every other code is ignored.
        switch (errorCode) {
            case -3:
            case -1:
                outer.lastBadHtml = html;
                break;
        }
    }

    final Audio163582 outer;
    final AudioItem item;
}
