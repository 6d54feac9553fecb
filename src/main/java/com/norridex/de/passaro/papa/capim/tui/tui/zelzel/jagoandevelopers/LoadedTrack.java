package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

/**
 * The status of a live stream as a Shoutcast server reports it: whether it is online, its
 * listener counts, its bitrate and the song now playing.
 */
public class LoadedTrack
{
    private static final LoadedTrack EMPTY = new LoadedTrack();

    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String songTitle = "";

    public String getSongTitle()
    {
        return songTitle;
    }

    /** The one "no status" value; callers compare it by identity. */
    public static LoadedTrack empty()
    {
        return EMPTY;
    }
}
