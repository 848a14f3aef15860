/*
 * Contract for a key-value cache with optional expiry, counters that start from a default value,
 * and clearing of all entries.
 */
package com.esri.gw.cache;

public interface MemoryCache {

    void set(String key, int expiry, Object value);

    void set(String key, Object value);

    Object get(String key);

    void delete(String key);

    long incr(String key, int amount, long defaultValue, int expiry);

    void clear();
}
