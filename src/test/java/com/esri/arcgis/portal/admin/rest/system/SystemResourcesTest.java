/*
 * Exercises the system web adaptor and directory resources over HTTP: register, list, view, edit
 * and unregister, the shared web adaptor config, and registration over HTTPS. get and post add
 * f=json and parse the reply; find picks one entry out of a returned list. Tests share the running
 * server, so registered adaptors and directories stay in place unless a test unregisters them.
 */
package com.esri.arcgis.portal.admin.rest.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.esri.arcgis.portal.PortalServer;

import java.nio.file.Files;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SystemResourcesTest {

    private static final String WA = "/arcgis/portaladmin/system/webadaptors";
    private static final String DIR = "/arcgis/portaladmin/system/directories";

    @BeforeAll
    static void start() throws Exception {
        PortalServer.start();
    }

    static JSONObject post(String path, Map<String, String> form) throws Exception {
        return new JSONObject(PortalServer.post(path + "?f=json", form));
    }

    static JSONObject get(String path) throws Exception {
        return new JSONObject(PortalServer.get(path + "?f=json"));
    }

    /**
     * Linear search for the first entry whose value under key equals value; optString gives an
     * empty string for a missing key, so entries without it are skipped, and null is returned when
     * nothing matches.
     */
    static JSONObject find(JSONArray list, String key, String value) {
        for (int i = 0; i < list.length(); i++) {
            if (value.equals(list.getJSONObject(i).optString(key))) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * Each host becomes both the machine name and the first label of the URL, with a fixed IP and
     * ports 80 and 443.
     */
    static String register(String host) throws Exception {
        return post(WA + "/register", Map.of("webAdaptorURL", "https://" + host + ".example.com/portal",
                "machineName", host, "machineIP", "10.0.0.1", "httpPort", "80", "httpsPort", "443")).getString("status");
    }

    @Test
    void registerListViewEditUnregisterWebAdaptors() throws Exception {
        assertEquals("success", register("wa-a"));
        assertEquals("success", register("wa-b"));
        // Registering wa-a a second time is refused with an error status.
        assertEquals("error", register("wa-a"));

        JSONArray list = get(WA).getJSONArray("webAdaptors");
        String id = find(list, "machineName", "wa-a").getString("id");
        // The port is read back as a number, 443, from the form value "443".
        assertEquals(443, find(list, "machineName", "wa-b").getInt("httpsPort"));
        assertEquals("https://wa-a.example.com/portal", get(WA + "/" + id).getString("webAdaptorURL"));

        // Only the description is posted; the next checks show the machine name is kept.
        post(WA + "/" + id + "/edit", Map.of("description", "front door"));
        JSONObject edited = get(WA + "/" + id);
        assertEquals("front door", edited.getString("description"));
        assertEquals("wa-a", edited.getString("machineName"));

        assertEquals("success", post(WA + "/" + id + "/unregister", Map.of()).getString("status"));
        list = get(WA).getJSONArray("webAdaptors");
        assertNull(find(list, "machineName", "wa-a"));
        // Once unregistered, the id answers an error status instead of an adaptor.
        assertEquals("error", get(WA + "/" + id).getString("status"));
        // wa-b is unregistered as well so later tests do not find it.
        post(WA + "/" + find(list, "machineName", "wa-b").getString("id") + "/unregister", Map.of());
    }

    @Test
    void updateAndViewWebAdaptorConfig() throws Exception {
        post(WA + "/config/update", Map.of("webAdaptorsConfig", "{\"sharedKey\":\"k1\",\"refreshServerListInterval\":2}"));
        // The interval posted as 2 comes back from the config view.
        assertEquals(2, get(WA + "/config").getInt("refreshServerListInterval"));
    }

    @Test
    void registrationOverHttpsAnswersTheSharedKey() throws Exception {
        post(WA + "/config/update", Map.of("webAdaptorsConfig", "{\"sharedKey\":\"k2\"}"));
        // These set the JVM-wide defaults for HttpsURLConnection, accepting any certificate and
        // any host name, so they stay in effect for HTTPS requests made later in the same JVM.
        HttpsURLConnection.setDefaultSSLSocketFactory(PortalServer.trustingAnyCertificate().getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> true);
        // Registration is sent over HTTPS on port 7443, and that reply carries the shared key k2
        // set just above together with the new adaptor.
        JSONObject reply = new JSONObject(PortalServer.post("https://localhost:7443", WA + "/register?f=json",
                Map.of("webAdaptorURL", "https://wa-tls.example.com/portal", "machineName", "wa-tls",
                        "machineIP", "10.0.0.2", "httpPort", "80", "httpsPort", "443")));
        assertEquals("k2", reply.getString("sharedKey"));
        // The top-level id and the id inside webAdaptor must match.
        assertEquals(reply.getString("id"), reply.getJSONObject("webAdaptor").getString("id"));
        assertEquals("wa-tls", reply.getJSONObject("webAdaptor").getString("machineName"));
    }

    @Test
    void registerViewAndEditDirectory() throws Exception {
        String path = Files.createTempDirectory("dir").toString();
        assertEquals("success", post(DIR + "/register", Map.of("name", "scratch", "physicalPath", path,
                "directoryType", "TEMP", "description", "scratch space")).getString("status"));
        // Registering a directory restarts the server, so the list is read only after the restart.
        PortalServer.awaitRestart();
        assertNotNull(find(get(DIR).getJSONArray("directories"), "name", "scratch"));

        // Editing physicalPath moves the directory to a subfolder, which the view then reports.
        post(DIR + "/scratch/edit", Map.of("physicalPath", path + "/moved"));
        assertEquals(path + "/moved", get(DIR + "/scratch").getString("physicalPath"));
        // An unknown directory type such as NOPE is refused with an error status.
        assertEquals("error", post(DIR + "/register", Map.of("name", "other", "physicalPath", path,
                "directoryType", "NOPE")).getString("status"));
    }
}
