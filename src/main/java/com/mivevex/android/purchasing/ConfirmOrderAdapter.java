/*
 * Drives a checkout confirmation list as a grouped RecyclerView adapter with four sections: order
 * summary, loading/offline, shipping and payment. Each section is backed by a list of enum rows
 * that is edited in place and then redrawn with refresh(). The constructor and every buyer edit
 * (card, PayPal, shipping address) call groupOrders(), which sends the items to CheckoutRequests.
 * The reply reaches onGroupOrders, is posted to the main thread, and updateOrderFromResponse
 * rebuilds the rows from the first returned order. Pressing the complete button sets
 * checkoutInProgress and validates the order; onValidate then either marks unfinished fields or
 * calls startCheckout, which branches on the paymentDetail subtype. The shared checkoutInProgress
 * flag makes the click handlers return early and is cleared on the failure paths.
 */
package com.mivevex.android.purchasing;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.search4.GroupedAdapter;

import api.Controllers;

import checkout.CheckoutRequests;

import com.mivevex.android.R;
import com.mivevex.shared.checkout.data.Buyer;
import com.mivevex.shared.checkout.data.BuyerInfo;
import com.mivevex.shared.checkout.data.CheckoutConstants;
import com.mivevex.shared.checkout.data.ClientPrefs;
import com.mivevex.shared.checkout.data.CreditCard;
import com.mivevex.shared.checkout.data.CreditCardPaymentDetail;
import com.mivevex.shared.checkout.data.GroupOrdersResponse;
import com.mivevex.shared.checkout.data.NotificationPrefs;
import com.mivevex.shared.checkout.data.Order;
import com.mivevex.shared.checkout.data.PayPalPaymentDetail;
import com.mivevex.shared.checkout.data.PaymentDetail;
import com.mivevex.shared.checkout.data.PaymentMethod;
import com.mivevex.shared.checkout.data.PaymentPreference;
import com.mivevex.shared.checkout.data.SaleItem;
import com.mivevex.shared.checkout.data.SavedCardPaymentDetail;
import com.mivevex.shared.checkout.data.ShippingAddress;
import com.mivevex.shared.checkout.data.StartPaypalResponse;
import com.mivevex.shared.checkout.data.SubmitOrderResponse;
import com.mivevex.shared.checkout.data.UserInfo;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.util.BCLog;

import app.checkout.CvvListener;

import app.stats.PaymentTypes;
import app.stats.StatsController;

import checkout.viewholders.CheckoutViewHolder;
import checkout.viewholders.ConfirmButtonViewHolder;
import checkout.viewholders.CreditCardViewHolder;
import checkout.viewholders.OfflineMessageViewHolder;
import checkout.viewholders.PaymentErrorViewHolder;
import checkout.viewholders.PaymentRadioViewHolder;
import checkout.viewholders.PlaceholderViewHolder;
import checkout.viewholders.SaleItemViewHolder;
import checkout.viewholders.ShippingAddressViewHolder;
import checkout.viewholders.SpacerViewHolder;
import checkout.viewholders.TotalsViewHolder;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;

/**
 * Serves as both the list adapter and the callback for each CheckoutRequests call it starts, so
 * validation, grouping, PayPal setup and submission results all come back to this one instance.
 */
public class ConfirmOrderAdapter extends GroupedAdapter<CheckoutViewHolder> implements CheckoutRequests.CheckoutCallback {
    /**
     * Both references are weak so that a pending request does not keep the list or screen alive;
     * each use of viewRef checks get() for null and skips the UI step when the view is gone.
     */
    public final WeakReference<RecyclerView> recyclerViewRef;
    public final WeakReference<ConfirmOrderView> viewRef;
    
    /**
     * Starts with every SectionType in declaration order, so group index 0 is ORDER, 1 LOADING, 2
     * SHIPPING and 3 PAYMENT; sections.indexOf(SectionType.PAYMENT) therefore yields 3.
     */
    public final List<SectionType> sections = new ArrayList<>(Arrays.asList(SectionType.values()));
    /**
     * Each list holds the child rows of one section and getChildCount returns its size, so a
     * section with an empty list shows no rows; shipping and payment stay empty until the first
     * successful grouping.
     */
    public final List<ItemRowType> orderRows = new ArrayList<>();
    public final List<LoadingRowType> loadingRows = new ArrayList<>();
    public final List<ShippingRowType> shippingRows = new ArrayList<>();
    public final List<PaymentRowType> paymentRows = new ArrayList<>();
    
    /**
     * Group and child index of the highlighted row, with -1 meaning none; a row is drawn selected
     * only when both indices match its own position.
     */
    public int selectedGroup = -1;
    public int selectedChild = -1;
    
