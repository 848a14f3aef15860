/*
 * User roles, each bound to a lower-case name that toString returns. fromString matches that name
 * or the constant name, ignoring case, so "Account_Admin" gives ACCOUNT_ADMIN. Unknown or null
 * input throws IllegalArgumentException.
 */
package com.esri.gw.data;

public enum GWUserRole {
    ACCOUNT_USER("account_user"),
    ACCOUNT_PUBLISHER("account_publisher"),
    ACCOUNT_ADMIN("account_admin");

    private final String value;

    GWUserRole(String value) {
        this.value = value;
    }

    public static GWUserRole fromString(String value) {
        for (GWUserRole role : values()) {
            if (role.value.equalsIgnoreCase(value) || role.name().equalsIgnoreCase(value)) {
                return role;
            }
        }
        throw new IllegalArgumentException("Unknown user role: " + value);
    }

    @Override
    public String toString() {
        return value;
    }
}
