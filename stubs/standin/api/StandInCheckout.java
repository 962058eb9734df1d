// Stand-in for the web API's checkout (the app's web API can't be had): /api/mobile/24/buy_for_nothing,
// the free (name-your-price zero) download of a seed album or track. It needs the signed-in fan or an
// email, keeps each download in StandInData.freeDownloads, adds the item to the signed-in fan's
// collection (StandInData.Fan.collection) and answers the download formats as DownloadInfo reads them.
package standin.api;

import java.util.LinkedHashMap;
import java.util.Map;

import static standin.api.StandInServer.obj;

public class StandInCheckout {

    static final String[] FORMATS = {"mp3-320", "flac"};

    static Object route(StandInData d, String baseUrl, String path, Map<String, String> p) {
        if (path.equals("/api/mobile/24/buy_for_nothing")) {
            return buyForNothing(d, baseUrl, p);
        }
        return null;
    }

    static Map<String, Object> buyForNothing(StandInData d, String baseUrl, Map<String, String> p) {
        boolean album = "album".equals(p.get("item_type"));
        long id = StandInServer.longParam(p, "item_id", 0);
        if (album ? !d.albums.containsKey(id) : !d.tracks.containsKey(id)) {
            return StandInServer.error("no such item");
        }
        StandInData.Account a = d.signedIn();
        if (a == null && p.get("email") == null) {
            return StandInServer.error("email required");
        }
        String item = (album ? "a" : "t") + id;
        d.freeDownloads.add(item);
        if (a != null) {
            StandInData.Fan fan = d.fans.get(a.fanId);
            if (fan == null) {
                fan = new StandInData.Fan();
                fan.id = a.fanId;
                fan.name = a.name;
                fan.username = a.username;
                d.fans.put(fan.id, fan);
            }
            d.own(fan, id);
        }
        Map<String, Object> downloads = new LinkedHashMap<>();
        for (String format : FORMATS) {
            downloads.put(format, obj("description", format.toUpperCase(), "url",
                    baseUrl + "download/" + item + "?enc=" + format, "size_mb", "1MB"));
        }
        return obj("downloads", downloads);
    }
}
