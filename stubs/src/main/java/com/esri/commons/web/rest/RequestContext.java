/*
 * Stand-in for the web REST framework's per-request context: the format, the JSONP callback and the page model,
 * read from the query string or the form body.
 */
package com.esri.commons.web.rest;

import javax.ws.rs.core.Form;
import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.server.ContainerRequest;

public class RequestContext {

    private Format format;
    private final String callbackFunctionName;
    private final JspObject jspObject = new JspObject();

    public RequestContext(ContainerRequest request) {
        format = Format.fromString(parameter(request, "f"));
        callbackFunctionName = parameter(request, "callback");
    }

    // A parameter of the query string or, failing that, of a form body, which stays readable for the resource
    private static String parameter(ContainerRequest request, String name) {
        String value = request.getUriInfo().getQueryParameters().getFirst(name);
        if (value == null && MediaType.APPLICATION_FORM_URLENCODED_TYPE.isCompatible(request.getMediaType())) {
            request.bufferEntity();
            value = request.readEntity(Form.class).asMap().getFirst(name);
        }
        return value;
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