    /**
     * Stays null until the first successful grouping, which is why groupOrders falls back to
     * sending the single saleItem.
     */
    public Order order;
    public SaleItem saleItem;
    public final ClientPrefs clientPrefs;
    public final Currency currency;
    public final Currency fallbackCurrency;
    public final BuyerInfo buyerInfo;
    public final String checkoutToken;
    public final NotificationPrefs notificationPrefs;
    public final String appVersion;
    public final String checkoutKey;
    public final String submitKey;
    
    /**
     * Set by updateCreditCard and passed into a CreditCardPaymentDetail when the card is used
     * without saving it.
     */
    public Buyer currentBuyer;
    public CreditCard storedCard;
    
    /**
     * The subtype of paymentDetail decides which method counts as chosen, and null means none.
     * newPaymentDetail keeps the card detail so that selectCreditCard can restore it after a
     * switch to PayPal.
     */
    public PaymentDetail paymentDetail;
    public PaymentDetail newPaymentDetail;
    
    /**
     * Messages drawn by the shipping row and the payment header; handleUnfinishedBusiness sets
     * them, and a new address or card clears them.
     */
    public String shippingError;
    public String paymentError;
    
    /**
     * A saved card with needsCardVerification and no cvvVerified makes startCheckout show the CVV
     * dialog instead of submitting; cvvVerified is set to true only when updateCreditCard saves
     * the card.
     */
    public boolean needsCardVerification = false;
    public boolean cvvVerified = false;
    
    /** Limits payment methods and complete button label */
    public boolean paypalOnly = false;
    
    /** Importantly, signifies a non-expired card/CVVToken is available */
    public boolean hasStoredCard = false;
    
    /**
     * Set when the complete button is pressed or the CVV is confirmed, and cleared by the error
     * callbacks, CVV cancel, handleUnfinishedBusiness and resetCheckoutFlag; while set, every row
     * click handler does nothing.
     */
    public boolean checkoutInProgress = false;
    
    /**
     * Given to the view's CVV dialog. A successful verification submits straight away with the
     * current paymentDetail, because validation already ran before startCheckout showed the
     * dialog.
     */
    public CvvListener cvvCallback = new CvvListener() {
        @Override
        public void onVerified() {
            checkoutInProgress = true;
            CheckoutRequests.getInstance().submitOrder(order, paymentDetail, checkoutToken, notificationPrefs,
                    appVersion, ConfirmOrderAdapter.this);
        }

        @Override
        public void onCancel() {
            checkoutInProgress = false;
        }
    };
    
    /**
     * Copies the order info into the final fields, seeds ORDER with a header and an item row and
     * LOADING with a spinner, and then starts the first grouping request.
     */
    public ConfirmOrderAdapter(RecyclerView recyclerView, ConfirmOrderFragment.OrderInfo info, ConfirmOrderView view) {
        recyclerViewRef = new WeakReference<>(recyclerView);
        viewRef = new WeakReference<>(view);
        
        saleItem = info.getSaleItem();
        clientPrefs = info.getClientPrefs();
        currency = info.getCurrency();
        fallbackCurrency = info.getPaymentCurrency();
        buyerInfo = info.getBuyerInfo();
        checkoutToken = info.getOrderId();
        notificationPrefs = info.getNotificationPrefs();
        appVersion = info.getPaymentId();
        checkoutKey = info.getPaymentType();
        submitKey = info.getPaymentToken();

        orderRows.add(ItemRowType.HEADER);
        orderRows.add(ItemRowType.ITEM);

        loadingRows.add(LoadingRowType.SPINNY);
        
        groupOrders();
    }
    
    /**
     * Routes an error to the view when it is still alive; otherwise the error is dropped.
     */
    private void reportError(Throwable throwable) {
        ConfirmOrderView orderView = viewRef.get();
        if (orderView != null) {
            orderView.showError(throwable);
        }
    }
    
    /**
     * An IOException is treated as offline: the spinner becomes an OFFLINE retry row and the
     * shipping and payment rows are emptied, so only the retry message shows. Any other error
     * removes the spinner, keeps the other rows and goes to the view. The caller redraws
     * afterwards.
     */
    private void handleGroupingError(Throwable error) {
        loadingRows.clear();
        if (error instanceof IOException) {
            shippingRows.clear();
            paymentRows.clear();
            loadingRows.add(LoadingRowType.OFFLINE);
        } else {
            reportError(error);
        }
    }
    
    /**
     * Drops the chosen method so that no isXSelected check holds, asks the view for its payment
     * chooser, and redraws.
     */
    public final void clearPaymentDetail() {
        paymentDetail = null;
        ConfirmOrderView orderView = viewRef.get();
        if (orderView != null) {
            orderView.showPaymentChooser();
        }
        refresh();
    }
    
