/*
 * Shows the order confirmation list in a RecyclerView driven by ConfirmOrderAdapter, and serves as
 * that adapter's view callback. Order data arrives as a Serializable OrderInfo in the fragment
 * arguments during onCreate, which runs before onCreateView builds the adapter from it. Most
 * callbacks from the adapter are passed on unchanged to the host activity through a weakly held
 * ConfirmOrderListener. The update and submit methods dim the list and show a spinner before
 * handing work to the adapter, and onRegroupFinished clears the spinner again.
 */
package com.mivevex.android.purchasing;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.Controllers;
import app.checkout.CvvListener;
import app.checkout.Refreshable;
import app.ui.common.BaseFragment;
import app.ui.common.TrackingActivity;

import com.mivevex.android.R;
import com.mivevex.shared.checkout.data.Buyer;
import com.mivevex.shared.checkout.data.BuyerInfo;
import com.mivevex.shared.checkout.data.ClientPrefs;
import com.mivevex.shared.checkout.data.CreditCard;
import com.mivevex.shared.checkout.data.NotificationPrefs;
import com.mivevex.shared.checkout.data.PayPalPaymentDetail;
import com.mivevex.shared.checkout.data.SaleItem;
import com.mivevex.shared.checkout.data.ShippingAddress;
import com.mivevex.shared.checkout.data.StartPaypalResponse;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Currency;

/**
 * Implements ConfirmOrderView so the adapter can call back into this fragment; the adapter
 * receives the list, the order data and this fragment in its constructor.
 */
public class ConfirmOrderFragment extends BaseFragment implements ConfirmOrderAdapter.ConfirmOrderView {
    /**
     * Bundle key for the OrderInfo argument; onCreate casts the stored value to OrderInfo, so any
     * other Serializable under this key throws ClassCastException.
     */
    public static String ORDER_INFO_ARG = "com.mivevex.confirmOrder.orderInfo";
    public RecyclerView recyclerView;
    public ConfirmOrderAdapter adapter;
    public OrderInfo orderInfo;
    /**
     * Held weakly so the fragment does not keep the activity alive. It stays null when the host
     * does not implement ConfirmOrderListener, and the forwarding methods call get() on it
     * directly, so they rely on the host implementing the interface.
     */
    public WeakReference<ConfirmOrderListener> listener;
    /**
     * Overlay shown while the adapter processes an update; its visibility and the list's alpha are
     * always changed together.
     */
    public ViewGroup spinner;

    /**
     * Callbacks implemented by the host activity; the fragment methods with matching names pass
     * their arguments straight through to them.
     */
    public interface ConfirmOrderListener extends Refreshable {
        void openShippingEditor(ShippingAddress shippingAddress);
        void showCheckoutProgress();
        void hideCheckoutProgress();
        void showPaymentLoading();
        void startPaypalCheckout(StartPaypalResponse startPaypalResponse);
        void showCvvVerification(CvvListener cvvListener);
        void onRegroupFinished();
        void onOrderSubmitted(Long salesCount, String currencyCode);
        void showCreditCard(CreditCard creditCard, boolean isSaved);
        void showSubmitError(Throwable t);
        void showPaymentChooser();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a context that implements the listener is recorded; otherwise listener keeps
        // whatever value it had before.
        if (context instanceof ConfirmOrderListener) {
            listener = new WeakReference<>((ConfirmOrderListener) context);
        }
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        Bundle args = getArguments();
        // When the argument is missing, orderInfo keeps its current value, which is null on a
        // fresh fragment, and the adapter is then built with null.
        if (args != null && args.getSerializable(ORDER_INFO_ARG) != null) {
            orderInfo = (OrderInfo) args.getSerializable(ORDER_INFO_ARG);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Controllers.getViewUtils().setupActionBar((TrackingActivity) getActivity(),
                R.layout.action_bar_text, getString(R.string.purchase_flow_confirm_order_title));
        View result = inflater.inflate(R.layout.purchase_flow_fragment_confirm_order, container, false);
        recyclerView = (RecyclerView) result.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // When the view is rebuilt, for example on returning from the back stack, the existing
        // adapter and its state are attached to the new RecyclerView instead of being recreated
        // from orderInfo.
        if (adapter == null) {
            adapter = new ConfirmOrderAdapter(recyclerView, orderInfo, this);
        }
        recyclerView.setAdapter(adapter);
        spinner = (ViewGroup) result.findViewById(R.id.spinny);
        return result;
    }

    @Override
    public void showCheckoutProgress() {
        // The activity may already have been collected; a null referent simply drops the call.
        ConfirmOrderListener l = listener.get();
        if (l != null) {
            l.showCheckoutProgress();
        }
    }

    /**
     * The visibility check makes repeated calls no-ops, and before onCreateView both views are
     * null so nothing happens.
     */
    private void hideSpinner() {
        if (recyclerView != null && spinner != null && spinner.getVisibility() != View.GONE) {
            spinner.setVisibility(View.GONE);
            recyclerView.setAlpha(1.0f);
        }
    }

    private void showSpinner() {
        if (recyclerView != null && spinner != null && spinner.getVisibility() != View.VISIBLE) {
            // Alpha 0.5 dims the list behind the spinner; hideSpinner restores it to 1.0.
            spinner.setVisibility(View.VISIBLE);
            recyclerView.setAlpha(0.5f);
        }
    }

    @Override
    public void hideCheckoutProgress() {
        ConfirmOrderListener l = listener.get();
        if (l != null) {
            l.hideCheckoutProgress();
        }
    }

