/*
 * Checks how the server answers requests: JSON or an HTML page by format, JSONP when a callback is
 * given, and a restart that keeps registered web adaptors.
 */
package com.esri.arcgis.portal.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.portal.PortalServer;

import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TomcatControllerTest {

    @BeforeAll
    static void start() throws Exception {
        PortalServer.start();
    }

    @Test
    void servesJsonAndHtml() throws Exception {
        // pjson is still parsed as JSON here and must hold the webAdaptors list.
        JSONObject json = new JSONObject(PortalServer.get("/arcgis/portaladmin/system/webadaptors?f=pjson"));
        assertTrue(json.has("webAdaptors"), json.toString());
        // Without an f parameter the same resource answers an HTML page.
        assertTrue(PortalServer.get("/arcgis/portaladmin/system/webadaptors").startsWith("<!DOCTYPE html>"));
    }

    @Test
    void restartKeepsTheSite() throws Exception {
        // Here f=json goes in the form body instead of the query string and the reply is still
        // JSON.
        String registered = PortalServer.post("/arcgis/portaladmin/system/webadaptors/register", Map.of("f", "json",
                "webAdaptorURL", "http://wa.example.com/portal", "machineName", "wa.example.com",
                "machineIP", "10.0.0.1", "httpPort", "80", "httpsPort", "443"));
        assertEquals("success", new JSONObject(registered).getString("status"));
        String restart = PortalServer.get("/arcgis/portaladmin/local/restart?f=json");
        assertEquals("success", new JSONObject(restart).getString("status"));
        // The adaptor must still be listed after the restart, so registrations survive it.
        PortalServer.awaitRestart();
        assertTrue(PortalServer.get("/arcgis/portaladmin/system/webadaptors?f=json").contains("wa.example.com/portal"));
    }

    @Test
    void wrapsJsonInTheCallback() throws Exception {
        String answer = PortalServer.get("/arcgis/portaladmin/system/directories?f=json&callback=cb");
        // With callback=cb the JSON reply is wrapped as cb({...}); for JSONP.
        assertTrue(answer.startsWith("cb({") && answer.endsWith("});"), answer);
    }
}
