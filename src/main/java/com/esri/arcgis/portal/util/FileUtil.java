/*
 * Static helpers over java.nio.file for copying, writing, reading, renaming and deleting files and
 * directories given as path strings. copyDir walks the source tree and passes every non-directory
 * to copyFile, so both follow the same rule: with overwrite false, an existing target is left
 * untouched. copyFile and writeStringToFile create missing parent directories before writing.
 * renameTo reports failure by throwing, and deleteDir reports it through its returned flag.
 */
package com.esri.arcgis.portal.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FileUtil {

    /**
     * Copies a file, making the parent directories of the target. An existing target is kept unless overwrite.
     */
    public static void copyFile(String src, String dst, boolean overwrite) throws IOException {
        Path target = Paths.get(dst);
        // With overwrite false, an existing target ends the call silently, so a repeated copyDir
        // only fills in files that are still missing.
        if (!overwrite && Files.exists(target)) {
            return;
        }
        // A bare name such as "a.txt" has a null parent, so no directory is made and the file
        // lands in the working directory.
        if (target.getParent() != null) {
            Files.createDirectories(target.getParent());
        }
        // REPLACE_EXISTING is passed because reaching this point means either overwrite is true or
        // the target did not exist when it was checked.
        Files.copy(Paths.get(src), target, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Copies the contents of a directory into another one, which is made when missing.
     */
    public static void copyDir(String src, String dst, boolean overwrite) throws IOException {
        Path source = Paths.get(src);
        Path target = Paths.get(dst);
        List<Path> paths;
        // The walk is collected and closed before any copying, so its directory handles are
        // released. The source root comes first and maps to the target root itself.
        try (Stream<Path> walk = Files.walk(source)) {
            paths = walk.collect(Collectors.toList());
        }
        for (Path path : paths) {
            // Relativizing and then going through a string lets the path resolve against the
            // target's file system. For source /a, file /a/b/c.txt and target /x, this gives
            // /x/b/c.txt.
            Path to = target.resolve(source.relativize(path).toString());
            if (Files.isDirectory(path)) {
                Files.createDirectories(to);
            } else {
                copyFile(path.toString(), to.toString(), overwrite);
            }
        }
    }

    public static boolean canWrite(String path) {
        return Files.isWritable(Paths.get(path));
    }

    public static String readFileAsString(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    /**
     * Writes the text to a file, making its parent directories. An existing file is replaced only if overwrite.
     */
    public static void writeStringToFile(String path, String content, boolean overwrite) throws IOException {
        Path target = Paths.get(path);
        if (target.getParent() != null) {
            Files.createDirectories(target.getParent());
        }
        // Without options, Files.write creates or truncates the file. With CREATE_NEW, an existing
        // file makes it throw FileAlreadyExistsException instead of returning quietly as copyFile
        // does.
        if (overwrite) {
            Files.write(target, content.getBytes(StandardCharsets.UTF_8));
        } else {
            Files.write(target, content.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE_NEW);
        }
    }

    public static void renameTo(String from, String to) throws IOException {
        // File.renameTo signals failure only through its boolean, which is turned into an
        // IOException here.
        if (!new File(from).renameTo(new File(to))) {
            throw new IOException("Unable to rename " + from + " to " + to);
        }
    }

    /**
     * Deletes a directory and everything in it.
     *
     * @return whether the directory is gone
     */
    public static boolean deleteDir(String path) {
        File dir = new File(path);
        delete(dir);
        return !dir.exists();
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        // listFiles is null for a plain file or an unreadable directory. A symbolic link to a
        // directory is not followed, so only the link itself is removed.
        if (children != null && !Files.isSymbolicLink(file.toPath())) {
            for (File child : children) {
                delete(child);
            }
        }
        // The result of delete is ignored; deleteDir checks afterwards whether the directory still
        // exists.
        file.delete();
    }

    public static boolean isSameDir(File first, File second) throws IOException {
        // Canonical forms resolve ".", ".." and symbolic links, so two differently written paths
        // to one directory compare equal. This touches the file system and can throw IOException.
        return first.getCanonicalFile().equals(second.getCanonicalFile());
    }
}
