/*
 * Response formats that a sharing request can name with its f parameter.
 */
package com.esri.gw;

public enum GWFormat {
    html, json, pjson
}
