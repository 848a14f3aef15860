/*
 * Checks the security config endpoints: update and view, testIdentityStore and
 * updateIdentityStore, the last two against an in-memory UnboundID LDAP directory. post and view
 * return the whole parsed reply so tests can read nested store configs. The LDAP test sets a user
 * store and undoes it in finally, and the directory server is shut down there too, so a failed
 * assertion does not leave either in place.
 */
package com.esri.arcgis.portal.admin.rest.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.discovery.admin.security.IdentityStoreConfig;
import com.esri.arcgis.portal.PortalServer;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;

import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SecurityConfigResourceTest {

    private static final String SEC = "/arcgis/portaladmin/security/config";

    @BeforeAll
    static void start() throws Exception {
        PortalServer.start();
    }

    static JSONObject post(String path, Map<String, String> form) throws Exception {
        return new JSONObject(PortalServer.post(SEC + path + "?f=json", form));
    }

    static JSONObject view() throws Exception {
        return new JSONObject(PortalServer.get(SEC + "?f=json"));
    }

    @Test
    void updateSecurityConfigAndReadItBack() throws Exception {
        // Only allowedProxyHosts is sent, yet the view shows the group store as BUILTIN.
        post("/update", Map.of("securityConfig", "{\"allowedProxyHosts\":\"gis.example.com\"}"));
        JSONObject config = view();
        assertEquals("gis.example.com", config.getString("allowedProxyHosts"));
        assertEquals("BUILTIN", config.getJSONObject("groupStoreConfig").getString("type"));
    }

    @Test
    void missingStoresAreStoredAsTheBuiltInOnes() throws Exception {
        // Calls the security manager directly with null for both stores, bypassing the REST layer,
        // and the user store then reads back as BUILTIN.
        SiteManager.getInstance().getSiteSecurityManager().updateIdentityStore(null, null);
        assertEquals("BUILTIN", view().getJSONObject("userStoreConfig").getString("type"));
    }

    @Test
    void setAndTestLdapIdentityStore() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // The extra bind credential lets cn=admin with password secret bind; the listen port is
        // left for the server to choose and read below.
        config.addAdditionalBindCredentials("cn=admin", "secret");
        InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
        ldap.startListening();
        // The %s placeholder is filled with the password each time, so the same store JSON is sent
        // with the right and the wrong password.
        String store = "{\"type\":\"LDAP\",\"properties\":{\"ldapURLForUsers\":\"ldap://localhost:"
                + ldap.getListenPort() + "/dc=example,dc=com\",\"user\":\"cn=admin\",\"userPassword\":\"%s\"}}";
        try {
            assertEquals("success", post("/testIdentityStore", Map.of("userStoreConfig", String.format(store, "secret")))
                    .getString("status"));
            JSONObject refused = post("/testIdentityStore", Map.of("userStoreConfig", String.format(store, "wrong")));
            // LDAP result code 49 is invalid credentials, so the refusal must carry the
            // directory's own bind error.
            assertTrue(refused.getJSONArray("messages").getString(0).contains("error code 49"), refused.toString());

            assertEquals("success", post("/updateIdentityStore", Map.of("userStoreConfig", String.format(store, "secret")))
                    .getString("status"));
            JSONObject user = view().getJSONObject("userStoreConfig");
            assertEquals("LDAP", user.getString("type"));
            // The password the view returns is not the plain text that was posted.
            assertNotEquals("secret", user.getJSONObject("properties").getString("userPassword"));
            // the stored password, kept encrypted, still binds
            SiteManager.getInstance().getSiteSecurityManager()
                    .testIdentityStore(null, IdentityStoreConfig.fromJSONString(user.toString()));
        } finally {
            // An empty user store config is posted to undo the LDAP store, and shutDown(true) also
            // closes connections still open to the directory.
            post("/updateIdentityStore", Map.of("userStoreConfig", ""));
            ldap.shutDown(true);
        }
    }
}
