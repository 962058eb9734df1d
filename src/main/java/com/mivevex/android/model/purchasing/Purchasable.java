package com.mivevex.android.model.purchasing;

import java.io.Serializable;

/**
 * Interface for all items available for purchase.
 */
public interface Purchasable extends Serializable {
    /**
     * Every purchasable item supplies both its descriptive metadata and its pricing.
     */
    PurchasableMetaData getPurchasableMetadata();
    PurchaseInfo getPurchaseInfo();
}
