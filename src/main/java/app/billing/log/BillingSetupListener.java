package app.billing.log;

import com.android.billingclient.api.a_2;

/**
 * Receives the outcome of the billing setup and the loss of the service connection.
 */
public interface BillingSetupListener {

    /**
     * Receives the setup result; connection loss is reported separately through
     * onServiceDisconnected.
     */
    void onSetupFinished(a_2 result);

    void onServiceDisconnected();
}
