/*
 * Keeps the audio cache index as an insertion-ordered map from remote URI to CacheItem. Setters
 * create entries on demand, and getters fall back to neutral values, so callers never have to
 * check presence first. Parcelling writes a count and then five fields per item; AudioCacheSaver
 * marshals exactly this layout to disk, and AudioCacheLoader reads it back. A status change is
 * pushed to the optional listener after the item has been updated.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache index: remote URI -> CacheItem. The setters add an entry for a URI they do not
 * know yet; the getters answer neutral values (empty item, "", false, NONE) for one. A status
 * change is reported to the listener, which is not parcelled.
 */
public class AudioCacheMap implements CacheBinder, Parcelable
{
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Insertion order fixes the order in which writeToParcel emits items, and the order in which
     * getUrl scans for a match.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private Listener listener;

    public AudioCacheMap()
    {
    }

    /**
     * Reads each field in exactly the order writeToParcel writes them: uri, filePath, position,
     * state name, cached flag. Any change to one side must be mirrored on the other, or files
     * saved earlier will be misread.
     */
    private AudioCacheMap(Parcel in)
    {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = new CacheItem(in.readString());
            item.filePath = in.readString();
            item.position = in.readInt();
            // valueOf throws on an unknown name, and AudioCacheLoader turns that into its ERROR
            // reply. Renaming a CacheState constant therefore invalidates saved files, while
            // reordering the constants does not.
            item.state = CacheItem.CacheState.valueOf(in.readString());
            // The boolean is stored as an int: 1 for true, any nonzero value reads back as true.
            item.cached = in.readInt() != 0;
            items.put(item.uri, item);
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeInt(items.size());
        for (CacheItem item : items.values()) {
            out.writeString(item.uri);
            out.writeString(item.filePath);
            out.writeInt(item.position);
            out.writeString(item.state.name());
            out.writeInt(item.cached ? 1 : 0);
        }
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
    {
        @Override
        public AudioCacheMap createFromParcel(Parcel in)
        {
            return new AudioCacheMap(in);
        }

        @Override
        public AudioCacheMap[] newArray(int size)
        {
            return new AudioCacheMap[size];
        }
    };

    /**
     * This create-on-demand lookup is why every setter adds an entry for a URI it has not seen
     * before.
     */
    private CacheItem item(String uri)
    {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem(uri);
            items.put(uri, item);
        }
        return item;
    }

    private void notifyStatus(String uri, CacheItem.CacheState state)
    {
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    @Override
    public CacheItem getItem(String url)
    {
        CacheItem item = items.get(url);
        // Unknown URIs get CacheItem.empty() rather than null, and no entry is added for them.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The folder for downloaded files, inside the app's files directory.
     */
    @Override
    public String getCacheDirectory()
    {
        // Needs CachePreferences.context to be set before this is called. The path is only
        // computed here; the directory is not created.
        return new File(CachePreferences.context.getFilesDir(), "audio_cache").getPath();
    }

    @Override
    public void setListener(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    public void setPosition(String fromUri, int position)
    {
        item(fromUri).position = position;
    }

    @Override
    public void setPositionAndStatus(String fromUri, int position, CacheItem.CacheState status)
    {
        CacheItem item = item(fromUri);
        item.position = position;
        item.state = status;
        // The listener is notified only after both fields have been updated, so it sees the new
        // state.
        notifyStatus(fromUri, status);
    }

    @Override
    public void setStatus(String fromUri, CacheItem.CacheState status)
    {
        item(fromUri).state = status;
        notifyStatus(fromUri, status);
    }

    @Override
    public void setFilePath(String fromUri, String filePath)
    {
        item(fromUri).filePath = filePath;
    }

    @Override
    public void setCached(String fromUri, boolean cached)
    {
        item(fromUri).cached = cached;
    }

    @Override
    public boolean contains(String fromUri)
    {
        // Also returns true for entries that a setter created, whatever their state or cached
        // flag.
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isCached(String fromUri)
    {
        CacheItem item = items.get(fromUri);
        return item != null && item.cached;
    }

    @Override
    public CacheItem.CacheState getStatus(String fromUri)
    {
        CacheItem item = items.get(fromUri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    @Override
    public String getFilePath(String fromUri)
    {
        CacheItem item = items.get(fromUri);
        return item != null ? item.filePath : "";
    }

    @Override
    public String getUrl(String filePath)
    {
        for (CacheItem item : items.values()) {
            // Scans linearly and returns the first URI whose item has this path, or "" when none
            // does.
            if (item.filePath.equals(filePath)) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * A path in the cache directory named after the URI's last segment, prefixed with the URI's
     * hash so that equal names from different URIs do not clash.
     */
    @Override
    public String createFilePath(String fromUri)
    {
        String name = Uri.parse(fromUri).getLastPathSegment();
        name = name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCacheDirectory(), Integer.toHexString(fromUri.hashCode()) + "_" + name).getPath();
    }
}
