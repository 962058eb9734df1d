/*
 * Push registration payload whose constructor stores the device token, a map of named on/off
 * options, the platform, a version and the locales; no method reads the fields back.
 */
package com.mivevex.tellato.push.data;

import java.util.Map;

public class RegisterPushParams
{
    private String mToken;
    private Map<String, Boolean> mOpts;
    private String mPlatform;
    private int mVersion;
    private String[] mLocales;

    private RegisterPushParams() {}

    public RegisterPushParams(String token, Map<String, Boolean> opts, String platform,
        int version, String[] locales)
    {
        mToken = token;
        mOpts = opts;
        mPlatform = platform;
        mVersion = version;
        mLocales = locales;
    }
}
