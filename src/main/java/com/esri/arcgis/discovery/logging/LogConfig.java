/*
 * Log settings held in memory and written as JSON. The setters normalize their input, and
 * fromJSONString falls back to the same defaults as the fields, so a config written by toJSON and
 * read back keeps its values.
 */
package com.esri.arcgis.discovery.logging;

import com.esri.arcgis.discovery.json.JSONSerializable;
import org.json.JSONObject;

/**
 * The log settings: the log directory (null for the default one under the portal home),
 * the lowest level written and the number of days log files are kept.
 */
public class LogConfig implements JSONSerializable {

    private String logDir;
    private Level logLevel = Level.WARNING;
    /**
     * Days a log file is kept: Logger deletes files whose last change is older than this many
     * days.
     */
    private int maxLogFileAge = 90;

    public LogConfig() {
    }

    public String getLogDir() {
        return logDir;
    }

    public void setLogDir(String logDir) {
        // A blank or whitespace-only path becomes null, which Logger reads as "use the default
        // directory"; " /var/log " is stored as "/var/log".
        this.logDir = logDir == null || logDir.trim().isEmpty() ? null : logDir.trim();
    }

    public Level getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(Level logLevel) {
        this.logLevel = logLevel;
    }

    public int getMaxLogFileAge() {
        return maxLogFileAge;
    }

    public void setMaxLogFileAge(int maxLogFileAge) {
        this.maxLogFileAge = maxLogFileAge;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        // putOpt leaves the key out when the directory is null, and fromJSONString then reads it
        // back as null.
        json.putOpt("logDir", logDir);
        json.put("logLevel", logLevel.name());
        json.put("maxLogFileAge", maxLogFileAge);
        return json;
    }

    public static LogConfig fromJSONString(String json) {
        JSONObject object = new JSONObject(json);
        LogConfig config = new LogConfig();
        config.setLogDir(object.optString("logDir", null));
        // An unknown level name makes Level.parse throw IllegalArgumentException, so the whole
        // read fails.
        config.setLogLevel(Level.parse(object.optString("logLevel", Level.WARNING.name())));
        config.setMaxLogFileAge(object.optInt("maxLogFileAge", 90));
        return config;
    }
}
