// Stand-in for the web API's usage stats (the app's web API can't be had): /api/mobile/26/recordstats
// keeps each batch that the app posts (its device fields and events) in StandInData.statBatches,
// and the tracker's /api/tracker/1/record_oauth (TrackerAPI's events) in StandInData.trackerBatches;
// each answers an empty ErrorResponse, which StatsController and TrackerAPI take as sent.
package standin.api;

import java.util.Map;

import static standin.api.StandInServer.obj;

public class StandInUsage {

    static Object route(StandInData d, String baseUrl, String path, Map<String, String> p) {
        if (path.equals("/api/mobile/26/recordstats")) {
            d.statBatches.add(p);
            return obj();
        }
        if (path.equals("/api/tracker/1/record_oauth")) {
            d.trackerBatches.add(p);
            return obj();
        }
        return null;
    }
}
