package nl.brinebex.apps.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for the podcast host and the internet radios the playlists name: a small HTTP server on
 * this machine, serving from the files in stubs/ (relative to the project folder, where Maven runs
 * the tests). start(port) opens two radios:
 * - port:     /feed.xml (RSS feed built from stubs/episodes/), /episodes/NAME (those files),
 *             /live (stubs/live/station_loop.wav in a loop until the client hangs up) and /7.html
 *             (Shoutcast stats: current,status,peak,max,unique,bitrate,song title in the body);
 * - port + 1: the same, but its /7.html is bad (no stats line in its body).
 */
public class StubServer {

    static final File HOME = new File("stubs");
    static final File EPISODES = new File(HOME, "episodes");
    static final File LIVE_FILE = new File(HOME, "live/station_loop.wav");
    /**
     * Only reported in the stats line: stream never turns a listener away beyond this count, while
     * a real Shoutcast server refuses listeners once it is full.
     */
    static final int MAX_LISTENERS = 32;

    private static StubServer radio;
    private static StubServer badRadio;

    private final HttpServer server;
    private final ExecutorService executor;
    private final boolean badStats;
    // The /live connections open now, by remote address and port: the current listener count.
    private final Set<InetSocketAddress> listeners = Collections.synchronizedSet(new HashSet<InetSocketAddress>());
    private int peak;

    public static synchronized void start(int port) throws IOException {
        if (radio == null) {
            StubServer first = new StubServer(port, false);
            try {
                badRadio = new StubServer(port + 1, true);
            } catch (IOException e) {
                first.close();
                throw e;
            }
            radio = first;
        }
    }

    public static synchronized void stop() {
        if (radio != null) {
            radio.close();
            badRadio.close();
            radio = null;
            badRadio = null;
        }
    }

    private StubServer(int port, boolean badStats) throws IOException {
        this.badStats = badStats;
        server = HttpServer.create(new InetSocketAddress(port), 0);
        // One thread per exchange, since a /live listener holds its thread until it hangs up.
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "StubServer");
                thread.setDaemon(true);
                return thread;
            }
        });
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    route(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    private void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/feed.xml")) {
            send(exchange, 200, "application/rss+xml; charset=utf-8", feed(exchange).getBytes("UTF-8"));
        } else if (path.startsWith("/episodes/") && isEpisode(path.substring("/episodes/".length()))) {
            File file = new File(EPISODES, path.substring("/episodes/".length()));
            send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
        } else if (path.equals("/live")) {
            stream(exchange);
        } else if (path.equals("/7.html")) {
            send(exchange, 200, "text/html", stats().getBytes("UTF-8"));
        } else {
            send(exchange, 404, "text/plain", "Not found".getBytes("UTF-8"));
        }
    }

    private static boolean isEpisode(String name) {
        return name.length() > 0 && !name.contains("/") && !name.startsWith(".") && new File(EPISODES, name).isFile();
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String contentType(String name) {
        if (name.endsWith(".wav")) {
            return "audio/x-wav";
        }
        return name.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream";
    }

    // "harbour_news.wav" is titled "Harbour news".
    private static String title(File file) {
        String name = file.getName();
        return Character.toUpperCase(name.charAt(0)) + name.substring(1, name.lastIndexOf('.')).replace('_', ' ');
    }

    private static String feed(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : "localhost:" + exchange.getLocalAddress().getPort());
        String[] names = EPISODES.list();
        Arrays.sort(names);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>\n"
                + "<title>Harbour podcast</title><link>" + base + "/</link><description>News and weather from the harbour</description>\n");
        for (String name : names) {
            if (isEpisode(name)) {
                File file = new File(EPISODES, name);
                xml.append("<item><title>").append(title(file)).append("</title>")
                        .append("<description>Episode ").append(title(file)).append(", ").append(file.length()).append(" bytes</description>")
                        .append("<enclosure url=\"").append(base).append("/episodes/").append(name)
                        .append("\" length=\"").append(file.length()).append("\" type=\"").append(contentType(name)).append("\"/></item>\n");
            }
        }
        return xml.append("</channel></rss>\n").toString();
    }

    /**
     * Sends the loop file again and again, paced at its own byte rate like a radio, until the
     * client hangs up (the write fails) or the server stops.
     */
    private void stream(HttpExchange exchange) throws IOException {
        byte[] audio = Files.readAllBytes(LIVE_FILE.toPath());
        int bytesPerTenth = Math.max(1, bitrate() * 1000 / 8 / 10);
        InetSocketAddress listener = exchange.getRemoteAddress();
        synchronized (listeners) {
            listeners.add(listener);
            peak = Math.max(peak, listeners.size());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", contentType(LIVE_FILE.getName()));
            exchange.getResponseHeaders().set("icy-name", "Harbour Radio");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            while (!Thread.currentThread().isInterrupted()) {
                for (int offset = 0; offset < audio.length; offset += bytesPerTenth) {
                    out.write(audio, offset, Math.min(bytesPerTenth, audio.length - offset));
                    out.flush();
                    Thread.sleep(100);
                }
            }
        } catch (InterruptedException e) {
            // The server is stopping.
        } catch (IOException e) {
            // The listener hung up.
        } finally {
            listeners.remove(listener);
        }
    }

    // Bitrate in kbit/s, from the loop file's WAV header (sample rate x block align).
    private static int bitrate() throws IOException {
        InputStream in = new FileInputStream(LIVE_FILE);
        try {
            byte[] header = new byte[36];
            new DataInputStream(in).readFully(header);
            int sampleRate = (header[24] & 0xff) | (header[25] & 0xff) << 8 | (header[26] & 0xff) << 16 | (header[27] & 0xff) << 24;
            int blockAlign = (header[32] & 0xff) | (header[33] & 0xff) << 8;
            return sampleRate * blockAlign * 8 / 1000;
        } finally {
            in.close();
        }
    }

    private String stats() throws IOException {
        if (badStats) {
            return "<html><body>Stream statistics are not available</body></html>";
        }
        int current;
        int highest;
        Set<InetAddress> unique = new HashSet<InetAddress>();
        synchronized (listeners) {
            current = listeners.size();
            highest = peak;
            for (InetSocketAddress listener : listeners) {
                unique.add(listener.getAddress());
            }
        }
        // The stream status field is always 1 and the song title is always derived from the loop
        // file's name, whereas a real Shoutcast server reports its actual status and the title its
        // source sends.
        return "<html><body>" + current + ",1," + highest + "," + MAX_LISTENERS + "," + unique.size() + "," + bitrate() + ","
                + title(LIVE_FILE) + "</body></html>";
    }
}
