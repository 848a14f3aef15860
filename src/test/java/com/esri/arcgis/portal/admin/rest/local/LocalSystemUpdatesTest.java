/*
 * Exercises the local admin operations over HTTP against a server started once for the class, then
 * checks each effect by reading the config store directly rather than through another request.
 * post sends a form to a local operation with f=json and returns only the reply's status field;
 * updateAndRestart also asserts success and then waits for the restart those updates cause, so the
 * store reads that follow see the server's state after it came back. All tests share one running
 * server and one store, so what one test leaves behind, such as web adaptors or security settings,
 * is visible to the others.
 */
package com.esri.arcgis.portal.admin.rest.local;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.esri.arcgis.portal.PortalServer;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.store.ConfigStore;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.admin.core.system.LicenseType;
import com.esri.arcgis.portal.admin.core.system.ServerDirectoryType;
import com.esri.arcgis.portal.admin.core.system.SystemManager;
import com.esri.arcgis.portal.util.Cryptographer;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LocalSystemUpdatesTest {

    @BeforeAll
    static void start() throws Exception {
        PortalServer.start();
    }

    static ConfigStore store() {
        // The store is looked up through the factory on every call instead of being held in a
        // field, so reads made after a restart still go through the factory.
        return ConfigStoreFactory.getConfigStore();
    }

    static String post(String operation, Map<String, String> form) throws Exception {
        // getString throws when the reply has no status field, so such a reply ends the test with
        // an exception rather than a failed assertion.
        return new JSONObject(PortalServer.post("/arcgis/portaladmin/local/" + operation + "?f=json", form))
                .getString("status");
    }

    static void updateAndRestart(String operation, Map<String, String> form) throws Exception {
        assertEquals("success", post(operation, form));
        PortalServer.awaitRestart();
    }

    @Test
    void localWebAdaptorAndDirectoryForms() throws Exception {
        post("registerWebAdaptor", Map.of("webAdaptorURL", "https://local-wa.example.com/portal", "machineName", "lw",
                "machineIP", "10.0.0.3"));
        // The register reply is not checked; the first web adaptor the store lists is taken as the
        // one to edit and remove.
        String id = store().getAllWebAdaptors()[0].getId();
        // The description changes while the id stays the same, so the same id must still find the
        // adaptor in the next step.
        assertEquals("success", post("editWebAdaptor", Map.of("id", id, "description", "edited", "clearCache", "true")));
        assertEquals("edited", store().getWebAdaptor(id).toJSON().getString("description"));
        assertEquals("success", post("unregisterWebAdaptor", Map.of("id", id)));
        assertNull(store().getWebAdaptor(id));

        JSONObject index = store().getServerDirectoriesByType(ServerDirectoryType.INDEX)[0].toJSON();
        // JSONObject.put changes index in place and returns it, so the same object sent here still
        // supplies the directory name for the read below.
        assertEquals("success", post("editDirectory", Map.of("serverDirectory",
                index.put("description", "search index").toString())));
        assertEquals("search index", store().getServerDirectory(index.getString("name")).toJSON()
                .getString("description"));
    }

    @Test
    void localSecurityUpdatesKeepEachOther() throws Exception {
        // Each of these two updates carries only part of the security config; the assertions show
        // the later identity-store update keeps the proxy hosts set first.
        post("updateSecurityConfig", Map.of("securityConfig", "{\"allowedProxyHosts\":\"local.example.com\"}"));
        post("updateIdentityStore", Map.of("groupStoreConfig", "{\"type\":\"LDAP\",\"properties\":{\"ldapURLForRoles\":"
                + "\"ldap://ldap.example.com/ou=groups\",\"user\":\"cn=admin\",\"userPassword\":\"secret\"}}"));
        JSONObject config = store().getSecurityConfig().toJSON();
        assertEquals("local.example.com", config.getString("allowedProxyHosts"));
        JSONObject group = config.getJSONObject("groupStoreConfig").getJSONObject("properties");
        // The password is stored encrypted, and decrypting the stored value with Cryptographer
        // gives back the plain text that was posted.
        assertEquals("secret", new Cryptographer().decrypt(group.getString("userPassword")));
        // Posts no store settings so the LDAP group store set above does not carry into other
        // tests.
        post("updateIdentityStore", Map.of());
    }

    @Test
    void localUpdatesAreStoredAndRestartTheServer() throws Exception {
        SystemManager system = SiteManager.getInstance().getSystemManager();
        // The properties are copied by printing and re-parsing them, so adding portalName changes
        // only this copy and not the object the system manager returned.
        JSONObject properties = new JSONObject(system.getSystemProperties().toString()).put("portalName", "Test");

        updateAndRestart("updateTokenConfig", Map.of("tokenConfig", "{\"sharedKey\":\"tk\"}"));
        assertEquals("tk", store().getTokenConfig().toJSON().getString("sharedKey"));
        updateAndRestart("updateIndexConfig", Map.of("indexerConfig", "{\"port\":7120,\"host\":\"h\"}"));
        assertEquals("h", store().getIndexerInfo().toJSON().getString("host"));

        updateAndRestart("updateLicenseManager", Map.of("licenseManagerInfo", "{\"hostname\":\"lm.example.com\"}"));
        assertEquals("lm.example.com", store().getLicenseManagerInfo().toJSON().getString("hostname"));
        // An entitlement for appId arcgisPro under org makes the system report that app with the
        // AUTHORIZATION licence type; it is removed right after so other tests do not see it.
        store().putOrgEntitlements("org", List.of(new JSONObject().put("appId", "arcgisPro")));
        assertEquals(LicenseType.AUTHORIZATION, system.getLicensedAppInfoMap().get("arcgisPro").getLicenseType());
        store().removeOrgEntilements("org");

        updateAndRestart("updateDataBaseAdminAccount", Map.of("username", "dbadmin", "password", "Secret123"));
        // A username with a space and "!" is refused with an error status, so plain post is used
        // here instead of updateAndRestart and no restart is awaited.
        assertEquals("error", post("updateDataBaseAdminAccount", Map.of("username", "bad name!", "password", "x1")));
        updateAndRestart("updateSystemProperties", Map.of("properties", properties.toString()));
        assertEquals("Test", store().getSystemProperties().getString("portalName"));
        JSONObject account = store().getSystemProperties().getJSONObject("dbAdminAccount");
        // The stored database admin password must differ from the plain Secret123 that was posted.
        assertNotEquals("Secret123", account.getString("password"));
    }
}
