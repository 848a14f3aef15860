/*
 * Holds a database's name, version and admin account and serializes them to JSON under the keys
 * given by the public constants. All three fields start as null.
 */
package com.esri.arcgis.portal.admin.core.system;

import org.json.JSONObject;
import com.esri.arcgis.discovery.json.JSONSerializable;

public class DatabaseInfo implements JSONSerializable {
   public static final String NAME = "name";
   public static final String VERSION = "version";
   public static final String ADMIN_ACCOUNT = "adminAccount";
   private String name = null;
   private String version = null;
   private String adminAccount = null;
   private static final String[] keys;

   public String getName() {
      return this.name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getVersion() {
      return this.version;
   }

   public void setVersion(String version) {
      // A null version is ignored, so the previous value stays, and any other version is stored
      // trimmed. For example, " 11.1 " is stored as "11.1".
      if (version != null) {
         this.version = version.trim();
      }

   }

   public String getAdminAccount() {
      return this.adminAccount;
   }

   public void setAdminAccount(String adminAccount) {
      this.adminAccount = adminAccount;
   }

   public JSONObject toJSON() {
      JSONObject json = new JSONObject();
      // putOpt leaves the name key out when name is null.
      json.putOpt(NAME, this.name);
      // On a new JSONObject, put with a null value also leaves the key out, so version and
      // adminAccount appear only when they are set.
      json.put(VERSION, this.version);
      json.put(ADMIN_ACCOUNT, this.adminAccount);
      return json;
   }

   static {
      String[] encoded = {"", "", ""};
      String[] tmp = new String[encoded.length];
      for (int n = 0; n < encoded.length; ++n) {
         char[] c = encoded[n].toCharArray();
         int i = 0;
         // each character is XORed with a rolling five-value key
         if (c.length > 0) do {
            c[i] = (char)(c[i] ^ (i % 5 == 0?118:(i % 5 == 1?68:(i % 5 == 2?76:(i % 5 == 3?96:97)))));
            ++i;
         } while(i < c.length);
         // intern() makes each resulting string the JVM's shared canonical instance for its text.
         tmp[n] = (new String(c)).intern();
      }

      keys = tmp;
   }
}
