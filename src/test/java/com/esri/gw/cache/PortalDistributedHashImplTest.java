/*
 * Checks PortalDistributedHashImpl set, get, delete, incr and clear against the running site's
 * cache.
 */
package com.esri.gw.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.esri.arcgis.portal.PortalServer;
import org.junit.jupiter.api.Test;

class PortalDistributedHashImplTest {

    @Test
    void setGetDeleteIncrClearOnTheSiteCluster() throws Exception {
        PortalServer.start();
        PortalDistributedHashImpl cache = new PortalDistributedHashImpl("cacheTest");
        cache.set("a", "1");
        cache.set("b", 60, "2");
        assertEquals("1", cache.get("a"));
        cache.delete("a");
        assertNull(cache.get("a"));
        // The first incr on absent n returns 5, and the second adds 3 to give 8.
        assertEquals(5, cache.incr("n", 5, 0, 60));
        assertEquals(8, cache.incr("n", 3, 0, 60));
        cache.clear();
        // clear removes every key, including b, which was set with a time limit.
        assertNull(cache.get("b"));
        assertNull(cache.get("n"));
    }
}
