/*
 * STAND-IN for the Streamora device server, a licence server that can't be had here. It is not the
 * real service: it answers every request with 403 and a short JSON reason, so every device is
 * refused, always. It never grants a licence, an entitlement or a playlist.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class DeviceServer implements AutoCloseable {
    private final HttpServer server;
    /** Where the app's "server" pref points, such as http://127.0.0.1:41234. */
    public final String base;

    public DeviceServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "{\"error\":\"This device is not activated.\"}"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(403, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
