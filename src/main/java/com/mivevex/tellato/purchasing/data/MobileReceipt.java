/*
 * Holds one purchase receipt as Gson reads it from JSON: currency and totals, download and signup
 * data, the PayPal email with its signature, the line items, and a nested shipping address and
 * shipping-and-returns text. No code here assigns a field and there are no setters, so every value
 * comes from deserialization and the object is read-only afterwards. Keys missing from the JSON
 * leave object fields null and numeric or boolean fields at zero or false.
 */
package com.mivevex.tellato.purchasing.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The receipt of a purchase.
 */
public class MobileReceipt {

    private String currency;
    /**
     * Boxed, so an absent download id reads as null rather than 0.
     */
    private Long downloadId;
    private String downloadType;
    private boolean hasFanAccount;
    private List<MobileReceiptItem> items;
    private String paypalEmail;
    private String paypalEmailSig;
    private float shipping;
    private ShippingAddress shippingAddress;
    private ShippingAndReturns shippingAndReturns;
    private String signupToken;
    /**
     * Read from the JSON key tsig instead of the field name, so the field can be renamed without
     * changing parsing.
     */
    @SerializedName("tsig")
    private String signupTokenSig;
    private String signupUrl;
    private float subtotal;
    private float tax;
    private float total;

    /**
     * Private so other classes cannot build receipts; Gson still creates instances reflectively.
     */
    private MobileReceipt() {

    }

    public String getCurrency() {
        return currency;
    }

    public Long getDownloadId() {
        return downloadId;
    }

    public String getDownloadType() {
        return downloadType;
    }

    public boolean getHasFanAccount() {
        return hasFanAccount;
    }

    public List<MobileReceiptItem> getItems() {
        return items;
    }

    public String getPaypalEmail() {
        return paypalEmail;
    }

    public String getPaypalEmailSig() {
        return paypalEmailSig;
    }

    public float getShipping() {
        return shipping;
    }

    public ShippingAddress getShippingAddress() {
        return shippingAddress;
    }

    public ShippingAndReturns getShippingAndReturns() { return shippingAndReturns; }

    public String getSignupToken() {
        return signupToken;
    }

    public String getSignupTokenSig() {
        return signupTokenSig;
    }

    public String getSignupUrl() {
        return signupUrl;
    }

    public float getSubtotal() {
        return subtotal;
    }

    public float getTax() {
        return tax;
    }

    public float getTotal() {
        return total;
    }

    public static class ShippingAddress {
        private String city;
        private String countryCode;
        private String countryName;
        private String name;
        private String state;
        private String street;
        /**
         * The explicit name fixes the key as street2, whatever naming policy the Gson instance
         * applies to the other fields.
         */
        @SerializedName("street2")
        private String street2;
        private String zip;

        private ShippingAddress() {

        }

        public String getCity() {
            return city;
        }

        public String getCountryCode() {
            return countryCode;
        }

        public String getCountryName() {
            return countryName;
        }

        public String getName() {
            return name;
        }

        public String getState() {
            return state;
        }

        public String getStreet() {
            return street;
        }

        public String getStreet2() {
            return street2;
        }

        public String getZip() {
            return zip;
        }

	}

    /**
     * Two free-text strings, return policy and shipping info, read as a nested object of the
     * receipt.
     */
    public static class ShippingAndReturns {
        private String returnPolicy;
        private String shippingInfo;

        private ShippingAndReturns() {

        }

        public String getReturnPolicy() {
            return returnPolicy;
        }
        public String getShippingInfo() {
            return shippingInfo;
        }

    }

}
