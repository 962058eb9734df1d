/*
 * Callback contract for what runs after login or signup, and for artist signup text.
 */
package com.mivevex.android.auth;

import com.mivevex.android.auth.model.ArtistAccountOption;

public interface AfterLoginAction {
    void actAfterLogin();
    void actAfterSignup();
    CharSequence getArtistSignupMessage(ArtistAccountOption ao);
}
