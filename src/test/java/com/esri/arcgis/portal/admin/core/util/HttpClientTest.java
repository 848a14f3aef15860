/*
 * Checks HttpClient against local servers: isURLAlive on a listening port and on a closed one, and
 * postFiles sending a multipart upload. The headers and body the receiver got are checked after
 * the exchange.
 */
package com.esri.arcgis.portal.admin.core.util;

import com.esri.arcgis.discovery.util.StreamUtil;
import com.esri.commons.gis.FederatedServer;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class HttpClientTest {

    @Test
    void isURLAliveOnlyForListeningServer() throws Exception {
        // A FederatedServer started with 0, whose REST info URL must count as alive; it is stopped
        // even if the assertion fails.
        FederatedServer gis = new FederatedServer(0).start();
        try {
            assertTrue(HttpClient.isURLAlive(gis.getUrl() + "/rest/info"));
        } finally {
            gis.stop();
        }
        int closed;
        // Binding to port 0 on loopback gets a free port, and closing the socket leaves nothing
        // listening there.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = s.getLocalPort();
        }
        // A refused connection gives false rather than an exception.
        assertFalse(HttpClient.isURLAlive("http://127.0.0.1:" + closed + "/arcgis"));
    }

    @Test
    void postFilesSendsMultipart(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("service.sd"), "file-content-42");
        Map<String, String> received = new HashMap<>();
        // The JDK's built-in HttpServer on a free loopback port records what postFiles sends and
        // answers with a fixed JSON body.
        HttpServer receiver = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        receiver.createContext("/upload", ex -> {
            // Only the first Content-Type header and the whole body are kept, for the checks made
            // after the server stops.
            received.put("type", ex.getRequestHeaders().getFirst("Content-Type"));
            received.put("body", new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] ok = "{\"status\":\"success\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, ok.length);
            ex.getResponseBody().write(ok);
            ex.close();
        });
        receiver.start();
        try {
            String url = "http://127.0.0.1:" + receiver.getAddress().getPort() + "/upload";
            // files maps a part name to a file path, and props holds the plain form fields.
            Map<String, String> files = Map.of("itemFile", file.toString());
            Map<String, String> props = new HashMap<>(Map.of("description", "uploaded"));
            String res = StreamUtil.readStringFromStream(HttpClient.postFiles(url, files, props, null));
            // The response stream returned by postFiles carries the receiver's body unchanged.
            assertEquals("{\"status\":\"success\"}", res);
        } finally {
            receiver.stop(0);
        }
        assertTrue(received.get("type").startsWith("multipart/form-data"));
        String body = received.get("body");
        // The file part is named after the map key and carries the file name taken from the path,
        // service.sd.
        assertTrue(body.contains("name=\"itemFile\"; filename=\"service.sd\""), body);
        assertTrue(body.contains("file-content-42"));
        assertTrue(body.contains("name=\"description\"") && body.contains("uploaded"));
    }
}
