/*
 * Stand-in for the stats backend (http://stats.example/api/), which can't be had here.
 * A small HTTP server on this machine: it takes the SDK's POSTs to /api/installed and /api/event,
 * decodes each body (URL-encoded JSON, as GalrovexEvent.send makes it), prints one line per record
 * with its endpoint and the decoded JSON, and answers 200. The SDK reaches it through the JVM's
 * proxy setting (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so its fixed host stays.
 *
 * Run: java stubs/StatsBackend.java PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class StatsBackend {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/installed", StatsBackend::record);
        server.createContext("/api/event", StatsBackend::record);
        server.start();
        System.out.println("stats backend stand-in listening on 127.0.0.1:" + port);
    }

    private static void record(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String endpoint = exchange.getRequestURI().getPath().substring("/api/".length());
        System.out.println(endpoint + " " + URLDecoder.decode(body, StandardCharsets.UTF_8));
        System.out.flush();
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }
}
