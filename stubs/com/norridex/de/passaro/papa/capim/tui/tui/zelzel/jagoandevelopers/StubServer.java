// Stand-in for the servers the app reaches over the network: the podcast feed server, the
// audio-file server and the Shoutcast stream and status server. This machine has no network for
// them, so this small local HTTP server (127.0.0.1, port from the system property
// stubserver.port, default 8399) answers in their place from data it makes itself.
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer
{
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Pattern EPISODE = Pattern.compile("/episodes/(\\d+)\\.wav");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    private static final int STREAM_BITRATE = 128;

    private final int port;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, Integer> requests = new ConcurrentHashMap<String, Integer>();
    private final Set<String> streamClients = new HashSet<String>();
    private volatile int episodeCount = 3;
    private volatile boolean failing;
    private int streamListeners;
    private int peakListeners;

    private StubServer(int port) throws IOException
    {
        this.port = port;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    public static StubServer start() throws IOException
    {
        StubServer stub = new StubServer(Integer.parseInt(System.getProperty("stubserver.port", "8399")));
        stub.server.start();
        return stub;
    }

    public void stop()
    {
        server.stop(0);
        executor.shutdownNow();
    }

    public void setEpisodeCount(int count)
    {
        episodeCount = count;
    }

    public void setFailing(boolean failing)
    {
        this.failing = failing;
    }

    public int requestCount(String path)
    {
        Integer count = requests.get(path);
        return count == null ? 0 : count;
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        requests.merge(path, 1, Integer::sum);
        Matcher episode = EPISODE.matcher(path);
        if (failing)
            send(exchange, 404, "text/plain", "Not found".getBytes(UTF8));
        else if (path.equals("/feed.rss"))
            send(exchange, 200, "application/rss+xml", feed().getBytes(UTF8));
        else if (episode.matches() && Integer.parseInt(episode.group(1)) >= 1 && Integer.parseInt(episode.group(1)) <= episodeCount)
            sendRange(exchange, "audio/wav", tone(220 * (1 + Integer.parseInt(episode.group(1)) % 4)));
        else if (path.equals("/tagged.mp3"))
            sendRange(exchange, "audio/mpeg", tagged());
        else if (path.equals("/stream"))
            stream(exchange);
        else if (path.equals("/7.html"))
            send(exchange, 200, "text/html", status().getBytes(UTF8));
        else if (path.equals("/page.html"))
            send(exchange, 200, "text/html", "<html><head><title>Stub page</title></head><body><p>A web page, not audio.</p></body></html>".getBytes(UTF8));
        else
            send(exchange, 404, "text/plain", "Not found".getBytes(UTF8));
    }

    private String feed()
    {
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>\n"
                + "<title>Stub Tones</title><description>Short generated tones, one per episode.</description>\n"
                + "<itunes:author>Stub Server</itunes:author><language>en</language>\n");
        for (int n = 1; n <= episodeCount; n++)
            rss.append("<item><title>Tone ").append(n).append("</title><description>Episode ").append(n).append(": a ")
                    .append(220 * (1 + n % 4)).append(" Hz tone.</description><enclosure url=\"http://localhost:").append(port)
                    .append("/episodes/").append(n).append(".wav\" length=\"4044\" type=\"audio/wav\"/></item>\n");
        return rss.append("</channel></rss>\n").toString();
    }

    /** Half a second of a sine tone as a WAV file: 8 kHz, 8-bit, mono PCM. */
    private static byte[] tone(int hertz)
    {
        int samples = 4000;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(UTF8)).putInt(36 + samples).put("WAVEfmt ".getBytes(UTF8)).putInt(16)
                .putShort((short)1).putShort((short)1).putInt(8000).putInt(8000).putShort((short)1).putShort((short)8)
                .put("data".getBytes(UTF8)).putInt(samples);
        for (int i = 0; i < samples; i++)
            wav.put((byte)(128 + Math.round(100 * Math.sin(2 * Math.PI * hertz * i / 8000.0))));
        return wav.array();
    }

    /** Silent MPEG-1 Layer III frames: 128 kbit/s, 44.1 kHz, mono, 417 bytes each. */
    private static byte[] mp3Frames(int count)
    {
        byte[] frames = new byte[417 * count];
        for (int i = 0; i < count; i++) {
            frames[417 * i] = (byte)0xFF;
            frames[417 * i + 1] = (byte)0xFB;
            frames[417 * i + 2] = (byte)0x90;
            frames[417 * i + 3] = (byte)0xC0;
        }
        return frames;
    }

    private static byte[] tagged()
    {
        byte[] audio = mp3Frames(20);
        byte[] file = new byte[audio.length + 128];
        System.arraycopy(audio, 0, file, 0, audio.length);
        int tag = audio.length;
        String[][] fields = {{"TAG", "3"}, {"Stub Tone", "30"}, {"Stub Artist", "30"}, {"Stub Album", "30"}, {"2024", "4"}, {"Made by the stub server", "30"}};
        for (String[] field : fields) {
            byte[] text = field[0].getBytes(Charset.forName("ISO-8859-1"));
            System.arraycopy(text, 0, file, tag, text.length);
            tag += Integer.parseInt(field[1]);
        }
        file[tag] = 12; // genre "Other"
        return file;
    }

    private void stream(HttpExchange exchange) throws IOException
    {
        String client = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            streamClients.add(client);
            peakListeners = Math.max(peakListeners, ++streamListeners);
        }
        try {
            exchange.getResponseHeaders().set("icy-br", String.valueOf(STREAM_BITRATE));
            // Sends 100 silent frames of 417 bytes (41,700 bytes, about 2.6 s at 128 kbit/s) and
            // then closes. A live Shoutcast stream instead keeps sending until the listener
            // disconnects, so here streamListeners counts only requests still being written.
            send(exchange, 200, "audio/mpeg", mp3Frames(100));
        } finally {
            synchronized (this) {
                streamListeners--;
            }
        }
    }

    /** The Shoutcast v1 status line, counted from the /stream requests this server has had. */
    private synchronized String status()
    {
        return "<html><body>" + streamListeners + ",1," + peakListeners + ",32," + streamClients.size() + "," + STREAM_BITRATE
                + ",Stub Tones - Live, tone after tone</body></html>";
    }

    /** Sends body, or the part of it that a "Range: bytes=a-b" or "bytes=-n" header asks for. */
    private static void sendRange(HttpExchange exchange, String type, byte[] body) throws IOException
    {
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher matcher = range == null ? null : RANGE.matcher(range.trim());
        if (matcher == null || !matcher.matches() || (matcher.group(1).isEmpty() && matcher.group(2).isEmpty())) {
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            send(exchange, 200, type, body);
            return;
        }
        int from, to;
        if (matcher.group(1).isEmpty()) {
            from = Math.max(0, body.length - Integer.parseInt(matcher.group(2)));
            to = body.length - 1;
        } else {
            from = Integer.parseInt(matcher.group(1));
            to = matcher.group(2).isEmpty() ? body.length - 1 : Math.min(body.length - 1, Integer.parseInt(matcher.group(2)));
        }
        if (from >= body.length || from > to) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
            send(exchange, 416, "text/plain", new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
        byte[] part = new byte[to - from + 1];
        System.arraycopy(body, from, part, 0, part.length);
        send(exchange, 206, type, part);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        try {
            out.write(body);
        } finally {
            exchange.close();
        }
    }
}
