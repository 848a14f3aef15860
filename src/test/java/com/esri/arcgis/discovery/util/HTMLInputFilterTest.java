/*
 * Checks that HTMLInputFilter leaves JSON and URLs intact while it removes markup and script.
 */
package com.esri.arcgis.discovery.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class HTMLInputFilterTest {
    private final HTMLInputFilter filter = new HTMLInputFilter(false);

    @Test
    void keepsJsonAndUrls() {
        String json = "{\"a\":\"b\",\"url\":\"https://h:7443/arcgis?x=1&y=2\"}";
        assertEquals(json, filter.filter(json));
    }

    @Test
    void stripsMarkupAndScript() {
        assertEquals("hi there", filter.filter("<b>hi</b><script>alert('x')</script> there"));
        // Removing the inner b tags must not leave a working script tag behind, so everything
        // after hi is dropped.
        assertEquals("hi", filter.filter("hi<<b>script>alert('x')<</b>/script>"));
    }
}
