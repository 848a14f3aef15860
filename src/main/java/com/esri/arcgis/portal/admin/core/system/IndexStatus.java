/*
 * Reports, for one named index, how many records are counted in the database and how many in the
 * index. It serializes these as name, databaseCount and indexCount.
 */
package com.esri.arcgis.portal.admin.core.system;

import org.json.JSONObject;
import com.esri.arcgis.discovery.json.JSONSerializable;

public class IndexStatus implements JSONSerializable {
   public static final String NAME = "name";
   public static final String DATABASECOUNT = "databaseCount";
   public static final String INDEXCOUNT = "indexCount";
   /**
    * Both counts are zero until they are set, so a new status reports 0 for each.
    */
   private long databaseCount = 0L;
   private long indexCount = 0L;
   private String name = null;
   private static final String[] keys;

   public long getDatabaseCount() {
      return this.databaseCount;
   }

   public void setDatabaseCount(long databaseCount) {
      this.databaseCount = databaseCount;
   }

   public long getIndexCount() {
      return this.indexCount;
   }

   /**
    * Writes the same field that getIndexCount reads.
    */
   public void setIndexcount(long count) {
      this.indexCount = count;
   }

   public String getName() {
      return this.name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public JSONObject toJSON() {
      JSONObject json = new JSONObject();
      // When name is null, put on a new JSONObject leaves the key out, while the two long counts
      // are always written.
      json.put(NAME, this.name);
      json.put(DATABASECOUNT, this.databaseCount);
      json.put(INDEXCOUNT, this.indexCount);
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
            c[i] = (char)(c[i] ^ (i % 5 == 0?62:(i % 5 == 1?108:(i % 5 == 2?33:(i % 5 == 3?25:96)))));
            ++i;
         } while(i < c.length);
         // Each entry is interned, so it shares the JVM's canonical instance for equal text.
         tmp[n] = (new String(c)).intern();
      }

      keys = tmp;
   }
}
