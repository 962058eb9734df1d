/*
 * Payment detail for PayPal, holding a cart id and a sig and sent to the "submit_paypal_order"
 * endpoint. It has no buyer.
 */
package com.mivevex.shared.checkout.data;

import checkout.CheckoutApi;

public class PayPalPaymentDetail extends PaymentDetail {
    private Long cartID;
    private String sig;

    /**
     * Leaves cartID and sig null; set them through the setters before use.
     */
    public PayPalPaymentDetail() {
        super(PaymentMethod.PAYPAL);
    }

    public PayPalPaymentDetail(Long cartID, String sig) {
        super(PaymentMethod.PAYPAL);
        this.cartID = cartID;
        this.sig = sig;
    }

    /**
     * PayPal carries no buyer, so callers of getBuyer must handle null.
     */
    @Override
    public Buyer getBuyer() {
        return null;
    }

    public Long getCartID() {
        return cartID;
    }

    @Override
    public String getPath() {
        return CheckoutApi.buildEndpoint("submit_paypal_order");
    }

    public String getSig() {
        return sig;
    }

    public void setCartID(Long cartID) {
        this.cartID = cartID;
    }

    public void setSig(String sig) {
        this.sig = sig;
    }
}