    /**
     * Needs onCreateView to have run, because that is where adapter is created.
     */
    public void reload() {
        adapter.refresh();
    }

    @Override
    public void showPaymentLoading() {
        ConfirmOrderListener l = listener.get();
        if (l != null) {
            l.showPaymentLoading();
        }
    }

    @Override
    public void showSubmitError(Throwable t) {
        ConfirmOrderListener l = listener.get();
        if (l != null) {
            l.showSubmitError(t);
        }
    }

    @Override
    public void onOrderSubmitted(Long salesCount, String currencyCode) {
        ConfirmOrderListener l = listener.get();
        if (l != null) {
            l.onOrderSubmitted(salesCount, currencyCode);
        }
    }

    public void updateAddress(ShippingAddress address) {
        // The spinner stays visible after the adapter starts the update until onRegroupFinished
        // hides it.
        showSpinner();
        adapter.updateShippingAddress(address);
    }

    @Override
    public void showCreditCard(CreditCard creditCard, boolean isSaved) {
        ConfirmOrderListener l = listener.get();
        if (l != null) {
            l.showCreditCard(creditCard, isSaved);
        }
    }

    public void submitCard(CreditCard creditCard, Buyer buyer, boolean shouldSave) {
        showSpinner();
        adapter.updateCreditCard(creditCard, buyer, shouldSave);
    }

    @Override
    public void showPaymentChooser() {
        ConfirmOrderListener l = listener.get();
        if (l != null) {
            l.showPaymentChooser();
        }
    }

    public void submitSavedCard() {
        showSpinner();
        adapter.selectPaypal();
    }

    @Override
    public void onRegroupFinished() {
        // The spinner is hidden before forwarding, so the list becomes usable again even when the
        // listener has been collected.
        hideSpinner();
        ConfirmOrderListener l = listener.get();
        if (l != null) {
            l.onRegroupFinished();
        }
    }

    @Override
    public void showCvvVerification(CvvListener cvvListener) {
        ConfirmOrderListener l = listener.get();
        if (l != null) {
            l.showCvvVerification(cvvListener);
        }
    }

    @Override
    public void openShippingEditor(ShippingAddress address) {
        ConfirmOrderListener l = listener.get();
        if (l != null) {
            l.openShippingEditor(address);
        }
    }

    /**
     * Unlike the submit methods, this does not show the spinner before calling the adapter.
     */
    public void setPaypalDetail(PayPalPaymentDetail detail) {
        adapter.usePaypalDetail(detail);
    }

    public void submitPaypal() {
        showSpinner();
        adapter.selectCreditCard();
    }

    @Override
    public void startPaypalCheckout(StartPaypalResponse startResponse) {
        ConfirmOrderListener l = listener.get();
        if (l != null) {
            l.startPaypalCheckout(startResponse);
        }
    }

    @Override
    public void showError(Throwable t) {
        // getContext() is null once the fragment is detached, in which case the error is dropped
        // instead of shown.
        Context context = getContext();
        if (context != null) {
            // The title is a fixed string while the button label comes from resources; the button
            // only dismisses the dialog.
            new AlertDialog.Builder(context, R.style.DialogTheme)
                    .setTitle("Error")
                    .setMessage(t.getLocalizedMessage())
                    .setPositiveButton(R.string.shared_ok_capital, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();
        }
    }

    /**
     * Serializable so it can travel in the arguments Bundle; writing the Bundle requires each
     * field's runtime value to be serializable too, otherwise NotSerializableException is thrown.
     * The accessors are plain pairs with no validation, and setters accept null.
     */
    public static class OrderInfo implements Serializable {
        public ClientPrefs clientPrefs;
        public String orderId;
        public String paymentId;
        public Currency currency;
        public Currency paymentCurrency;
        public String paymentType;
        public SaleItem saleItem;
        public String paymentToken;
        public BuyerInfo buyerInfo;
        public NotificationPrefs notificationPrefs;

        public ClientPrefs getClientPrefs() {
            return clientPrefs;
        }

        public String getOrderId() {
            return orderId;
        }

        public String getPaymentId() {
            return paymentId;
        }

        public Currency getCurrency() {
            return currency;
        }

        public Currency getPaymentCurrency() {
            return paymentCurrency;
        }

        public void setPaymentCurrency(Currency paymentCurrency) {
            this.paymentCurrency = paymentCurrency;
        }

        public String getPaymentType() {
            return paymentType;
        }

        public SaleItem getSaleItem() {
            return saleItem;
        }

        public void setClientPrefs(ClientPrefs clientPrefs) {
            this.clientPrefs = clientPrefs;
        }

        public void setOrderId(String orderId) {
            this.orderId = orderId;
        }

        public void setPaymentId(String paymentId) {
            this.paymentId = paymentId;
        }

        public void setCurrency(Currency currency) {
            this.currency = currency;
        }

        public void setPaymentType(String paymentType) {
            this.paymentType = paymentType;
        }

        public void setSaleItem(SaleItem saleItem) {
            this.saleItem = saleItem;
        }

        public String getPaymentToken() {
            return paymentToken;
        }

        public void setPaymentToken(String paymentToken) {
            this.paymentToken = paymentToken;
        }

        public BuyerInfo getBuyerInfo() {
            return buyerInfo;
        }

        public void setBuyerInfo(BuyerInfo buyerInfo) {
            this.buyerInfo = buyerInfo;
        }

        public NotificationPrefs getNotificationPrefs() {
            return notificationPrefs;
        }

        public void setNotificationPrefs(NotificationPrefs notificationPrefs) {
            this.notificationPrefs = notificationPrefs;
        }
    }
}
