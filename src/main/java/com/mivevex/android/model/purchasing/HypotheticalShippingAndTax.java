/*
 * Reads the shipping amount, the tax amount and the US state from a JSON quote. A shipping or tax
 * object that is missing, JSON null or without amt counts as 0.
 */
package com.mivevex.android.model.purchasing;

import com.mivevex.android.util.JSONUtils;

import org.json.JSONObject;

/**
 * Shipping and taxes for a hypothetical purchase.
 */
public class HypotheticalShippingAndTax {

    private final double mTotalShipping;
    private final double mTotalTax;
    private String mUSState;

    public HypotheticalShippingAndTax(JSONObject obj) {
        mUSState = JSONUtils.getString(obj, "us_state");

        if(!obj.isNull("shipping")) {
            final JSONObject shippingRaw = obj.optJSONObject("shipping");
            mTotalShipping = shippingRaw.optDouble("amt", 0);
            // A top-level us_state wins, and only when it is null does the shipping object's
            // desc_state fill in.
            if(mUSState == null) {
                mUSState = JSONUtils.getString(shippingRaw, "desc_state");
            }
        } else {
            mTotalShipping = 0;
        }

        if(!obj.isNull("tax")) {
            mTotalTax = obj.optJSONObject("tax").optDouble("amt", 0);
        } else {
            mTotalTax = 0;
        }
    }

    public String getState() {
        return mUSState;
    }

    public double getShipping() {
        return mTotalShipping;
    }

    public double getTaxes() {
        return mTotalTax;
    }
}
