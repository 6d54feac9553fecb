/*
 * Declares reads and writes of each entry's position, state, file path and cached flag, lookups
 * between a remote URI and its local file path in both directions, and a single listener slot for
 * state changes.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

/**
 * Access to the audio cache index, keyed by the remote URI of each file.
 */
public interface CacheBinder
{
    interface Listener
    {
        void onStatusChanged(String uri, CacheItem.CacheState state);
    }

    CacheItem getItem(String url);

    String getCacheDirectory();

    void setListener(Listener listener);

    void setPosition(String fromUri, int position);

    void setPositionAndStatus(String fromUri, int position, CacheItem.CacheState status);

    void setStatus(String fromUri, CacheItem.CacheState status);

    void setFilePath(String fromUri, String filePath);

    void setCached(String fromUri, boolean cached);

    boolean contains(String fromUri);

    boolean isCached(String fromUri);

    CacheItem.CacheState getStatus(String fromUri);

    String getFilePath(String fromUri);

    /**
     * The reverse of getFilePath: finds the remote URI from a local file path.
     */
    String getUrl(String filePath);

    String createFilePath(String fromUri);
}
