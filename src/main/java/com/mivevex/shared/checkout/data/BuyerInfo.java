/*
 * Serializable, mutable pair of the buyer's currency and billing country. The constructor takes
 * currency first and country second, and setters allow either to change later.
 */
package com.mivevex.shared.checkout.data;

import java.io.Serializable;

public class BuyerInfo implements Serializable {
    private String buyerCurrency;
    private String billingCountry;

    public BuyerInfo(String buyerCurrency, String billingCountry) {
        this.buyerCurrency = buyerCurrency;
        this.billingCountry = billingCountry;
    }

    public String getBillingCountry() {
        return billingCountry;
    }

    public String getBuyerCurrency() {
        return buyerCurrency;
    }

    public void setBillingCountry(String billingCountry) {
        this.billingCountry = billingCountry;
    }

    public void setBuyerCurrency(String buyerCurrency) {
        this.buyerCurrency = buyerCurrency;
    }
}
