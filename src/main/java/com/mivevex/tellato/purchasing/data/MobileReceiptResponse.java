/*
 * Wraps the receipt object of a receipt reply, alongside the error fields inherited from
 * ErrorResponse.
 */
package com.mivevex.tellato.purchasing.data;

import app.download.ErrorResponse;

/**
 * Container class for a receipt response.
 */
public class MobileReceiptResponse extends ErrorResponse {

    private MobileReceipt receipt;

    private MobileReceiptResponse() {

    }

    public MobileReceipt getReceipt() {
        return receipt;
    }
}
