/*
 * Posts to the sharing clearCache endpoint and checks that each action succeeds and makes the
 * cache manager read again. The request keys and action names are not written here but read by
 * reflection from the private static string array of PortalCacheManager, and entries are used by
 * index. The whole test class shares that array through names, filled once in the @BeforeAll
 * method.
 */
package com.esri.gw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.portal.PortalServer;
import com.esri.gw.cache.PortalDistributedHashImpl;
import java.lang.reflect.Field;
import java.util.Map;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SharingServletTest {

    static String[] names;

    @BeforeAll
    static void start() throws Exception {
        PortalServer.start();
        // setAccessible is needed because the field is private, and get(null) works because it is
        // static.
        Field field = PortalCacheManager.class.getDeclaredField("strings");
        field.setAccessible(true);
        names = (String[]) field.get(null);
    }

    static JSONObject clearCache(String query, String action) throws Exception {
        // The action goes under key names[6] inside an object under key names[1], and that JSON is
        // sent as form field names[8]; a null action sends an empty form instead.
        String json = new JSONObject().put(names[1], new JSONObject().put(names[6], action)).toString();
        return new JSONObject(PortalServer.post("/arcgis/sharing/rest/clearCache" + query,
                action == null ? Map.of() : Map.of(names[8], json)));
    }

    @Test
    void eachActionAnswersSuccessAndReReads() throws Exception {
        PortalServer.post("/arcgis/portaladmin/system/webadaptors/register?f=json", Map.of(
                "webAdaptorURL", "https://wa.example.com/portal", "machineName", "wa.example.com",
                "machineIP", "10.0.0.9", "httpPort", "80", "httpsPort", "443"));
        try {
            // After this action the content, accounts and trust manager all reflect the web
            // adaptor registered above.
            assertTrue(clearCache("?f=json", names[9]).getBoolean("success"));
            PortalCacheManager manager = SharingServlet.cacheManager();
            assertEquals("https://wa.example.com/portal", manager.getContent().getProxyServerBaseUrlHttps());
            assertEquals("wa.example.com", manager.getAccounts().getPortalHostname());
            assertTrue(manager.getTrustManager().getTrustedHosts().contains("wa.example.com"));

            assertTrue(clearCache("?f=json", names[3]).getBoolean("success"));
            assertNotNull(manager.getSecurityRequestHandler().getSecurityProperties());
            assertTrue(clearCache("?f=json", names[0]).getBoolean("success"));
            assertNotNull(manager.getIdentityStoreProvider().getSecurityConfig());

            // The cache is opened under the servlet's own cache name, so entries set here are the
            // ones the endpoint clears.
            PortalDistributedHashImpl cache = new PortalDistributedHashImpl(SharingServlet.CACHE_NAME);
            for (String action : new String[] { names[10], names[4] }) {
                // The item is set again before each action, so each of the two actions is shown to
                // empty the cache by itself.
                cache.set("item", "cached");
                assertTrue(clearCache("?f=json", action).getBoolean("success"));
                assertNull(cache.get("item"));
            }
        } finally {
            PortalServer.unregisterAllWebAdaptors();
        }
    }

    @Test
    void otherFormatIsRefusedAndMissingParameterFails() throws Exception {
        // Any format other than json is refused, and a request without the form field fails too.
        assertFalse(clearCache("?f=html", names[10]).getBoolean("success"));
        assertFalse(clearCache("?f=json", null).getBoolean("success"));
    }
}
