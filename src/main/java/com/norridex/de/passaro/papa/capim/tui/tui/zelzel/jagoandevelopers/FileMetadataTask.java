package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the ID3v1 tag of a remote audio file. Only the last 128 bytes are asked for; a server
 * that ignores the range sends the whole file, of which the end is kept. The listener gets null
 * when the file cannot be fetched.
 */
public class FileMetadataTask extends BaseMetadataTask<String, TrackInfo>
{
    private final TrackInfoListener listener;

    public FileMetadataTask(TrackInfoListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls)
    {
        try {
            HttpURLConnection connection = openConnection(new URL(urls[0]));
            try {
                connection.setRequestProperty("Range", "bytes=-" + TrackInfo.ID3V1_SIZE);
                int code = connection.getResponseCode();
                if ((code != HttpURLConnection.HTTP_OK) && (code != HttpURLConnection.HTTP_PARTIAL))
                    return null;
                InputStream in = connection.getInputStream();
                return TrackInfo.fromId3v1(readTail(in, TrackInfo.ID3V1_SIZE));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        listener.onTrackInfo(info);
    }
}
