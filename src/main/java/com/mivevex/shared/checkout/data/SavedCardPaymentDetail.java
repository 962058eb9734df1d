/*
 * Payment detail for paying with a stored card, identified by its id and a country code, and sent
 * to the "submit_saved_card_order" endpoint.
 */
package com.mivevex.shared.checkout.data;

import checkout.CheckoutApi;

public class SavedCardPaymentDetail extends PaymentDetail {
    private long savedCardId;
    private String countryCode;

    public SavedCardPaymentDetail(long savedCardId, String countryCode) {
        super(PaymentMethod.SAVED_CARD);
        this.savedCardId = savedCardId;
        this.countryCode = countryCode;
    }

    public String getCountryCode() {
        return countryCode;
    }

    @Override
    public String getPath() {
        return CheckoutApi.buildEndpoint("submit_saved_card_order");
    }

    public long getSavedCardId() {
        return savedCardId;
    }

    /**
     * Like PayPal, a saved-card payment carries no buyer, so callers of getBuyer must handle null.
     */
    @Override
    public Buyer getBuyer() {
        return null;
    }
}
