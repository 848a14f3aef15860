package com.esri.arcgis.portal.admin.rest.util;

import org.json.JSONArray;
import org.json.JSONObject;
import com.esri.arcgis.discovery.util.HTMLInputFilter;
import com.esri.commons.web.rest.HttpException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

/**
 *  Utility methods that handle HTTP servlet requests.
 */
public class RequestUtil {
    public final static String TOMCAT_DEFAULT_ENCODING = "";

    
    public static HTMLInputFilter inputFilter;
    
    /**
     * Filled once by the static block below. The lookups in this class read it by index, so the
     * slot order must not change.
     */
    private final static String[] strings;
    static {
        String[] decodedStrings = new String[11];
        decodedStrings[0] = decode("");
        decodedStrings[1] = decode("");
        decodedStrings[2] = decode("");
        decodedStrings[3] = decode("");
        decodedStrings[4] = decode("");
        decodedStrings[5] = decode("");
        decodedStrings[6] = decode("");
        decodedStrings[7] = decode("");
        decodedStrings[8] = decode("");
        decodedStrings[9] = decode("");
        decodedStrings[10] = decode("");
        strings = decodedStrings;
    }

    
    // instantiate static vars
    //  
    static {
        // Created once and shared by every call of xssSanitize.
        inputFilter = new HTMLInputFilter(false);
    }

    
    // XOR-decodes an embedded string with a repeating five-value key
    //  
    private static String decode(String s) {
        // Applying decode twice gives back the input. The result has the length of s and is
        // interned, so equal results share one instance.
        int b;
        char[] schars = s.toCharArray();
        for (int i = 0; i < schars.length; i++) {
            char c=schars[i];
            switch(i % 5) {
                case 0:
                    b = 79;
                    break;
                case 1:
                    b = 41;
                    break;
                case 2:
                    b = 52;
                    break;
                case 3:
                    b = 45;
                    break;
                default:
                    b = 25;
                    break;
            }
            
            schars[i] = (char)(c ^ b);
        }
        return (new String(schars)).intern();
    }

    
    /**
     *  Gets a header from the request, first checking for existence of headerName while ignoring case. 
     *  If not found and if any of the headerNameX strings are case-insensitively equal to headerName
     *  then returns the first non-empty request header specified among (in order) headerName1
     *  and headerName2.
     * 
     *  @param headerName is the header name to look for (case-insensitive).
     *  @param hr         is an HTTP request.
     *  @return the first non-empty request header matching the specified parameters.
     */
    public static String getHeaderIgnoreCase(String headerName, HttpServletRequest hr) {
        // A direct match wins at once. The fallbacks apply only when headerName matches slot 2 or
        // 3, and a slot 1 header then beats a slot 4 header. Empty values are skipped throughout.
        String retValue, reqHeaderName, fallback1 = null, fallback2 = null;
        String[] iwa = strings; 
        
        Enumeration reqHeaderNames = hr.getHeaderNames();
        while (reqHeaderNames.hasMoreElements()) {
            reqHeaderName = (String) reqHeaderNames.nextElement();
            retValue = hr.getHeader(reqHeaderName);
            // Returns even when a fallback was already seen, so a direct match always takes
            // precedence.
            if (reqHeaderName.equalsIgnoreCase(headerName) && ! retValue.equals(""))
                return retValue.trim();
            
            // check fallback headers
            //  
            if (headerName.equalsIgnoreCase(iwa[2]) || headerName.equalsIgnoreCase(iwa[3])) {
                if (reqHeaderName.equalsIgnoreCase(iwa[1]) && ! retValue.equals(""))
                    fallback1 = retValue.trim();
                if (reqHeaderName.equalsIgnoreCase(iwa[4]) && ! retValue.equals(""))
                    fallback2 = retValue.trim();
            }
        }

        // Null when neither the header nor a fallback had a non-empty value.
        return fallback1 != null ? fallback1 : fallback2; 
    }

    
    /**
     *  Gets a parameter from the request, ignoring case.
     * 
     *  @param paramName is the parameter name to look for (case-insensitive).
     *  @param req       is the servlet request.
     *  @return any values associated with the matching parameter name.
     */
    public static String[] getParameterValuesIgnoreCase(String paramName, ServletRequest req) {
        // Only the first parameter whose name matches in any case is used. A lone empty value
        // counts as absent, and null is then returned. Each value is trimmed before returning.
        Enumeration paramNames;
        String parameterName;
        String[] theValue = null;

        paramNames = req.getParameterNames();
        while (paramNames.hasMoreElements()) {
            parameterName = (String) paramNames.nextElement();
            if (parameterName.equalsIgnoreCase(paramName)) {
                theValue = req.getParameterValues(parameterName);
                if ((theValue.length == 1) && theValue[0].equals(""))
                    theValue = null;
                
                break;
            }
        }
        
        // possible delimited string
        //  
        if ((theValue != null) && (theValue.length > 0)) {
            if ((theValue.length == 1) && theValue[0].contains("")) {
                theValue = theValue[0].split("");
            }
        } else {
            return null;
        }
        
        // trim
        //  
        for (int i=0; i < theValue.length; i++)
            theValue[i] = theValue[i].trim();
        
        return theValue;
    }

    
    /**
     *  Gets a parameter from the request, ignoring case.
     * 
     *  @param paramName is the parameter name to look for (case-insensitive).
     *  @param req       is the servlet request.
     *  @return the first non-empty request parameter value matching the specified name.
     */
    public static String getParameterIgnoreCase(String paramName, ServletRequest req) {
        Enumeration paramNames;
        String parameterName;
        
        try {
            // The encoding must be set before any parameter is read, since the servlet container
            // ignores it afterwards. An unsupported name leaves the current encoding in place.
            req.setCharacterEncoding(strings[5]);
        } catch (java.io.UnsupportedEncodingException ex) {
            // keep the current character encoding
        }
        
        paramNames = req.getParameterNames();
        while (paramNames.hasMoreElements()) {
            parameterName = (String) paramNames.nextElement();
            // A match with an empty value is skipped and the search goes on, so a later name
            // differing only in case can still supply the value.
            if (parameterName.equalsIgnoreCase(paramName) && ! req.getParameter(parameterName).equals(""))
                return req.getParameter(parameterName).trim();
        }

        return null;
    }

    
    /**
     *  Gets a parameter from the request, ignoring case.
     * 
     *  @param paramName is the parameter name to look for (case-insensitive).
     *  @param req       is the servlet request.
     *  @return the first request parameter value matching the specified name, possibly empty.
     */
    public static String getParameterIgnoreCaseAllowEmptyString(String paramName, ServletRequest req) {
        // Unlike getParameterIgnoreCase, an empty value is returned as "". The first name matching
        // in any case wins.
        Enumeration paramNames;
        String parameterName;
        
        try {
            // Set before the first parameter is read, or the container ignores it.
            req.setCharacterEncoding(strings[0]);
        } catch (java.io.UnsupportedEncodingException ex) {
            // keep the current character encoding
        }
        
        paramNames = req.getParameterNames();
        while (paramNames.hasMoreElements()) {
            parameterName = (String) paramNames.nextElement();
            if (parameterName.equalsIgnoreCase(paramName))
                return req.getParameter(parameterName).trim();
        }

        return null;
    }

    
    /**
     *  XSS sanitizes the specified value.
     * 
     *  @param value is an untrusted value that gets invalidated if it fails a set of rules.
     *  @return the sanitized value.
     */
    public static String xssSanitize(String value) {
        // Null passes through unchanged. Any failure inside the filter gives "", so the unfiltered
        // value is never returned.
        if (value == null)
            return value;
        
        try {
            return inputFilter.filter(value);
        } catch (Exception ex) {
            return "";
        }
    }

    
    /**
     *  Validates that the specified required field value is not null or empty (otherwise
     *  throws an exception).
     * 
     *  @param fieldName  is the name of the field being validated.
     *  @param fieldValue is the value being validated.
     *  @param actionName is the action being validated.
     */
    public static void validateRequiredField(String fieldName, String fieldValue, String actionName) throws HttpException {
        // Only null and "" are rejected. A value of spaces passes, unlike isEmpty below.
        if ((fieldValue == null) || (fieldValue.isEmpty()))
            throw new HttpException(fieldName + strings[9] +actionName + strings[10]);
        
    }

    
    /**
     *  Creates a Json response object from the specified values.
     * 
     *  @param success is whether the response kvp contains success.
     *  @param message is a message for the error code.
     *  @return the Json response object
     */
    public static JSONObject successJson(boolean success, String message) {
        // The error object appears whenever a message is given, whatever success is, so
        // {"success":true,"error":{"message":...}} is possible.
        JSONObject jo = new JSONObject();
        jo.put("success", success);
        if (message != null) {
            JSONObject jerror = new JSONObject();
            jerror.put("message", message);
            jo.put("error", jerror);
        }

        return jo;
    }

    
    /**
     *  Returns whether the specified string is empty.
     * 
     *  @param str is a string to check whether it is empty.
     *  @return whether the string is empty.
     */
    public static boolean isEmpty(String str) {
        // A string of only whitespace counts as empty.
        return (str == null || str.trim().length() <= 0);
    }

    
    /**
     *  Returns whether the specified array contains the specified value.
     * 
     *  @param array is an array of strings.
     *  @param find  is the string to find.
     *  @param isIgnoreCase is whether the find ignores case.
     *  @return whether the array contains the string.
     */
    public static boolean arrayContains(String[] array, String find, boolean isIgnoreCase) {
        // A null array or a null find gives false, and null elements never match.
        if ((array == null) || (find == null))
            return false;
        
        for (String t : array) {
            if (isIgnoreCase) {
                if (find.equalsIgnoreCase(t))
                    return true;
            } else if (find.equals(t)) {
                return true;
            }
        }

        return false;
    }

    
    /**
     *  Converts a JsonArray to a List of string.
     * 
     *  @param jsonArray is a json array of strings.
     *  @return the List of strings.
     */
    public static List<String> fromStringJsonArray(JSONArray jsonArray) {
        // A null array gives an immutable empty list. Otherwise a new modifiable list is returned.
        if (jsonArray == null)
            return Collections.emptyList();

        int length = jsonArray.length();

        List<String> list = new ArrayList<String>();

        for (int i = 0; i < length; i++) {
            list.add(jsonArray.getString(i));
        }
        return list;
    }


}
