package com.esri.arcgis.portal.admin.rest.util;

import com.esri.arcgis.portal.util.Cryptographer;

import java.io.UnsupportedEncodingException;

/**
 *  Key utility.
 */
public class KeyUtil {
    public final static Cryptographer crytographer = new Cryptographer();

    private final static String[] strings;
    static {
        String[] decodedStrings = new String[3];
        decodedStrings[0] = decode("");
        decodedStrings[1] = decode("");
        decodedStrings[2] = decode("");
        strings = decodedStrings;
    }

    
    // XOR-decodes an embedded string with a repeating five-value key
    //  
    private static String decode(String s) {
        int b;
        char[] schars = s.toCharArray();
        for (int i = 0; i < schars.length; i++) {
            char c=schars[i];
            switch(i % 5) {
                case 0:
                    b = 117;
                    break;
                case 1:
                    b = 62;
                    break;
                case 2:
                    b = 107;
                    break;
                case 3:
                    b = 10;
                    break;
                default:
                    b = 66;
                    break;
            }
            
            schars[i] = (char)(c ^ b);
        }
        return (new String(schars)).intern();
    }

    
    /**
     *  Decrypts the specified key.
     * 
     *  @param encryptedKey is an encrypted key.
     *  @return the decrypted key.
     */
    public static String decryptKey(String encryptedKey) {
        try {
            if ((encryptedKey != null) && ! encryptedKey.isEmpty()) {
                encryptedKey = encryptedKey.trim();

                // remove prefix
                //  
                if (encryptedKey.startsWith(strings[2]))
                    encryptedKey = encryptedKey.replace(strings[1], "");

                // decrypt key
                //  
                return crytographer.decrypt(encryptedKey);
            }
        } catch (Exception ex) {
            // fall through and return the key as it is
        }

        return encryptedKey;
    }

    
    /**
     *  Encrypts the specified key.
     * 
     *  @param key            is a plain key.
     *  @param addCryptPrefix is whether to add the prefix to the encrypted key.
     *  @return the encrypted key.
     */
    public static String encryptKey(String key, boolean addCryptPrefix) {
        try {
            key = crytographer.encrypt(key);

            if (addCryptPrefix)
                return strings[0] +key; // add prefix

            return key;
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException (ex);
        }
    }

}
