/*
 * Eagerly created singleton that holds the impersonated user ID. The ID is read from user
 * preferences when the class loads and is written back on every set.
 */
package com.mivevex.artistapp.data;

import com.mivevex.shared.platform.Platform;

/**
 * Persisted application state for admin functionality.
 **/
public class Admin {
    private static final String IMPERSONATED_USER_KEY = "Admin.impersonated_user_id";
    private static Admin sInstance = new Admin();

    public static Admin getInstance() {
        return sInstance;
    }

    private long mImpersonatedUserID;

    private Admin() {
        mImpersonatedUserID = Platform.getUserData().getPrefLong(IMPERSONATED_USER_KEY, 0L);
    }

    public boolean isImpersonatingUser() {
        // Zero means no impersonation, so setting 0 both stores 0 and ends impersonation.
        return mImpersonatedUserID != 0;
    }

    public long getImpersonatedUserID() {
        return mImpersonatedUserID;
    }

    public void setImpersonatedUserID(long impersonatedUserID) {
        mImpersonatedUserID = impersonatedUserID;
        Platform.getUserData().setPref(IMPERSONATED_USER_KEY, impersonatedUserID);
    }
}
