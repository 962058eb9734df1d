/*
 * Keeps the latest server flags in a ValueMap and fetches fresh server info when the held data is
 * missing or old. Construction empties the map and then calls refresh. A successful fetch applies
 * the image site root and the band album and track counts elsewhere. It then replaces the whole
 * map with the server_flags object, or empties the map when that object is absent or null.
 * Freshness is read from the "generated" entry, so the staleness check relies on the flags
 * carrying that key.
 */
package app.data;

import api.Apis;
import api.Controllers;

import app.support2.ValueMap;

import com.mivevex.android.imager.Imager;
import com.mivevex.android.util.Promise;
import com.mivevex.shared.util.BCLog;

import java.util.Iterator;

import org.json.JSONObject;

public class ServerInfoCache {
    public ValueMap serverInfo;

    public ServerInfoCache() {
        reset();
        refresh();
    }

    public final void reset() {
        this.serverInfo = new ValueMap();
    }

    /**
     * Any exception from the lookup or conversion gives null.
     */
    public Integer getInteger(String key) {
        try {
            return this.serverInfo.getInteger(key);
        } catch (Exception e) {
            return null;
        }
    }

    public boolean hasValue(String key) {
        return this.serverInfo.containsKey(key) && this.serverInfo.get(key) != null;
    }

    /**
     * The map is cleared first, so keys missing from the new object do not survive from the
     * previous flags.
     */
    public final void replaceAll(JSONObject json) {
        reset();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            this.serverInfo.put(key, json.opt(key));
        }
    }

    public void refresh() {
        // "generated" is compared in seconds: with the clock at 1000 s, a value of 940 or lower
        // counts as stale and 941 counts as fresh.
        if (!hasValue("generated") || getInteger("generated").intValue() <= (System.currentTimeMillis() / 1000) - 60) {
            BCLog.DATA_LOG.debug("Refreshing because current server info is stale or nonexistent.");
            Apis.getSessionApi().getServerInfo().addSuccessListener(new Promise.SuccessListener<JSONObject>() {
                @Override
                public void onSuccess(JSONObject json) {
                    // isNull is also true for a missing key, so absent fields leave the site root
                    // and the counts unchanged.
                    if (!json.isNull("image_siteroot")) {
                        Imager.setSiteRoot(json.optString("image_siteroot"));
                    }
                    if (!json.isNull("bc_stats")) {
                        JSONObject stats = json.optJSONObject("bc_stats");
                        Controllers.getSettingsStore().setBandAlbumCount(stats.optLong("album_count"));
                        Controllers.getSettingsStore().setBandTrackCount(stats.optLong("track_count"));
                    }
                    if (!json.isNull("server_flags")) {
                        ServerInfoCache.replaceFlags(ServerInfoCache.this, json.optJSONObject("server_flags"));
                    } else {
                        ServerInfoCache.resetInfo(ServerInfoCache.this);
                    }
                }
            });
            return;
        }
        BCLog.DATA_LOG.debug("Not refreshing because current server info was generated < 60 seconds ago.");
    }

    /**
     * These static helpers let the anonymous listener reach the enclosing instance.
     */
    public static void replaceFlags(ServerInfoCache serverInfoCache, JSONObject json) {
        serverInfoCache.replaceAll(json);
    }

    public static void resetInfo(ServerInfoCache serverInfoCache) {
        serverInfoCache.reset();
    }
}
