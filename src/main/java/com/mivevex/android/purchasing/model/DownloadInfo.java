/*
 * Parses the "downloads" JSON object into one Format per key and returns formats by name or as a
 * filtered list in a fixed preference order. Format reads the description, URL and size of one
 * entry.
 */
package com.mivevex.android.purchasing.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Model object created from JSON that provides direct download URLs of an item,
 * one per download format.
 */
public class DownloadInfo {

    /**
     * Keyed by the format name exactly as it appears in the JSON.
     */
    private final HashMap<String, Format> mFormats;

    public DownloadInfo(JSONObject json) {
        JSONObject urls = json.optJSONObject("downloads");
        mFormats = new HashMap<String, Format>();
        for (Iterator<String> iterator = urls.keys(); iterator.hasNext();) {
            String cur = iterator.next();
            mFormats.put(cur, new Format(cur, urls.optJSONObject(cur)));
        }
    }

    public Format getFormat(String name) {
        return mFormats.get(name);
    }

    /**
     * Walks the chosen preference list and keeps only the formats present. For example, with flac
     * and mp3-v0 available, true gives [flac] and false gives [mp3-v0]. Names in neither list are
     * reachable only through getFormat.
     */
    public List<Format> getFormats(boolean preferLossless) {
        ArrayList<Format> formats = new ArrayList<Format>();
        for (String format : preferLossless ? Format.FORMATS_NERDS : Format.FORMATS_JOCKS) {
            if (mFormats.containsKey(format))
                formats.add(mFormats.get(format));
        }
        return formats;
    }

    public static class Format {
        public static final String FORMAT_AAC_HI = "aac-hi";
        public static final String FORMAT_ALAC = "alac";
        public static final String FORMAT_FLAC = "flac";
        public static final String FORMAT_MP3_320 = "mp3-320";
        public static final String FORMAT_MP3_V0 = "mp3-v0";
        public static final String FORMAT_VORBIS = "vorbis";

        /**
         * Array order sets the order of getFormats results.
         */
        public static final String[] FORMATS_JOCKS = { FORMAT_MP3_V0, FORMAT_MP3_320 };
        public static final String[] FORMATS_NERDS = { FORMAT_FLAC, FORMAT_AAC_HI, FORMAT_VORBIS, FORMAT_ALAC };

        private final String mName;
        private final String mDescription;
        private final String mSize;
        private final String mURL;

        /**
         * optString gives "" for absent keys, so the getters never return null.
         */
        public Format(String name, JSONObject jo) {
            mName = name;
            mDescription = jo.optString("description");
            mURL = jo.optString("url");
            mSize = jo.optString("size_mb");
        }

        public String getDescription() {
            return mDescription;
        }

        public String getName() {
            return mName;
        }

        public String getSize() {
            return mSize;
        }

        public String getURL() {
            return mURL;
        }
    }
}
