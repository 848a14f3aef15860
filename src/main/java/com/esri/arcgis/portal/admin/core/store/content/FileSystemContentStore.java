/*
 * Keeps a portal's shared content and its configuration files in a directory tree rooted at the
 * inherited basedir, building on FileObjectStore. Setup methods fill that tree from a template
 * archive, a template folder or the site's own content, and then point the gateway configuration
 * at it. Accessors read and write properties and JSON files under the tree and return null when a
 * file is absent. Backup and restore go through preImportConfiguration, importContentStore and
 * exportContentStore, while updateItemUrls splits URL rewriting of listed files across a thread
 * pool. Many path segments and messages are read from the LITERALS table that the static
 * initializer builds.
 */
package com.esri.arcgis.portal.admin.core.store.content;

import com.esri.arcgis.discovery.CommonLogCode;
import org.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.persistence.objectstore.file.FileObjectStore;
import com.esri.arcgis.discovery.util.PathLocator;
import com.esri.arcgis.discovery.util.ZipUtil;
import com.esri.arcgis.portal.admin.AdminLogCode;
import com.esri.arcgis.portal.admin.AdminProperties;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.security.SiteConfig;
import com.esri.arcgis.portal.admin.core.site.backuprestore.BackupRestoreMode;
import com.esri.arcgis.portal.admin.core.site.backuprestore.ImportSiteException;
import com.esri.arcgis.portal.admin.core.util.ConfigUtil;
import com.esri.arcgis.portal.admin.core.util.URLUpdaterCallable;
import com.esri.arcgis.portal.util.EnhancedProperties;
import com.esri.arcgis.portal.util.FileUtil;
import com.esri.arcgis.portal.util.PathFinder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

public class FileSystemContentStore extends FileObjectStore implements ContentStore {

    /**
     * Each instance gets its own portal admin logger, built from the default log, etc and stats
     * directories. Several methods instead build a fresh logger with the same arguments at the
     * point where they log.
     */
    private Logger logger = LoggerFactory.getPortalAdminLogger(PathLocator.getDefaultLogHomeDir(),
            PathLocator.getEtcDir(false), PathLocator.getDefaultStatsDir());
    private static final String EXTRA_LITERAL;
    /**
     * Number of worker threads, and also the number of blocks that updateItemUrls splits its file
     * list into.
     */
    private int threadCount = 10;
    ExecutorService executor = Executors.newFixedThreadPool(threadCount);
    CompletionService<Void> completionService = new ExecutorCompletionService<Void>(executor);
    private static final String[] LITERALS;

    // The literals are kept encoded and decoded once when the class is loaded.
    static {
        EXTRA_LITERAL = decode("");
        // The table has 117 slots, indexes 0 to 116. Methods below read fixed indexes from it, so
        // the size must stay above the highest index used.
        String[] literals = new String[117];
        for (int i = 0; i < literals.length; i++) {
            literals[i] = decode("");
        }
        LITERALS = literals;
    }

    /**
     * XORs each character with keyAt of its position, so the same function maps text both ways.
     * Interning makes equal results share one String instance, and an empty input gives an empty
     * result.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ keyAt(i));
        }
        return new String(chars).intern();
    }

    /**
     * Key for a position, cycling through five values by index modulo 5. Positions 0, 5 and 10 use
     * the first value, and positions 4 and 9 use the default branch.
     */
    private static int keyAt(int index) {
        switch (index % 5) {
            case 0:
                return 108;
            case 1:
                return 51;
            case 2:
                return 5;
            case 3:
                return 33;
            default:
                return 61;
        }
    }

    /**
     * FileObjectStore stores basedir, and every path built in this class starts from it.
     */
    public FileSystemContentStore(String basedir) {
        super(basedir);
    }

