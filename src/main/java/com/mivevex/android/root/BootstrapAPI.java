/*
 * Contract for priming an account by username or email and fetching bootstrap JSON.
 */
package com.mivevex.android.root;

import com.mivevex.android.util.Promise;

import org.json.JSONObject;

public interface BootstrapAPI {
    Promise<Void> prime(String usernameOrEmail);

    // fetch the latest bootstrap
    Promise<JSONObject> bootstrapData();
}
