/*
 * Payload pairing a push token with a map of named on/off option states; only the constructor sets
 * them.
 */
package com.mivevex.tellato.push.data;

import java.util.Map;

public class UpdateNotificationOptStatesParams
{
    private String mToken;
    private Map<String, Boolean> mOpts;

    private UpdateNotificationOptStatesParams() {}
    public UpdateNotificationOptStatesParams(String token, Map<String, Boolean> opts)
    {
        mToken = token;
        mOpts = opts;
    }
}
