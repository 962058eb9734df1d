package com.mivevex.android.purchasing.model;

import java.io.Serializable;

/**
 * An item that can be purchased.
 */
public interface Purchasable extends Serializable {

    /**
     * Returns metadata that identifies this purchasable item.
     */
    PurchasableMetaData getPurchasableMetadata();

    /**
     * Returns the purchase information for this item.
     */
    PurchaseInfo getPurchaseInfo();
}
