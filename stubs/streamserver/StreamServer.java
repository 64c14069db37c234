/*
 * Unlike a Shoutcast server, which takes a source and relays it to listeners, this server has no
 * source: everything it serves and reports comes from the folder's files and its own listener
 * counters, and it listens on the loopback address only.
 */
package streamserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the Shoutcast-style stream server that Audio371968's entries name; it is not the
 * real server. Run with plain java on localhost:
 * <pre>java stubs/streamserver/StreamServer.java [port] [folder]</pre>
 * (port 8000 and src/main/assets/Audio371446 by default). It serves the folder's files, an M3U
 * playlist of them at /all.m3u, a live stream that loops them at /live, and at /7.html the
 * Shoutcast stats line computed from its own listeners: current listeners, stream status, peak,
 * maximum, unique listeners, bitrate and the song on the stream.
 */
public final class StreamServer {

    private static final int MAX_LISTENERS = 32;
    /**
     * The live stream's pace, in kilobits a second.
     */
    private static final int BITRATE = 64;

    private final HttpServer server;
    private final File folder;
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peakListeners = new AtomicInteger();
    private final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();
    private volatile String song = "";

    private StreamServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stream-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
    }

    public static StreamServer start(int port, File folder) throws IOException {
        StreamServer streamServer = new StreamServer(port, folder);
        streamServer.server.start();
        return streamServer;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        File folder = new File(args.length > 1 ? args[1] : "src/main/assets/Audio371446");
        StreamServer streamServer = start(port, folder);
        System.out.println("Stream server on http://localhost:" + streamServer.getPort() + "/ serving " + folder);
    }

    private List<File> audioFiles() {
        List<File> files = new ArrayList<>();
        File[] listed = folder.listFiles();
        if (listed != null) {
            for (File file : listed) {
                if (contentType(file.getName()).startsWith("audio/") && !file.getName().endsWith(".m3u")) {
                    files.add(file);
                }
            }
        }
        files.sort(null);
        return files;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/7.html")) {
                // The stream status field is always 1, even with no one on /live and an empty
                // song, where a Shoutcast server sends 0 when no source is connected.
                String stats = listeners.get() + "," + 1 + "," + peakListeners.get() + "," + MAX_LISTENERS + ","
                        + uniqueListeners.size() + "," + BITRATE + "," + song;
                send(exchange, 200, "text/html", ("<html><body>" + stats + "</body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/live")) {
                streamLive(exchange);
            } else if (path.equals("/all.m3u")) {
                StringBuilder playlist = new StringBuilder("#EXTM3U\n");
                String host = exchange.getRequestHeaders().getFirst("Host");
                for (File file : audioFiles()) {
                    playlist.append("#EXTINF:-1,").append(title(file)).append('\n')
                            .append("http://").append(host).append('/').append(file.getName()).append('\n');
                }
                send(exchange, 200, "audio/x-mpegurl", playlist.toString().getBytes(StandardCharsets.UTF_8));
            } else {
                File file = new File(folder, path.substring(1));
                if (path.length() > 1 && !path.contains("..") && file.isFile()) {
                    send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
                } else {
                    send(exchange, 404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
                }
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * Loops the folder's files at the stream's bitrate until the listener goes away.
     */
    private void streamLive(HttpExchange exchange) throws IOException {
        List<File> files = audioFiles();
        if (files.isEmpty()) {
            send(exchange, 404, "text/html", new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(files.get(0).getName()));
        exchange.getResponseHeaders().set("icy-name", "Trap Radio");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
        // Sent as a plain HTTP 200, where a Shoutcast v1 server answers ICY 200 OK; an
        // Icy-MetaData request header is ignored, so no song titles are interleaved in the audio.
        exchange.sendResponseHeaders(200, 0);
        uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress() + ":"
                + exchange.getRequestHeaders().getFirst("User-Agent"));
        peakListeners.accumulateAndGet(listeners.incrementAndGet(), Math::max);
        // 2000-byte chunks every 250 ms give 8000 bytes, or 64 kbit, a second, whatever the file's
        // own bitrate.
        int chunk = BITRATE * 1000 / 8 / 4;
        try (OutputStream out = exchange.getResponseBody()) {
            for (int index = 0; ; index = (index + 1) % files.size()) {
                song = title(files.get(index));
                byte[] bytes = Files.readAllBytes(files.get(index).toPath());
                for (int offset = 0; offset < bytes.length; offset += chunk) {
                    out.write(bytes, offset, Math.min(chunk, bytes.length - offset));
                    out.flush();
                    Thread.sleep(250);
                }
            }
        } catch (IOException | InterruptedException gone) {
            // The listener closed the connection.
        } finally {
            listeners.decrementAndGet();
        }
    }

    private static String title(File file) {
        String name = file.getName();
        return name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase();
        for (String[] type : Arrays.asList(new String[]{".ogg", "audio/ogg"}, new String[]{".mp3", "audio/mpeg"},
                new String[]{".wav", "audio/wav"}, new String[]{".m3u", "audio/x-mpegurl"}, new String[]{".html", "text/html"})) {
            if (lower.endsWith(type[0])) {
                return type[1];
            }
        }
        return "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
