package app.billing.log;

import com.android.billingclient.api.BillingResult;

/**
 * Receives the outcome of the billing setup and the loss of the service connection.
 */
public interface BillingSetupListener {

    /**
     * Receives the setup result; connection loss is reported separately through
     * onServiceDisconnected.
     */
    void onSetupFinished(BillingResult result);

    void onServiceDisconnected();
}
