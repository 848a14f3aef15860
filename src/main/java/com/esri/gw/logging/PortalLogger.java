package com.esri.gw.logging;

import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.Logger;

/**
 * The logger of the sharing service; it writes to the portal's logs with the source "Sharing".
 */
public class PortalLogger {

    /**
     * One shared logger, so every entry from this class has the source "Sharing".
     */
    private static final Logger LOGGER = new Logger("Sharing");

    public static void log(Level level, LogCode code) {
        LOGGER.log(level, code);
    }

    /**
     * Logs the exception at debug level only.
     */
    public static void debug(Exception e) {
        LOGGER.debug(e);
    }
}
