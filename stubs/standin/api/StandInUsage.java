// Stand-in for the web API's usage stats (the app's web API can't be had): /api/mobile/26/recordstats
// keeps each batch that the app posts (its device fields and events) in StandInData.statBatches,
// and the tracker's /api/tracker/1/record_oauth (TrackerAPI's events) in StandInData.trackerBatches;
// each answers an empty ErrorResponse, which StatsController and TrackerAPI take as sent. The
// recorded events of a seed track under one play id (app.stats.StatsController's track_id and ref_id,
// PlayerStateNotifier's play id) are one play of the event's fan in StandInData.plays, which the
// artist app's stats_plays reads: a skip once started, partly at a partial mark or a stream end over
// 10% of the track's duration, to the end at a complete mark or a stream end over 90%; a later event
// of the play, in this batch or a later one, raises its kind and adds no second play.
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
                if (t != null && given(event, "ref_id")) {
                    long fanId = event.get("fan_id").getAsLong();
                    long refId = event.get("ref_id").getAsLong();
                    StandInData.Play play = d.plays.stream()
                            .filter(q -> q.fanId == fanId && q.refId == refId && q.trackId == t.id).findFirst().orElse(null);
                    if (play == null) {
                        play = new StandInData.Play();
                        play.fanId = fanId;
                        play.trackId = t.id;
                        play.refId = refId;
                        play.at = event.get("date").getAsLong();
                        d.plays.add(play);
                    }
                    String type = given(event, "type") ? event.get("type").getAsString() : "";
                    float streamed = given(event, "stream_duration") ? event.get("stream_duration").getAsFloat() / t.duration : 0;
                    int kind = type.startsWith("play_complete_") || streamed > 0.9f ? 2
                            : type.startsWith("play_partial_") || streamed > 0.1f ? 1 : 0;
                    play.kind = Math.max(play.kind, kind);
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
