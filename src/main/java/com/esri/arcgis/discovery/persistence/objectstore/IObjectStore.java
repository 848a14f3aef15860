package com.esri.arcgis.discovery.persistence.objectstore;

/**
 * A store that keeps its objects under a base location.
 */
public interface IObjectStore {
}
