/*
 * An ErrorResponse subclass that holds one map from key to collectors; the getter returns the
 * stored field itself.
 */
package com.mivevex.tellato.talrevia.data;

import app.download.ErrorResponse;

import java.util.Map;

public class CollectedByResponse extends ErrorResponse {
    private Map<String, TalreviaCollectors> collectedBy;

    public Map<String, TalreviaCollectors> getCollectedByMap() {
        return collectedBy;
    }
}