    /**
     * Clears the highlight unless PayPal is selected and no card is stored; for example, a buyer
     * without a card who picked PayPal keeps the PayPal highlight through an address change.
     */
    public final void resetSelection() {
        // keep the PayPal selection when there is no stored card
        if (hasStoredCard || !isPaypalSelected()) {
            setSelection(-1, -1);
        }
    }
    
    /**
     * Toggles the card choice. Pressing it again while a card is selected only clears the
     * highlight. Otherwise the PayPal row is swapped for a card row, the card detail and its
     * billing country are restored, and the order is regrouped with the changed buyerInfo.
     */
    public void selectCreditCard() {
        if (isCreditCardSelected()) {
            resetSelection();
        } else {
            paymentRows.remove(PaymentRowType.PAYPAL);
            // Index 1 is the slot right after HEADER; the check keeps a second CREDITCARD row from
            // being inserted when one is already there.
            if (paymentRows.get(1) != PaymentRowType.CREDITCARD) {
                paymentRows.add(1, PaymentRowType.CREDITCARD);
            }
            paymentDetail = newPaymentDetail;
            buyerInfo.setBillingCountry(storedCard.getCountry());
        }
        refresh();
        groupOrders();
    }
    
    /**
     * Mirror of selectCreditCard for PayPal. It puts a PAYPAL row after HEADER, sets a fresh
     * PayPal detail and clears the billing country before regrouping.
     */
    public void selectPaypal() {
        if (isPaypalSelected()) {
            resetSelection();
        } else {
            // clear the expired card error, if present
            if ("Your card has expired. Please update your card details.".equals(paymentError)) {
                paymentError = null;
            }
            paymentRows.remove(PaymentRowType.CREDITCARD);
            if (paymentRows.get(1) != PaymentRowType.PAYPAL) {
                paymentRows.add(1, PaymentRowType.PAYPAL);
            }
            paymentDetail = new PayPalPaymentDetail();
            buyerInfo.setBillingCountry((String) null);
        }
        refresh();
        groupOrders();
    }

    public final void editCreditCard() {
        ConfirmOrderView orderView = viewRef.get();
        if (orderView != null) {
            orderView.showCreditCard(storedCard, isCreditCardSelected());
        }
    }
    
    public final void editShippingAddress() {
        ConfirmOrderView orderView = viewRef.get();
        if (orderView != null) {
            orderView.openShippingEditor(saleItem.getShippingAddress());
        }
    }
    
    /**
     * Before the first reply, order is null, so only the initial sale item is sent; after that,
     * the current order's items are sent as a new list. This adapter is passed as the callback, so
     * the reply is handled in onGroupOrders.
     */
    public final void groupOrders() {
        BCLog.UI_LOG.debug("Grouping orders.");
        List<SaleItem> items;
        if (order == null) {
            items = new ArrayList<>();
            items.add(saleItem);
        } else {
            items = order.getItems();
        }
        CheckoutRequests.getInstance().fetchGroupOrders(new ArrayList<>(items), buyerInfo, clientPrefs, this);
    }
    
