/*
 * Declares follow, unfollow and band-detail requests by band id, each answered through a Promise.
 */
package app.follow;

import com.mivevex.android.band.model.BandFull;
import com.mivevex.android.util.Promise;

import org.json.JSONObject;

public interface FollowApi {
    Promise<JSONObject> follow(long bandId);

    Promise<JSONObject> unfollow(long bandId);

    Promise<BandFull> getBandDetails(long bandId);
}
