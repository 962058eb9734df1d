/*
 * Declares three band requests by band id, each returning a Promise: full details, follow and
 * unfollow.
 */
package com.mivevex.android.band.network;

import com.mivevex.android.band.model.BandFull;
import com.mivevex.android.util.Promise;

import org.json.JSONObject;

public interface BandApi {

    Promise<BandFull> details(long bandId);

    Promise<JSONObject> follow(long bandId);

    Promise<JSONObject> unfollow(long bandId);
}
