/*
 * Inserts 200 synthetic bands, with ids 0 to 199 and matching names and bios, into the band table
 * through BandTable.SCHEMA.insertFromJSON in one batch.
 */
package com.mivevex.android.util;

import app.database.Database;

import com.mivevex.android.sync.table.BandTable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tests {
    public static void insertTestBands(Database.Connection db) throws JSONException {
        JSONArray bands = new JSONArray();
        for (int i=0; i<200; ++i) {
            JSONObject band = new JSONObject();
            band.put("id", i);
            band.put("name", "band-"+i);
            band.put("bio", "hello i am band #"+i);
            band.put("page_url", "http://band"+i+".test.example:7100/");
            bands.put(band);
        }
        BandTable.SCHEMA.insertFromJSON(db, bands, true);
    }
}
