package com.esri.arcgis.portal.admin.core.util;

import com.esri.arcgis.portal.admin.AdminLogCode;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.store.content.ContentStore;
import com.esri.arcgis.portal.admin.core.store.content.FileSystemContentStore;
import com.esri.arcgis.portal.util.FileUtil;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

/**
 * File and configuration helpers for checking, copying and creating portal content and settings.
 */
public class ConfigUtil {

    /**
     * Sets a property of the product configuration to the given directory and saves the configuration.
     *
     * @param in the product configuration as it is now
     * @param configPath where the product configuration is saved
     * @param property the name of the property
     * @param parentDir the directory the property is set to
     */
    public static void updateProductConfiguration(InputStream in, String configPath, String property,
            String parentDir) throws Exception {
        PropertiesConfiguration config = new PropertiesConfiguration();
        // List delimiter parsing is turned off, so a path holding commas is kept as one value
        // instead of being split into a list.
        config.setDelimiterParsingDisabled(true);
        // Loaded before the property is set, so the other properties in the stream are saved
        // unchanged.
        config.load(in);
        config.setProperty(property, parentDir);
        // Saved to configPath, which need not be where the stream came from.
        config.save(new File(configPath));
    }

    /**
     * Copies each source directory into its target directory.
     */
    public static void copyDirs(Map<String, String> srcToDst, boolean overwrite) throws Exception {
        // Copies in map order and stops at the first failure. Directories already copied stay
        // copied.
        for (Map.Entry<String, String> entry : srcToDst.entrySet()) {
            copyDir(entry.getKey(), entry.getValue(), overwrite);
        }
    }

    public static void copyDir(String src, String dst, boolean overwrite) throws Exception {
        // Checked first, so a missing source gives its own error instead of a copy failure.
        if (!new File(src).isDirectory()) {
            throw new PortalException("The directory " + src + " does not exist.");
        }
        FileUtil.copyDir(src, dst, overwrite);
    }

    /**
     * Makes sure a directory holds portal content, that is an items directory.
     */
    public static void validateContentDir(String dir) {
        // Existence is checked before the items directory, so each case gets its own log code.
        if (!new File(dir).isDirectory()) {
            throw new PortalException(AdminLogCode.SHARED_CONTENT_FOLDER_NOT_EXISTS);
        }
        if (!new File(dir, "items").isDirectory()) {
            throw new PortalException(AdminLogCode.SHARED_CONTENT_FOLDER_HAS_NO_ITEMS_FOLDER);
        }
    }

    /**
     * Makes sure a directory exists and can be written.
     *
     * @param name what the directory is for, used in the error
     */
    public static void validateDir(String name, String dir) {
        if (!new File(dir).isDirectory()) {
            throw new PortalException("The " + name + " directory " + dir + " does not exist.");
        }
        // Writability is checked only once the directory is known to exist.
        if (!FileUtil.canWrite(dir)) {
            throw new PortalException("The " + name + " directory " + dir + " cannot be written.");
        }
    }

    /**
     * The content store configuration kept in a backup, as the config store keeps it (contentstore.json).
     */
    public static String getContentStoreJson(String backupPath) throws Exception {
        return FileUtil.readFileAsString(backupPath + File.separator + "contentstore.json");
    }

    /**
     * Creates the content store that a content store configuration describes, after checking its directory.
     *
     * @param name what the store is for, used in the error
     * @param json the configuration, whose connectionString is the content directory
     */
    public static ContentStore validateAndCreateStore(String name, String json) throws Exception {
        // An absent connectionString is treated like an empty one.
        String dir = new JSONObject(json).optString("connectionString", "");
        if (dir.isEmpty()) {
            throw new PortalException("The " + name + " content store has no connectionString.");
        }
        FileSystemContentStore store = new FileSystemContentStore(dir);
        // The store is returned only when its shared content passes validation.
        store.validateSharedContent();
        return store;
    }
}
