/*
 * Base for the three payment kinds. It fixes the payment method at construction, and each subclass
 * supplies its endpoint path and buyer.
 */
package com.mivevex.shared.checkout.data;

import com.mivevex.shared.util.BCLog;

public abstract class PaymentDetail {
    private static final BCLog log = BCLog.API_LOG;
    /**
     * Transient, so serializing a detail leaves the method out; it is available only through
     * getMethod.
     */
    private transient PaymentMethod method;

    public PaymentDetail(PaymentMethod method) {
        this.method = method;
    }

    public abstract Buyer getBuyer();

    public PaymentMethod getMethod() {
        return method;
    }

    public abstract String getPath();
}
