/*
 * STAND-IN for the IPTV provider that a user brings (a server outside this project). A small static
 * file server on 127.0.0.1 over the files in stubs/provider: get.php serves playlist.m3u with
 * {base} replaced by this server's address, player_api.php serves series.json (the get_series
 * list), every *.ts path serves the short MPEG-TS clip (a /live/ channel sends it over and over in
 * real time, as live streams go on, for five minutes at most), art/*.png the placeholder posters.
 * As a provider's faults: a path under /unavailable/ answers 503 and one under /dropped/ ends
 * after two TS packets. Anything else is 404.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.Executors;

public final class ProviderServer implements AutoCloseable {
    private static final Path FILES = Paths.get("stubs", "provider");
    private final HttpServer server;
    public final String base;

    public ProviderServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "provider-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The M3U link a user would add at Home. */
    public String playlist() {
        return base + "/get.php?username=demo&password=demo&type=m3u_plus";
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        String type = "application/octet-stream";
        int status = 200;
        if (path.equals("/get.php")) {
            body = Files.readString(FILES.resolve("playlist.m3u")).replace("{base}", base)
                    .getBytes(StandardCharsets.UTF_8);
            type = "audio/x-mpegurl";
        } else if (path.equals("/player_api.php")) {
            body = Files.readAllBytes(FILES.resolve("series.json"));
            type = "application/json";
        } else if (path.startsWith("/unavailable/")) {
            status = 503;
        } else if (path.startsWith("/live/") && path.endsWith(".ts")) {
            live(exchange, Files.readAllBytes(FILES.resolve("clip.ts")));
            return;
        } else if (path.startsWith("/dropped/")) {
            body = Arrays.copyOf(Files.readAllBytes(FILES.resolve("clip.ts")), 2 * 188);
            type = "video/mp2t";
        } else if (path.endsWith(".ts")) {
            body = Files.readAllBytes(FILES.resolve("clip.ts"));
            type = "video/mp2t";
        } else if (path.startsWith("/art/") && path.endsWith(".png")
                && Files.isRegularFile(FILES.resolve("art").resolve(path.substring(5)))) {
            body = Files.readAllBytes(FILES.resolve("art").resolve(path.substring(5)));
            type = "image/png";
        } else {
            status = 404;
        }
        if (body == null) body = ("HTTP " + status).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body.length > 0 && status == 200 ? type : "text/plain");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** Ten pieces of the 2 s clip, one every 200 ms, until the viewer leaves or time is up. */
    private static void live(HttpExchange exchange, byte[] clip) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "video/mp2t");
        exchange.sendResponseHeaders(200, 0);
        long end = System.currentTimeMillis() + 300_000;
        int piece = clip.length / 188 / 10 * 188;
        try (OutputStream out = exchange.getResponseBody()) {
            while (System.currentTimeMillis() < end) {
                for (int at = 0; at < clip.length; at += piece) {
                    out.write(clip, at, Math.min(piece, clip.length - at));
                    out.flush();
                    Thread.sleep(200);
                }
            }
        } catch (IOException | InterruptedException gone) {
            // The viewer closed the stream.
        }
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
