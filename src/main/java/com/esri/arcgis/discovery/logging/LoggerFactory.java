package com.esri.arcgis.discovery.logging;

/**
 * Gives the loggers of the portal.
 */
public class LoggerFactory {

    public static final String PORTAL_ADMIN_SOURCE = "Portal Admin";

    /**
     * The logger of the administration service. The directories passed are PathLocator's; the
     * logger writes to the directory of the current log settings, by default
     * PathLocator.getDefaultLogHomeDir().
     */
    public static Logger getPortalAdminLogger(String logHomeDir, String etcDir, String statsDir) {
        // Each call returns a new logger. Directory and level come from the shared settings in
        // Logger.
        return new Logger(PORTAL_ADMIN_SOURCE);
    }
}
