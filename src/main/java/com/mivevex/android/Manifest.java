/*
 * Declares the app's custom permission name used for cloud-to-device messaging.
 */
package com.mivevex.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.mivevex.android.permission.C2D_MESSAGE";
    }
}
