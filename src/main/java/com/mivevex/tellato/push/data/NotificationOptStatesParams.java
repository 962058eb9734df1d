/*
 * Push request payload whose public constructor stores the device token, platform name, version
 * and locale array; no method reads the values back.
 */
package com.mivevex.tellato.push.data;

public class NotificationOptStatesParams
{
    private String mToken;
    private String mPlatform;
    private int mVersion;
    private String[] mLocales;

    private NotificationOptStatesParams() {}

    public NotificationOptStatesParams(String token, String platform, int version, String[] locales)
    {
        mToken = token;
        mPlatform = platform;
        mVersion = version;
        mLocales = locales;
    }
}
