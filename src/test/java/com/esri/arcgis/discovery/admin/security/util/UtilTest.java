/*
 * Exercises Util's XML, file, encryption and JDBC helpers, writing any input files into a JUnit
 * temporary directory.
 */
package com.esri.arcgis.discovery.admin.security.util;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.portal.util.Cryptographer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilTest {
    /**
     * JUnit gives each test a fresh directory and deletes it afterwards.
     */
    @TempDir
    Path dir;

    @Test
    void transformXMLWithAndWithoutStyleSheet() throws Exception {
        Path xsl = Files.writeString(dir.resolve("s.xsl"),
                "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
                + "<xsl:template match='/a'><b><xsl:value-of select='c'/></b></xsl:template></xsl:stylesheet>");
        String out = Util.transformXML("<a><c>hi</c></a>", xsl.toString());
        assertTrue(out.contains("<b>hi</b>"), out);
        // A null stylesheet gives back the input as a copy, so the original element survives.
        String copy = Util.transformXML("<a><c>hi</c></a>", null);
        assertTrue(copy.contains("<c>hi</c>"), copy);
    }

    @Test
    void replaceTextInFileReplacesMatchingLinesOnly() throws Exception {
        Path f = Files.writeString(dir.resolve("p.properties"), "a=1\nport=80\nb=2\n");
        // The pattern is a regular expression matched per line. Only the line starting with
        // "port=" is replaced, as a whole, and the other lines and line breaks stay as they were.
        Util.replaceTextInFile(f.toString(), "^port=", "port=7080");
        assertEquals("a=1\nport=7080\nb=2\n", Files.readString(f));
    }

    @Test
    void encryptAndDecryptMapValue() throws Exception {
        // A temporary portal home is set only when none is given, so the test can run without a
        // configured portal home.
        if (System.getProperty("arcgis.portal.home") == null) {
            System.setProperty("arcgis.portal.home", Files.createTempDirectory("portal").toString());
        }
        Map<String, String> map = new HashMap<>(Map.of("password", "s3cret"));
        Cryptographer c = new Cryptographer();
        Util.encryptKey(map, "password", c);
        // Encryption replaces the map value in place, and decryption must restore the original
        // plain text.
        assertNotEquals("s3cret", map.get("password"));
        Util.decryptKey(map, "password", c);
        assertEquals("s3cret", map.get("password"));
    }

    @Test
    void splitJDBCUrlsIntoServers() {
        // A comma-separated host list splits into one URL per host, each sharing the port and
        // database. A single host gives a one-element list, and when there is no port, none is
        // added.
        assertEquals(List.of("jdbc:postgresql://h1:5432/db", "jdbc:postgresql://h2:5432/db"),
                Util.splitJDBCUrlsIntoServers("jdbc:postgresql://h1,h2:5432/db"));
        assertEquals(List.of("jdbc:postgresql://h1:5432/db"),
                Util.splitJDBCUrlsIntoServers("jdbc:postgresql://h1:5432/db"));
        assertEquals(List.of("jdbc:postgresql://h1/db", "jdbc:postgresql://h2/db"),
                Util.splitJDBCUrlsIntoServers("jdbc:postgresql://h1,h2/db"));
    }
}
