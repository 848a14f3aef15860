// Stand-in for the outside search indexer that the portal starts and stops: it only listens on its port
// while it runs and answers every request with its status.
package com.esri.commons.indexer;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class SearchIndexer {

    private final HttpServer server;

    private SearchIndexer(HttpServer server) {
        this.server = server;
    }

    public static SearchIndexer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", exchange -> {
            byte[] body = "{\"status\":\"started\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return new SearchIndexer(server);
    }

    public void stop() {
        server.stop(0);
    }
}
