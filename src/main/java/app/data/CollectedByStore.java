package app.data;

import api.Apis;

import app.services.ApiClient;

import com.mivevex.tellato.talrevia.data.CollectedByMap;
import com.mivevex.tellato.talrevia.data.DeprecatedCollectedByDeets;
import com.mivevex.shared.util.BCLog;

/**
 * Holds one details object for the store's whole life.
 */
public class CollectedByStore {
    public static BCLog log = BCLog.DATA_LOG;
    public DeprecatedCollectedByDeets collectedByDetails = new DeprecatedCollectedByDeets();
    public ApiClient userSession = Apis.getSessionApi();

    /**
     * Merges the map into that details object rather than replacing it.
     */
    public void absorbCollectedBy(CollectedByMap collectedByMap) {
        this.collectedByDetails.absorb(collectedByMap);
    }
}
