/*
 * Sends the server's logs to a fresh temporary directory through logEdit, provokes one known
 * failure, and then checks the written files and the logQuery and logClean operations. failImport
 * is the shared trigger: importing a missing path into a new file-system content store throws, and
 * by its comment logs an INFO message and then a SEVERE one. Each test calls edit first so its
 * messages land in a new directory and only the failure it just provoked is counted; after all
 * tests the settings are posted back so later classes do not keep logging at these levels.
 */
package com.esri.arcgis.portal.admin.rest.local;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.portal.PortalServer;
import com.esri.arcgis.portal.admin.core.store.content.FileSystemContentStore;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LogsTest {

    private static final String LOCAL = "/arcgis/portaladmin/local/";

    @BeforeAll
    static void start() throws Exception {
        PortalServer.start();
    }

    @AfterAll
    static void restoreDefaults() throws IOException {
        // Runs once after every test in the class, posting WARNING and a 90-day file age to undo
        // the levels and directories the tests set.
        PortalServer.post(LOCAL + "logEdit?f=json", Map.of("logDir", "", "logLevel", "WARNING", "maxLogFileAge", "90"));
    }

    private static JSONObject query(String params) throws IOException {
        return new JSONObject(PortalServer.get(LOCAL + "logQuery?f=json&" + params));
    }

    /** Sends the logs to a new directory at the given level. */
    private static File edit(String level) throws IOException {
        // Only the temporary parent is created; the logs folder inside it is not made here, so
        // edit passes logEdit a path that does not exist yet.
        File dir = new File(Files.createTempDirectory("portal-logs").toFile(), "logs");
        String answer = PortalServer.post(LOCAL + "logEdit?f=json",
                Map.of("logDir", dir.getPath(), "logLevel", level, "maxLogFileAge", "30"));
        // The raw reply is passed as the failure message so a refused edit shows what the server
        // answered.
        assertEquals("success", new JSONObject(answer).getString("status"), answer);
        return dir;
    }

    /** A failed import logs an INFO message and then a SEVERE one. */
    private static void failImport() throws IOException {
        String content = Files.createTempDirectory("content").toString();
        // assertThrows fails the test if the import succeeds, since then the messages the tests
        // look for are never written.
        assertThrows(RuntimeException.class,
                () -> new FileSystemContentStore(content).importContentStore(content + "/missing"));
    }

    @Test
    void logEditSendsNewMessagesToTheNewDirectoryAtTheNewLevel() throws IOException {
        File dir = edit("INFO");
        failImport();
        StringBuilder written = new StringBuilder();
        // Every file in the directory is read and joined, so the checks do not depend on how the
        // server names or splits its log files.
        for (File file : dir.listFiles())
            written.append(Files.readString(file.toPath()));
        assertTrue(written.toString().contains("\"type\":\"INFO\""), written.toString());
        assertTrue(written.toString().contains("IMPORT_CONTENT_FAILED"), written.toString());
    }

    @Test
    void logQueryGivesTheNewestFirstAtOrAboveTheLevel() throws IOException {
        edit("INFO");
        failImport();
        // The level is given in lower case here; exactly one SEVERE message is expected because
        // the directory is new and holds only this test's failure.
        JSONArray severe = query("level=severe").getJSONArray("logMessages");
        assertEquals(1, severe.length());
        assertEquals("SEVERE", severe.getJSONObject(0).getString("type"));
        assertEquals("Failed to import the content.", severe.getJSONObject(0).getString("message"));

        // With a page size of one only the newest message is returned, which is the SEVERE
        // IMPORT_CONTENT_FAILED logged after the INFO one, and hasMore is true because the INFO
        // message is still left.
        JSONObject page = query("level=INFO&pageSize=1");
        assertTrue(page.getBoolean("hasMore"));
        assertEquals("IMPORT_CONTENT_FAILED", page.getJSONArray("logMessages").getJSONObject(0).getString("code"));
    }

    @Test
    void logCleanLeavesNoMessages() throws IOException {
        edit("DEBUG");
        failImport();
        assertEquals("success", new JSONObject(PortalServer.post(LOCAL + "logClean?f=json", Map.of())).getString("status"));
        // After logClean a query at the lowest level used here still returns an empty list.
        assertEquals(0, query("level=DEBUG").getJSONArray("logMessages").length());
    }

    @Test
    void aTimeOrPageSizeThatIsNotANumberAnswersAnError() throws IOException {
        // Text where a number is expected is answered with an error status rather than with a
        // failed request.
        assertEquals("error", query("startTime=yesterday").getString("status"));
        assertEquals("error", query("pageSize=ten").getString("status"));
    }
}
