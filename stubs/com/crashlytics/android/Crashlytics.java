// Stand-in for Fabric Crashlytics (com.crashlytics.android), a crash-reporting service that no registry here
// serves and that is not rebuilt: breadcrumbs, keys, the user and caught exceptions go to the log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "non-fatal", throwable);
    }

    public static void setString(String key, String value) {
        Log.i(TAG, key + " = " + value);
    }

    public static void setInt(String key, int value) {
        Log.i(TAG, key + " = " + value);
    }

    public static void setUserIdentifier(String identifier) {
        Log.i(TAG, "user id = " + identifier);
    }

    public static void setUserEmail(String email) {
        Log.i(TAG, "user email = " + email);
    }

    public static void setUserName(String name) {
        Log.i(TAG, "user name = " + name);
    }
}
