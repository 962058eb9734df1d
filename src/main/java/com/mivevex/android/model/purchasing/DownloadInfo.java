/*
 * Parses the downloads object of a JSON response into a map from format key to Format, each
 * holding a description, a URL and a size string. getFormats returns only the parsed formats named
 * in one of two fixed groups, in the group's array order. getFormat looks up any parsed key
 * directly.
 */
package com.mivevex.android.model.purchasing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Information on the formats available to download for an item.
 */
public class DownloadInfo {

    private final HashMap<String, Format> mFormats;

    public DownloadInfo(JSONObject raw) {
        // raw must carry a downloads object, since its keys are read without a null check.
        final JSONObject formats = raw.optJSONObject("downloads");

        mFormats = new HashMap<>();

        final Iterator<String> keys = formats.keys();
        while(keys.hasNext()) {
            final String key = keys.next();
            final Format format = new Format(key, formats.optJSONObject(key));
            mFormats.put(key, format);
        }
    }

    /**
     * Returns the available formats of one group, in the group's order.
     * @param forNerds true for the lossless/alternative group, false for the MP3 group
     * @return the available formats of that group
     */
    public List<Format> getFormats(boolean forNerds) {
        final List<Format> result = new ArrayList<>();

        // Only keys listed in the chosen group are returned. For example, downloads {flac,
        // mp3-320, wav} gives [mp3-320] for false and [flac] for true, while wav is reachable only
        // through getFormat.
        for(String formatName : forNerds ? Format.FORMATS_NERDS : Format.FORMATS_JOCKS) {
            if(mFormats.containsKey(formatName)) {
                result.add(mFormats.get(formatName));
            }
        }

        return result;
    }

    public Format getFormat(String lastFormat) {
        // Returns null when the key was not among the parsed downloads.
        return mFormats.get(lastFormat);
    }

    public static class Format {

        public static final String FORMAT_MP3_V0 = "mp3-v0";
        public static final String FORMAT_MP3_320 = "mp3-320";
        public static final String FORMAT_FLAC = "flac";
        public static final String FORMAT_AAC_HI = "aac-hi";
        public static final String FORMAT_VORBIS = "vorbis";
        public static final String FORMAT_ALAC = "alac";

        public static final String[] FORMATS_JOCKS = { FORMAT_MP3_V0, FORMAT_MP3_320 };
        public static final String[] FORMATS_NERDS = { FORMAT_FLAC, FORMAT_AAC_HI, FORMAT_VORBIS, FORMAT_ALAC };

        private final String mName;
        private final String mDescription;
        private final String mURL;
        private final String mSize;

        public Format(String name, JSONObject raw){

            mName = name;
            mDescription = raw.optString("description");
            mURL = raw.optString("url");
            // The size stays the server's string, and a missing key gives an empty string.
            mSize = raw.optString("size_mb");
        }

        public String getName() {
            return mName;
        }
        public String getDescription() {
            return mDescription;
        }
        public String getURL() {
            return mURL;
        }
        public String getSize() {
            return mSize;
        }
    }
}
