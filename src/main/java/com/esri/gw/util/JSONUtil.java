/*
 * Writes a JSON object as the UTF-8 response body and flushes it, which commits the response. The
 * request argument is not read.
 */
package com.esri.gw.util;

import org.json.JSONObject;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JSONUtil {

    public static void jsonObjectResponse(JSONObject json, HttpServletRequest req, HttpServletResponse res)
            throws IOException, ServletException {
        res.setContentType("application/json;charset=UTF-8");
        res.getWriter().write(json.toString());
        res.getWriter().flush();
    }
}
