/*
 * Gson response holding whether a username is free; the no-argument constructor leaves it false
 * until filled.
 */
package com.mivevex.tellato.auth.data;

import com.mivevex.shared.network.GsonResponse;

public class UsernameAvailableResponse extends GsonResponse {
    private boolean mAvailable;

    public UsernameAvailableResponse() {
    }

    public UsernameAvailableResponse(boolean available) {
        mAvailable = available;
    }

    public boolean isAvailable() {
        return mAvailable;
    }
}
