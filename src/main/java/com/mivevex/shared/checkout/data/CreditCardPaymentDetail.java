/*
 * Payment detail for paying with a new card. It holds the card token, a country code and a flag to
 * save the card, and is sent to the "submit_credit_card_order" endpoint. The buyer is kept only in
 * memory for getBuyer.
 */
package com.mivevex.shared.checkout.data;

import checkout.CheckoutApi;

public class CreditCardPaymentDetail extends PaymentDetail {
    private String countryCode;
    /**
     * Transient, so Java serialization and Gson skip it. It reaches callers only through getBuyer
     * on the same object.
     */
    private transient Buyer buyer;
    private boolean saveCard;
    private String token;

    public CreditCardPaymentDetail(String token, String countryCode, boolean saveCard, Buyer buyer) {
        // The payment method is fixed to CREDIT_CARD here and cannot be changed afterwards.
        super(PaymentMethod.CREDIT_CARD);
        this.token = token;
        this.countryCode = countryCode;
        this.saveCard = saveCard;
        this.buyer = buyer;
    }

    @Override
    public Buyer getBuyer() {
        return buyer;
    }

    public String getCountryCode() {
        return countryCode;
    }
    @Override
    public String getPath() {
        return CheckoutApi.buildEndpoint("submit_credit_card_order");
    }

    public String getToken() {
        return token;
    }

    public boolean isSaveCard() {
        return saveCard;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setSaveCard(boolean saveCard) {
        this.saveCard = saveCard;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
