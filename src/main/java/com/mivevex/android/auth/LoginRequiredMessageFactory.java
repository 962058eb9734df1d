/*
 * Builds the message shown when an action needs login, and its referrer.
 */
package com.mivevex.android.auth;

import com.mivevex.android.auth.model.AuthReferrer;

public interface LoginRequiredMessageFactory {
    String buildLoginRequiredMessage();
    AuthReferrer getReferrer();
}
