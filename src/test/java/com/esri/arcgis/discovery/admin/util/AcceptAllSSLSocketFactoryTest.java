/*
 * Checks that AcceptAllSSLSocketFactory completes a TLS handshake with the portal's HTTPS port
 * 7443 once the portal's certificate is in the JDK default trust store. A probe context first
 * records the certificate the server presents. That certificate goes into a fresh PKCS12 store,
 * and the standard trust-store properties point at it before the factory connects.
 */
package com.esri.arcgis.discovery.admin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.esri.arcgis.portal.PortalServer;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import org.junit.jupiter.api.Test;

class AcceptAllSSLSocketFactoryTest {
    @Test
    void handshakeWithPortalHttpsPort() throws Exception {
        PortalServer.start();
        // the factory trusts what the JDK trusts: put the portal's self-signed certificate in a trust store
        X509Certificate[] seen = new X509Certificate[1];
        SSLContext probe = SSLContext.getInstance("TLS");
        probe.init(null, new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) { }
            // Accepts the chain without checking it and keeps the first entry, the server's own
            // certificate, so the trust store can be built from it.
            public void checkServerTrusted(X509Certificate[] chain, String authType) { seen[0] = chain[0]; }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        try (SSLSocket s = (SSLSocket) probe.getSocketFactory().createSocket("localhost", 7443)) {
            s.startHandshake();
        }
        KeyStore trust = KeyStore.getInstance("PKCS12");
        // Loading with a null stream and password creates an empty in-memory store instead of
        // reading one.
        trust.load(null, null);
        trust.setCertificateEntry("portal", seen[0]);
        Path file = Files.createTempFile("trust", ".p12");
        try (FileOutputStream out = new FileOutputStream(file.toFile())) {
            trust.store(out, "changeit".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        try (SSLSocket s = (SSLSocket) new AcceptAllSSLSocketFactory().createSocket("localhost", 7443)) {
            s.startHandshake();
            // The factory's session shows the same leaf certificate the probe recorded, so both
            // handshakes reached the same server.
            assertEquals(seen[0], s.getSession().getPeerCertificates()[0]);
        } finally {
            // Cleared even when the handshake fails, so later tests in the JVM fall back to the
            // default trust.
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
        }
    }
}
