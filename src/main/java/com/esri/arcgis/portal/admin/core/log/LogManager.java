package com.esri.arcgis.portal.admin.core.log;

import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.query.LogQueryRequest;
import com.esri.arcgis.portal.admin.core.store.ConfigStore;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.commons.web.rest.HttpException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Queries, configures and cleans the logs of this machine.
 */
public class LogManager {

    /**
     * Puts the log settings kept in the config store, if any, in force.
     */
    public LogManager() {
        ConfigStore store = ConfigStoreFactory.getConfigStore();
        // With no config store, or no log config stored in it, the loggers keep their current
        // settings.
        LogConfig config = store == null ? null : store.getLogConfig();
        if (config != null)
            Logger.configure(config);
    }

    /**
     * The messages the request asks for, newest first, at most pageSize of them.
     */
    public JSONObject queryLocal(LogQueryRequest request) throws IOException {
        // Checked before any file is read, so a bad request costs no I/O.
        if (request.getPageSize() < 1)
            throw badRequest("pageSize must be at least 1.");
        File[] files = Logger.getLogFiles();
        // Sorting the files fixes the order of reading. Among messages with the same time, that
        // order is what the stable sort below keeps.
        Arrays.sort(files);
        List<JSONObject> messages = new ArrayList<>();
        for (File file : files) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                JSONObject message;
                try {
                    message = new JSONObject(line);
                } catch (JSONException e) {
                    continue; // a line cut short by a crash
                }
                // A line that parses but lacks time, type, code or source throws a JSONException
                // out of the whole query instead of being skipped.
                if (request.matches(message.getLong("time"), Level.parse(message.getString("type")),
                        message.getString("code"), message.getString("source")))
                    messages.add(message);
            }
        }
        // a stable sort keeps the order of writing among messages of the same millisecond
        messages.sort(Comparator.comparingLong(m -> m.getLong("time")));
        // Reversing the ascending sort gives newest first. Among equal times, the last one read
        // now comes first.
        Collections.reverse(messages);
        // For example, 250 matches and pageSize 100 give the newest 100, with hasMore true.
        List<JSONObject> page = messages.subList(0, Math.min(request.getPageSize(), messages.size()));
        JSONObject result = new JSONObject();
        result.put("hasMore", messages.size() > page.size());
        // startTime is the newest time on the page and endTime the oldest. Both are left out when
        // nothing matches.
        if (!page.isEmpty()) {
            result.put("startTime", page.get(0).getLong("time"));
            result.put("endTime", page.get(page.size() - 1).getLong("time"));
        }
        result.put("logMessages", new JSONArray(page));
        return result;
    }

    /**
     * Keeps the settings in the config store and puts them in force for all loggers.
     */
    public void updateLogConfigurationLocal(LogConfig config) {
        // All checks run before anything is stored, so a rejected config changes nothing.
        if (config.getMaxLogFileAge() < 1)
            throw badRequest("maxLogFileAge must be at least 1 day.");
        // A null log directory skips this check. The mkdirs result is not used because it is false
        // for a directory that already exists; isDirectory decides instead.
        if (config.getLogDir() != null) {
            File dir = new File(config.getLogDir());
            dir.mkdirs();
            if (!dir.isDirectory() || !dir.canWrite())
                throw badRequest("The log directory " + dir + " cannot be created or written to.");
        }
        // Stored before it is put in force, so a later LogManager applies the same settings.
        ConfigStoreFactory.getConfigStore().putLogConfig(config);
        Logger.configure(config);
    }

    private static HttpException badRequest(String message) {
        return new HttpException(400, message, null, null);
    }

    /**
     * Removes the log files of the current log directory.
     */
    public void cleanAllLogsLocal() throws IOException {
        for (File file : Logger.getLogFiles()) {
            // A file already gone counts as removed. The first file that still exists stops the
            // loop, and the files after it stay.
            if (!file.delete() && file.exists())
                throw new IOException("Unable to delete the log file " + file + ".");
        }
    }
}
