/*
 * STAND-IN for the sponsor feed, an ad service that these machines can't reach. A plain HTTPS file
 * server on 127.0.0.1:443 with a self-signed certificate for sponsor-feed.example
 * (stubs/sponsor/sponsor.p12): /iptvplayer/tv-banners.php serves feed.json and
 * /iptvplayer/assets/*.png the placeholder banners. The app reaches it through JVM settings only:
 * jdk.net.hosts.file=stubs/sponsor/hosts and the same .p12 as trust store (see pom.xml).
 */
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SponsorFeed {
    private static final Path FILES = Paths.get("stubs", "sponsor");
    private static HttpsServer server;

    private SponsorFeed() {}

    /** Starts the one server of this JVM on port 443; later calls do nothing. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] password = "standin".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(FILES.resolve("sponsor.p12"))) {
            keys.load(input, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/iptvplayer/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Path file = path.equals("/iptvplayer/tv-banners.php") ? FILES.resolve("feed.json")
                    : path.matches("/iptvplayer/assets/[a-z0-9]+\\.png")
                    ? FILES.resolve("assets").resolve(path.substring(19)) : null;
            if (file == null || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(file);
                exchange.getResponseHeaders().set("Content-Type",
                        path.endsWith(".png") ? "image/png" : "application/json");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }
}