    /**
     * Uses only the first order and its first item. If the response, its order list, or that
     * order's items are empty, nothing is updated and a generic error goes to the view. Rows are
     * appended here without a redraw, because onGroupOrders refreshes afterwards.
     */
    public final void updateOrderFromResponse(GroupOrdersResponse response) {
        Order respOrder = (response == null || response.getOrders() == null || response.getOrders().size() == 0 ? null :
                response.getOrders().get(0));
        SaleItem respItem = (respOrder == null || respOrder.getItems().size() == 0 ? null :
                respOrder.getItems().get(0));
        
        if (respOrder != null && respItem != null) {
            order = respOrder;
            saleItem = respItem;
            
            loadingRows.clear();
            
            // The address row appears only for a packaged item in an order with shipping; the
            // contains check stops duplicates across regroups, and this code never removes the
            // row.
            if (saleItem.isPackage() && order.hasShipping()) {
                if (!shippingRows.contains(ShippingRowType.ADDRESS)) {
                    shippingRows.add(ShippingRowType.ADDRESS);
                }
            }
            
            // set up payment info
            if (paymentRows.isEmpty()) {
                // An empty paymentRows marks the first successful grouping, so the whole payment
                // section is built here exactly once; later regroups take the else branch and only
                // rearrange rows.
                paymentRows.add(PaymentRowType.HEADER);

                // if the user is logged out, or the order doesn't accept credit cards, only accept PayPal
                if (!Login.getInstance().isLoggedIn() || !order.checkPaymentMethods(PaymentMethod.CREDIT_CARD)) {
                    paypalOnly = true;
                    paymentDetail = new PayPalPaymentDetail();
                } else {
                    paypalOnly = false;
                    UserInfo userInfo = response.getUserInfo();
                    if (userInfo != null) {
                        // check for stored card if they have a userInfo
                        needsCardVerification = userInfo.shouldVerifyCard();
                        storedCard = userInfo.getStoredCard();
                        // With a stored card, the rows become HEADER, CREDITCARD, TOTAL, COMPLETE,
                        // and the saved card is set as both the current and the restorable detail,
                        // even when expired, with the expiry message attached.
                        if (storedCard != null) {
                            hasStoredCard = true;
                            // if the card is expired, show an error message on the credit card row
                            if (storedCard.isExpired()) {
                                paymentError = "Your card has expired. Please update your card details.";
                            }
                            paymentDetail = newPaymentDetail = new SavedCardPaymentDetail(storedCard.getId(),
                                    storedCard.getCountry());
                            paymentRows.add(PaymentRowType.CREDITCARD);
                        }
                        else {
                            paymentRows.add(PaymentRowType.CREDITCARD);
                            paymentRows.add(PaymentRowType.PAYPAL);
                            // verify payment preference, select accordingly
                            if (PaymentPreference.PAYPAL == userInfo.getPaymentPreference()) {
                                paymentDetail = new PayPalPaymentDetail();
                                // At this point the rows are HEADER, CREDITCARD, PAYPAL, so the
                                // selection becomes group 3, child 2, which highlights the PayPal
                                // row.
                                setSelection(sections.indexOf(SectionType.PAYMENT), paymentRows.indexOf(PaymentRowType.PAYPAL));
                            }
                        }
                    }
                    // no userInfo means we show both credit card and paypal options
                    else {
                        paymentRows.add(PaymentRowType.CREDITCARD);
                        paymentRows.add(PaymentRowType.PAYPAL);
                    }
                }

                // TOTAL and COMPLETE are appended last in every branch, so they always end the
                // section.
                paymentRows.add(PaymentRowType.TOTAL);
                paymentRows.add(PaymentRowType.COMPLETE);
            }
            // the user has updated their payment info, and there's a new grouping to prepare
            else {
                // When a card is stored, only the row for the current method is shown after
                // HEADER. A null paymentDetail (after clearPaymentDetail) counts as not showing a
                // card, so the PAYPAL row is the one kept.
                if (hasStoredCard) {
                    // show only the row of the selected payment method, right after the header
                    boolean currentlyShowingCreditCard = isCreditCardSelected();
                    // For example, with PayPal chosen, CREDITCARD is removed and PAYPAL is ensured
                    // at index 1, leaving HEADER, PAYPAL, TOTAL, COMPLETE.
                    PaymentRowType removeRow = (currentlyShowingCreditCard ? PaymentRowType.PAYPAL : PaymentRowType.CREDITCARD);
                    PaymentRowType secondRow = (currentlyShowingCreditCard ? PaymentRowType.CREDITCARD : PaymentRowType.PAYPAL);
                    
                    paymentRows.remove(removeRow);
                    if (paymentRows.get(1) != secondRow) {
                        paymentRows.add(1, secondRow);
                    }
                }
                // with PayPal only there's nothing to do here
                else if (!paypalOnly) {
                    // the user has entered their first credit card, display it as an option and make it selected
                    if (isCreditCardSelected()) {
                        // The first card entered in this session is now treated as stored, so
                        // later regroups take the hasStoredCard branch above.
                        hasStoredCard = true;
                        // immediately remove the other option so that just the "EDIT" credit card row shows
                        paymentRows.remove(PaymentRowType.PAYPAL);
                    }
                    // paypal is selected, no change required
                }
            }
        } else {
            BCLog.DATA_LOG.error("Error grouping orders, the " +
                    (respOrder == null ? "order" : "item") + " was missing.");
            reportError(new Throwable("There was an error processing your order."));
        }
    }

    /**
     * Clears checkoutInProgress and turns each validation code, in list order, into a row error.
     * UNFINISHED_ITEMS shows a generic error and returns at once, without a redraw, so errors set
     * by earlier codes stay undrawn until the next refresh.
     */
    public final void handleUnfinishedBusiness(List<CheckoutConstants> buzzwords) {
        checkoutInProgress = false;
        for (CheckoutConstants buzzword : buzzwords) {
            BCLog.UI_LOG.debug("Unfinished business: " + buzzword);
            switch (buzzword) {
                case UNFINISHED_ITEMS:
                    reportError(new Throwable("There was an error processing your order."));
                    return;
                case UNFINISHED_PAYMENT_INFO:
                    paymentError = "choose a payment method";
                    break;
                case UNFINISHED_SHIPPING_ADDRESS:
                    shippingError = "shipping address is required";
                    break;
                default:
                    break;
            }
        }
        refresh();
    }

    /**
     * A new card and a saved card both count as card payments; with a null paymentDetail, all
     * three checks return false.
     */
    public final boolean isCreditCardSelected() {
        return paymentDetail instanceof CreditCardPaymentDetail || paymentDetail instanceof SavedCardPaymentDetail;
    }
    
