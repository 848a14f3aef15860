/*
 * Reports the result of an entitlements import for an app and item, with the entitlements to come
 * as a list and the current ones as one JSON object. toJSON writes itemId, appId,
 * futureEntitlements and currentEntitlements, and leaves out any field that is null except
 * futureEntitlements.
 */
package com.esri.arcgis.portal.admin.core.system;

import org.json.JSONArray;
import org.json.JSONObject;
import com.esri.arcgis.discovery.json.JSONSerializable;

import java.util.Iterator;
import java.util.List;

public class ImportEntitlementsResult implements JSONSerializable {
   private List<JSONObject> futureEntitlements;
   private JSONObject currentEntitlements;
   private String appId;
   private String itemId;
   private static final String[] keys;

   /**
    * Assembles the JSON by hand from the four fields, and the setters below can change them at any
    * time before this call.
    */
   public JSONObject toJSON() {
      JSONObject json = new JSONObject();
      json.putOpt("itemId", this.itemId);
      json.putOpt("appId", this.appId);
      // futureEntitlements is always written as an array, which is empty when the list is null.
      JSONArray array = new JSONArray();
      if(this.futureEntitlements != null) {
         Iterator<JSONObject> iterator = this.futureEntitlements.iterator();

         while(iterator.hasNext()) {
            JSONObject entitlement = iterator.next();
            // The list's JSON objects go into the array as they are, without being copied.
            array.put(entitlement);
            // Copying ends early when SystemManager.e is true, which can leave later entries out
            // of the array.
            if(SystemManager.e) {
               break;
            }
         }
      }

      json.putOpt("futureEntitlements", array);
      // currentEntitlements is added as a single object and is omitted when it is null.
      json.putOpt("currentEntitlements", this.currentEntitlements);
      return json;
   }

   /**
    * Returns the stored list itself, so changes a caller makes to it change what toJSON later
    * writes.
    */
   public List<JSONObject> getFutureEntitlements() {
      return this.futureEntitlements;
   }

   public void setFutureEntitlements(List<JSONObject> futureEntitlements) {
      this.futureEntitlements = futureEntitlements;
   }

   public JSONObject getCurrentEntitlements() {
      return this.currentEntitlements;
   }

   public void setCurrentEntitlements(JSONObject currentEntitlements) {
      this.currentEntitlements = currentEntitlements;
   }

   public String getAppId() {
      return this.appId;
   }

   public void setAppId(String appId) {
      this.appId = appId;
   }

   public String getItemId() {
      return this.itemId;
   }

   public void setItemId(String itemId) {
      this.itemId = itemId;
   }

   static {
      String[] encoded = {"", "", "", ""};
      String[] tmp = new String[encoded.length];
      for (int n = 0; n < encoded.length; ++n) {
         char[] c = encoded[n].toCharArray();
         int i = 0;
         // each character is XORed with a rolling five-value key
         if (c.length > 0) do {
            c[i] = (char)(c[i] ^ (i % 5 == 0?117:(i % 5 == 1?68:(i % 5 == 2?70:(i % 5 == 3?82:93)))));
            ++i;
         } while(i < c.length);
         // intern() gives each entry the canonical shared String instance for its text.
         tmp[n] = (new String(c)).intern();
      }

      keys = tmp;
   }
}
