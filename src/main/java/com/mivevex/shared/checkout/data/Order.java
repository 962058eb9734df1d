/*
 * Checkout order as read from the server: items, currency, totals, computed country, shipping and
 * gift flags, tax rate and a list of unfinished steps. There are no setters, so all fields come
 * from deserialization. checkPaymentMethods checks a payment method against the allowed set, and
 * it logs each check.
 */
package com.mivevex.shared.checkout.data;

import com.mivevex.shared.util.BCLog;

import java.util.ArrayList;
import java.util.Currency;
import java.util.HashSet;

public class Order {

    private static final BCLog log = BCLog.API_LOG;

    /**
     * Stays null until deserialization fills it, and checkPaymentMethods dereferences it without a
     * check, so calling that on an order without this set throws NullPointerException.
     */
    private HashSet<PaymentMethod> allowedPaymentMethods = null;
    private Currency currency;
    private String computedCountry;
    private boolean hasShipping;
    private boolean isPhysicalGift;
    private ArrayList<SaleItem> items;
    private Totals totals;
    private ArrayList<CheckoutBusiness> unfinishedBusiness;
    /**
     * Boxed Double, so it may be null when the server omits it; unboxing it without a check
     * throws.
     */
    private Double taxRate;

    /**
     * SAVED_CARD is allowed whenever CREDIT_CARD is, since a saved card is paid as a card. For
     * example, with allowed {CREDIT_CARD}, SAVED_CARD gives true and PAYPAL gives false.
     */
    public boolean checkPaymentMethods(PaymentMethod method) {
        log.debug("Checking method " + method + " against " + allowedPaymentMethods);
        if (method == PaymentMethod.SAVED_CARD) {
            return allowedPaymentMethods.contains(PaymentMethod.CREDIT_CARD);
        } else {
            return allowedPaymentMethods.contains(method);
        }
    }

    public HashSet<PaymentMethod> getAllowedPaymentMethods() {
        return allowedPaymentMethods;
    }

    public String getComputedCountry() {
        return computedCountry;
    }

    public Currency getCurrency() {
        return currency;
    }

    public ArrayList<SaleItem> getItems() {
        return items;
    }

    public Double getTaxRate() {
        return taxRate;
    }

    public Totals getTotals() {
        return totals;
    }

    public ArrayList<CheckoutBusiness> getUnfinishedBusiness() {
        return unfinishedBusiness;
    }

    public boolean hasShipping() {
        return hasShipping;
    }

    public boolean isPhysicalGift() {
        return isPhysicalGift;
    }

    @Override
    public String toString() {
        return "Order{" +
                "items=" + items +
                ", currency=" + currency +
                ", computedCountry='" + computedCountry + '\'' +
                ", hasShipping=" + hasShipping +
                ", isPhysicalGift=" + isPhysicalGift +
                ", totals=" + totals +
                ", allowedPaymentMethods=" + allowedPaymentMethods +
                ", unfinishedBusiness=" + unfinishedBusiness +
                ", taxRate=" + taxRate +
                '}';
    }
}
