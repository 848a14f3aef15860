/*
 * Stand-in for the web REST framework's page model: the object a resource answers with and its breadcrumbs.
 */
package com.esri.commons.web.rest;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class JspObject {

    private Object object;
    private final HashMap<String, String> breadcrumbs = new LinkedHashMap<String, String>();

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public HashMap<String, String> getBreadcrumbs() {
        return breadcrumbs;
    }
}
