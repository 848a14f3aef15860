/*
 * Loads admin.properties from the class path once, when the class initializes, and serves its
 * values by name.
 */
package com.esri.arcgis.portal.admin;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The properties of the administration service, shipped with it in admin.properties.
 */
public class AdminProperties {

    private static final Properties PROPERTIES = load();

    private static Properties load() {
        Properties properties = new Properties();
        try (InputStream in = AdminProperties.class.getClassLoader().getResourceAsStream("admin.properties")) {
            // A missing resource or a failed read throws during static initialization, which
            // surfaces as ExceptionInInitializerError, and later uses of the class then fail.
            if (in == null) {
                throw new IllegalStateException("admin.properties is missing");
            }
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return properties;
    }

    /**
     * Returns null for a name the file does not define.
     */
    public static String get(String name) {
        return PROPERTIES.getProperty(name);
    }
}
