package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

/**
 * One entry of the audio cache index: where a remote file is stored and what is happening to it.
 */
public class CacheItem
{
    public enum CacheState
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String uri;
    public String filePath = "";
    public int position;
    public CacheState state = CacheState.NONE;
    public boolean cached;

    public CacheItem(String uri)
    {
        this.uri = uri;
    }

    /**
     * A fresh item for no URI, returned where there is no entry.
     */
    public static CacheItem empty()
    {
        return new CacheItem("");
    }
}
