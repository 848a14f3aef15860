package com.esri.arcgis.portal.admin.core.client;

import com.esri.arcgis.portal.util.IPUtil;

/**
 * The referer the portal sends to federated servers and binds its server tokens to.
 */
public class DefaultReferer {
    /**
     * Computed once, when the class loads. generateToken copies it into each AccessInfo it
     * returns.
     */
    public static String value = "https://" + IPUtil.getFQLocalHost() + "/arcgis";
}
