package com.esri.arcgis.discovery.logging;

/**
 * Log levels, from the most severe to the most detailed.
 */
public enum Level {
    /**
     * The numbers set the severity order used by isAtLeast. A higher number means more severe.
     */
    SEVERE(5), WARNING(4), INFO(3), VERBOSE(2), DEBUG(1);

    private final int order;

    Level(int order) {
        this.order = order;
    }

    /**
     * Whether a message of this level is at least as severe as the given level.
     */
    public boolean isAtLeast(Level other) {
        return order >= other.order;
    }

    /**
     * The level of the given name, in any case.
     */
    public static Level parse(String name) {
        // Matching trims the name and ignores case. A null or unknown name ends in
        // IllegalArgumentException.
        for (Level level : values()) {
            if (level.name().equalsIgnoreCase(name == null ? "" : name.trim()))
                return level;
        }
        throw new IllegalArgumentException("Invalid log level '" + name
                + "'. Use one of SEVERE, WARNING, INFO, VERBOSE or DEBUG.");
    }
}
