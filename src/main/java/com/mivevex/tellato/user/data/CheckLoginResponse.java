/*
 * Extends ErrorResponse with an ok flag and the list of CheckLoginAccount matches. It answers
 * questions about those accounts by scanning the list in order. Every query iterates accounts
 * directly, so the list must be non-null before any of them is called. A "public fan" is an
 * account with a positive fan id that is not marked private; the lookups for it and for private
 * accounts return the first match they find.
 */
package com.mivevex.tellato.user.data;

import app.download.ErrorResponse;

import java.util.List;

public class CheckLoginResponse extends ErrorResponse {
    private List<CheckLoginAccount> accounts;
    private boolean ok;

    public CheckLoginResponse() {
    }

    public List<CheckLoginAccount> getAccounts() {
        return accounts;
    }

    /**
     * Returns the first private account in list order, or null when none is private.
     */
    public CheckLoginAccount getPrivateFanAccount() {
        for (CheckLoginAccount result : accounts) {
            if (result.isPrivateFan()) {
                return result;
            }
        }

        return null;
    }

    /**
     * Uses the same test as hasPublicFanAccount, so callers can check that method first to avoid
     * the exception.
     */
    public long getPublicFanAccountUserID() {
        for (CheckLoginAccount result : accounts) {
            if (result.isFan() && !result.isPrivateFan()) {
                return result.getUserID();
            }
        }
        // Unlike getPrivateFanAccount, this lookup has no null result: when no account matches, it
        // throws.
        throw new IllegalStateException("check_login response does not have a public fan account user");
    }

    public boolean hasBandAccount() {
        for (CheckLoginAccount result : accounts) {
            List<CheckLoginBand> bands = result.getBands();
            // Any account with a non-empty band list is enough. A null or empty list does not
            // count.
            if (bands != null && bands.size() > 0) {
                return true;
            }
        }

        return false;
    }

    public boolean hasPublicFanAccount() {
        for (CheckLoginAccount result : accounts) {
            if (result.isFan() && !result.isPrivateFan()) {
                return true;
            }
        }

        return false;
    }

    public boolean isOk() {
        return ok;
    }

    /**
     * True only if the account with this userID is itself private; an unknown userID returns
     * false.
     */
    public boolean isPrivateFan(long userID) {
        for (CheckLoginAccount results : accounts) {
            if (results.getUserID() == userID && results.isPrivateFan()) {
                return true;
            }
        }

        return false;
    }
}
