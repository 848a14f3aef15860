package com.esri.arcgis.discovery.logging;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.util.PathLocator;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.util.concurrent.TimeUnit;

/**
 * Writes log messages, one JSON object a line, to a file a day in the current log directory.
 * The settings (directory, lowest level written, days a file is kept) are shared by all loggers.
 */
public class Logger {

    public static final String FILE_PREFIX = "portal-";
    public static final String FILE_SUFFIX = ".log";

    private static LogConfig config = new LogConfig();

    private final String source;

    public Logger(String source) {
        this.source = source;
    }

    public void log(Level level, LogCode code, String... params) {
        // The level check comes first, so filtered messages cost no formatting.
        if (!level.isAtLeast(getLogLevel()))
            return;
        JSONObject line = new JSONObject();
        line.put("time", System.currentTimeMillis());
        line.put("type", level.name());
        line.put("code", code.name());
        line.put("source", source);
        // The cast spreads the parameters as varargs instead of passing the array as one
        // parameter.
        line.put("message", LogCode.withParams(code, (Object[]) params).message());
        line.put("user", UserContext.getUserName());
        write(line.toString());
    }

    public void debug(String message) {
        log(Level.DEBUG, CommonLogCode.NO_CODE, message);
    }

    public void debug(Exception e) {
        // Checked here as well, so that the stack trace is built only when it will be written.
        if (!Level.DEBUG.isAtLeast(getLogLevel()))
            return;
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        log(Level.DEBUG, CommonLogCode.NO_CODE, trace.toString());
    }

    /**
     * Puts new settings in force for all loggers and removes the files older than their maximum age.
     */
    public static synchronized void configure(LogConfig newConfig) {
        // Old files are pruned right away under the new maximum age.
        config = newConfig;
        deleteOldFiles();
    }

    public static synchronized String getLogDir() {
        return config.getLogDir() != null ? config.getLogDir() : PathLocator.getDefaultLogHomeDir();
    }

    public static synchronized Level getLogLevel() {
        return config.getLogLevel();
    }

    /**
     * The log files of the current log directory.
     */
    public static synchronized File[] getLogFiles() {
        File[] files = new File(getLogDir()).listFiles(
                (dir, name) -> name.startsWith(FILE_PREFIX) && name.endsWith(FILE_SUFFIX));
        // listFiles gives null when the directory is missing or unreadable; an empty array is
        // returned instead.
        return files == null ? new File[0] : files;
    }

    // A message that cannot be written goes to the standard error instead: logging never fails the caller.
    private static synchronized void write(String line) {
        try {
            File dir = new File(getLogDir());
            // One file for each local date, named "portal-" + yyyy-mm-dd + ".log".
            File file = new File(dir, FILE_PREFIX + LocalDate.now() + FILE_SUFFIX);
            // Pruning runs only when the day's file is first created, at most about once a day.
            if (!file.exists()) {
                dir.mkdirs();
                deleteOldFiles();
            }
            Files.write(file.toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException | RuntimeException e) {
            System.err.println("Unable to write to the log: " + e + ": " + line);
        }
    }

    /**
     * Reads config without locking; it is called only from configure and write, which hold the
     * class lock. With 90 days, files last modified more than 90 days ago are deleted.
     */
    private static void deleteOldFiles() {
        long oldest = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(config.getMaxLogFileAge());
        for (File file : getLogFiles()) {
            if (file.lastModified() < oldest)
                file.delete();
        }
    }
}
