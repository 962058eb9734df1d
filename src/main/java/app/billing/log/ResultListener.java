package app.billing.log;

import com.android.billingclient.api.a_2;

public interface ResultListener {
    /**
     * Receives a result together with its ResultInfo.
     */
    void onResult(a_2 result, ResultInfo resultInfo);
}
