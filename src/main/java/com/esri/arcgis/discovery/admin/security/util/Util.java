/*
 * Shared helpers for XML pretty-printing with an optional XSLT stylesheet, line-based regex
 * replacement inside a file, encrypting or decrypting one entry of a string map in place, and
 * splitting a multi-host JDBC URL into one URL per host. The methods share no state apart from the
 * strings table, which the static block decodes at class load and which supplies message and match
 * text. Each method is independent, so they can be called in any order.
 */
package com.esri.arcgis.discovery.admin.security.util;

import com.esri.arcgis.portal.util.Cryptographer;
import com.esri.arcgis.portal.util.FileUtil;
import com.esri.arcgis.discovery.util.XMLUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

public class Util {
	
	public static boolean flag;
	private static final String[] strings;
	
	/**
	 * A null input returns null. A null stylesheet gives an identity transform, which only
	 * re-serializes the parsed document.
	 */
	public static String transformXML(
			final String inXML,
			final String inStyleSheet) throws Exception {
		
		if (inXML == null)
			return null;
		
        Document xmlDoc = XMLUtil.openXMLDocument(inXML);
		
		TransformerFactory factory = TransformerFactory.newInstance();
		StringWriter out = new StringWriter();
		StreamResult result = new StreamResult(out);
		Transformer transformer;
		StreamSource styleSource = null;
		FileInputStream fileIn = null;
		
    	// A missing stylesheet file throws FileNotFoundException here, before any transformer is
    	// created.
    	if (inStyleSheet != null){
    		fileIn = new FileInputStream(inStyleSheet);
    		styleSource = new StreamSource(fileIn);
    	}
    	
    	try {
    		if (styleSource != null)
    			transformer = factory.newTransformer(styleSource);
    		else
    			transformer = factory.newTransformer();
    	} finally {
    		// newTransformer reads the whole stylesheet while building the transformer, so the
    		// stream can be closed before transform runs.
    		if (fileIn != null)
    			fileIn.close();
    	}
		
		transformer.setOutputProperty("indent","yes");
		// The indent-amount key is an Xalan output property; processors that do not know it ignore
		// it, leaving the indent width at their default.
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount","2");
		transformer.transform(new DOMSource(xmlDoc), result);
		
		return out.toString();			
	}
	
	/**
	 * Writes the result to filePath + ".tmp" and then copies it back over the original.
	 */
	public static void replaceTextInFile(String filePath, String inString, String toString) throws Exception {
		BufferedReader reader = null;
		BufferedWriter writer = null;
		try {
			reader = new BufferedReader(new FileReader(filePath));
			writer = new BufferedWriter(new FileWriter(filePath + ".tmp", false));
			Pattern pattern = Pattern.compile(inString);
			Matcher matcher;
			String line = null;
			while ((line = reader.readLine()) != null) {
				matcher = pattern.matcher(line);
				// find matches anywhere in the line, and the whole line, not just the matched
				// text, is replaced by toString.
				if (matcher.find()){
					writer.write(toString);
					// Every line is written with "\n", so a file with other line endings comes
					// back with "\n" throughout.
					writer.write("\n");
				}
				else{
					writer.write(line);
					writer.write("\n");
				}
			}
			reader.close();
			writer.close();
			// Setting both to null after closing keeps the finally block from closing them a
			// second time.
			reader = null;
			writer = null;
			FileUtil.copyFile(filePath + ".tmp", filePath, true);
		} catch (Exception e) {
			// The new exception carries only the prefix, the path and the original message; the
			// original cause and its stack trace are dropped.
			throw new Exception(strings[0] + filePath + " " + e.getMessage());
		} finally {
			if (reader != null) {
				reader.close();
				reader = null;
			}
			if (writer != null) {
				writer.close();
				writer = null;
			}
		}
	}

   /**
    * Does nothing for a null map or an absent key. Any exception from the cryptographer, including
    * a NullPointerException from a null cryptographer, is caught.
    */
   public static void encryptKey(Map<String, String> inMap, String keyName, Cryptographer cryptographer)
    {
        if (inMap == null) {
            return;
        }
        
        if(inMap.containsKey(keyName))
        {
            String text = inMap.get(keyName);

            try {
                inMap.put(keyName, cryptographer.encrypt(text));
            }
            catch(Exception ex){
                // value is left unchanged on failure
            }
        }
    }
  
    /**
     * Works the same way as encryptKey, but decrypts the value in place.
     */
    public static void decryptKey(Map<String, String> inMap, String keyName, Cryptographer cryptographer)
    {   
       if (inMap == null){
             return;
       }
        
       if(inMap.containsKey(keyName)){
          String text = inMap.get(keyName);
          try {
             inMap.put(keyName, cryptographer.decrypt(text));
          }
          catch(Exception ex){
             // value is left unchanged on failure
          }
       }
    }
    
    /**
     * A URL with no comma, or without strings[8], comes back as a one-element list.
     */
    public static List<String> splitJDBCUrlsIntoServers(String jdbcStr)
    {   
        List<String> urls = new ArrayList<String>();
        
        if(!jdbcStr.contains(",") || !jdbcStr.contains(strings[8])) {
            urls.add(jdbcStr);
            return urls;
        }
        
        int starterindex = jdbcStr.indexOf("//");
        String startStr = jdbcStr.substring(0, starterindex);
        // the host list ends at the port, else at the path, else at the end of the URL
        int endindex = jdbcStr.indexOf(":", starterindex + 3);
        if (endindex < 0)
            endindex = jdbcStr.indexOf("/", starterindex + 2);
        if (endindex < 0)
            endindex = jdbcStr.length();
        String mainStr = jdbcStr.substring(starterindex+2, endindex);
        String endStr = jdbcStr.substring(endindex);
        
        for(String server : mainStr.split(","))
        {
            urls.add(startStr + "//" + server.trim() + endStr);
        }
        return urls;
    }
  
    static
    {
        // encoded string table, decoded once at class load
        String[] encodedStrings = new String[] {
            "", "", "", "", "", "", "", "", "", ""
        };
        // This uses the same per-character XOR scheme as DCUtil, but with a different set of five
        // keys chosen by index modulo 5.
        String[] decryptedStrings = new String[encodedStrings.length];
        for (int i = 0; i < encodedStrings.length; i++) {
            char[] chars = encodedStrings[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int key;
                switch (j % 5) {
                    case 0:
                        key = 98;
                        break;
                    case 1:
                        key = 123;
                        break;
                    case 2:
                        key = 20;
                        break;
                    case 3:
                        key = 4;
                        break;
                    default:
                        key = 126;
                        break;
                }
                chars[j] = (char) (chars[j] ^ key);
            }
            decryptedStrings[i] = new String(chars).intern();
        }
        strings = decryptedStrings;
    }
}
