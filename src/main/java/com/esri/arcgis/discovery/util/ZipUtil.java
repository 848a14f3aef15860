/*
 * Extracts a zip archive entry by entry into a target directory. Each entry's resolved path is
 * checked against the canonical target before anything is written for it.
 */
package com.esri.arcgis.discovery.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil {

    /**
     * Extracts a zip archive into a directory. Entries that would land outside the directory are refused.
     */
    public static void unzip(String zipPath, String targetDir) throws IOException {
        // The canonical form resolves links and "..", so the startsWith check below compares like
        // with like.
        Path target = new File(targetDir).getCanonicalFile().toPath();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(new File(zipPath).toPath()))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // normalize folds ".." segments: with target /data, entry "../etc/x" becomes
                // /etc/x and fails startsWith. Extraction then stops, and entries already written
                // stay.
                Path path = target.resolve(entry.getName()).normalize();
                if (!path.startsWith(target)) {
                    throw new IOException("The zip entry " + entry.getName() + " is outside of " + targetDir);
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(path);
                } else {
                    // Parents are made here because an entry for the directory may come later or
                    // not at all.
                    Files.createDirectories(path.getParent());
                    Files.copy(in, path, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
