/*
 * Lists what an item must expose to be priced: band ids, currency, price, discounts and preorder
 * state.
 */
package com.mivevex.tellato.purchasing.data;

import java.util.Map;

public interface Purchasable {

    long getBandID();

    String getCurrency();

    CurrencyInfo getCurrencyInfo();

    Map<String, Discount> getDiscounts();

    float getPrice();

    long getSellingBandID();

    boolean isPreorder();

    boolean isSetPrice();

}
