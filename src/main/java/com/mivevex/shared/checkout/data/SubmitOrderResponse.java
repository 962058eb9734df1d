/*
 * Holds a cart id and a signature, set by the two-argument constructor or left null by the empty
 * one.
 */
package com.mivevex.shared.checkout.data;

import app.download.ErrorResponse;

public class SubmitOrderResponse extends ErrorResponse {

    private Long cartId;
    private String signature;

    public SubmitOrderResponse() {

    }

    public Long getCartId() {
        return cartId;
    }

    public String getSignature() {
        return signature;
    }

    public SubmitOrderResponse(Long cartId, String signature) {
        this.cartId = cartId;
        this.signature = signature;
    }
}
