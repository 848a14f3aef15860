package com.esri.arcgis.discovery.logging.query;

import com.esri.arcgis.discovery.logging.Level;

/**
 * A log query. As in ArcGIS, startTime is the most recent time to include and endTime the
 * oldest (milliseconds since the epoch, null for no bound); given the other way round they are
 * swapped. Messages below the level or not kept by the filter are left out, and at most
 * pageSize messages are returned.
 */
public class LogQueryRequest {

    private final Long newest;
    private final Long oldest;
    private final Level level;
    private final LogQueryFilter filter;
    private final int pageSize;

    /**
     * @param allMachines false for a query of this machine's logs only
     */
    public LogQueryRequest(Long startTime, Long endTime, Level level, LogQueryFilter filter, Integer pageSize,
            boolean allMachines) {
        // The bounds are swapped when given in the wrong order, so startTime 100 and endTime 200
        // give newest 200 and oldest 100.
        boolean swap = startTime != null && endTime != null && startTime < endTime;
        this.newest = swap ? endTime : startTime;
        this.oldest = swap ? startTime : endTime;
        this.level = level;
        this.filter = filter;
        // pageSize must not be null, because unboxing it throws NullPointerException.
        this.pageSize = pageSize;
    }

    /**
     * Whether a message of the given time, level, code and source is wanted.
     */
    public boolean matches(long time, Level messageLevel, String code, String source) {
        // Both bounds are inclusive. level must not be null.
        return (newest == null || time <= newest) && (oldest == null || time >= oldest)
                && messageLevel.isAtLeast(level) && filter.matches(code, source);
    }

    public int getPageSize() {
        return pageSize;
    }
}
