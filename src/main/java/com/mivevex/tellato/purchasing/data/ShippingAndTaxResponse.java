package com.mivevex.tellato.purchasing.data;

import app.download.ErrorResponse;

/**
 * The shipping and tax response for an item.
 */
public class ShippingAndTaxResponse extends ErrorResponse {

    /**
     * Either part stays null if the response omits it.
     */
    private ShippingInfo shipping;
    private TaxInfo tax;             // How much tax is assessed
    private String usState;

    private ShippingAndTaxResponse() {

    }

    public ShippingInfo getShipping() {
        return shipping;
    }

    public TaxInfo getTax() {
        return tax;
    }

    public String getUsState() {
        return usState;
    }
}
