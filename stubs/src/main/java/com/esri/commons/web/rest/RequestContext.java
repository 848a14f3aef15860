/*
 * Stand-in for the web REST framework's per-request context: the format, the JSONP callback and the page model.
 */
package com.esri.commons.web.rest;

import javax.servlet.http.HttpServletRequest;

public class RequestContext {

    private Format format;
    private final String callbackFunctionName;
    private final JspObject jspObject = new JspObject();

    public RequestContext(HttpServletRequest request) {
        format = Format.fromString(request.getParameter("f"));
        callbackFunctionName = request.getParameter("callback");
    }

    public Format getFormat() {
        return format;
    }

    public void setFormat(Format format) {
        this.format = format;
    }

    public String getCallbackFunctionName() {
        return callbackFunctionName;
    }

    public JspObject getJspObject() {
        return jspObject;
    }
}