    public final boolean isPaypalSelected() {
        return paymentDetail instanceof PayPalPaymentDetail;
    }
    
    public final boolean isSavedCardSelected() {
        return paymentDetail instanceof SavedCardPaymentDetail;
    }
    
    /**
     * Does nothing unless the view is still alive. PayPal first needs a setup request that answers
     * in onStartPaypal, while card payments are submitted directly unless a saved card still needs
     * its CVV.
     */
    public final void startCheckout() {
        ConfirmOrderView orderView = viewRef.get();
        if (orderView != null) {
            if (isPaypalSelected()) {
                orderView.showCheckoutProgress();
                BCLog.UI_LOG.info("Starting paypal checkout");
                CheckoutRequests.getInstance().startPaypalCheckout(order, clientPrefs,
                        "applewebkit; acme mobile app; android 3.3.6; 220489",
                        checkoutToken, notificationPrefs, appVersion, this);
            }
            else if (isCreditCardSelected()) {
                // credit card -- there's no "setup" for CC checkout, so this is only about
                // re-verification
                BCLog.UI_LOG.info("Starting credit card checkout");
                if (isSavedCardSelected()) {
                    // While the CVV dialog is open, the flag is cleared so that the list stays
                    // usable; cvvCallback sets the flag again when it submits.
                    if (needsCardVerification && !cvvVerified) {
                        BCLog.UI_LOG.info("Saved card need reverification, showing CVV verification");
                        orderView.showCvvVerification(cvvCallback);
                        checkoutInProgress = false;
                    }
                    else {
                        orderView.showCheckoutProgress();
                        BCLog.UI_LOG.info("Saved card checkout, skipping additional CVV verification");
                        CheckoutRequests.getInstance().submitOrder(order, paymentDetail, checkoutToken, notificationPrefs,
                                appVersion, this);
                    }
                }
                else {
                    orderView.showCheckoutProgress();
                    BCLog.UI_LOG.info("New card checkout, skipping additional CVV verification");
                    CheckoutRequests.getInstance().submitOrder(order, paymentDetail, checkoutToken, notificationPrefs,
                            appVersion, this);
                }
            }
            else {
                // Reached when paymentDetail is neither a PayPal nor a card detail.
                throw new RuntimeException("Error starting checkout, unknown payment detail type: " + paymentDetail.toString());
            }
            
            // record this checkout using the payment detail's type
            if (checkoutKey != null) {
                String detailType = PaymentTypes.getPaymentType(paymentDetail);
                StatsController.getInstance().recordCheckout(checkoutKey, detailType);
            }
        }
    }
    
    @Override
    public int getGroupCount() {
        return sections.size();
    }

    /**
     * Maps the section at this group index to the size of its row list; a section without a case
     * counts as empty.
     */
    @Override
    public int getChildCount(int groupIndex) {
        SectionType section = sections.get(groupIndex);
        switch (section) {
            case ORDER: return orderRows.size();
            case LOADING: return loadingRows.size();
            case SHIPPING: return shippingRows.size();
            case PAYMENT: return paymentRows.size();
        }
        return 0;
    }

    /**
     * Layout ids double as view types, and onCreateViewHolder matches on the same ids. SHIPPING
     * needs no inner switch because ADDRESS is its only row type.
     */
    @Override
    public int getChildViewType(int groupIndex, int childIndex) {
        SectionType section = sections.get(groupIndex);
        switch (section) {
            case ORDER: {
                switch (orderRows.get(childIndex)) {
                    case HEADER: return R.id.confirm_order_summary_header;
                    case ITEM: return R.id.confirm_order_summary_item;
                }
            }
            case LOADING: {
                switch (loadingRows.get(childIndex)) {
                    case SPINNY: return R.id.confirm_order_loading_spinny;
                    case OFFLINE: return R.id.offline_message_holder;
                }
            }
            case SHIPPING: return R.id.confirm_order_shipping_address;
            case PAYMENT: {
                switch (paymentRows.get(childIndex)) {
                    case HEADER: return R.id.confirm_order_payment_type_header;
                    case CREDITCARD: return R.id.confirm_order_payment_type_card;
                    case PAYPAL: return R.id.confirm_order_payment_type_paypal;
                    case TOTAL: return R.id.confirm_order_payment_total;
                    case COMPLETE: return R.id.confirm_order_complete_button;
                }
                break;
            }
        }
        throw new AssertionError("Invalid groupIndex " + groupIndex + ", childIndex " + childIndex);
    }
    
    /**
     * Only stores the indices; the caller must redraw for the highlight to change.
     */
    public final void setSelection(int groupIndex, int childIndex) {
        selectedGroup = groupIndex;
        selectedChild = childIndex;
    }

