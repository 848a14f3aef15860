/*
 * Checks the JSON that each system info type produces: one key per field, trimmed values, language
 * flags, and an empty array when there are no entitlements.
 */
package com.esri.arcgis.portal.admin.core.system;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SystemInfoJsonTest {
    @Test
    void everyFieldUnderItsOwnKey() {
        DatabaseInfo db = new DatabaseInfo();
        db.setName("pg");
        // The trailing space is trimmed, so the JSON holds 15.
        db.setVersion("15 ");
        db.setAdminAccount("admin");
        JSONObject d = db.toJSON();
        // org.json accepts single-quoted JSON, and similar compares content without regard to key
        // order.
        assertTrue(new JSONObject("{'name':'pg','version':'15','adminAccount':'admin'}").similar(d), d.toString());

        IndexStatus index = new IndexStatus();
        index.setName("users");
        index.setDatabaseCount(3);
        // The setter is named setIndexcount, but the key it fills is indexCount.
        index.setIndexcount(2);
        JSONObject i = index.toJSON();
        assertEquals("users", i.getString("name"));
        assertEquals(3, i.getLong("databaseCount"));
        assertEquals(2, i.getLong("indexCount"));

        ImportEntitlementsResult r = new ImportEntitlementsResult();
        r.setAppId("app");
        r.setItemId("item");
        r.setFutureEntitlements(List.of(new JSONObject("{\"e\":1}")));
        r.setCurrentEntitlements(new JSONObject("{\"c\":2}"));
        JSONObject rj = r.toJSON();
        assertEquals("app", rj.getString("appId"));
        assertEquals("item", rj.getString("itemId"));
        assertEquals(1, rj.getJSONArray("futureEntitlements").getJSONObject(0).getInt("e"));
        assertEquals(2, rj.getJSONObject("currentEntitlements").getInt("c"));
    }

    @Test
    void languagesMarkConfiguredOnes() throws Exception {
        // The configured list holds en, and the map goes from display name to code. Each code
        // becomes a key that is true only if configured, so en is true and de is false.
        JSONObject json = new LanguagesInfo(List.of("en"), Map.of("English", "en", "German", "de")).toJSON();
        assertTrue(new JSONObject("{'languages':{'en':true,'de':false}}").similar(json), json.toString());
    }

    @Test
    void noEntitlementsGiveEmptyArray() {
        EntitlementsInfo info = new EntitlementsInfo();
        info.setAppId("app");
        info.setItemId("item");
        JSONObject json = info.toJSON();
        assertEquals("app", json.getString("appId"));
        assertEquals("item", json.getString("itemId"));
        // Without entitlements set, the key is still present as an empty array.
        assertEquals(0, json.getJSONArray("entitlements").length());
    }
}
