/*
 * Checks how LogQueryRequest filters a log entry by time window, minimum level and message code,
 * including windows given with the later time first.
 */
package com.esri.arcgis.discovery.logging.query;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.discovery.logging.Level;

import org.junit.jupiter.api.Test;

class LogQueryRequestTest {

    /**
     * Builds a request for the given times with minimum level warning, whose filter admits only
     * code A.
     */
    private static LogQueryRequest request(Long start, Long end) {
        LogQueryFilter codeA = new LogQueryFilter("{\"codes\":[\"A\"]}", LogQueryType.PORTAL);
        return new LogQueryRequest(start, end, Level.parse("warning"), codeA, 10, false);
    }

    @Test
    void keepsTheWindowTheLevelAndTheCodes() {
        // Start 200 and end 100 are taken as the window 100 to 200, so 150 matches while 250 and
        // 50 fall outside. INFO is below warning, and code B is not in the filter.
        LogQueryRequest request = request(200L, 100L);
        assertTrue(request.matches(150, Level.SEVERE, "A", "Portal Admin"));
        assertTrue(request.matches(150, Level.WARNING, "A", "Portal Admin"));
        assertFalse(request.matches(250, Level.SEVERE, "A", "Portal Admin"));
        assertFalse(request.matches(50, Level.SEVERE, "A", "Portal Admin"));
        assertFalse(request.matches(150, Level.INFO, "A", "Portal Admin"));
        assertFalse(request.matches(150, Level.SEVERE, "B", "Portal Admin"));
    }

    @Test
    void takesTheTimesEitherWayRound() {
        assertTrue(request(100L, 200L).matches(150, Level.SEVERE, "A", "Sharing"));
        assertFalse(request(100L, 200L).matches(250, Level.SEVERE, "A", "Sharing"));
        // With no end, time 50 still matches start 200, so a lone bound of 200 does not exclude
        // earlier times.
        assertTrue(request(200L, null).matches(50, Level.SEVERE, "A", "Sharing"));
    }
}