    /**
     * Each bound row compares its own position with the stored selection, so after a redraw only
     * the row whose position matches both indices is drawn selected.
     */
    @Override
    public void onBindChildViewHolder(CheckoutViewHolder holder, int groupIndex, int childIndex) {
        boolean selected = selectedGroup == groupIndex && selectedChild == childIndex;
        holder.itemView.setSelected(selected);
        
        SectionType section = sections.get(groupIndex);
        switch (section) {
            case LOADING: {
                // Only the OFFLINE row gets a binding, a retry action; the spinner row needs none.
                if (LoadingRowType.OFFLINE == loadingRows.get(childIndex)) {
                    ((OfflineMessageViewHolder) holder).bind(view -> reloadOrderAfterFailure());
                }
                return;
            }
            case ORDER: {
                if (ItemRowType.ITEM == orderRows.get(childIndex)) {
                    ((SaleItemViewHolder) holder).bind(saleItem, currency);
                }
                return;
            }
            case SHIPPING: {
                ((ShippingAddressViewHolder) holder).bind(saleItem.getShippingAddress(), selected, shippingError, view -> {
                    if (checkoutInProgress) {
                        return;
                    }
                    editShippingAddress();
                });
                holder.itemView.setOnClickListener(view -> {
                    if (checkoutInProgress) {
                        return;
                    }
                    editShippingAddress();
                });
                return;
            }
            case PAYMENT: {
                switch (paymentRows.get(childIndex)) {
                    // The header gets the PayPal-only flag, the stored-card flag and the payment
                    // error; tapping it opens the card editor only when a card is stored and cards
                    // are allowed.
                    case HEADER: {
                        ((PaymentErrorViewHolder) holder).bind(paypalOnly, hasStoredCard, paymentError);
                        holder.itemView.setOnClickListener(view -> {
                            if (checkoutInProgress) {
                                return;
                            }
                            if (hasStoredCard && !paypalOnly) {
                                editCreditCard();
                            }
                        });
                        return;
                    }
                    case CREDITCARD: {
                        ((CreditCardViewHolder) holder).bind(storedCard, selected);
                        holder.itemView.setOnClickListener(view -> {
                            if (checkoutInProgress) {
                                return;
                            }
                            // An expired stored card clears the detail so that the chooser opens;
                            // a valid one opens the editor; with no card, the row is highlighted
                            // and the chooser is opened to enter one.
                            if (hasStoredCard) {
                                if (storedCard.isExpired()) {
                                    clearPaymentDetail();
                                }
                                else {
                                    editCreditCard();
                                }
                            } else {
                                setSelection(groupIndex, childIndex);
                                clearPaymentDetail();
                            }
                        });
                        return;
                    }
                    case PAYPAL: {
                        ((PaymentRadioViewHolder) holder).bind(selected, hasStoredCard);
                        holder.itemView.setOnClickListener(view -> {
                            if (checkoutInProgress) {
                                return;
                            }
                            // With a stored card, this row opens the card editor instead of
                            // picking PayPal; without one, it highlights the row and sets a PayPal
                            // detail without regrouping.
                            if (hasStoredCard) {
                                editCreditCard();
                            }
                            else {
                                setSelection(groupIndex, childIndex);
                                setPaypalPaymentDetail();
                            }
                        });
                        return;
                    }
                    case TOTAL: {
                        ((TotalsViewHolder) holder).bind(order, paypalOnly, hasStoredCard, currency, fallbackCurrency);
                        return;
                    }
                    case COMPLETE: {
                        // PayPal-only orders always label the button as PayPal; otherwise a
                        // missing detail falls back to the credit card label.
                        PaymentMethod paymentMethod;
                        if (paypalOnly) {
                            paymentMethod = PaymentMethod.PAYPAL;
                        } else {
                            paymentMethod = paymentDetail != null ? paymentDetail.getMethod() : PaymentMethod.CREDIT_CARD;
                        }
                        // The CVV hint is shown only for a saved card that still needs
                        // verification and has not been verified yet.
                        final boolean needsCvv = paymentMethod == PaymentMethod.SAVED_CARD
                                && !cvvVerified && needsCardVerification;
                        
                        ((ConfirmButtonViewHolder) holder).bind(paymentMethod, needsCvv,
                                view -> {
                                    if (checkoutInProgress) {
                                        return;
                                    }
                                    BCLog.UI_LOG.debug("Complete purchase!");
                                    // The flag is set before validating so that repeated taps are
                                    // ignored; onValidate continues the checkout or reports what
                                    // is missing.
                                    checkoutInProgress = true;
                                    CheckoutRequests.getInstance().validateOrder(order, paymentDetail, this);
                                }, Controllers.getBioController().getPrimaryEmail());
                        return;
                    }
                }
                break;
            }
        }
        throw new AssertionError("Invalid groupIndex " + groupIndex + ", childIndex " + childIndex);
    }
    
