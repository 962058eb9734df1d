/*
 * Reports whether a user is currently logged in to the app.
 */
package com.mivevex.android.auth;

public interface LoggedInProvider {
    public boolean isLoggedIn();
}
