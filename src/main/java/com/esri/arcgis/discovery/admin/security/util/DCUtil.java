/*
 * Loads a native library and reads domain controller details through it, then builds an LDAP URL
 * for that controller over JNDI. initialize must run before any of the native methods, because
 * they have no implementation until System.load has bound the library. getDCInfo calls the four
 * native getters and passes the returned address to getDCLdapURL. getDCLdapURL reads the
 * defaultNamingContext attribute and appends it to the URL. The home-directory helpers supply the
 * base paths for the library. Every lookup key used here comes from the strings table, which the
 * static block fills at class load.
 */
package com.esri.arcgis.discovery.admin.security.util;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.portal.util.StringUtil;

import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;

public class DCUtil 
{
    
    /**
     * Filled only by the static block, which the JVM runs before any static method here executes,
     * so every strings[n] lookup sees decoded values.
     */
    private static final String[] strings;
    public static final String DEFAULT_NAMING_CONTEXT = "";
    public static final String SERVER = "";
    public static final String PORTAL = "";
    public static final String AGSSERVER = "";
    public static final String AGSPORTAL = "";
    
    /**
     * Passing null takes the same library path as the strings[22] type: the server home directory.
     */
    public static void initialize()
    {
        initialize(null);
    }
    
    public static void initialize(String inType)
    {
        try {

            String dllFileName = null;
            // The system property is lower-cased before the contains test, so the match below
            // ignores case in the property value.
            String envNode = StringUtil.normalize(System.getProperty(strings[20]), StringUtil.NormalizationType.LOWER);
            
            // When the property does not contain strings[26], nothing is loaded and the method
            // returns quietly, so later native calls will fail.
            if (envNode.contains(strings[26])){
				
				if (inType != null){
					// The type is matched ignoring case. A non-null type that matches neither name
					// leaves dllFileName null, and System.load then fails into the catch below.
					if (inType.equalsIgnoreCase(strings[22])){
						dllFileName = getArcGISServerHomeDir() + strings[18] + File.separator + strings[16];
					}
					else if (inType.equalsIgnoreCase(strings[19])){
						dllFileName = getArcGISPortalHomeDir() + strings[21] + File.separator + strings[23] + File.separator + strings[24];
					}
				}
				else{
					dllFileName = getArcGISServerHomeDir() + strings[18] + File.separator + strings[16];
				}
				System.out.println(strings[25] + dllFileName);
				// System.load needs an absolute path to the library file. The home helpers end
				// their result with File.separator, so the concatenation above needs no extra
				// separator.
				System.load(dllFileName);
            }
        }
        catch (Throwable ex){
            String exMessage = ex.getMessage();
            // A failure is swallowed only when its message contains strings[17]. Any other
            // failure, including one with a null message, is wrapped in a RuntimeException with
            // the cause kept.
            if (exMessage == null || !exMessage.contains(strings[17])){
                throw new RuntimeException(AgsadminLogCode.DC_LIB_LOAD_ERROR.message(), ex);
            }            
        }
    }
    
    /**
     * All four native methods need the library loaded by initialize; before that, each call throws
     * UnsatisfiedLinkError.
     */
    public static native String getDCName();
    public static native String getDNAddress();
    public static native String getDCSiteName();
    public static native String getDCForestName();
    
    /**
     * The native getters run in a fixed order. A null address from the native side makes
     * getDCLdapURL throw, and its LDAP errors pass straight to the caller.
     */
    public static DCInfo getDCInfo() throws Exception{      
        
        DCInfo dcInfo = new DCInfo();
        
        dcInfo.name = getDCName();
        dcInfo.address = getDNAddress();
        dcInfo.address = dcInfo.address.replace("", "");
        dcInfo.siteName = getDCSiteName();
        dcInfo.forestName = getDCForestName();      
        // This can be null when the controller's search returns no entry.
        dcInfo.ldapURL = getDCLdapURL(dcInfo.address);
        
        return dcInfo;
    }
    
