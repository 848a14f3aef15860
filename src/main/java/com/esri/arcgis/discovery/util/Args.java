/*
 * Argument checks that reject a null argument with an IllegalArgumentException.
 */
package com.esri.arcgis.discovery.util;

/**
 * Argument checks.
 */
public class Args {

    public static void checkForNull(Object value) {
        if (value == null)
            throw new IllegalArgumentException("The argument must not be null.");
    }
}
