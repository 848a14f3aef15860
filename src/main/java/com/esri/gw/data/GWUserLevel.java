/*
 * User levels, each bound to a number string that toString returns. fromString accepts that string
 * exactly or the constant name in any case, so "2" and "level_2" both give LEVEL_2. Unknown or
 * null input throws.
 */
package com.esri.gw.data;

public enum GWUserLevel {
    LEVEL_1("1"),
    LEVEL_2("2");

    private final String value;

    GWUserLevel(String value) {
        this.value = value;
    }

    public static GWUserLevel fromString(String value) {
        for (GWUserLevel level : values()) {
            if (level.value.equals(value) || level.name().equalsIgnoreCase(value)) {
                return level;
            }
        }
        throw new IllegalArgumentException("Unknown user level: " + value);
    }

    @Override
    public String toString() {
        return value;
    }
}