    /**
     * Prepares the directory structure before initializing the portal site. An empty content folder is filled from
     * the template archive, otherwise the template folder is copied into it.
     *
     * @param overWrite whether to copy the template content even when the folder already has content
     */
    @Override
    public void configurePortalContent(boolean overWrite) {

        try {
            // The empty check comes first because every path below is prefixed with basedir. Its
            // PortalException is caught by the outer catch, so callers see
            // UNABLE_TO_UNZIP_PORTAL_CONTENT rather than DIR_PATH_EMPTY.
            if (basedir == null || basedir.isEmpty()) {
                throw new PortalException(AdminLogCode.DIR_PATH_EMPTY.params(LITERALS[28]).message());
            }

            // The content folder is a child of basedir named by a LITERALS entry, unlike the
            // no-argument overload, which uses basedir itself.
            File contentFolder = new File(basedir + File.separator + LITERALS[29]);
            boolean fileCopyRequired = false;

            // The three triggers are checked in this order, so overWrite only matters when the
            // folder already has entries.
            if (!contentFolder.exists()) {
                // No content folder exists i.e. we need to do file copy
                contentFolder.mkdir();
                fileCopyRequired = true;

            } else if (contentFolder.list().length == 0) {
                // content folder is empty, so we need to do the file copy
                fileCopyRequired = true;

            } else if (overWrite) {
                // User explicitly asked to overwrite the content
                fileCopyRequired = true;

            }

            if (fileCopyRequired) {
                // A folder that is still empty, whether just created or found empty, is filled by
                // unzipping. Only the overWrite case with existing entries reaches the template
                // folder copy. Example: on a fresh install the folder is missing, mkdir creates
                // it, it is empty, and the archive is unzipped.
                if (contentFolder.isDirectory() && contentFolder.list().length == 0) {
                    logger.log(Level.INFO, AdminLogCode.UNZIPPING_TEMPLATE_CONTENT);

                    String sourceZip = PathFinder.getTemplateDir()
                            + File.separator + "content.zip";
                    if (new File(sourceZip).exists()) {
                        // The archive is unpacked into the parent of basedir, not into
                        // contentFolder, so the paths inside the archive decide where files land.
                        // A missing archive is skipped without error and the folder stays empty.
                        ZipUtil.unzip(sourceZip, new File(basedir).getParent());
                    }
                } else {
                    logger.log(Level.INFO, AdminLogCode.COPYING_TEMPLATE_CONTENT);
                    // Copies template/content over the existing entries. The trailing true is
                    // passed through to FileUtil.copyDir.
                    FileUtil.copyDir(PathFinder.getTemplateDir() + File.separator + "content", contentFolder.getAbsolutePath(),
                            true);
                }
            }
        } catch (Exception ex) {
            // Every failure, including the empty-path check above, is reported with this one code,
            // and the cause is not attached.
            throw new PortalException(AdminLogCode.UNABLE_TO_UNZIP_PORTAL_CONTENT);
        }
    }

