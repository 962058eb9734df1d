/*
 * Defines one step of a purchase flow: the host sets the purchasable and the sale item and a
 * listener, and the step reports through that listener when it has finished, wants to jump back to
 * an earlier purchasable, or needs the keyboard hidden.
 */
package com.mivevex.android.purchasing;

import com.mivevex.android.purchasing.model.Purchasable;
import com.mivevex.shared.checkout.data.SaleItem;

public interface PurchaseFlowStep {
    public interface Listener {
        void onStepFinished(PurchaseFlowStep node, SaleItem saleItem, Purchasable purchasable);
        void onRequestJumpToParent(PurchaseFlowStep node, Purchasable desiredJumpPoint);
        void onKeyboardHideRequested(PurchaseFlowStep requester);
    }

    void setPurchasable(Purchasable purchasable, Purchasable grandparentIgnored);
    Purchasable getPurchasable();

    SaleItem getSaleItem();
    void setSaleItem(SaleItem saleItem);

    CharSequence getTitle();
    void setListener(Listener l);
}
