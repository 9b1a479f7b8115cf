/*
 * Stand-in media server for this project (not part of the app): it plays the remote side of the
 * screens' tracks on this machine. Run it with `java stubs/MediaServer.java [port] [folder]`
 * (defaults 8765 and stubs/media). It serves
 *   /files/NAME  the audio files of the folder,
 *   /feed.xml    a podcast RSS 2.0 feed with one item per file,
 *   /live        a live stream that plays the folder's files in a loop at BITRATE kbit/s,
 *   /7.html      Shoutcast-style status of that stream, from the server's own state:
 *                currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public class MediaServer {

    static final int BITRATE = 24;
    /**
     * MAX_LISTENERS is only reported in the status line, and live accepts any number of listeners,
     * whereas a real Shoutcast server turns new listeners away once it is full.
     */
    static final int MAX_LISTENERS = 32;

    final File folder;
    final long startedAt = System.currentTimeMillis();
    int listeners;
    int peakListeners;
    final Set<String> uniqueListeners = new HashSet<>();

    MediaServer(File folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        MediaServer media = new MediaServer(new File(args.length > 1 ? args[1] : "stubs/media"));
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 16);
        server.createContext("/files/", media::file);
        server.createContext("/feed.xml", media::feed);
        server.createContext("/live", media::live);
        server.createContext("/7.html", media::status);
        server.createContext("/", exchange -> send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8)));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("MediaServer serving " + media.folder + " on port " + port);
    }

    File[] files() {
        File[] files = folder.listFiles(File::isFile);
        files = files == null ? new File[0] : files;
        Arrays.sort(files);
        return files;
    }

    static String type(File file) {
        String name = file.getName();
        return name.endsWith(".ogg") ? "audio/ogg" : name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".wav") ? "audio/wav" : "application/octet-stream";
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, "HEAD".equals(exchange.getRequestMethod()) ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!"HEAD".equals(exchange.getRequestMethod())) {
                out.write(body);
            }
        }
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    void file(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath().substring("/files/".length()));
        if (!file.isFile() || !file.getParentFile().equals(folder)) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, type(file), Files.readAllBytes(file.toPath()));
        }
    }

    void feed(HttpExchange exchange) throws IOException {
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>"
                + "<title>Media server feed</title><link>" + base + "/</link><description>The files of "
                + escape(folder.getName()) + "</description>\n");
        for (File file : files()) {
            String name = file.getName();
            rss.append("<item><title>").append(escape(name.replaceFirst("\\.[^.]*$", ""))).append("</title><description>")
                    .append(escape(name + ", " + file.length() + " bytes")).append("</description><enclosure url=\"")
                    .append(escape(base + "/files/" + name)).append("\" length=\"").append(file.length())
                    .append("\" type=\"").append(type(file)).append("\"/></item>\n");
        }
        rss.append("</channel></rss>\n");
        send(exchange, 200, "application/rss+xml", rss.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The file the stream is playing now: each file takes its size at BITRATE, one after another. */
    synchronized File nowPlaying() {
        File[] files = files();
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        if (total == 0) {
            return null;
        }
        long position = (System.currentTimeMillis() - startedAt) * BITRATE / 8 % total;
        for (File file : files) {
            if (position < file.length()) {
                return file;
            }
            position -= file.length();
        }
        return files[files.length - 1];
    }

    void live(HttpExchange exchange) throws IOException {
        synchronized (this) {
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                int chunk = BITRATE * 1000 / 8 / 4;
                while (true) {
                    // Each listener gets the file now playing from its first byte and in full,
                    // paced at BITRATE, whereas a real live server joins a listener to the audio
                    // where it is; no in-stream ICY metadata is sent, even when a client asks for
                    // it.
                    File file = nowPlaying();
                    if (file == null) {
                        return;
                    }
                    byte[] data = Files.readAllBytes(file.toPath());
                    for (int offset = 0; offset < data.length; offset += chunk) {
                        out.write(data, offset, Math.min(chunk, data.length - offset));
                        out.flush();
                        Thread.sleep(250);
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } catch (IOException e) {
            // The listener went away.
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }

    void status(HttpExchange exchange) throws IOException {
        File playing = nowPlaying();
        String body;
        synchronized (this) {
            body = listeners + "," + (playing != null ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS + ","
                    + uniqueListeners.size() + "," + BITRATE + "," + (playing != null ? playing.getName().replaceFirst("\\.[^.]*$", "") : "");
        }
        send(exchange, 200, "text/html", ("<html><body>" + escape(body) + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }
}
