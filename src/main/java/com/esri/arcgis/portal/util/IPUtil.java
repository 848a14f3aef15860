/*
 * Returns this machine's fully qualified host name, turning a failed lookup of the local host into
 * an unchecked exception.
 */
package com.esri.arcgis.portal.util;

import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class IPUtil {

    /**
     * Returns the fully qualified name of this machine.
     */
    public static String getFQLocalHost() {
        try {
            return InetAddress.getLocalHost().getCanonicalHostName();
        } catch (UnknownHostException e) {
            throw new UncheckedIOException(e);
        }
    }
}
