/*
 * Tracks, for each available language, whether it is configured, in a map from language to a
 * boolean flag. The constructor builds the map from the available and configured languages.
 * getConfiguredLanguages turns it back into a list, and toJSON writes it under the languages key.
 */
package com.esri.arcgis.portal.admin.core.system;

import org.json.JSONException;
import org.json.JSONObject;
import com.esri.arcgis.discovery.json.JSONSerializable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class LanguagesInfo implements JSONSerializable {
   public static final String LANGUAGES = "languages";
   private Map<String, Boolean> languages;
   private static final String jsonKey;

   /**
    * Only the values of allLanguages are used, and its keys are ignored. For example, allLanguages
    * {English=en, French=fr} with configuredLanguages [fr] gives {en=false, fr=true}. Because it
    * is a TreeMap, equal values become one entry and keys stay sorted. Both arguments must be
    * non-null, since they are dereferenced here.
    */
   public LanguagesInfo(List<String> configuredLanguages, Map<String, String> allLanguages) throws JSONException {
      this.languages = new TreeMap<>();

      for(String lang : allLanguages.values()) {
         if(configuredLanguages.contains(lang)) {
            this.languages.put(lang, true);
         } else {
            this.languages.put(lang, false);
         }

         // When SystemManager.e is true, the loop stops after the first value and the map may miss
         // languages.
         if(SystemManager.e) {
            break;
         }
      }
   }

   public Map<String, Boolean> getLanguages() {
      return this.languages;
   }

   /**
    * Collects the languages whose flag is true. After the constructor they come in TreeMap order,
    * but after setLanguages they follow the order of the supplied map.
    */
   public List<String> getConfiguredLanguages() {
      List<String> l = new ArrayList<>();

      for(Map.Entry<String, Boolean> lang : this.languages.entrySet()) {
         if(lang.getValue()) {
            l.add(lang.getKey());
         }

         if(SystemManager.e) {
            break;
         }
      }

      return l;
   }

   public void setLanguages(Map<String, Boolean> languages) {
      this.languages = languages;
   }

   public JSONObject toJSON() {
      JSONObject json = new JSONObject();
      JSONObject lg = null;
      // A null map, which setLanguages allows, leaves the languages key out of the output.
      if(this.languages != null) {
         lg = new JSONObject(this.languages);
      }

      json.putOpt(LANGUAGES, lg);
      return json;
   }

   static {
      char[] c = "".toCharArray();
      int i = 0;
      // each character is XORed with a rolling five-value key
      if (c.length > 0) do {
         c[i] = (char)(c[i] ^ (i % 5 == 0?38:(i % 5 == 1?59:(i % 5 == 2?75:(i % 5 == 3?101:52)))));
         ++i;
      } while(i < c.length);

      // intern() makes jsonKey the shared canonical instance of its text.
      jsonKey = (new String(c)).intern();
   }
}
