/*
 * OAuth token response whose expiry can be turned into an absolute date.
 */
package com.mivevex.shared.network.data;

import app.download.ErrorResponse;

import java.util.Date;

public class LoginResponse extends ErrorResponse {
    static public final long DEFAULT_EXPIRES_IN = 3600;

    public String accessToken;
    public String tokenType;
    public long expiresIn;
    public String refreshToken;

    public Date getExpirationDate() {
        // A zero or negative expiresIn falls back to 3600, so an absent value expires one hour
        // from now.
        final long secondsUntilExpiration = (expiresIn > 0) ? expiresIn : DEFAULT_EXPIRES_IN;
        return new Date(new Date().getTime() + (secondsUntilExpiration * 1000));
    }
}
