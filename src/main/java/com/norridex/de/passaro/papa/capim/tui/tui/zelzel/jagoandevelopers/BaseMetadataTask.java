package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The common base of the tasks that fetch a track's metadata in the background. A screen keeps
 * the running task in one field of this type and cancels it with cancel(true); a cancelled task
 * reports nothing to its listener.
 */
public abstract class BaseMetadataTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
    /** Shoutcast v1 servers only show their status pages to browsers. */
    static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Mobile Safari/537.36";
    private static final int TIMEOUT_MILLIS = 15000;

    static HttpURLConnection openConnection(URL url) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        connection.setRequestProperty("User-Agent", USER_AGENT);
        return connection;
    }

    /** Reads in to its end and returns its last count bytes (fewer if it is shorter). */
    static byte[] readTail(InputStream in, int count) throws IOException
    {
        byte[] ring = new byte[count];
        byte[] buffer = new byte[8192];
        long total = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            for (int i = 0; i < read; i++)
                ring[(int)((total + i) % count)] = buffer[i];
            total += read;
        }
        int size = (int)Math.min(total, count);
        byte[] tail = new byte[size];
        for (int i = 0; i < size; i++)
            tail[i] = ring[(int)((total - size + i) % count)];
        return tail;
    }
}
