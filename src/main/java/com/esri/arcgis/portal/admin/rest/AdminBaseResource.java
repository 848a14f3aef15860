/*
 * Abstract base for admin REST resources that turns a JspObject's payload into a JSON response
 * string and offers shared checks for request values. generateJsonString prints JSONSerializable
 * and JSONObject payloads with 4-space indents for PJSON and TJSON and compactly for JSON. It
 * hands HttpException payloads to RootResource and replaces null or other payloads with an error
 * object. When the request names a callback that passes CALLBACK_NAME_PATTERN, the result is
 * wrapped as a call to that callback. Error texts come from the strings table, which is filled
 * during class initialisation.
 */
package com.esri.arcgis.portal.admin.rest;

import org.json.JSONException;
import org.json.JSONObject;
import com.esri.arcgis.discovery.json.JSONSerializable;
import com.esri.arcgis.portal.admin.rest.util.AdminMacros;
import com.esri.arcgis.portal.admin.rest.util.RequestUtil;
import com.esri.commons.web.data.util.WebUtil;
import com.esri.commons.web.rest.Format;
import com.esri.commons.web.rest.HttpException;
import com.esri.commons.web.rest.JsonConverterException;
import com.esri.commons.web.rest.JspObject;
import com.esri.commons.web.rest.resources.RootResource;

import java.util.regex.Pattern;

/**
 * This class overrides the JSON generation of {@link RootResource} and provides common helpers for admin resources.
 */
public abstract class AdminBaseResource extends RootResource{

  public AdminBaseResource() {
  }

  public static int count;
  /**
   * String.matches needs the whole value to match, so "abc123" passes, "abc-1" fails, and "" fails
   * because of the +.
   */
  public static final String ALPHANUMERIC_REGEX_PATTERN = "[a-zA-Z0-9]+";

  /**
   * Accepts a dotted name with optional numeric indexes, such as "cb" or "app.handlers[0]", and
   * rejects anything with spaces or parentheses.
   */
  private static final Pattern CALLBACK_NAME_PATTERN =
      Pattern.compile("[A-Za-z_$][\\w$]*(?:\\.[A-Za-z_$][\\w$]*|\\[\\d+\\])*");

  @Override
  protected String generateJsonString(JspObject bean) throws JsonConverterException{
    String response = null;
    String callback = null;

    try {

      callback = baseContext.getCallbackFunctionName();
      Object o = bean.getObject();
      if (null == o) {
        // A missing payload becomes an error object, which falls into the JSONObject branch below
        // and so follows the requested format.
        o = AdminMacros.createJSONErrorObject(new String[]{strings[1]});
      }
      Format format = baseContext.getFormat();

      if (o instanceof JSONSerializable) {
        JSONSerializable jo = (JSONSerializable) o;
        switch (format) {
          case PJSON:
          case TJSON:
            response = jo.toJSON().toString(4);
            break;

          case JSON:
            response = jo.toJSON().toString();
            break;
        }
      } else if (o instanceof JSONObject) {
        JSONObject jo = (JSONObject) o;
        switch (format) {
          case PJSON:
          case TJSON:
            response = jo.toString(4);
            break;

          case JSON:
            response = jo.toString();
            break;
        }
      }else if(o instanceof HttpException){
        // Returns at once, so HttpException output is never wrapped in the callback here.
        return super.generateJsonString(bean);
      }
      else {

        // Unsupported payload types get an error object that is always compact, whatever format
        // was asked for.
        response = AdminMacros.createJSONErrorObject(new String[]{strings[0]}).toString();


      }
      // If the callback is blank or fails the pattern, plain JSON is returned with no wrapper.
      if (!WebUtil.isBlank(callback) && CALLBACK_NAME_PATTERN.matcher(callback).matches()) {
        response = callback + "(" + response + ");";
      }

    }
    catch (JSONException jex) {
      // Rewraps the JSONException and keeps it as the cause.
      throw new JsonConverterException(jex.getMessage(), jex);
    }

    return response;
  }


  public abstract void buildResourceBreadcrumbs();

  /**
   * Asserts that the paramValue is not null AND matches the expected pattern.
   * @param paramValue
   * @param paramName
   */
  public void assertAlphaNumericStrings(String paramValue, String paramName) {
    // Checking null first keeps matches from being called on a null value.
    if (paramValue == null)
      throw new HttpException(strings[3] + paramName + strings[6]);
    if (!paramValue.matches(ALPHANUMERIC_REGEX_PATTERN))
      throw new HttpException(strings[5] + paramName + strings[4]);

  }

  public static String sanitize(final String v) {
    return RequestUtil.xssSanitize(v);
  }

  /**
   * generateJsonString reads indexes 0 and 1, and assertAlphaNumericStrings reads 3 to 6.
   */
  private static final String[] strings;
  static {
    String[] values = new String[8];
    int vi = 0;
    values[vi++] = decrypt("");
    values[vi++] = decrypt("");
    values[vi++] = decrypt("");
    values[vi++] = decrypt("");
    values[vi++] = decrypt("");
    values[vi++] = decrypt("");
    values[vi++] = decrypt("");
    values[vi++] = decrypt("");
    strings = values;
  }
  // XOR-decodes a string with a repeating five-value key
  private static String decrypt(String data) {
    // toCharArray copies the input, and each char is XORed with the key for its position mod 5;
    // position 7 gives 7 % 5 = 2 and key 0x75. XORing twice with the same key gives the char back.
    char[] ca = data.toCharArray();
    for (int i = 0,n=ca.length; i < n; i++) {
      switch(i%5){
        case 0:
          ca[i]^=0x47;
          break;
        case 1:
          ca[i]^=0x7;
          break;
        case 2:
          ca[i]^=0x75;
          break;
        case 3:
          ca[i]^=0x22;
          break;
        default:
          ca[i]^=0x53;
      }

    }
    return new String(ca).intern();
  }
}