    public void resetCheckoutFlag() {
        checkoutInProgress = false;
    }

    /**
     * Rows changed wholesale: the cached group offsets are dropped and every row is bound again.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Builds a holder for each view type produced by getChildViewType; any id not listed, which in
     * practice is the complete button's id, gets the confirm button holder.
     */
    @Override
    public CheckoutViewHolder onCreateViewHolder(ViewGroup parent, int holderType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (holderType) {
            case R.id.confirm_order_loading_spinny:
                return new SpacerViewHolder(inflater.inflate(R.layout.confirm_order_loading_spinny, parent, false));
            case R.id.confirm_order_payment_total:
                return new TotalsViewHolder(inflater.inflate(R.layout.confirm_order_payment_total, parent, false));
            case R.id.confirm_order_payment_type_card:
                return new CreditCardViewHolder(inflater.inflate(R.layout.confirm_order_payment_type_card, parent, false));
            case R.id.confirm_order_payment_type_header:
                return new PaymentErrorViewHolder(inflater.inflate(R.layout.confirm_order_payment_type_header, parent, false));
            case R.id.confirm_order_payment_type_paypal:
                return new PaymentRadioViewHolder(inflater.inflate(R.layout.confirm_order_payment_type_paypal, parent, false));
            case R.id.confirm_order_shipping_address:
                return new ShippingAddressViewHolder(inflater.inflate(R.layout.confirm_order_shipping_address, parent, false));
            case R.id.confirm_order_summary_header:
                return new PlaceholderViewHolder(inflater.inflate(R.layout.confirm_order_summary_header, parent, false));
            case R.id.confirm_order_summary_item:
                return new SaleItemViewHolder(inflater.inflate(R.layout.confirm_order_summary_item, parent, false));
            case R.id.offline_message_holder:
                return new OfflineMessageViewHolder(inflater.inflate(R.layout.offline_message_holder, parent, false));
        }
        // the complete purchase button
        return new ConfirmButtonViewHolder(inflater.inflate(R.layout.confirm_order_complete_button, parent, false));
    }

    /**
     * Screen-side operations the adapter drives; every call goes through viewRef and is skipped
     * once the screen is gone.
     */
    public interface ConfirmOrderView {
        void startPaypalCheckout(StartPaypalResponse response);

        void openShippingEditor(ShippingAddress address);

        void showCreditCard(CreditCard card, boolean isSelected);

        void showCheckoutProgress();

        void hideCheckoutProgress();

        void showCvvVerification(CvvListener callback);

        void onOrderSubmitted(Long cartId, String sig);

        void showError(Throwable error);

        void onRegroupFinished();

        void showPaymentChooser();

        void showSubmitError(Throwable error);

        void showPaymentLoading();
    }

    /**
     * The declaration order of these constants fixes the order of the groups on screen and their
     * indices.
     */
    public enum SectionType {
        ORDER,
        LOADING,
        SHIPPING,
        PAYMENT
    }
    
    public enum ItemRowType {
        HEADER,
        ITEM
    }
    
    public enum LoadingRowType {
        SPINNY,
        OFFLINE
    }
    
    public enum ShippingRowType {
        ADDRESS
    }
    
    /**
     * Possible payment rows; the order built in updateOrderFromResponse keeps HEADER first and
     * TOTAL and COMPLETE last.
     */
    public enum PaymentRowType {
        HEADER,
        CREDITCARD,
        PAYPAL,
        TOTAL,
        COMPLETE
    }

    /**
     * Submits the order directly with the given PayPal detail, with no further validation step,
     * and shows the payment loading state on the view if it is still alive.
     */
    public void usePaypalDetail(final PayPalPaymentDetail detail) {

        ConfirmOrderView orderView = viewRef.get();
        if (orderView != null) {
            orderView.showPaymentLoading();
        }

        paymentDetail = detail;
        CheckoutRequests.getInstance().submitOrder(order, detail,
                checkoutToken, notificationPrefs, appVersion, this);
    }
    
    /**
     * On success, the setup response goes to the view to continue with PayPal; on failure, the
     * flag is reset, progress is hidden, and the error (or a generic one) is shown.
     */
    @Override
    public void onStartPaypal(final StartPaypalResponse response, final Throwable error) {
        ConfirmOrderView orderView = viewRef.get();
        if (response != null && error == null) {
            if (orderView != null) {
                orderView.startPaypalCheckout(response);
            }
        }
        else {
            BCLog.UI_LOG.error("There was an error starting paypal checkout");
            checkoutInProgress = false;
            if (orderView != null) {
                orderView.hideCheckoutProgress();
            }
            reportError(error != null ? error : new Throwable("There was an error processing your order."));
        }
    }
    
