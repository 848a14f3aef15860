/*
 * Checks that links in the admin pages use the host the client called, and that they switch to the
 * configured WebContextURL once it is set and the server has restarted.
 */
package com.esri.arcgis.portal.admin.rest.filters;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.portal.PortalServer;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AdminFilterTest {

    @BeforeAll
    static void start() throws Exception {
        PortalServer.start();
    }

    @Test
    void linksFollowTheClientUrlThenTheGateway() throws Exception {
        String page = new String(new URL("http://127.0.0.1:7080/arcgis/portaladmin/system/webadaptors")
                .openStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(page.contains("href=\"http://127.0.0.1:7080/arcgis/portaladmin"), page);

        // Setting WebContextURL restarts the server, and awaitRestart waits for that before the
        // page is read again. Nothing here sets the property back on the shared server.
        PortalServer.post("/arcgis/portaladmin/local/updateSystemProperties?f=json",
                Map.of("properties", "{\"WebContextURL\":\"https://gateway.example.com/portal\"}"));
        PortalServer.awaitRestart();
        page = PortalServer.get("/arcgis/portaladmin/system/webadaptors");
        assertTrue(page.contains("href=\"https://gateway.example.com/portal/portaladmin"), page);
    }
}
