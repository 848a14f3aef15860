/*
 * Builds the default log, etc and stats paths by appending a fixed name to the portal home
 * directory, which is looked up again on each call.
 */
package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.admin.security.util.DCUtil;

import java.io.File;

/**
 * Directories under the portal home.
 */
public class PathLocator {

    public static String getDefaultLogHomeDir() {
        return getPortalHomeDir() + "logs";
    }

    public static String getEtcDir(boolean create) {
        String dir = getPortalHomeDir() + "etc";
        if (create)
            new File(dir).mkdirs();
        return dir;
    }

    public static String getDefaultStatsDir() {
        return getPortalHomeDir() + "stats";
    }

    /**
     * Names are appended with no separator, so home must end with one: "/arcgis/portal/" gives
     * "/arcgis/portal/logs". A failed lookup or a null home becomes IllegalStateException.
     */
    private static String getPortalHomeDir() {
        String home;
        try {
            home = DCUtil.getArcGISPortalHomeDir();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        if (home == null)
            throw new IllegalStateException("The portal home directory is not set: set the system property arcgis.portal.home or the environment variable ARCGIS_PORTAL_HOME.");
        return home;
    }
}
