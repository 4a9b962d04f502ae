/*
 * Starts an HTTPS handler through StatsBackend.start and routes the whole JVM's HTTPS traffic to
 * it. The default SSL socket factory is set to trust its certificate, and the https.proxy
 * properties send connections through its tunnel. Each POST body is URL-decoded, parsed as JSON
 * and queued with its endpoint, so tests read records in arrival order through next. The JVM-wide
 * settings are never reset; stop only closes the proxy socket.
 */
package cn.galrovex.sdk;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import stubs.StatsBackend;

/**
 * Test backend: stubs/StatsBackend, whose certificate the JVM is set to trust, with a handler that
 * keeps each decoded record and answers with {@link #status}. The SDK's fixed host reaches it through
 * the JVM's proxy setting.
 */
public class StatsServer {

    public record Post(String endpoint, JSONObject data) {}

    /**
     * It is volatile because the handler reads it on server threads while the test sets it. A
     * change applies to every later response.
     */
    public volatile int status = 200;
    private final BlockingQueue<Post> posts = new LinkedBlockingQueue<>();
    private final ServerSocket proxy;

    public StatsServer() throws Exception {
        HttpsURLConnection.setDefaultSSLSocketFactory(StatsBackend.tls().getSocketFactory());
        proxy = StatsBackend.start(0, exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            try {
                // The endpoint is the path after /api/, so /api/event gives event. A body that is
                // not decodable JSON becomes an IOException and queues nothing.
                posts.add(new Post(exchange.getRequestURI().getPath().substring("/api/".length()),
                        new JSONObject(URLDecoder.decode(body, StandardCharsets.UTF_8))));
            } catch (Exception e) {
                throw new IOException(e);
            }
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
    }

    /** The next record, or null when none arrives within the given milliseconds. */
    public Post next(long millis) throws InterruptedException {
        return posts.poll(millis, TimeUnit.MILLISECONDS);
    }

    public Post next() throws InterruptedException {
        return next(10000);
    }

    public void stop() throws IOException {
        proxy.close();
    }
}
