/*
 * Stand-in for the web REST framework's base resource, on Jersey: it reads the request's format and callback,
 * and writes a resource's object as JSON (f=json, pjson) or as a plain HTML page (f=html, the default)
 * with the breadcrumbs and the object's JSON. An exception becomes the error JSON with its message and code.
 */
package com.esri.commons.web.rest.resources;

import com.esri.commons.web.rest.Format;
import com.esri.commons.web.rest.HttpException;
import com.esri.commons.web.rest.JsonConverterException;
import com.esri.commons.web.rest.JspObject;
import com.esri.commons.web.rest.RequestContext;

import java.net.URI;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.server.ContainerRequest;
import org.glassfish.jersey.uri.UriComponent;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns a resource's page model into a response: JSON from the object's string form, or for f=html
 * a bare page of breadcrumb links over the escaped JSON. A Throwable object becomes a status,
 * messages and code error body, taking the code and details of an HttpException and 500 otherwise.
 * Every response, errors included, is built with status 200.
 */
public abstract class RootResource {

    protected HttpServletRequest httpServletRequest;
    protected RequestContext baseContext;

    @Context
    public void setHttpServletRequest(HttpServletRequest request) {
        httpServletRequest = request;
    }

    @Context
    public void setContainerRequest(ContainerRequest request) {
        baseContext = new RequestContext(request);
    }

    protected String generateJsonString(JspObject bean) throws JsonConverterException {
        Object o = bean.getObject();
        if (o instanceof Throwable) {
            return errorJson((Throwable) o).toString();
        }
        return String.valueOf(o);
    }

    public Response.ResponseBuilder buildResponse(EntityTag tag, URI location, JspObject bean) {
        Response.ResponseBuilder builder;
        try {
            if (baseContext.getFormat() == Format.HTML) {
                baseContext.setFormat(Format.PJSON);
                String json = generateJsonString(bean);
                baseContext.setFormat(Format.HTML);
                builder = Response.ok(htmlPage(bean, json), "text/html;charset=UTF-8");
            } else {
                String type = baseContext.getCallbackFunctionName() == null ? "application/json" : "application/javascript";
                builder = Response.ok(generateJsonString(bean), type + ";charset=UTF-8");
            }
        } catch (JsonConverterException e) {
            bean.setObject(e);
            return buildErrorResponse(bean);
        }
        return tag == null ? builder : builder.tag(tag);
    }

    public Response.ResponseBuilder buildErrorResponse(JspObject bean) {
        Object o = bean.getObject();
        JSONObject error = o instanceof Throwable ? errorJson((Throwable) o) : errorJson(new Exception(String.valueOf(o)));
        if (baseContext.getFormat() == Format.HTML) {
            return Response.ok(htmlPage(bean, error.toString(4)), "text/html;charset=UTF-8");
        }
        return Response.ok(error.toString(), "application/json;charset=UTF-8");
    }

    private static JSONObject errorJson(Throwable t) {
        JSONArray messages = new JSONArray().put(t.getMessage() == null ? t.toString() : t.getMessage());
        int code = 500;
        if (t instanceof HttpException) {
            code = ((HttpException) t).getErrorCode();
            for (String detail : ((HttpException) t).getDetails()) {
                messages.put(detail);
            }
        }
        return new JSONObject().put("status", "error").put("messages", messages).put("code", code);
    }

    private String htmlPage(JspObject bean, String json) {
        StringBuilder page = new StringBuilder("<!DOCTYPE html><html><head><title>Portal Administration</title></head><body><p>");
        URI base = URI.create(encodePath(httpServletRequest.getRequestURL().toString()));
        for (Map.Entry<String, String> crumb : bean.getBreadcrumbs().entrySet()) {
            page.append("<a href=\"").append(escape(base.resolve(encodePath(crumb.getKey())).toString())).append("\">")
                .append(escape(crumb.getValue().isEmpty() ? crumb.getKey() : crumb.getValue())).append("</a> &gt; ");
        }
        return page.append("</p><pre>").append(escape(json)).append("</pre></body></html>").toString();
    }

    // the request URL and the breadcrumbs hold decoded paths, which may have characters a URI can't
    private static String encodePath(String path) {
        return UriComponent.contextualEncode(path, UriComponent.Type.PATH);
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
