// Stand-in for the web API's usage stats (the app's web API can't be had): /api/mobile/26/recordstats
// keeps each batch that the app posts (its device fields and events) in StandInData.statBatches,
// and the tracker's /api/tracker/1/record_oauth (TrackerAPI's events) in StandInData.trackerBatches;
// each answers an empty ErrorResponse, which StatsController and TrackerAPI take as sent. A recorded
// event of a seed track with the time it streamed (app.stats.StatsController's track_id and
// stream_duration) is also a play of the event's fan in StandInData.plays, which the artist app's
// stats_plays reads: streamed over 90% of the track's duration to the end, over 10% partly, else a
// skip (the player's own complete and partial marks).
package standin.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

import static standin.api.StandInServer.obj;

public class StandInUsage {

    static Object route(StandInData d, String baseUrl, String path, Map<String, String> p) {
        if (path.equals("/api/mobile/26/recordstats")) {
            d.statBatches.add(p);
            for (JsonElement e : JsonParser.parseString(p.getOrDefault("events", "[]")).getAsJsonArray()) {
                JsonObject event = e.getAsJsonObject();
                StandInData.Track t = given(event, "track_id") ? d.tracks.get(event.get("track_id").getAsLong()) : null;
                if (t != null && given(event, "stream_duration")) {
                    StandInData.Play play = new StandInData.Play();
                    play.fanId = event.get("fan_id").getAsLong();
                    play.trackId = t.id;
                    play.at = event.get("date").getAsLong();
                    float streamed = event.get("stream_duration").getAsFloat() / t.duration;
                    play.kind = streamed > 0.9f ? 2 : streamed > 0.1f ? 1 : 0;
                    d.plays.add(play);
                }
            }
            return obj();
        }
        if (path.equals("/api/tracker/1/record_oauth")) {
            d.trackerBatches.add(p);
            return obj();
        }
        return null;
    }

    private static boolean given(JsonObject event, String field) {
        return event.has(field) && !event.get(field).isJsonNull();
    }
}
