/*
 * Checks that FileConfigStore keeps server directories by name and finds them by type, and that
 * entitlement keys come back unchanged. Each step uses a freshly connected store over the same
 * temp directory.
 */
package com.esri.arcgis.portal.admin.core.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.esri.arcgis.portal.admin.core.system.ServerDirectory;
import com.esri.arcgis.portal.admin.core.system.ServerDirectoryType;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileConfigStoreTest {

    @TempDir
    File dir;

    /**
     * Creates a new store on each call, connected to the same directory, so each read shows what
     * earlier writes left on disk rather than what one instance holds in memory.
     */
    private ConfigStore store() {
        ConfigStore store = new FileConfigStore();
        store.connect(new ConfigStoreConnection(dir.getPath()));
        return store;
    }

    @Test
    void directoriesAreKeptByNameAndFoundByType() {
        assertNull(store().getSiteConfig());
        store().putServerDirectory(new ServerDirectory("db", "/data/db", ServerDirectoryType.DB));
        store().putServerDirectory(new ServerDirectory("index", "/data/index", ServerDirectoryType.INDEX));
        // Writing the name db again replaces the first entry, so DB has one directory, at
        // /data/db2, and there are two directories in all.
        store().putServerDirectory(new ServerDirectory("db", "/data/db2", ServerDirectoryType.DB));

        ServerDirectory[] db = store().getServerDirectoriesByType(ServerDirectoryType.DB);
        assertEquals(1, db.length);
        assertEquals("/data/db2", db[0].getDirectoryPath());
        assertEquals(2, store().getAllServerDirectories().length);
        store().removeServerDirectory("index");
        assertNull(store().getServerDirectory("index"));
    }

    @Test
    void keysThatAreNoFileNamesComeBackUnchanged() {
        // The key holds a slash, a space and a non-ASCII letter, yet getAllOrgEntitlements returns
        // it exactly as given.
        store().putOrgEntitlements("org/1 ü", List.of(new JSONObject().put("appId", "app")));

        assertEquals("app", store().getAllOrgEntitlements().get("org/1 ü").get(0).getString("appId"));
    }
}
