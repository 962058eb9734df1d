/*
 * Carries whether the user has a gift-card balance, on top of the ErrorResponse fields.
 */
package com.mivevex.tellato.purchasing.data;

import app.download.ErrorResponse;

public class ExtrasResponse extends ErrorResponse {

    private boolean mHasGiftCardBalance;

    public boolean hasGiftCardBalance() {
        return mHasGiftCardBalance;
    }
}
