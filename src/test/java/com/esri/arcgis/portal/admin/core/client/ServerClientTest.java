/*
 * Runs ServerClient against a FederatedServer started in-process. It checks token generation,
 * reads of the server's REST and admin documents, data item lookups by type, security and role
 * updates, licence checks and token errors. One server, one client and one token are created
 * before all tests and shared, and the server is stopped after them. Items and settings a test
 * writes stay on the shared server for the tests that run after it.
 */
package com.esri.arcgis.portal.admin.core.client;

import com.esri.arcgis.portal.admin.core.AccessInfo;
import com.esri.arcgis.portal.admin.core.federation.ServerRole;
import com.esri.arcgis.portal.admin.core.site.BadRequestException;
import com.esri.commons.gis.FederatedServer;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class ServerClientTest {
    /**
     * Shared by every test, so data items registered or the security config written by one test
     * are visible to the others.
     */
    static FederatedServer gis;
    static String site, rest, admin;
    static ServerClient client;
    static AccessInfo access;

    @BeforeAll
    static void start() throws Exception {
        // Fills in a portal home only when none is set, so a home chosen earlier in the same JVM
        // is kept.
        if (System.getProperty("arcgis.portal.home") == null)
            System.setProperty("arcgis.portal.home", Files.createTempDirectory("portal").toString());
        gis = new FederatedServer(0).start();
        // The user and licence exist before any token is requested; the licence added here is the
        // one the licenses resource lists in checksHostingLicenceAndPostsToUrl.
        gis.addUser("siteadmin", "secret");
        gis.addLicence("svrenterpriseadv");
        // site is the root URL, and rest and admin are its /rest and /admin endpoints, which are
        // the bases the client calls below take.
        site = gis.getUrl();
        rest = site + "/rest";
        admin = site + "/admin";
        client = new ServerClient();
        // Token used by every test, generated without the expiration argument that
        // unknownOrExpiredTokenIsAnError passes.
        access = client.generateToken(site, "siteadmin", "secret");
    }

    @AfterAll
    static void stop() {
        gis.stop();
    }

    @Test
    void generateTokenRefusesWrongPassword() {
        assertFalse(access.getToken().isEmpty());
        // A wrong password surfaces as BadRequestException rather than as an empty token.
        assertThrows(BadRequestException.class, () -> client.generateToken(site, "siteadmin", "wrong"));
    }

    @Test
    void readsServerDocumentsWithToken() throws Exception {
        // The REST info document is read without a token and reports token-based security; the
        // other four reads need access.
        assertTrue(client.getServerRestInfo(rest).getJSONObject("authInfo").getBoolean("isTokenBasedSecurity"));
        assertEquals("siteadmin", client.getServerRestSelf(site, access).getString("username"));
        assertEquals("siteadmin", client.getServerAdminInfo(admin, access).getString("loggedInUser"));
        assertEquals("EDITABLE", client.getSiteMode(admin, access).getString("siteMode"));
        assertEquals("STARTED", client.getPublishingToolStatus(admin, access).getString("realTimeState"));
    }

    @Test
    void findsDataItemsByTypeAndValidates(@TempDir Path dir) throws Exception {
        // A folder item whose info.path is the JUnit temp dir, so validateDataItem can later check
        // a real directory.
        JSONObject folder = new JSONObject().put("path", "/fileShares/data").put("type", "folder")
                .put("info", new JSONObject().put("path", dir.toString()));
        gis.registerItem(folder);
        gis.registerItem(new JSONObject().put("path", "/cloudStores/s3").put("type", "cloudStore"));
        gis.registerItem(new JSONObject().put("path", "/enterpriseDatabases/AGSDataStore_ds").put("type", "egdb")
                .put("provider", "ArcGIS Data Store").put("info", new JSONObject().put("isManaged", true)));
        gis.registerItem(new JSONObject().put("path", "/nosqlDatabases/AGSDataStore_bigdata").put("type", "nosql")
                .put("provider", "ArcGIS Data Store")
                .put("info", new JSONObject().put("isManaged", true).put("dsFeature", "spatioTemporal")));

        // Of the four items registered, one is a folder, one a cloud store and none a raster
        // store. The egdb and nosql items both carry info.isManaged true and make up the two
        // managed items.
        assertEquals(1, client.getFolderTypeDataItems(admin, access).size());
        assertEquals("/cloudStores/s3", client.getCloudStoreTypeDataItems(admin, access).get(0).getString("path"));
        assertTrue(client.getRasterStoreTypeDataItems(admin, access).isEmpty());
        assertEquals(2, client.getManagedDataItems(admin, access).size());
        // The egdb item and the nosql item with dsFeature spatioTemporal are told apart among the
        // managed items by these lookups.
        assertEquals("/enterpriseDatabases/AGSDataStore_ds", client.getEgdbManagedDataItem(admin, access).getString("path"));
        assertNotNull(client.getArcGISDataStoreManagedDataItem(admin, access));
        assertEquals("/nosqlDatabases/AGSDataStore_bigdata",
                client.getSpatiotemporalBigDataStoreManagedDataItem(admin, access).getString("path"));

        ServerDataItemJson item = client.getFolderTypeDataItems(admin, access).get(0);
        assertTrue(client.validateDataItem(admin, access, item));
        // Deleting the folder behind the item turns validation from true into an exception.
        Files.delete(dir);
        assertThrows(Exception.class, () -> client.validateDataItem(admin, access, item));
    }

    @Test
    void updatesSecurityConfigAndPortalProperties() throws Exception {
        // The security config goes out as a JSON string and the portal properties as a JSONObject;
        // both are read back through getSecurityConfig.
        client.updateSecurityConfig(site, access, "{\"authenticationTier\":\"ARCGIS_PORTAL\"}");
        client.updatePortalProperties(site, access, new JSONObject().put("portalUrl", "https://portal.example/arcgis"));
        ServerSecurityConfigJson config = client.getSecurityConfig(site, access);
        assertEquals("ARCGIS_PORTAL", config.getString("authenticationTier"));
        assertEquals("https://portal.example/arcgis", config.getJSONObject("portalProperties").getString("portalUrl"));
    }

    @Test
    void changesServerRole() throws Exception {
        client.changeServerRole(ServerRole.HOSTING_SERVER, "GeoAnalytics", admin, access);
        // The role written above is read back as the serverRole of the security config.
        assertEquals("HOSTING_SERVER", client.getSecurityConfig(site, access).getString("serverRole"));
    }

    @Test
    void checksHostingLicenceAndPostsToUrl() throws Exception {
        assertTrue(client.validateLicense(admin, access));
        assertEquals("svrenterpriseadv", client.urlPostToServer(admin + "/system/licenses", access)
                .getJSONArray("features").getJSONObject(0).getString("name"));
    }

    @Test
    void unknownOrExpiredTokenIsAnError() throws Exception {
        // A token the server never issued, sent with the default referer, fails with an Invalid
        // token message.
        AccessInfo unknown = new AccessInfo().setToken("unknown").setReferer(DefaultReferer.value);
        Exception e = assertThrows(Exception.class, () -> client.getServerAdminInfo(admin, unknown));
        assertTrue(e.getMessage().contains("Invalid token"), e.getMessage());

        // An expiration of 0 yields a token that is already expired when it is used, and the error
        // message says so.
        AccessInfo expired = client.generateToken(site, "siteadmin", "secret", 0);
        e = assertThrows(Exception.class, () -> client.getServerRestSelf(site, expired));
        assertTrue(e.getMessage().contains("expired"), e.getMessage());
    }
}
