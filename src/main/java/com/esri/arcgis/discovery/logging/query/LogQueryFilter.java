package com.esri.arcgis.discovery.logging.query;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * Which messages a log query keeps, from a JSON object such as
 * {"codes": ["RENAME_DIR_FAILED"], "source": ["Portal Admin"]}. An absent or empty list keeps all.
 */
public class LogQueryFilter {

    private final Set<String> codes;
    private final Set<String> sources;

    public LogQueryFilter(String filterJson, LogQueryType type) {
        // The key for sources is "source", singular, unlike "codes". A non-string element throws
        // JSONException.
        JSONObject filter = new JSONObject(filterJson);
        codes = toSet(filter.optJSONArray("codes"));
        sources = toSet(filter.optJSONArray("source"));
    }

    public boolean matches(String code, String source) {
        return (codes.isEmpty() || codes.contains(code)) && (sources.isEmpty() || sources.contains(source));
    }

    private static Set<String> toSet(JSONArray array) {
        Set<String> set = new HashSet<>();
        for (int i = 0; array != null && i < array.length(); i++)
            set.add(array.getString(i));
        return set;
    }
}
