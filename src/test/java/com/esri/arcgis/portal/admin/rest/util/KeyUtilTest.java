/*
 * Checks that KeyUtil.encryptKey gives a value different from the key and that KeyUtil.decryptKey
 * turns it back into the original.
 */
package com.esri.arcgis.portal.admin.rest.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import org.junit.jupiter.api.Test;

class KeyUtilTest {
    @Test
    void encryptedKeyDecryptsBack() throws Exception {
        // A temporary portal home is set only when none is set yet, leaving any configured home in
        // place.
        if (System.getProperty("arcgis.portal.home") == null) {
            System.setProperty("arcgis.portal.home", Files.createTempDirectory("portal").toString());
        }
        String stored = KeyUtil.encryptKey("site-key-123", true);
        assertNotEquals("site-key-123", stored);
        assertEquals("site-key-123", KeyUtil.decryptKey(stored));
    }
}