    /**
     * Prepares the directory structure while portal is already initialized. If the directory is empty, copy the
     * directory contents from the site's filestore drive.
     *
     */
    @Override
    public void configurePortalContent() {
        try {
            // An empty basedir fails before any filesystem access. This PortalException is outside
            // the inner try, so the outer Throwable handler rethrows it unchanged.
            if (basedir == null || basedir.isEmpty()) {
                throw new PortalException(AdminLogCode.DIR_PATH_EMPTY.params(LITERALS[109]).message());
            }
            // Here basedir itself is the content folder.
            File contentFolder = new File(basedir);
            // ensure the path exists if just creating the data store
            if (!contentFolder.exists()) {
                try {
                    // File.mkdir returns false instead of throwing when it fails. The folder then
                    // stays absent, isDirectory below is false, and the method returns without
                    // copying.
                    contentFolder.mkdir();
                } catch (Exception e) {
                    throw e;
                }
            } else { // Otherwise just check its accessible
                try {
                    // An existing folder must be writable. COPYING_DIRECTORY_INACCESSIBLE is
                    // raised outside the try that starts below, so it reaches the caller as is.
                    if (!FileUtil.canWrite(basedir)) {
                        throw new PortalException(AdminLogCode.COPYING_DIRECTORY_INACCESSIBLE);
                    }
                } catch (Exception e) {
                    throw e;
                }
            }

            try {
                if (contentFolder.isDirectory()) {
                    // Find the file store location
                    String configFile = PathFinder.getConfigDir() + File.separator + "portal-config.properties";
                    // The site's content is found through site.dir in portal-config.properties.
                    // updateProductConfiguration writes that key as the parent of basedir, so
                    // siteContentFolder becomes parent-of-basedir/content. That is basedir itself
                    // when basedir's last segment is content.
                    PropertiesConfiguration pc = new PropertiesConfiguration(configFile);
                    String siteDir = pc.getString("site.dir");
                    String siteContentFolderPath = siteDir + File.separator + "content";
                    File siteContentFolder = new File(siteContentFolderPath);

                    boolean fileCopyRequired = false;
                    // If site content exists, is non-empty and the target is empty, it is copied.
                    // If site content exists but the target already has entries, nothing happens.
                    // If site content is absent or empty, the template is unzipped next to
                    // contentFolder, whatever the target already holds.
                    if (siteContentFolder.exists() && siteContentFolder.list().length != 0) {
                        // The site already holds content, copy it when the target folder is empty
                        if (contentFolder.exists() && contentFolder.list().length == 0) {
                            fileCopyRequired = true;
                        }
                    } else {
                        // Otherwise unpack the template archive
                        logger.log(Level.INFO, AdminLogCode.UNZIPPING_TEMPLATE_CONTENT);
                        String sourceZip = PathFinder.getTemplateDir()
                                + File.separator + "content.zip";
                        try {
                            if (new File(sourceZip).exists()) {
                                // Unzips into contentFolder's parent, matching the overload above,
                                // which unzips into the parent of basedir.
                                ZipUtil.unzip(sourceZip, contentFolder.getParent());
                            }
                        } catch (Exception e) {
                            throw e;
                        }
                    }

                    if (fileCopyRequired) {
                        logger.log(Level.INFO, AdminLogCode.COPYING_TEMPLATE_CONTENT);
                        // Copies the site's content folder into the still-empty target folder.
                        FileUtil.copyDir(siteContentFolderPath, contentFolder.getAbsolutePath(),
                                true);
                    }

                }
            } catch (Exception ex) {
                // Failures in this block, including reading the properties file or unzipping, are
                // reported only as UNABLE_TO_UNZIP_PORTAL_CONTENT.
                throw new PortalException(AdminLogCode.UNABLE_TO_UNZIP_PORTAL_CONTENT);
            }
        } catch (Throwable t) {
            // rethrowUnchecked lets checked exceptions from the earlier checks leave this method
            // without wrapping, even though it declares none.
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Prepares the content folder first, then points gateway configuration at it. It sets keys in
     * gwconfig.properties, with content.dir set to basedir, and makes literal text replacements in
     * the portal XML file and in gwconfig-sharing.xml. Any failure is logged at SEVERE and
     * rethrown wrapped in PortalException. Files already saved by then keep their changes, because
     * each file is written before the next is read.
     */
    @Override
    public void configureSharingAPI() {

        try {
            // Prepare the content directory first.
            configurePortalContent();

            EnhancedProperties gwconfigProp = new EnhancedProperties(
                    PathFinder.getGwConfigPropertiesFilePath());

            File contentFolder = new File(basedir);

            // Set the values in gwconfig.properties
            gwconfigProp.setProperty(LITERALS[84], LITERALS[85]);
            // The absolute path is stored, so a relative basedir is resolved against the working
            // directory at this point.
            gwconfigProp.setProperty("content.dir", contentFolder.getAbsolutePath());
            gwconfigProp.setProperty(LITERALS[95], "");
            gwconfigProp.setProperty(LITERALS[86], "");
            gwconfigProp.setProperty(LITERALS[87], "");
            gwconfigProp.save();

            // Update the gwconfig portal xml file
            String portalConfigXMLFile = PathFinder.getGWConfigPortalXmlFilePath();
            String portalConfigAsString = FileUtil.readFileAsString(portalConfigXMLFile);
            // String.replace swaps every occurrence of the search text, not only the first. The
            // file is rewritten unchanged when the text is absent.
            portalConfigAsString = portalConfigAsString.replace(LITERALS[88], LITERALS[93]);
            FileUtil.writeStringToFile(portalConfigXMLFile, portalConfigAsString, true);

            // The path is the portal home, two LITERALS segments, then
            // framework/gwconfig/gwconfig-sharing.xml.
            String targetFilePath = PathFinder.getPortalHomeDir() + File.separator + LITERALS[94] + File.separator + LITERALS[92]
                    + File.separatorChar + "framework" + File.separatorChar + "gwconfig" + File.separatorChar + "gwconfig-sharing.xml";

            String targetFileContent = FileUtil.readFileAsString(targetFilePath);
            targetFileContent = targetFileContent.replace(LITERALS[82], LITERALS[83]);
            FileUtil.writeStringToFile(targetFilePath, targetFileContent, true);

        } catch (Exception ex) {
            logger.debug(ex);
            logger.log(Level.SEVERE, AdminLogCode.FAILED_TO_REGISTER_PORTAL_DIR.params(LITERALS[90], ex.getLocalizedMessage()));
            throw new PortalException(ex);

        }
    }

    /**
     * Copies the current portal-config.properties to basedir/LITERALS[64]/LITERALS[66]/config.
     * Nothing happens when no config file exists, and errors are wrapped in PortalException.
     */
    @Override
    public void storeArchivedPortalConfig() {
        try{
            File configFile = new File(PathFinder.getConfigDir() + File.separator + "portal-config.properties");
            if (configFile.exists()){
                String storePath = basedir + File.separator + LITERALS[64] + File.separator + LITERALS[66];
                FileUtil.copyFile(configFile.getAbsolutePath(), storePath + File.separator + "config" + File.separator + "portal-config.properties", true);
            }

        }catch(Exception ex) {
            throw new PortalException(ex);
        }
    }

    /**
     * Removes portal-ha-config.properties and nodes.properties from basedir/config/LITERALS[24]. A
     * file that is absent is skipped.
     */
    @Override
    public void deleteHAConfigFiles() throws Exception {
        String path = basedir + File.separatorChar + "config" + 
        		File.separatorChar + LITERALS[24];
        
        String firstFilePath = path + File.separator + "portal-ha-config.properties";
        File firstFile = new File(firstFilePath);
        try {
        	if (firstFile.exists()) {
        		firstFile.delete();	
        	}
        } catch (Exception e) {
        	throw e;
        }
        
        String secondFilePath = path + File.separator + "nodes.properties";
        File secondFile = new File(secondFilePath);
        try {
        	if (secondFile.exists()) {
        		secondFile.delete();	
        	}
        } catch (Exception e) {
        	throw e;
        }
    }
    
    /**
     * Returns null both when the file is absent and when it fails to load, and logs load errors
     * only at debug. Only ConfigurationException is caught here, so other failures propagate.
     */
    @Override
    public EnhancedProperties getPortalConfigProperties() {
        try {
            String path = basedir + File.separatorChar + LITERALS[71] + File.separatorChar
                    + LITERALS[70]
                    + File.separatorChar + "config" + File.separatorChar + "portal-config.properties";
            EnhancedProperties portalConfigProperties = null;
            if (new File(path).exists()) {
                portalConfigProperties = new EnhancedProperties(path);
            }
            return portalConfigProperties;
        } catch (ConfigurationException ex) {
            logger.debug(ex.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Saves the given portal config properties.
     *
     * @param properties the properties to save
     */
    @Override
    public void savePortalConfigProperties(EnhancedProperties properties) {
        // Saves to whatever file the properties object is bound to. Unlike saveNodesProperties,
        // there is no fallback path when it has none.
        try {
            properties.save();
        } catch (ConfigurationException ex) {
            logger.debug(ex.getLocalizedMessage());
            throw new PortalException(ex);
        }

    }

    /**
     * Same null-on-absent rule as getPortalConfigProperties, but here any exception is turned into
     * null.
     */
    @Override
    public EnhancedProperties getNodesProperties() {
        try {
            String path = basedir + File.separatorChar + LITERALS[33] + File.separatorChar
                    + LITERALS[35]
                    + File.separatorChar + "config" + File.separatorChar + "nodes.properties";
            EnhancedProperties nodesProperties = null;
            if (new File(path).exists()) {
                nodesProperties = new EnhancedProperties(path);
            }
            return nodesProperties;
        } catch (Exception ex) {
            logger.debug(ex.getLocalizedMessage());
            return null;
        }
    }

    @Override
    public void saveNodesProperties(EnhancedProperties properties) {
        try {
            // A properties object that already has a file is saved back there. Otherwise it is
            // bound to the default nodes.properties path under basedir, and it stays bound to that
            // file for later saves.
            if (properties.getFile() != null) {
                properties.save();
            } else {
                String path = basedir + File.separatorChar + LITERALS[115] + File.separatorChar
                        + LITERALS[114]
                        + File.separatorChar + "config" + File.separatorChar + "nodes.properties";
                properties.setFile(new File(path));
                properties.save();
            }
        } catch (ConfigurationException ex) {
            logger.debug(ex.getLocalizedMessage());
            throw new PortalException(ex);
        }
    }

    /**
     * Reads portal-properties.json. An absent file gives null, while read or parse failures
     * propagate to the caller.
     */
    @Override
    public JSONObject getPropertiesJson() throws Exception {
        String path = basedir + File.separatorChar + LITERALS[80] + File.separatorChar
                + LITERALS[81]
                + File.separatorChar + "config" + File.separatorChar + "portal-properties.json";
        JSONObject jsonObj = null;
        if (new File(path).exists()) {
            jsonObj = new JSONObject(FileUtil.readFileAsString(path));
        }
        return jsonObj;
    }

    /**
     * Points two geometry service URLs at sbaseURL: one in helper-services.json and one in an item
     * file whose path includes an AdminProperties value. Each file is rewritten only when its URL
     * is unset or already ends with the expected suffix, so a URL pointing elsewhere is left
     * alone. An absent file just skips that half.
     */
    @Override
    public void updateHelperServices(String sbaseURL) throws Exception {
        String servicesPath = basedir + File.separatorChar + LITERALS[38]
                + File.separatorChar + LITERALS[55]
                + File.separatorChar + "config" + File.separatorChar + "helper-services.json";

        if (new File(servicesPath).exists()) {
            JSONObject servicesJson = new JSONObject(FileUtil.readFileAsString(servicesPath));
            if (servicesJson.has("helperServices")) {
                try {
                    JSONObject servicesServerJson = servicesJson.getJSONObject("helperServices");
                    if (servicesServerJson != null && servicesServerJson.has("geometry")) {
                        JSONObject serverUrlJson = servicesServerJson.getJSONObject("geometry");
                        if (serverUrlJson != null) {
                            String urlSuffix = "/rest/services/Utilities/Geometry/GeometryServer";
                            // org.json's getString throws JSONException when the key is missing,
                            // and that exception reaches the caller.
                            String currentUrl = serverUrlJson.getString("url");
                            // Unset urls and urls ending with the suffix get the new base url
                            if (currentUrl == null || currentUrl.endsWith(urlSuffix)) {
                                // The new URL is LITERALS[51], then sbaseURL, then the suffix,
                                // with no separators added. A trailing slash on sbaseURL would
                                // therefore give a doubled slash before rest.
                                String newServerURL = LITERALS[51] + sbaseURL + urlSuffix;

                                serverUrlJson.put("url", newServerURL);
                                servicesServerJson.put("geometry", serverUrlJson);
                                servicesJson.put("helperServices", servicesServerJson);
                                // The nested objects are put back into their parents, then the
                                // whole document is serialized and written over the file.
                                FileUtil.writeStringToFile(servicesPath, servicesJson.toString(), true);
                            }

                        }
                    }
                } catch (Exception e) {
                    throw e;
                }
            }
        }

        // The item path is basedir, two LITERALS segments, the AdminProperties value for the
        // LITERALS[62] key, and then a LITERALS file name.
        String itemPath = basedir + File.separatorChar + LITERALS[57]
                + File.separatorChar + LITERALS[41]
                + File.separatorChar + AdminProperties.get(LITERALS[62])
                + File.separatorChar + LITERALS[54];

        if (new File(itemPath).exists()) {
            JSONObject itemJson = new JSONObject(FileUtil.readFileAsString(itemPath));
            // Same rewrite rule as the helper-services block, with its keys and suffix taken from
            // LITERALS.
            if (itemJson.has(LITERALS[59])) {
                try {
                    JSONObject itemServerJson = itemJson.getJSONObject(LITERALS[53]);
                    if (itemServerJson != null && itemServerJson.has(LITERALS[45])) {
                        JSONObject serverUrlJson = itemServerJson.getJSONObject(LITERALS[44]);
                        if (serverUrlJson != null) {
                            String urlSuffix = LITERALS[40];
                            String currentUrl = serverUrlJson.getString(LITERALS[60]);
                            // Unset urls and urls ending with the suffix get the new base url
                            if (currentUrl == null || currentUrl.endsWith(urlSuffix)) {
                                String newServerURL = LITERALS[58] + sbaseURL + urlSuffix;

                                serverUrlJson.put(LITERALS[37], newServerURL);
                                itemServerJson.put(LITERALS[46], serverUrlJson);
                                itemJson.put(LITERALS[52], itemServerJson);
                                FileUtil.writeStringToFile(itemPath, itemJson.toString(), true);
                            }

                        }
                    }

                } catch (Exception e) {
                    throw e;
                }
            }
        }
    }
    /**
     * Updates the item urls of the files listed in the template list file, using the given replacement patterns.
     *
     * @param patterns the replacement patterns passed to the url updaters
     */
    @Override
    public void updateItemUrls(String baseUrl, Map<String, String> patterns) throws Exception {
        // Maps each listed file's location under basedir to its tokenized copy in the
        // tokenized-files directory. Because this is a HashMap, duplicate lines collapse into one
        // entry.
        Map<String, String> mappings = new HashMap<String, String>();
        BufferedReader reader =
                new BufferedReader(new FileReader(PathFinder.getTemplateDir() + File.separator + "tokenized-files.txt"));

        String lineData;
        while ((lineData = reader.readLine()) != null) {
            // Lines use forward slashes, which are converted to the platform separator. Each line
            // is appended to basedir with no separator in between, so it needs its own leading
            // separator to form a child path.
            lineData = lineData.replace("/", File.separator);
            mappings.put(basedir + lineData, PathFinder.getTokenizedFilesDir(false) + File.separator + lineData);
        }
        // Read failures propagate before any thread pool is created.
        reader.close();

        int itemsPerThreads = 0;
        List<String> paths = null;
        // A fresh pool is created per call and shut down in finally, so separate calls don't share
        // workers.
        ExecutorService executor = Executors.newFixedThreadPool(threadCount);
        CompletionService<Void> completionService = new ExecutorCompletionService<Void>(executor);
        try {

            paths = new ArrayList<String>(mappings.keySet());
            int n = paths.size();
            // The block size is the ceiling of n / threadCount. With threadCount 10, n = 25 gives
            // division 2 and rem 5, so 3 items per block, while n = 20 gives 2.
            int division = n / threadCount;
            int rem = n % threadCount;
            int lastBlockItems = 0;
            try {
                if (rem > 0) {
                    lastBlockItems = division + 1;
                } else {
                    lastBlockItems = division;
                }
            } catch (Exception e) {
                throw e;
            }
            itemsPerThreads = lastBlockItems;


            int startIndex;
            int endIndex;
            int submitted = 0;
            // Split the paths into one block per thread
            for (int i = 0; i < threadCount; i++) {
                startIndex = i * itemsPerThreads;
                endIndex = (i + 1) * itemsPerThreads;

                if (startIndex >= paths.size()) {
                    break;
                }
                try {
                    // Clamps the end to the list size and makes the last block run to the end of
                    // the list.
                    if (endIndex > paths.size() || i + 1 == threadCount) {
                        endIndex = paths.size();
                    }
                } catch (Exception e) {
                    throw e;
                }
                // Each task gets a subList view of paths, so paths must stay unchanged while tasks
                // run. All tasks share the same mappings and patterns maps.
                URLUpdaterCallable callable = new URLUpdaterCallable(paths.subList(startIndex, endIndex), mappings,
                        patterns, logger);
                completionService.submit(callable);
                submitted++;
            }

            // Wait for the submitted tasks to finish
            for (int i = 0; i < submitted; i++) {
                // don't handle the result for now, since the Void return empty result.
                Future<Void> future = completionService.take();
                // future.get rethrows a task failure as ExecutionException, which ends the wait
                // loop. The catch below only logs it, so callers never see task failures.
                future.get();
            }

        } catch (Exception ex) {
            logger.debug(ex);
            logger.log(Level.WARNING, AdminLogCode.ERROR_AT_CHECK_UPDATE_URL, new String[]{ex.getLocalizedMessage()});

        } finally {
            // shutdown refuses new tasks but lets running ones finish, even after the wait loop
            // exits early.
            executor.shutdown();
        }
    }

    /**
     * Checks, in order, that basedir is non-empty, exists, is writable and contains an items
     * directory. It throws the PortalException of the first check that fails.
     */
    @Override
    public void validateSharedContent() throws Exception {
        try {
            if (basedir.isEmpty()) {
                throw new PortalException(AdminLogCode.SHARED_CONTENT_FOLDER_EMPTY);
            }
        } catch (Exception e) {
            throw e;
        }

        try {
            if (!new File(basedir).exists()) {
                throw new PortalException(AdminLogCode.SHARED_CONTENT_FOLDER_NOT_EXISTS);
            }
        } catch (Exception e) {
            throw e;
        }

        try {
            if (!FileUtil.canWrite(basedir)) {
                throw new PortalException(AdminLogCode.SHARED_CONTENT_FOLDER_HAS_NO_WRITE_ACCESS);
            }
        } catch (Exception e) {
            throw e;
        }

        String itemsDir = basedir + File.separator + "items";
        try {
            if (!new File(itemsDir).exists() || !new File(itemsDir).isDirectory()) {
                throw new PortalException(AdminLogCode.SHARED_CONTENT_FOLDER_HAS_NO_ITEMS_FOLDER);
            }
        } catch (Exception e) {
            throw e;
        }

    }

    /**
     * Updates the product configuration.
     */
    @Override
    public void updateProductConfiguration() throws Exception {

        InputStream fis = null;
        try {
            File configFile = new File(PathFinder.getConfigDir() + File.separatorChar
                    + "portal-config.properties");
            if (configFile.exists()) {
                fis = new FileInputStream(configFile);

                // site.dir becomes the canonical parent of basedir; for example,
                // /data/portal/content gives /data/portal. A basedir with no parent, such as a
                // bare relative name, fails with LITERALS[77] followed by basedir.
                File dataStoreDir = new File(basedir);
                File dataStoreParentDir = dataStoreDir.getParentFile();
                try {
                    if (dataStoreParentDir == null) {
                        throw new PortalException(LITERALS[77] + basedir);
                    }
                } catch (Exception e) {
                    throw e;
                }

                // Passes an open stream over the config file together with its canonical path. The
                // finally block closes the stream whether this call succeeds or fails, and close
                // errors are ignored.
                ConfigUtil.updateProductConfiguration(fis, configFile.getCanonicalPath(), "site.dir"
                        , dataStoreParentDir.getCanonicalPath());
            }
            return;


        } catch (Exception ex) {
            throw ex;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ex) {
                }
            }

        }
    }

    /**
     * The store is valid only when validateSharedContent passes and basedir is not an empty
     * directory. Problems are logged at SEVERE and reported through the return value rather than
     * thrown.
     */
    @Override
    public boolean validateContentStore() {
        boolean valid = true;
        File contentDir = new File(basedir);

        try {
            validateSharedContent();
        } catch (Exception e) {
            LoggerFactory.getPortalAdminLogger(PathLocator.getDefaultLogHomeDir(),
                    PathLocator.getEtcDir(false), PathLocator.getDefaultStatsDir()).log(Level.SEVERE, AdminLogCode.SITE_INITIALIZED_BUT_CONTENT_NOT_ACCESSIBLE);
            valid = false;
        }

        try {
            // An existing empty directory lists zero entries. A missing path is not a directory,
            // so this check adds nothing there, and validateSharedContent has already cleared
            // valid in that case.
            if (contentDir.isDirectory() && contentDir.list().length == 0) {
                valid = false;
            }
        } catch (Exception e) {
            throw e;
        }

        try {
            if (!valid) {
                LoggerFactory.getPortalAdminLogger(PathLocator.getDefaultLogHomeDir(),
                        PathLocator.getEtcDir(false), PathLocator.getDefaultStatsDir()).log(Level.SEVERE, AdminLogCode.SITE_INITIALIZED_BUT_CONTENT_NOT_ACCESSIBLE);
            }
        } catch (Exception e) {
            throw e;
        }

        return valid;
    }

    /**
     * Same binding rule as saveNodesProperties, with portal-ha-config.properties as the default
     * file.
     */
    @Override
    public void savePortalHAConfigProperties(EnhancedProperties properties) {
        try {
            if (properties.getFile() != null) {
                properties.save();
            } else {
                String path = basedir + File.separatorChar + LITERALS[104] + File.separatorChar
                        + LITERALS[106]
                        + File.separatorChar + "config" + File.separatorChar + "portal-ha-config.properties";
                properties.setFile(new File(path));
                properties.save();
            }
        } catch (ConfigurationException ex) {
            logger.debug(ex.getLocalizedMessage());
            throw new PortalException(ex);
        }
    }

    /**
     * Gives null when the file is absent or anything fails while loading.
     */
    @Override
    public EnhancedProperties getPortalHAConfigProperties() {
        try {
            String path = basedir + File.separatorChar + LITERALS[20] + File.separatorChar
                    + LITERALS[19]
                    + File.separatorChar + "config" + File.separatorChar + "portal-ha-config.properties";
            EnhancedProperties portalHAConfigProperties = null;
            if (new File(path).exists()) {
                portalHAConfigProperties = new EnhancedProperties(path);
            }
            return portalHAConfigProperties;
        } catch (Exception ex) {
            logger.debug(ex.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Returns the parsed sitekey.json from basedir, or null when it is absent or cannot be read or
     * parsed. Failures go only to a debug log.
     */
    @Override
    public JSONObject getSiteKeyJson() {
        JSONObject jsonObj = null;
        try {
            String path = this.basedir + File.separatorChar + "sitekey.json";
            if (!new File(path).exists()) {
                return jsonObj;
            } else {
                jsonObj = new JSONObject(FileUtil.readFileAsString(path));
                return jsonObj;
            }
        } catch (Exception e) {
            LoggerFactory.getPortalAdminLogger(PathLocator.getDefaultLogHomeDir(),
                    PathLocator.getEtcDir(false), PathLocator.getDefaultStatsDir()).debug(LITERALS[68] + e.getLocalizedMessage());
            return jsonObj;
        }
    }

    /**
     * Writes siteConfig's string form to sitekey.json directly under basedir, the file
     * getSiteKeyJson reads. Write failures are logged at debug and wrapped in PortalException.
     */
    @Override
    public void storeSiteKeyToContent(SiteConfig siteConfig) {
        try {
            FileUtil.writeStringToFile(this.basedir + File.separatorChar + "sitekey.json",
                    siteConfig.toString(), true);
        } catch (Exception e) {
            LoggerFactory.getPortalAdminLogger(PathLocator.getDefaultLogHomeDir(),
                    PathLocator.getEtcDir(false), PathLocator.getDefaultStatsDir()).debug(LITERALS[21] + e.getLocalizedMessage());
            throw new PortalException(e);
        }
    }

    /**
     * Maps source directories under basedir to targets under destContentDir: three fixed ones, one
     * optional one when it exists, and one per updated item id. It then copies them all and
     * validates the destination. Duplicate ids collapse in the map, and an empty list exports only
     * the fixed directories.
     */
    @Override
    public void exportContentStore(String destContentDir, String prefix, List<String> updatedItemIds)
            throws Exception {

        String sourcePath = this.basedir + File.separator + LITERALS[0] + File.separator + LITERALS[14];
        String targetPath = destContentDir + File.separator + LITERALS[3] + File.separator + LITERALS[4];
        Map<String, String> pathsMap = new HashMap<String, String>();
        pathsMap.put(sourcePath, targetPath);

        pathsMap.put(this.basedir + File.separator + LITERALS[10] + File.separator + LITERALS[7],
                destContentDir + File.separator + LITERALS[5] + File.separator + LITERALS[8]);
        pathsMap.put(this.basedir + File.separator + LITERALS[11] + File.separator + LITERALS[9],
                destContentDir + File.separator + LITERALS[6] + File.separator + LITERALS[15]);

        String optionalPath = this.basedir + File.separator + LITERALS[1] + File.separator + LITERALS[17];
        if (new File(optionalPath).exists()) {
            pathsMap.put(optionalPath,
                    destContentDir + File.separator + LITERALS[2] + File.separator + LITERALS[16]);
        }

        for (String itemId : updatedItemIds) {
            pathsMap.put(this.basedir + File.separator + "items" + File.separator + itemId,
                    destContentDir + File.separator + "items" + File.separator + itemId);
        }
        // Copies every entry in one call, in HashMap iteration order rather than insertion order.
        ConfigUtil.copyDirs(pathsMap, true);

        // Validate the exported content directory
        ConfigUtil.validateContentDir(destContentDir);
    }
    
    @Override
    public void preImportConfiguration(String backupPath, String objectStore, BackupRestoreMode mode) 
            throws ImportSiteException {
    	// Only FULL mode touches the filesystem. It renames basedir to basedir followed by the
    	// current time in milliseconds, so the original path is free for the import. A failed
    	// rename is only logged as a warning and the import goes on.
    	if (mode == BackupRestoreMode.FULL) {
            // Rename the existing shared directory before importing the target
            try {
                FileUtil.renameTo(basedir, basedir + System.currentTimeMillis());
            } catch (Exception e) {
                logger.log(Level.WARNING, AdminLogCode.RENAME_DIR_FAILED.params(basedir));
            }
        }
    }

    /**
     * Copies the imported content over basedir and validates it, then deletes items/temp under
     * basedir if it is present. A failed delete only produces a warning.
     */
    @Override
    public void importContentStore(String contentImportPath) {
        try {
            // Copy the source content directory to the target content directory
            try {
                logger.log(Level.INFO, CommonLogCode.NO_CODE, LITERALS[97]);
                try {
                    // Any failure of the first copy or validation triggers exactly one retry, and
                    // the first exception is discarded. Only a failure of the retry reaches the
                    // handler that raises IMPORT_CONTENT_FAILED.
                    ConfigUtil.copyDir(contentImportPath, this.basedir, true);
                    logger.log(Level.VERBOSE, CommonLogCode.NO_CODE, LITERALS[100]);
                    // Validate the source content directory
                    ConfigUtil.validateContentDir(this.basedir);
                } catch (Exception ex) {
                    // Retry the copy once
                    ConfigUtil.copyDir(contentImportPath, this.basedir, true);
                    // Validate the source content directory
                    ConfigUtil.validateContentDir(this.basedir);

                }
            } catch (Exception ex) {
                logger.debug(ex.getLocalizedMessage());
                logger.log(Level.SEVERE, AdminLogCode.IMPORT_CONTENT_FAILED);
                throw new PortalException(AdminLogCode.IMPORT_CONTENT_FAILED.message());
            }
            // This empty-basedir check runs after the copy, so it only guards the cleanup step.
            if (this.basedir == null || this.basedir.isEmpty()) {
                return;
            }
            String cleanupDir = this.basedir + File.separator + "items" + File.separator + "temp";
            try {
                if (!new File(cleanupDir).exists()) {
                    return;
                }
                logger.log(Level.VERBOSE, CommonLogCode.NO_CODE, LITERALS[102]);
                // FileUtil.deleteDir's boolean result decides between a warning and a verbose log.
                // The method returns normally either way.
                if (!FileUtil.deleteDir(cleanupDir)) {
                    logger.log(Level.WARNING, CommonLogCode.NO_CODE, LITERALS[96]);
                } else {
                    logger.log(Level.VERBOSE, CommonLogCode.NO_CODE, LITERALS[99]);
                }
            } catch (Exception e) {
                throw e;
            }
        } catch (Throwable t) {
            // Checked exceptions from the cleanup step leave unchanged through rethrowUnchecked.
            throw rethrowUnchecked(t);
        }
    }

    @Override
    public boolean isDirUpdateRequired(String backupPath) {

        // Builds a store from the content-store JSON found in the backup and compares its base
        // directory with this one. Any failure is logged and answered with true, including a
        // ClassCastException when that store is not a FileSystemContentStore. False therefore
        // means the same directory was confirmed.
        try {
            String storeJson = ConfigUtil.getContentStoreJson(backupPath);
            ContentStore exportStore = ConfigUtil.validateAndCreateStore(LITERALS[103], storeJson);
            try {
                if (!FileUtil.isSameDir(new File(this.basedir), new File(((FileSystemContentStore) exportStore).basedir))) {
                    return true;
                }
            } catch (Exception e) {
                throw e;
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, CommonLogCode.NO_CODE, ex.getLocalizedMessage());
            return true;
        }
        return false;
    }

    /**
     * Returns basedir/dbstaging, creating it when absent and validating it. An empty basedir or
     * any failure becomes a PortalException that carries only the message text.
     */
    @Override
    public String getDBStagingDir() throws Exception {
        try {
            if (this.basedir == null || this.basedir.isEmpty()) {
                throw new PortalException(AdminLogCode.DIR_PATH_EMPTY.params(LITERALS[74]).message());
            } else {
                String stagingDir = this.basedir + File.separator + "dbstaging";
                try {
                    if (!new File(stagingDir).exists()) {
                        // mkdir creates only the last path segment, and it returns false instead
                        // of throwing when it fails.
                        new File(stagingDir).mkdir();
                    }
                } catch (Exception e) {
                    throw e;
                }

                ConfigUtil.validateDir(LITERALS[75], stagingDir);
                return stagingDir;
            }
        } catch (Exception e) {
            throw new PortalException(e.getLocalizedMessage());
        }
    }
    
    /**
     * Reads a file relative to the LITERALS[107] folder under basedir. It returns null when the
     * canonical path falls outside that folder, when the file is absent, or when reading fails.
     */
    @Override
    public String getContent(String path) throws Exception {
        String contents = null;
        try {
            String contentRoot = this.basedir + File.separator + LITERALS[107];
            String fullpath =  contentRoot + File.separator + path;
            // Canonical paths resolve .. segments and symbolic links before the prefix check, so a
            // path like ../other/file lands outside contentRoot and yields null. Path.startsWith
            // compares whole name elements, so a sibling whose name merely begins with
            // contentRoot's name does not pass.
            if (!new File(fullpath).getCanonicalFile().toPath()
                    .startsWith(new File(contentRoot).getCanonicalFile().toPath()))
                return contents;
            if (!new File(fullpath).exists())
                return contents;
            contents = FileUtil.readFileAsString(fullpath);
            return contents;
        } catch (Exception e) {
            logger.log(Level.DEBUG, CommonLogCode.NO_CODE, e.getLocalizedMessage());
            return null;
        }
    }

    // Rethrows any throwable without the compiler requiring it to be declared.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the throwable is thrown unchanged, and callers
        // infer T as RuntimeException. The method never returns normally. Its return type only
        // lets callers write throw rethrowUnchecked(t) so the compiler sees the path end.
        throw (T) thrown;
    }
}
