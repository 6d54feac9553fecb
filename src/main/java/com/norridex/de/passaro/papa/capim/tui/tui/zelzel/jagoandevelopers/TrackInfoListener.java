package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

/**
 * Receives the tags read from an audio file, on the main thread. A null info means the file could
 * not be read.
 */
public interface TrackInfoListener
{
    void onTrackInfo(TrackInfo info);
}
