/*
 * Reads an input stream to its end, as raw bytes or as UTF-8 text; the stream is not closed here,
 * so the caller closes it.
 */
package com.esri.arcgis.discovery.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads streams to their end.
 */
public class StreamUtil {

    public static byte[] readBytesFromStream(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    public static String readStringFromStream(InputStream in) throws IOException {
        return new String(readBytesFromStream(in), StandardCharsets.UTF_8);
    }
}
