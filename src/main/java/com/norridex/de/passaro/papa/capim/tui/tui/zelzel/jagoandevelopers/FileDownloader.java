package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads extra.FROM_URI to extra.TO_PATH, one request at a time, and reports DOWNLOADING,
 * DOWNLOADED, CANCELLED or ERROR (with extra.ERROR_MESSAGE) for it. The request sends
 * extra.ACCEPT_HEADER as Accept; a response whose content type is listed in
 * extra.UNACCEPTABLE_MIME_TYPES is refused. Without extra.OVERWRITE an existing file is kept and
 * reported as downloaded. The data goes to a ".part" file that is renamed when complete, so a
 * file at TO_PATH is always whole.
 */
public class FileDownloader extends IntentService
{
    private static final String ACTION_CANCEL = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.FileDownloader.broadcast.";
    private static final String EXTRA = "com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.extra.";

    /**
     * URIs whose cancel request has arrived. onStartCommand() adds one at once, on the main
     * thread, so the running download sees it; the queued CANCEL intent removes it again after
     * that download has ended.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.remove(fromUri);
            return;
        }
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        boolean autoPlay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
        File file = new File(toPath);

        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
            broadcastDownloaded(fromUri, toPath, autoPlay);
            return;
        }

        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                broadcastError(fromUri, "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
                return;
            }
            String contentType = connection.getContentType();
            String mimeType = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase(Locale.US);
            List<String> unacceptables = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptables != null && unacceptables.contains(mimeType)) {
                broadcastError(fromUri, "Refused content type " + mimeType + ": " + fromUri);
                return;
            }

            Intent downloading = broadcast("DOWNLOADING", fromUri);
            downloading.putExtra(EXTRA + "TO_PATH", toPath);
            sendBroadcast(downloading);

            if (!copy(connection.getInputStream(), part, fromUri)) {
                part.delete();
                sendBroadcast(broadcast("CANCELLED", fromUri));
                return;
            }
            if (!part.renameTo(file)) {
                throw new IOException("Unable to write " + toPath);
            }
            broadcastDownloaded(fromUri, toPath, autoPlay);
        } catch (IOException | RuntimeException e) {
            part.delete();
            broadcastError(fromUri, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Copies the body into the file; returns false when a cancel request for the URI stopped it.
     */
    private boolean copy(InputStream in, File part, String fromUri) throws IOException
    {
        part.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(part);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                if (cancelled.contains(fromUri)) {
                    return false;
                }
                out.write(buffer, 0, count);
            }
            return !cancelled.contains(fromUri);
        } finally {
            out.close();
            in.close();
        }
    }

    private Intent broadcast(String what, String fromUri)
    {
        Intent intent = new Intent(BROADCAST + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", fromUri);
        return intent;
    }

    private void broadcastDownloaded(String fromUri, String toPath, boolean autoPlay)
    {
        Intent intent = broadcast("DOWNLOADED", fromUri);
        intent.putExtra(EXTRA + "TO_PATH", toPath);
        intent.putExtra(EXTRA + "AUTOPLAY", autoPlay);
        sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String message)
    {
        Intent intent = broadcast("ERROR", fromUri);
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }
}
