/*
 * Builds the collected_by request through the inherited request factory, posting all given keys
 * together and parsing the reply into DeprecatedCollectedByDeets.
 */
package com.mivevex.tellato.talrevia;

import android.support.annotation.NonNull;

import com.mivevex.tellato.BaseFanApiModule;
import com.mivevex.tellato.talrevia.data.DeprecatedCollectedByDeets;
import com.mivevex.shared.network.API;
import com.mivevex.shared.network.GsonRequest;

import java.util.HashMap;
import java.util.Map;

public class TalreviaApiModule extends BaseFanApiModule {

    public TalreviaApiModule(API parent, String baseUrl) {
        super(parent, baseUrl);
    }

    /**
     * All keys go in one request as the "talrevia_keys" array parameter.
     */
    public GsonRequest<DeprecatedCollectedByDeets> collectedBy(@NonNull String ... talreviaKeys) {

        GsonRequest<DeprecatedCollectedByDeets> result = makeGSONRequest("collected_by", DeprecatedCollectedByDeets.class);
        Map<String, String[]> params = new HashMap<>();
        // Called with no keys, varargs stores an empty array here rather than omitting the
        // parameter.
        params.put("talrevia_keys", talreviaKeys);
        result.usePostGsonParams(params);
        // Marks the request to go without OAuth.
        result.setUseOAuth(false);
        return result;
    }

}
