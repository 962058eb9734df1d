/*
 * Represents one account from a check-login response. Its identity and hash depend only on the
 * user id, and its ordering puts the most recent login first, then sorts by username.
 */
package com.mivevex.tellato.auth.data;

import java.util.List;

public class CheckLoginAccount implements Comparable<CheckLoginAccount> {

    private Long mFanId;
    private String mUsername;
    private String mEmail;
    private boolean mIsPrivateFan;
    private long mUserId;
    private List<CheckLoginBand> mBands;
    private Long mLastLoginDate;

    public List<CheckLoginBand> getBands() {
        return mBands;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getEmail() {
        return mEmail;
    }

    public boolean isPrivateFan() {
        return mIsPrivateFan;
    }

    public boolean isFan() {
        // mFanId is boxed, so a missing fan id is null; only a positive id counts as a fan, and
        // null, 0 or a negative value give false.
        return mFanId != null && mFanId > 0;
    }

    public long getUserId() {
        return mUserId;
    }

    @Override
    public int hashCode() {
        // The hash is built from mUserId, the same field equals compares, so equal accounts always
        // share a hash.
        return Long.valueOf(mUserId).hashCode();
    }

    @Override
    public boolean equals(Object object) {
        // accounts are equal when their user ids match
        return object != null && (object instanceof CheckLoginAccount) &&
                (mUserId == ((CheckLoginAccount)object).mUserId);
    }

    @Override
    public int compareTo(CheckLoginAccount another) {
        // Example: for login dates 200 and 100 the result is -1, so the newer account sorts first.
        // Equal dates fall back to username order. An account with a date sorts before one
        // without, and two accounts without dates compare by username.
        if (mLastLoginDate != null && another.mLastLoginDate != null) {
            // more recent ones come first
            if (mLastLoginDate > another.mLastLoginDate) {
                return -1;
            }
            else if (mLastLoginDate < another.mLastLoginDate) {
                return 1;
            }
            return mUsername.compareTo(another.mUsername);
        }
        // accounts that have a login date come first
        else if (mLastLoginDate != null) {
            return -1;
        }
        else if (another.mLastLoginDate != null) {
            return 1;
        }
        return mUsername.compareTo(another.mUsername);
    }
}
