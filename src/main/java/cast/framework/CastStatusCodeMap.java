/*
 * Wraps the status-code-to-reason-code map that BundleUtils reads from a Bundle under a fixed key.
 */
package cast.framework;

import android.os.Bundle;

import java.util.Map;

import app.core.BundleUtils;

public class CastStatusCodeMap {
    public final Map statusCodeMap;

    public CastStatusCodeMap(Bundle bundle) {
        this.statusCodeMap = BundleUtils.getMap(bundle, "com.google.android.gms.cast.MAP_CAST_STATUS_CODES_TO_CAST_REASON_CODES");
    }
}
