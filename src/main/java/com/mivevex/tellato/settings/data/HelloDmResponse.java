package com.mivevex.tellato.settings.data;

import com.mivevex.shared.network.GsonResponse;

/**
 * Holds a simple hello dm JSON object.
 */
public class HelloDmResponse extends GsonResponse {
    private String mHello;

    /**
     * Gson can still build this through reflection; other code can't.
     */
    private HelloDmResponse() {}

    public String getHello() {
        return mHello;
    }
}
