/*
 * Answers every request with 200 "ok", queues a one-line record of it, and points the JVM's
 * plain-HTTP proxy here. await consumes records in arrival order, and close removes the proxy
 * settings and stops the server.
 */
package com.renlelio;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The shop's servers for a test: the JVM's HTTP proxy points at this machine, where each request is recorded. */
class ShopServer implements AutoCloseable {

    final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    private final HttpServer server;

    ShopServer() throws IOException {
        // Port 0 lets the OS pick a free port, which is read back below for the proxy setting.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Each record is the method, URI and UTF-8 body joined by single spaces.
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
            byte[] reply = "ok".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /** The next request whose line holds the given text, or null after 10 s. */
    String await(String part) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Each poll waits only for the time left before the deadline; records that don't match are
        // dropped, not requeued.
        for (String r; (r = requests.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (r.contains(part)) {
                return r;
            }
        }
        return null;
    }

    @Override
    public void close() {
        // Clearing the properties first keeps later requests from being sent to a stopped port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }
}
