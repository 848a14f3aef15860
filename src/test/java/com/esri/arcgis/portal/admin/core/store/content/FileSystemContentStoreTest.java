/*
 * Exercises FileSystemContentStore on content directories under a temporary portal home. It covers
 * filling from the template, overwriting, site key and HA property files, export and import, and
 * moving content aside on a full restore. It also covers URL rewriting in items, the helper
 * service config, bounded reads, validation, the staging folder and the sharing configuration.
 * Each test gets its own folder home/name/content through dir, so tests do not see each other's
 * files. The portal home property points at the temp dir for the class and is put back afterwards.
 */
package com.esri.arcgis.portal.admin.core.store.content;

import com.esri.arcgis.portal.admin.AdminLogCode;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.security.SiteConfig;
import com.esri.arcgis.portal.admin.core.site.backuprestore.BackupRestoreMode;
import com.esri.arcgis.portal.util.EnhancedProperties;
import com.esri.arcgis.portal.util.FileUtil;
import com.esri.arcgis.portal.util.PathFinder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class FileSystemContentStoreTest {

    /**
     * Item IDs present in the template content, each used as a folder name under items.
     */
    private static final String MAP = "4f2e99ba65e34bb8af49733d9778fb8e";
    private static final String APP = "8d4b3ab8f2b44e5b9b8a2c6e0a7a1c3e";
    private static String previousHome;
    @TempDir
    static Path home;

    @BeforeAll
    static void newPortalHome() {
        // Kept so restoreHome can put back, or clear, whatever home was set before this class ran.
        previousHome = System.getProperty("arcgis.portal.home");
        System.setProperty("arcgis.portal.home", home.toString());
    }

    @AfterAll
    static void restoreHome() {
        if (previousHome == null) {
            System.clearProperty("arcgis.portal.home");
        } else {
            System.setProperty("arcgis.portal.home", previousHome);
        }
    }

    // A content directory filled from the template, under a folder of its own
    private static FileSystemContentStore configured(String name) {
        FileSystemContentStore store = new FileSystemContentStore(dir(name));
        // With false, files that already exist are left as they are, as
        // overwritingCopiesTheTemplateOverChangedContent shows.
        store.configurePortalContent(false);
        return store;
    }

    private static String dir(String name) {
        return home.resolve(name).resolve("content").toString();
    }

    private static String read(String dir, String path) throws Exception {
        return FileUtil.readFileAsString(dir + File.separator + path);
    }

    @Test
    void configurePortalContentFillsTheContentFromTheTemplate() throws Exception {
        configured("fill");
        // The map item's iteminfo comes from the template, and the app item's data.json is copied
        // as well.
        assertTrue(read(dir("fill"), "items/" + MAP + "/iteminfo.json").contains("World Map"));
        assertTrue(new File(dir("fill"), "items/" + APP + "/data.json").isFile());
    }

    @Test
    void overwritingCopiesTheTemplateOverChangedContent() throws Exception {
        configured("overwrite");
        // Changes the map's iteminfo to {} so the next two calls can show whether the template
        // replaces it.
        FileUtil.writeStringToFile(dir("overwrite") + "/items/" + MAP + "/iteminfo.json", "{}", true);
        // A new store on the same directory, with overwrite false, keeps the changed file.
        new FileSystemContentStore(dir("overwrite")).configurePortalContent(false);
        assertEquals("{}", read(dir("overwrite"), "items/" + MAP + "/iteminfo.json"));

        // With true, the template copy replaces {} again.
        new FileSystemContentStore(dir("overwrite")).configurePortalContent(true);
        assertTrue(read(dir("overwrite"), "items/" + MAP + "/iteminfo.json").contains("World Map"));
    }

    @Test
    void theSiteKeyStoredIsReadBack() {
        FileSystemContentStore store = configured("sitekey");
        // A site key that was never stored reads back as null rather than as an empty object.
        assertNull(store.getSiteKeyJson());
        store.storeSiteKeyToContent(new SiteConfig("key1", "password1"));
        assertEquals("key1", store.getSiteKeyJson().getString("siteKey"));
    }

    @Test
    void nodesAndHAPropertiesAreSavedReadBackAndDeleted() throws Exception {
        FileSystemContentStore store = configured("ha");
        EnhancedProperties nodes = new EnhancedProperties();
        nodes.setProperty("nodes", "a.example.com,b.example.com");
        store.saveNodesProperties(nodes);
        EnhancedProperties ha = new EnhancedProperties();
        ha.setProperty("primary", "a.example.com");
        store.savePortalHAConfigProperties(ha);

        assertEquals("a.example.com,b.example.com", store.getNodesProperties().getString("nodes"));
        assertEquals("a.example.com", store.getPortalHAConfigProperties().getString("primary"));

        // Removes both files, after which each getter returns null.
        store.deleteHAConfigFiles();
        assertNull(store.getNodesProperties());
        assertNull(store.getPortalHAConfigProperties());
    }

    @Test
    void anExportImportedIntoAnotherStoreGivesTheSameItems() throws Exception {
        FileSystemContentStore source = configured("export");
        String exported = home.resolve("exported").toString();
        // Only MAP is passed in the list, yet the import below ends up with both items.
        source.exportContentStore(exported, "backup", Collections.singletonList(MAP));

        FileSystemContentStore target = new FileSystemContentStore(dir("import"));
        // The target directory was never configured, so the import alone fills it.
        target.importContentStore(exported);

        String[] items = new File(dir("import"), "items").list();
        Arrays.sort(items);
        // Sorted, MAP starting with 4f comes before APP starting with 8d, so the expected order
        // matches.
        assertArrayEquals(new String[] {MAP, APP}, items);
        assertEquals(read(dir("export"), "items/" + APP + "/data.json"), read(dir("import"), "items/" + APP + "/data.json"));
    }

    @Test
    void aFullRestoreMovesTheOldContentAside() throws Exception {
        // In FULL mode the existing content folder is renamed rather than deleted.
        configured("restore").preImportConfiguration(home.resolve("backup").toString(), null, BackupRestoreMode.FULL);
        assertFalse(new File(dir("restore")).exists());
        // Matches any sibling whose name starts with content. Since content itself is gone, the
        // single match is the moved folder, and it still holds the map item.
        String[] moved = home.resolve("restore").toFile().list((parent, name) -> name.startsWith("content"));
        assertEquals(1, moved.length);
        assertTrue(new File(home.resolve("restore").toFile(), moved[0] + "/items/" + MAP).isDirectory());
    }

    @Test
    void updateItemUrlsRewritesTheListedFilesEachTime() throws Exception {
        FileSystemContentStore store = configured("urls");
        store.updateItemUrls("https://a.example.com/arcgis", Map.of("[PORTAL_URL]", "https://a.example.com/arcgis"));
        String data = read(dir("urls"), "items/" + APP + "/data.json");
        assertTrue(data.contains("\"https://a.example.com/arcgis/home/webmap/viewer.html\""), data);
        assertFalse(data.contains("[PORTAL_URL]"));

        // After a second call with the b URL, the map's data points at b's sharing REST URL and
        // holds no a URL.
        store.updateItemUrls("https://b.example.com/arcgis", Map.of("[PORTAL_URL]", "https://b.example.com/arcgis"));
        data = read(dir("urls"), "items/" + MAP + "/data.json");
        assertTrue(data.contains("https://b.example.com/arcgis/sharing/rest"), data);
        assertFalse(data.contains("a.example.com"));
    }

    @Test
    void updateHelperServicesPointsTheGeometryServiceAtTheServer() throws Exception {
        FileSystemContentStore store = configured("helpers");
        // The geometry service URL is the server URL followed by
        // /rest/services/Utilities/Geometry/GeometryServer.
        store.updateHelperServices("https://gis.example.com/server");
        assertTrue(read(dir("helpers"), "config/helper-services.json")
                .contains("https://gis.example.com/server/rest/services/Utilities/Geometry/GeometryServer"));
    }

    @Test
    void getContentReadsInsideTheContentOnly() throws Exception {
        FileSystemContentStore store = configured("read");
        // A file one level above the content folder, reached below with a .. path.
        FileUtil.writeStringToFile(home.resolve("read").resolve("secret.txt").toString(), "secret", true);
        assertTrue(store.getContent("items/" + MAP + "/iteminfo.json").contains("World Map"));
        // A path that leaves the content folder gives null instead of the file's text, even though
        // the file exists.
        assertNull(store.getContent("../secret.txt"));
    }

    @Test
    void validateSharedContentFailsWithoutAnItemsFolder() {
        // The folder exists but has no items subfolder, which validateSharedContent rejects with
        // that log code's message.
        new File(dir("noitems")).mkdirs();
        PortalException e = assertThrows(PortalException.class,
                () -> new FileSystemContentStore(dir("noitems")).validateSharedContent());
        assertEquals(AdminLogCode.SHARED_CONTENT_FOLDER_HAS_NO_ITEMS_FOLDER.message(), e.getMessage());
    }

    @Test
    void getDBStagingDirMakesTheStagingFolder() throws Exception {
        String staging = configured("staging").getDBStagingDir();
        assertTrue(new File(staging).isDirectory());
        // The staging folder is created on demand and sits directly inside the content directory.
        assertEquals(new File(dir("staging")), new File(staging).getParentFile());
    }

    @Test
    void configureSharingAPIRecordsTheContentDirectoryFoundThroughTheProductConfiguration() throws Exception {
        FileSystemContentStore store = configured("sharing");
        // An empty product configuration file is written under the portal config dir before
        // updateProductConfiguration and then configureSharingAPI run.
        FileUtil.writeStringToFile(PathFinder.getConfigDir() + "/portal-config.properties", "", true);
        store.updateProductConfiguration();
        store.configureSharingAPI();
        EnhancedProperties gwconfig = new EnhancedProperties(PathFinder.getGwConfigPropertiesFilePath());
        // content.dir in the gateway config holds the content directory's absolute path.
        assertEquals(new File(dir("sharing")).getAbsolutePath(), gwconfig.getString("content.dir"));
    }
}
