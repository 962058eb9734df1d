/*
 * Signup result built on ErrorResponse, carrying fan and user ids, the fan URL, a new-user flag, a
 * verification flag and a suggested public name.
 */
package com.mivevex.tellato.user.data;

import app.download.ErrorResponse;

public class FanSignupResponse extends ErrorResponse {

    private String fanURL;
    private long fanID;
    private long userID;
    private boolean isNewUser;
    private boolean verificationNeeded;
    private String suggestedPublicName;
    
    public FanSignupResponse() {
    }
    
    public long getFanID() {
        return fanID;
    }
    
    public String getFanURL() {
        return fanURL;
    }
    
    public String getSuggestedPublicName() {
        return suggestedPublicName;
    }
    
    public long getUserID() {
        return userID;
    }
    
    public boolean isNewUser() {
        return isNewUser;
    }
    
    public boolean requiresVerification() {
        return verificationNeeded;
    }

    /**
     * Sets only the four given fields, so verificationNeeded stays false and suggestedPublicName
     * stays null.
     */
    public FanSignupResponse(String fanURL, long fanID, long userID,
            boolean isNewUser) {
        this.fanURL = fanURL;
        this.fanID = fanID;
        this.userID = userID;
        this.isNewUser = isNewUser;
    }
}