    public static String getDCLdapURL(final String dcAddress) throws Exception
    {        
        if (dcAddress == null){
            throw new NullPointerException(strings[13]);
        }               
        
        String ldap_url = "ldap://" + dcAddress;
        
        Hashtable<String, String> env = new Hashtable<String, String>();        
        env.put("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");      
        env.put ("java.naming.provider.url", ldap_url);
        // One more environment setting, with its key and value both taken from the strings table.
        env.put(strings[12], strings[7]);
        
        InitialLdapContext  context = new InitialLdapContext(env, null  /* no connection controls */);
        NamingEnumeration<SearchResult> ldapEnum = null;
        try {
            SearchControls searchControls = new SearchControls();  
            // OBJECT_SCOPE reads only the base entry itself, so at most one result is expected.
            searchControls.setSearchScope(SearchControls.OBJECT_SCOPE);
            
            ldapEnum = context.search(DEFAULT_NAMING_CONTEXT, "(objectClass=*)", searchControls);
            if(ldapEnum.hasMoreElements())
            {
                SearchResult searchResult = ldapEnum.next();
                Attributes attributes = searchResult.getAttributes();
                if(attributes == null) throw new Exception(AgsadminLogCode.DC_LOOKUP_FAILED.message());
                Attribute attribute = attributes.get("defaultNamingContext");
                if(attribute == null) throw new Exception(AgsadminLogCode.DC_ATTR_LOOKUP_FAIL.params(strings[10]).message());           
               
                // Only the first value of a multi-valued attribute is used.
                String namingContext = (String)attribute.get(0);    
                ldapEnum.close();
                
                return ldap_url + "/" + namingContext;
            }
                    
            // An empty search result gives null rather than an exception.
            return null;
        } finally {
            // Both the enumeration and the context are closed on every exit path, including the
            // exceptions thrown above.
            if (ldapEnum != null)
                ldapEnum.close();
            context.close();
        }
    }
    
    /**
     * Uses the system property first and falls back to the environment variable, whose name is
     * matched ignoring case. Returns null when neither is set.
     */
    public static String getArcGISPortalHomeDir() throws Exception {
    	String portalHome = null;
        if (System.getProperty("arcgis.portal.home") != null) {
        	portalHome = System.getProperty("arcgis.portal.home");
        }
        if (portalHome == null){
            Map<String, String> envMap;
            envMap = System.getenv();
            Iterator<String> keysIter = envMap.keySet().iterator();
            // the last matching key wins
            while (keysIter.hasNext()) {
                String key = keysIter.next();
                if (key.equalsIgnoreCase("ARCGIS_PORTAL_HOME")) {
                    portalHome = envMap.get(key);
                }
            }
        }
        // Ensures a trailing separator, so "/opt/p" becomes "/opt/p/" and callers can append a
        // file name directly.
        if (portalHome != null && !portalHome.endsWith(File.separator)){
        	portalHome += File.separator;
        }
        return portalHome;
    }
    
    /**
     * Same lookup order and trailing-separator rule as the portal lookup, using the server
     * property and variable.
     */
    public static String getArcGISServerHomeDir() throws Exception {
    	String serverHome = null;
        if (System.getProperty("arcgis.server.home") != null) {
            serverHome = System.getProperty("arcgis.server.home");
        }
        if (serverHome == null){
            Map<String, String> envMap;
            envMap = System.getenv();
            Iterator<String> keysIter = envMap.keySet().iterator();
            // the last matching key wins
            while (keysIter.hasNext()) {
                String key = keysIter.next();
                if (key.equalsIgnoreCase("ARCGIS_SERVER_HOME")) {
                    serverHome = envMap.get(key);
                }
            }
        }
        if (serverHome != null && !serverHome.endsWith(File.separator)){
        	serverHome += File.separator;
        }
        return serverHome;
    }
    
    /**
     * Prints the four native-derived fields after loading the library with the default type;
     * ldapURL is computed but not printed.
     */
    public static void main(String[] args) throws Exception 
    {      
        initialize();
        DCInfo dcInfo = getDCInfo();
        System.out.println(dcInfo.name);
        System.out.println(dcInfo.address);
        System.out.println(dcInfo.forestName);
        System.out.println(dcInfo.siteName);
    }
    
    static {

        // encoded string table, decoded once at class load
        String[] encodedStrings = new String[] {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", ""
        };
        // Each character is XORed with one of five keys chosen by its index modulo 5. Index 7, for
        // example, uses the case 2 key.
        String[] decryptedStrings = new String[encodedStrings.length];
        for (int i = 0; i < encodedStrings.length; i++) {
            char[] chars = encodedStrings[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int key;
                switch (j % 5) {
                    case 0:
                        key = 18;
                        break;
                    case 1:
                        key = 75;
                        break;
                    case 2:
                        key = 108;
                        break;
                    case 3:
                        key = 127;
                        break;
                    default:
                        key = 92;
                        break;
                }
                chars[j] = (char) (chars[j] ^ key);
            }
            // Interning lets equal decoded values share one instance.
            decryptedStrings[i] = new String(chars).intern();
        }
        strings = decryptedStrings;
}
}
