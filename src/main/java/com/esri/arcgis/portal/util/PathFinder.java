package com.esri.arcgis.portal.util;

import com.esri.arcgis.discovery.admin.security.util.DCUtil;
import com.esri.arcgis.portal.admin.core.PortalException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The directories and files of the portal home.
 */
public class PathFinder {

    // The template ships as classpath resources under this folder; its index lists the files
    private static final String TEMPLATE_RESOURCES = "templates/";
    private static final String TEMPLATE_INDEX = "index.txt";

    public static String getPortalHomeDir() {
        try {
            return DCUtil.getArcGISPortalHomeDir();
        } catch (Exception e) {
            // Any failure to resolve the home becomes an unchecked PortalException.
            throw new PortalException(e);
        }
    }

    public static String getConfigDir() {
        // No separator is added, so the home must end with one: "/opt/portal/" gives
        // "/opt/portal/etc".
        return getPortalHomeDir() + "etc";
    }

    public static String getSSLDir() {
        return getConfigDir() + File.separator + "ssl";
    }

    /**
     * The template directory, where the files of the template missing there are copied first.
     */
    public static synchronized String getTemplateDir() {
        // Every call re-reads the index and copies only files missing in dir, and existing files
        // are kept even if changed. Synchronized because Files.copy fails when two callers copy
        // the same file at once.
        String dir = getPortalHomeDir() + "framework" + File.separator + "templates";
        try (BufferedReader index = new BufferedReader(new InputStreamReader(
                resource(TEMPLATE_INDEX), StandardCharsets.UTF_8))) {
            String name;
            while ((name = index.readLine()) != null) {
                name = name.trim();
                File target = new File(dir, name);
                // Blank index lines are skipped.
                if (name.isEmpty() || target.exists()) {
                    continue;
                }
                target.getParentFile().mkdirs();
                try (InputStream in = resource(name)) {
                    Files.copy(in, target.toPath());
                }
            }
        } catch (IOException e) {
            throw new PortalException(e);
        }
        return dir;
    }

    /**
     * The directory of the original (tokenized) copies of the files whose urls are rewritten.
     *
     * @param create whether to make the directory when it is missing
     */
    public static String getTokenizedFilesDir(boolean create) {
        // Without create, the directory may not exist yet.
        String dir = getPortalHomeDir() + "framework" + File.separator + "tokenized";
        if (create) {
            new File(dir).mkdirs();
        }
        return dir;
    }

    public static String getGwConfigPropertiesFilePath() {
        return getGwConfigDir() + File.separator + "gwconfig.properties";
    }

    public static String getGWConfigPortalXmlFilePath() {
        return getGwConfigDir() + File.separator + "gwconfig-portal.xml";
    }

    // The sharing API configuration, copied from the template when missing
    private static String getGwConfigDir() {
        String dir = getPortalHomeDir() + "framework" + File.separator + "gwconfig";
        // Only a missing directory triggers the copy. A present but incomplete one is left as is.
        if (!new File(dir).exists()) {
            try {
                FileUtil.copyDir(getTemplateDir() + File.separator + "gwconfig", dir, false);
            } catch (IOException e) {
                throw new PortalException(e);
            }
        }
        return dir;
    }

    private static InputStream resource(String name) throws IOException {
        // Index entries are relative to templates/ on the classpath.
        InputStream in = PathFinder.class.getClassLoader().getResourceAsStream(TEMPLATE_RESOURCES + name);
        if (in == null) {
            throw new IOException("The template file " + name + " is missing.");
        }
        return in;
    }
}
