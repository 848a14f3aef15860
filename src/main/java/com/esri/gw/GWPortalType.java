/*
 * Kinds of portal deployment; only an on-premises kind is defined.
 */
package com.esri.gw;

public enum GWPortalType {
    ONPREMISES
}
