package com.esri.arcgis.discovery.persistence.objectstore.file;

import com.esri.arcgis.discovery.persistence.objectstore.IObjectStore;

/**
 * An object store kept in a directory of the file system.
 */
public class FileObjectStore implements IObjectStore {

    /**
     * Protected so that subclasses can resolve their paths under it.
     */
    protected String basedir;

    public FileObjectStore(String basedir) {
        this.basedir = basedir;
    }
}
