package com.esri.arcgis.portal.util;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

import java.io.File;

/**
 * A properties file whose values are kept whole: a comma in a value (a path, a url) does not split it into a list.
 */
public class EnhancedProperties extends PropertiesConfiguration {

    /**
     * Properties not yet bound to a file; setFile names the file they are saved to.
     */
    public EnhancedProperties() {
        // Must be set before load, because values are split as they are read.
        setDelimiterParsingDisabled(true);
    }

    /**
     * The properties of the given file, empty when the file does not exist yet.
     */
    public EnhancedProperties(String path) throws ConfigurationException {
        this();
        File file = new File(path);
        setFile(file);
        // A missing file is not an error. The properties start empty, and a save writes to the
        // file set above.
        if (file.exists()) {
            load();
        }
    }
}
