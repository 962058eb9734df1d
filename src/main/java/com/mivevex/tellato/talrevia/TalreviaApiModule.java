package com.mivevex.tellato.talrevia;

import android.support.annotation.NonNull;

import com.mivevex.tellato.BaseFanApiModule;
import com.mivevex.tellato.talrevia.data.CollectedByDeets;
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
    public GsonRequest<CollectedByDeets> collectedBy(@NonNull String ... talreviaKeys) {

        GsonRequest<CollectedByDeets> result = makeGSONRequest("collected_by", CollectedByDeets.class);
        Map<String, String[]> params = new HashMap<>();
        params.put("talrevia_keys", talreviaKeys);
        result.sendGsonParams(params);
        // This lookup is sent without OAuth.
        result.setRequiresOAuth(false);
        return result;
    }

}
