/*
 * Wraps the account list of a check-login response and finds the first account that is a public
 * fan.
 */
package com.mivevex.tellato.auth.data;

import com.mivevex.shared.network.GsonResponse;

import java.util.List;

public class CheckLoginResponse extends GsonResponse {

    private List<CheckLoginAccount> mAccounts;

    public List<CheckLoginAccount> getAccounts() {
        return mAccounts;
    }

    /**
     * A public fan is an account that is a fan and is not private; the search stops at the first
     * match.
     */
    public boolean hasPublicFanAccount() {
        for (CheckLoginAccount account: mAccounts) {
            if (account.isFan() && !account.isPrivateFan()) {
                return true;
            }
        }
        return false;
    }

    /**
     * This uses the same test as hasPublicFanAccount, so after that method returns true, this call
     * returns the first match instead of throwing.
     */
    public long getPublicFanAccountUserId() {
        for (CheckLoginAccount account: mAccounts) {
            if (account.isFan() && !account.isPrivateFan()) {
                return account.getUserId();
            }
        }
        throw new IllegalStateException("check_login response does not have a public fan account user");
    }
}
