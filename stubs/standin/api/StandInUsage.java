// Stand-in for the web API's usage stats (the app's web API can't be had): /api/mobile/26/recordstats
// keeps each batch that the app posts (its device fields and events) in StandInData.statBatches
// and answers an empty ErrorResponse, which StatsController takes as sent.
package standin.api;

import java.util.Map;

import static standin.api.StandInServer.obj;

public class StandInUsage {

    static Object route(StandInData d, String baseUrl, String path, Map<String, String> p) {
        if (path.equals("/api/mobile/26/recordstats")) {
            d.statBatches.add(p);
            return obj();
        }
        return null;
    }
}
