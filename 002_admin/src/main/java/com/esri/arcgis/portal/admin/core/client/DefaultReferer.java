package com.esri.arcgis.portal.admin.core.client;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The referer the portal sends to federated servers and binds its server tokens to.
 */
public class DefaultReferer {
    public static String value = "https://" + localHostName() + "/arcgis";

    private static String localHostName() {
        try {
            return InetAddress.getLocalHost().getCanonicalHostName();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress().getHostName();
        }
    }
}
