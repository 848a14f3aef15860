package com.esri.gw;

import com.esri.arcgis.portal.admin.rest.util.RequestUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * A sharing request: the response format asked for with "f" (html when absent,
 * null when it names no known format).
 */
public class GWRequest {

    private final GWFormat format;

    public GWRequest(HttpServletRequest req) {
        String f = RequestUtil.getParameterIgnoreCase("f", req);
        // An absent f means html. A present value stays null unless it matches some GWFormat name,
        // ignoring case.
        GWFormat found = f == null ? GWFormat.html : null;
        for (GWFormat value : GWFormat.values()) {
            if (value.name().equalsIgnoreCase(f)) {
                found = value;
            }
        }
        this.format = found;
    }

    public GWFormat getFormat() {
        return format;
    }
}
