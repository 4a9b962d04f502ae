package cn.galrovex.sdk;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Test backend: the SDK's fixed host reaches it through the JVM's proxy setting. It keeps each
 * decoded record and answers with {@link #status}.
 */
public class StatsServer {

    public record Post(String endpoint, JSONObject data) {}

    public volatile int status = 200;
    private final BlockingQueue<Post> posts = new LinkedBlockingQueue<>();
    private final HttpServer server;

    public StatsServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            try {
                posts.add(new Post(exchange.getRequestURI().getPath().substring("/api/".length()),
                        new JSONObject(URLDecoder.decode(body, StandardCharsets.UTF_8))));
            } catch (Exception e) {
                throw new IOException(e);
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /** The next record, or null when none arrives within the given milliseconds. */
    public Post next(long millis) throws InterruptedException {
        return posts.poll(millis, TimeUnit.MILLISECONDS);
    }

    public Post next() throws InterruptedException {
        return next(10000);
    }

    public void stop() {
        server.stop(0);
    }
}
