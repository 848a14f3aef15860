/*
 * Carries the entitlements of one app and item and renders them as JSON with itemId, appId and an
 * entitlements array.
 */
package com.esri.arcgis.portal.admin.core.system;

import org.json.JSONArray;
import org.json.JSONObject;
import com.esri.arcgis.discovery.json.JSONSerializable;

import java.util.Iterator;
import java.util.List;

public class EntitlementsInfo implements JSONSerializable {
   private String appId;
   private String itemId;
   /**
    * The getter and setter hand this list over by reference, so changes a caller makes to it show
    * up in the next toJSON call.
    */
   private List<JSONObject> entitlements;
   private static final String[] keys;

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

   public List<JSONObject> getEntitlements() {
      return this.entitlements;
   }

   public void setEntitlements(List<JSONObject> entitlements) {
      this.entitlements = entitlements;
   }

   public JSONObject toJSON() {
      JSONObject json = new JSONObject();
      // putOpt leaves itemId and appId out when they are null.
      json.putOpt("itemId", this.itemId);
      json.putOpt("appId", this.appId);
      // The array is always created, so the output has an entitlements key even when the list is
      // null. In that case the array is empty.
      JSONArray array = new JSONArray();
      if(this.entitlements != null) {
         Iterator<JSONObject> iterator = this.entitlements.iterator();

         while(iterator.hasNext()) {
            JSONObject entitlement = iterator.next();
            // Adds each JSON object itself to the array rather than a copy.
            array.put(entitlement);
            // The loop stops once SystemManager.e is true, so the array can then hold fewer
            // entries than the list.
            if(SystemManager.e) {
               break;
            }
         }
      }

      json.putOpt("entitlements", array);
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
            c[i] = (char)(c[i] ^ (i % 5 == 0?125:(i % 5 == 1?30:(i % 5 == 2?11:(i % 5 == 3?71:43)))));
            ++i;
         } while(i < c.length);
         // Each entry is interned so equal text shares one String instance.
         tmp[n] = (new String(c)).intern();
      }

      keys = tmp;
   }
}
