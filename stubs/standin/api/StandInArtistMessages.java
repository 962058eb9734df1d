// Stand-in web API, artist app (StandInArtist): a band's messages: fan_filter_count (buyers and
// followers).
package standin.api;

import java.util.Map;

import static standin.api.StandInServer.obj;

public class StandInArtistMessages {

    /** Answers the band's call at path, or null for a path this area doesn't serve. */
    static Object route(StandInData d, String path, Map<String, String> p, StandInData.ArtistBand b) {
        switch (path) {
        case "/api/artistapp/1/fan_filter_count":
            return obj("recipient_count", StandInArtist.fans(b).size());
        default:
            return null;
        }
    }
}
