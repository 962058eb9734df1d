/*
 * Reads an estimated shipping amount, tax amount and US state from JSON, with zero or null for any
 * missing part.
 */
package com.mivevex.android.purchasing.model;

import org.json.JSONObject;

import util.JsonUtils;

public class HypotheticalShippingAndTax {

    private final double mTotalShipping;
    private final double mTotalTax;
    private String mUSState;

    public HypotheticalShippingAndTax(JSONObject json) {
        // us_state takes priority; only if it is null is the shipping block's desc_state used.
        mUSState = JsonUtils.getStringOrNull(json, "us_state");
        // isNull is true for a missing key as well as a JSON null, so either gives zero shipping.
        // For example, {"shipping":{"amt":5.5,"desc_state":"CA"},"tax":null} gives 5.5, tax 0 and
        // state "CA".
        if (!json.isNull("shipping")) {
            JSONObject shipping = json.optJSONObject("shipping");
            // optDouble falls back to 0 when amt is absent or not numeric.
            mTotalShipping = shipping.optDouble("amt", 0);
            if (mUSState == null)
                mUSState = JsonUtils.getStringOrNull(shipping, "desc_state");
        } else {
            mTotalShipping = 0;
        }
        if (!json.isNull("tax")) {
            mTotalTax = json.optJSONObject("tax").optDouble("amt", 0);
        } else {
            mTotalTax = 0;
        }
    }

    public double getShipping() {
        return mTotalShipping;
    }

    public String getState() {
        return mUSState;
    }

    public double getTaxes() {
        return mTotalTax;
    }
}
