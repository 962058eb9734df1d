/*
 * Recognises one custom-scheme deep link by its scheme and authority. When the link's address
 * query parameter is a well-formed email, it refreshes bootstrap data and starts a full collection
 * sync. The address is only validated and is not passed on.
 */
package com.mivevex.android.settings.util;

import android.content.Context;
import android.net.Uri;

import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.PatternUtils;
import com.mivevex.shared.util.TextUtils;

import api.Controllers;
import app.collection.state.CollectionSyncController;

public class LinkedPaypalEmailDeeplinkHandler {
    /**
     * Exact, case-sensitive matches; a null scheme or authority yields false instead of throwing.
     */
    public static boolean handlesUri(Uri uri) {
        return ("x-bandcamp".equals(uri.getScheme())) &&
                ("linked_paypal_email".equals(uri.getAuthority()));
    }

    public static void handleUri(Context context, Uri uri) {
        String emailAddress = uri.getQueryParameter("address");
        // A missing, empty or malformed address makes the link a no-op.
        if (!TextUtils.isEmpty(emailAddress) && PatternUtils.isEmailAddress(emailAddress)) {
            BCLog.DATA_LOG.info("Received linked_paypal_email uri:", uri.toString(), "syncing collection");
            Controllers.getBootstrapController().fetchBootstrapData();
            CollectionSyncController.getInstance().startFullSync(null);
        }
    }
}
