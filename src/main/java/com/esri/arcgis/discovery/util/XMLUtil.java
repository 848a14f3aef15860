/*
 * Parses an XML string into a DOM document with a namespace-aware parser, building a new factory
 * on each call.
 */
package com.esri.arcgis.discovery.util;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class XMLUtil {

    /**
     *  Parses an XML string into a DOM document.
     */
    public static Document openXMLDocument(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // With this set, elements keep their namespace URIs, which namespace-based DOM lookups
        // rely on.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }
}