    @Override
    public void onGroupOrders(final GroupOrdersResponse response, final Throwable error) {
        // Posts to the main looper so that row edits and notifyDataSetChanged happen on the main
        // thread, whichever thread delivers the reply. Both branches redraw and then tell the view
        // that regrouping finished.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (recyclerViewRef != null) {
                    if (error == null) {
                        BCLog.UI_LOG.debug("Newly grouped orders received, updating view.");
                        updateOrderFromResponse(response);
                    }
                    else {
                        BCLog.UI_LOG.debug("Grouping orders failed: " + error.getMessage());
                        handleGroupingError(error);
                    }
                    refresh();
                    
                    ConfirmOrderView orderView = viewRef.get();
                    if (orderView != null) {
                        BCLog.UI_LOG.debug("Finished re-grouping orders.");
                        orderView.onRegroupFinished();
                    }
                }
            }
        });
    }
    
    /**
     * Posted to the main thread; it swaps the OFFLINE row back to a spinner, redraws, and retries
     * the grouping request.
     */
    public final void reloadOrderAfterFailure() {
        BCLog.UI_LOG.debug("Last group-orders failed, reloading order.");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loadingRows.clear();
                loadingRows.add(LoadingRowType.SPINNY);
                refresh();
                groupOrders();
            }
        });
    }
    
    /**
     * Unlike selectPaypal, this does not rearrange the payment rows or regroup; it only swaps the
     * detail and redraws.
     */
    public final void setPaypalPaymentDetail() {
        paymentDetail = new PayPalPaymentDetail();
        refresh();
    }

    /**
     * Called with a card entered by the buyer. It makes the card the current detail, clears the
     * payment error and regroups; on the reply, a first card also hides the PayPal row.
     */
    public void updateCreditCard(CreditCard card, Buyer buyer, boolean saveInfo) {
        BCLog.UI_LOG.debug("Updating order view with new credit card, regrouping the order");
        
        // Runs before paymentDetail is replaced, so the decision to keep a PayPal highlight is
        // based on the method chosen before this card.
        resetSelection();
        
        paymentError = null;
        storedCard = card;
        currentBuyer = buyer;
        buyerInfo.setBillingCountry(card.getCountry());
        
        // A saved card is referenced by id and counts as CVV-verified; an unsaved card is sent as
        // a one-off token with the buyer and leaves cvvVerified false.
        if (saveInfo) {
            newPaymentDetail = new SavedCardPaymentDetail(card.getId(), card.getCountry());
        } else {
            newPaymentDetail = new CreditCardPaymentDetail(card.getToken(), card.getCountry(), saveInfo, currentBuyer);
        }
        paymentDetail = newPaymentDetail;
        
        cvvVerified = saveInfo;
        
        refresh();
        groupOrders();
    }

    /**
     * Stores the new address on the current item, clears the shipping error and regroups; the item
     * is then replaced by the one in the reply.
     */
    public void updateShippingAddress(ShippingAddress addy) {
        resetSelection();
        
        shippingError = null;
        saleItem.setShippingAddress(addy);
        refresh();
        groupOrders();
    }
    
    @Override
    public void onValidate(final List<CheckoutConstants> buzzwords, final Throwable error) {
        // A validation error is handled like a grouping error, so a network failure turns the list
        // into the offline retry state.
        if (error != null) {
            BCLog.UI_LOG.debug("There was an error attempting to check unfinished business");
            checkoutInProgress = false;
            handleGroupingError(error);
            refresh();
        } else if (checkoutInProgress && buzzwords.isEmpty()) {
            BCLog.UI_LOG.debug("No unfinished business found, proceeding with checkout");
            startCheckout();
        } else {
            BCLog.UI_LOG.debug("There was unfinished business with the order");
            handleUnfinishedBusiness(buzzwords);
        }
    }
    
    /**
     * Does nothing if the view is gone. A failure clears the flag and shows the submit error.
     * Success hands the cart id and signature to the view and leaves the flag set.
     */
    @Override
    public void onSubmitOrder(SubmitOrderResponse resp, Throwable error) {
        BCLog.UI_LOG.debug("Order submit complete.");
        
        ConfirmOrderView orderView = viewRef.get();
        if (orderView != null)
        {
            if (error != null) {
                BCLog.UI_LOG.debug("There was an error submitting the order: " + error.getMessage());
                checkoutInProgress = false;
                orderView.showSubmitError(error);
            }
            else {
                orderView.onOrderSubmitted(resp.getCartId(), resp.getSignature());

                // The submission is recorded under submitKey only when that key was supplied,
                // using the type of the detail that was submitted.
                if (submitKey != null) {
                    String paymentType = PaymentTypes.getPaymentType(paymentDetail);
                    StatsController.getInstance().recordCheckout(submitKey, paymentType);
                }
            }
        }
    }
}
