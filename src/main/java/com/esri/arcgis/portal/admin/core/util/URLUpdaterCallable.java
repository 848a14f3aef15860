package com.esri.arcgis.portal.admin.core.util;

import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.portal.util.FileUtil;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Rewrites the urls of content files. Each file is made from its tokenized copy, which is the file as first seen,
 * with every pattern replaced by its value, so that the urls can be changed again later.
 */
public class URLUpdaterCallable implements Callable<Void> {

    /**
     * Paths of the files to rewrite. Each must have an entry in mappings; a missing entry makes
     * new File(null) throw and ends the whole run.
     */
    private final List<String> paths;
    private final Map<String, String> mappings;
    private final Map<String, String> patterns;
    private final Logger logger;

    /**
     * @param paths the files to rewrite
     * @param mappings the tokenized copy of each file
     * @param patterns the text to replace and its replacement
     */
    public URLUpdaterCallable(List<String> paths, Map<String, String> mappings, Map<String, String> patterns,
            Logger logger) {
        this.paths = paths;
        this.mappings = mappings;
        this.patterns = patterns;
        this.logger = logger;
    }

    @Override
    public Void call() throws Exception {
        // Each file is rebuilt from its tokenized copy, never from its current text, so running
        // again with new patterns gives the same result as a first run.
        for (String path : paths) {
            String tokenized = mappings.get(path);
            if (!new File(tokenized).exists()) {
                if (!new File(path).exists()) {
                    logger.debug("No file to update at " + path);
                    continue;
                }
                // The copy is made only when none exists yet, so it always holds the file as first
                // seen. A path with neither file is skipped.
                FileUtil.copyFile(path, tokenized, false);
            }
            String text = FileUtil.readFileAsString(tokenized);
            for (Map.Entry<String, String> pattern : patterns.entrySet()) {
                // Replacements run in the map's iteration order, so a value that contains a later
                // key is replaced again.
                text = text.replace(pattern.getKey(), pattern.getValue());
            }
            // Only the live file is written; the tokenized copy stays untouched for the next run.
            FileUtil.writeStringToFile(path, text, true);
        }
        return null;
    }
}
