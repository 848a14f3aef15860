/*
 * Contract for clearing a cache on behalf of a sharing request and its response.
 */
package com.esri.gw;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface GWCacheManager {

    void clearCache(HttpServletRequest req, HttpServletResponse res, GWRequest gwRequest);
}
