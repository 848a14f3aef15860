/*
 * Test helper that runs the portal once per JVM in a daemon thread and talks to it over plain
 * HTTP. start boots the server against a fresh temporary portal home and blocks until the admin
 * API answers. get and post share one reader that returns the body for any status. awaitRestart
 * uses a counter, fed by a handler on the connector logger, to notice a restart before it polls
 * again. All state is static, so every test class in the JVM shares the same server and sees the
 * changes made to it.
 */
package com.esri.arcgis.portal;

import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.WebAdaptor;
import com.esri.arcgis.portal.util.TomcatController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/** Starts the program as its README does, on a new portal home, and calls it over HTTP. */
public final class PortalServer {

    /**
     * Every request made by get and by the two-argument post goes to this base.
     */
    public static final String BASE = "http://localhost:7080";
    /**
     * Read and written only inside synchronized start, so concurrent callers boot the server once.
     */
    private static boolean started;
    /**
     * Counts the connector start messages logged since the handler was attached; awaitRestart
     * reads it.
     */
    private static final AtomicInteger CONNECTOR_STARTS = new AtomicInteger();
    /**
     * Held in a static field so the logger, and the handler added to it, is not collected, since
     * java.util.logging keeps loggers only weakly.
     */
    private static final Logger CONNECTOR_LOG = Logger.getLogger("org.apache.coyote");

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        // Attached before the server starts so the first startup's messages are counted too. Only
        // messages that begin with the connector start text raise the counter.
        CONNECTOR_LOG.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (String.valueOf(record.getMessage()).startsWith("Starting ProtocolHandler")) {
                    CONNECTOR_STARTS.incrementAndGet();
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        // Gives each JVM a new, empty portal home so configuration from an earlier run is not
        // picked up. It must be set before the server's main runs.
        System.setProperty("arcgis.portal.home", Files.createTempDirectory("portal-home").toString());
        // The server runs inside this JVM, so in-process singletons such as SiteManager see its
        // state. A startup exception is only printed, and waitUntilUp then times out.
        Thread server = new Thread(() -> {
            try {
                TomcatController.main(new String[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "portal");
        // Daemon so the test JVM can exit without stopping the server.
        server.setDaemon(true);
        server.start();
        waitUntilUp();
        // Set only after waitUntilUp returns. If the server never answers, the exception leaves it
        // false and a later call tries again.
        started = true;
    }

    public static String get(String pathAndQuery) throws IOException {
        return read((HttpURLConnection) new URL(BASE + pathAndQuery).openConnection());
    }

    public static String post(String path, Map<String, String> form) throws IOException {
        return post(BASE, path, form);
    }

    /**
     * Sends form as a URL-encoded body, with each key and value encoded as UTF-8 and the pairs
     * joined by &. For example, description with value a b becomes description=a+b. An empty map
     * sends an empty body.
     */
    public static String post(String base, String path, Map<String, String> form) throws IOException {
        StringJoiner body = new StringJoiner("&");
        for (Map.Entry<String, String> field : form.entrySet()) {
            body.add(URLEncoder.encode(field.getKey(), "UTF-8") + "=" + URLEncoder.encode(field.getValue(), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return read(connection);
    }

    /** Unregisters every web adaptor a test registered. */
    public static void unregisterAllWebAdaptors() throws IOException {
        // Reads the adaptor list straight from the in-process SiteManager, then unregisters each
        // adaptor through the admin API so the server applies the change itself.
        for (WebAdaptor webAdaptor : SiteManager.getInstance().getSystemManager().getAllWebAdaptors()) {
            post("/arcgis/portaladmin/system/webadaptors/" + webAdaptor.getId() + "/unregister?f=json", Map.of());
        }
    }

    /** A TLS context that takes any certificate, such as the portal's self-signed one on 7443. */
    public static SSLContext trustingAnyCertificate() throws GeneralSecurityException {
        // checkServerTrusted does nothing, so any chain the server presents is accepted. No key
        // managers or random source are given, so the JSSE defaults apply.
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) { }
            public void checkServerTrusted(X509Certificate[] chain, String authType) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        return context;
    }

    /** Waits until a restart asked for by an operation has stopped the server and started it again. */
    public static void awaitRestart() throws InterruptedException {
        // Snapshot taken on entry, so only connector starts logged after this call began count. A
        // restart that logged its starts before the call is not seen.
        int starts = CONNECTOR_STARTS.get();
        long end = System.currentTimeMillis() + 90000;
        // Waits for two more start messages, for example from 2 to 4, polling every 100 ms for up
        // to 90 seconds before failing.
        while (CONNECTOR_STARTS.get() < starts + 2) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the server did not restart");
            }
            Thread.sleep(100);
        }
        // Started connectors do not mean the admin API answers yet, so it is polled just as on
        // first start.
        waitUntilUp();
    }

    private static String read(HttpURLConnection connection) throws IOException {
        // Turned off so a redirect comes back as its own status and body instead of being
        // followed.
        connection.setInstanceFollowRedirects(false);
        // Statuses of 400 and above are read from the error stream, so their body is returned
        // rather than an exception thrown. getErrorStream can give null, for example when there is
        // no body, and that case yields an empty string.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            in.transferTo(bytes);
            in.close();
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    private static void waitUntilUp() throws InterruptedException {
        long end = System.currentTimeMillis() + 90000;
        while (System.currentTimeMillis() < end) {
            try {
                // Any body containing a double quote, as a JSON object with keys does, counts as
                // up. Otherwise polling goes on every 200 ms for up to 90 seconds, and a refused
                // connection counts the same as no answer.
                if (get("/arcgis/portaladmin/system/directories?f=json").contains("\"")) {
                    return;
                }
            } catch (IOException e) {
                // not listening yet
            }
            Thread.sleep(200);
        }
        throw new IllegalStateException("the server did not start");
    }
}
