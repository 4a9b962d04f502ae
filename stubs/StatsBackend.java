/*
 * Stand-in for the stats backend (https://stats.example/api/), which can't be had here.
 * A small HTTPS server on this machine: it takes the SDK's POSTs to /api/installed and /api/event,
 * decodes each body (URL-encoded JSON, as GalrovexEvent.send makes it), prints one line per record
 * with its endpoint and the decoded JSON, and answers 200. Its certificate, for stats.example, is in
 * stubs/stats-example.p12 (password galrovex). The SDK reaches it through the JVM's proxy setting
 * (-Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=PORT): PORT answers the proxy's CONNECT and
 * tunnels to the HTTPS server, so the SDK's fixed host stays. The tests start it with their own handler.
 *
 * Run: java stubs/StatsBackend.java PORT
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class StatsBackend {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        start(port, StatsBackend::record);
        System.out.println("stats backend stand-in listening on 127.0.0.1:" + port);
    }

    /** Serves and trusts the certificate for stats.example. */
    public static SSLContext tls() throws Exception {
        char[] password = "galrovex".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/stats-example.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return tls;
    }

    /**
     * Starts the HTTPS server with handler on both endpoints, and the proxy on port (0 for any free
     * one). Closing the returned proxy socket stops both.
     */
    public static ServerSocket start(int port, HttpHandler handler) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext("/api/installed", handler);
        server.createContext("/api/event", handler);
        server.start();
        ServerSocket proxy = new ServerSocket(port, 50, server.getAddress().getAddress());
        new Thread(() -> {
            try {
                while (true) {
                    Socket client = proxy.accept();
                    new Thread(() -> tunnel(client, server.getAddress().getPort())).start();
                }
            } catch (IOException closed) {
                server.stop(0);
            }
        }).start();
        return proxy;
    }

    private static void record(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String endpoint = exchange.getRequestURI().getPath().substring("/api/".length());
        System.out.println(endpoint + " " + URLDecoder.decode(body, StandardCharsets.UTF_8));
        System.out.flush();
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }

    /** Answers one CONNECT, then passes the bytes both ways between the SDK and the HTTPS server. */
    private static void tunnel(Socket client, int httpsPort) {
        try (client; Socket server = new Socket("127.0.0.1", httpsPort)) {
            InputStream in = client.getInputStream();
            for (int c, last = 0; (c = in.read()) >= 0 && !(c == '\n' && last == '\n'); ) {
                last = c == '\r' ? last : c;
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Thread back = new Thread(() -> {
                try {
                    server.getInputStream().transferTo(client.getOutputStream());
                } catch (IOException ignored) {
                }
            });
            back.start();
            in.transferTo(server.getOutputStream());
            server.shutdownOutput();
            back.join();
        } catch (Exception ignored) {
        }
    }
}
