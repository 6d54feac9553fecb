/*
 * Fetches the status page from the stream URL's host and port in the background, splits its body
 * into six numbers and a title, and passes the result to the listener on the main thread.
 * doInBackground leaves the URL and the failure kind in fields that onPostExecute reads
 * afterwards, so one task instance serves one request.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's status from its Shoutcast v1 server. The status page is 7.html on the
 * stream's host and port; its body is
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 */
public class HtmlMetadataTask extends BaseMetadataTask<String, LoadedTrack>
{
    public interface DownloadListener
    {
        void onTrackLoaded(LoadedTrack track);

        /** code: -1 the request failed, -3 the status page was not understood; onTrackLoaded follows with the empty track. */
        void onError(String url, int code);
    }

    private static final int REQUEST_FAILED = -1;
    private static final int NOT_UNDERSTOOD = -3;

    private final DownloadListener listener;
    private String url;
    private int errorCode;

    public HtmlMetadataTask(DownloadListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected LoadedTrack doInBackground(String... urls)
    {
        url = urls[0];
        String body;
        try {
            URL stream = new URL(url);
            // Only the protocol, host and port of the stream URL are kept; its path and query are
            // dropped, and a port of -1 (none given) means the protocol's default.
            HttpURLConnection connection = openConnection(new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html"));
            try {
                // Any status but 200, other 2xx codes included, is treated as a failed request.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = REQUEST_FAILED;
                    return null;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1)
                    out.write(buffer, 0, read);
                body = out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = REQUEST_FAILED;
            return null;
        }
        // A null from parse means the page was fetched but not understood, which is reported apart
        // from a network failure.
        LoadedTrack track = parse(body);
        if (track == null)
            errorCode = NOT_UNDERSTOOD;
        return track;
    }

    private static LoadedTrack parse(String page)
    {
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        // Tags are matched without regard to case; a page lacking either one, or with </body>
        // before <body>, is not understood.
        if ((start < 0) || (end < start))
            return null;
        // The song title is the last value and may itself hold commas.
        String[] values = page.substring(start + "<body>".length(), end).split(",", 7);
        // The limit of 7 keeps commas inside the title, e.g. "12,1,40,500,30,128,Artist - Song,
        // Live" gives the title "Artist - Song, Live"; six fields or fewer fail.
        if (values.length != 7)
            return null;
        LoadedTrack track = new LoadedTrack();
        try {
            track.currentListeners = Integer.parseInt(values[0].trim());
            // The second field, streamstatus, goes to online.
            track.online = Integer.parseInt(values[1].trim());
            track.peakListeners = Integer.parseInt(values[2].trim());
            track.maxListeners = Integer.parseInt(values[3].trim());
            track.uniqueListeners = Integer.parseInt(values[4].trim());
            track.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        track.songTitle = values[6].trim();
        return track;
    }

    @Override
    protected void onPostExecute(LoadedTrack track)
    {
        // A failure is reported, then the stream is shown with no status.
        if (track == null)
            listener.onError(url, errorCode);
        listener.onTrackLoaded(track != null ? track : LoadedTrack.empty());
    }
}
