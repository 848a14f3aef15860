/*
 * Checks how PortalEnvironment.init derives the host name, ports and base URLs, first from the
 * local host when no web adaptor is registered, then from a registered web adaptor. Each init
 * reads the current registration again, so calling it a second time on the same object picks up
 * the adaptor registered in between. Adaptors are unregistered in finally so later tests start
 * without them.
 */
package com.esri.gw;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.esri.arcgis.portal.PortalServer;
import com.esri.arcgis.portal.util.IPUtil;
import java.util.Map;
import org.junit.jupiter.api.Test;

class PortalEnvironmentTest {

    @Test
    void initFromLocalHostnameThenFromWebAdaptor() throws Exception {
        PortalServer.start();
        String host = IPUtil.getFQLocalHost();
        PortalEnvironment environment = new PortalEnvironment();
        environment.init();
        assertEquals(host, environment.getHostname());
        assertEquals("http://" + host + ":7080/arcgis", environment.getProxyServerBaseUrl());
        assertEquals("https://" + host + ":7443/arcgis", environment.getProxyServerBaseHttpsUrl());
        // The HTTPS host name has no scheme: host, port 7443 and context.
        assertEquals(host + ":7443/arcgis", environment.getPortalHttpsHostname());

        PortalServer.post("/arcgis/portaladmin/system/webadaptors/register?f=json", Map.of(
                "webAdaptorURL", "http://wa2.example.com:8080/gis/home", "machineName", "wa2.example.com",
                "machineIP", "10.0.0.8", "httpPort", "8080", "httpsPort", "8443"));
        try {
            environment.init();
            assertEquals("wa2.example.com", environment.getHostname());
            assertEquals(8080, environment.getHTTPPort());
            assertEquals(8443, environment.getHTTPSPort());
            assertEquals("http://wa2.example.com:8080/gis", environment.getProxyServerBaseUrl());
            assertEquals("https://wa2.example.com:8443/gis", environment.getProxyServerBaseHttpsUrl());
        } finally {
            PortalServer.unregisterAllWebAdaptors();
        }
    }

    @Test
    void aWebAdaptorUrlWithoutAPathTakesTheDefaultContext() throws Exception {
        PortalServer.start();
        PortalServer.post("/arcgis/portaladmin/system/webadaptors/register?f=json", Map.of(
                "webAdaptorURL", "https://wa3.example.com", "machineName", "wa3.example.com",
                "machineIP", "10.0.0.7", "httpPort", "80", "httpsPort", "443"));
        try {
            PortalEnvironment environment = new PortalEnvironment();
            environment.init();
            // An adaptor URL with no path keeps the default arcgis context.
            assertEquals("https://wa3.example.com/arcgis", environment.getProxyServerBaseHttpsUrl());
        } finally {
            PortalServer.unregisterAllWebAdaptors();
        }
    }
}
