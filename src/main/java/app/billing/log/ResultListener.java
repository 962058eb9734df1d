/*
 * Callback that receives a BillingResult together with its ResultInfo.
 */
package app.billing.log;

import com.android.billingclient.api.BillingResult;

public interface ResultListener {
    void onResult(BillingResult result, ResultInfo resultInfo);
}
