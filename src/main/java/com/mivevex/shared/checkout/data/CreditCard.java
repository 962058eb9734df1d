/*
 * A card as sent by the server. It extends ErrorResponse, so one deserialized object can carry
 * error fields alongside the card fields. Every field is read-only from outside: values arrive
 * through the constructor or through deserialization. The id field is never set by the
 * constructor, so an object built in code keeps id 0 and only a deserialized one has a real id.
 */
package com.mivevex.shared.checkout.data;

import com.google.gson.annotations.SerializedName;

import app.download.ErrorResponse;

import java.io.Serializable;

public class CreditCard extends ErrorResponse implements Serializable {
    private String brand;
    private String brandSlug;
    private String country;
    /**
     * Expiry month is a short and year a long; isExpired is a separate flag and is not computed
     * from these two values.
     */
    private short expMonth;
    private long expYear;
    private long id;
    /**
     * SerializedName pins the JSON key to "last4" whatever field-naming policy Gson is configured
     * with.
     */
    private @SerializedName("last4") String last4;
    private String token;
    private boolean expired;

    public CreditCard() {
    }

    /**
     * Sets every field except id, which stays at its default of 0.
     */
    public CreditCard(
            String token,
            String last4,
            String brand,
            String brandSlug,
            String country,
            short expMonth,
            long expYear,
            boolean expired
    ) {
        this.token = token;
        this.last4 = last4;
        this.brand = brand;
        this.brandSlug = brandSlug;
        this.country = country;
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.expired = expired;
    }

    public String getBrand() {
        return brand;
    }

    public String getBrandSlug() {
        return brandSlug;
    }

    public String getCountry() {
        return country;
    }

    public short getExpMonth() {
        return expMonth;
    }

    public long getExpYear() {
        return expYear;
    }

    public long getId() {
        return id;
    }

    public String getLast4() {
        return last4;
    }

    public String getToken() {
        return token;
    }

    public boolean isExpired() {
        return expired;
    }

    /**
     * Prints every field, including id and token, in declaration-independent order.
     */
    @Override
    public String toString() {
        return "CreditCard{" +
                "id=" + id +
                ", token='" + token + '\'' +
                ", last4='" + last4 + '\'' +
                ", brand='" + brand + '\'' +
                ", brandSlug='" + brandSlug + '\'' +
                ", expMonth=" + expMonth +
                ", expYear=" + expYear +
                ", country='" + country + '\'' +
                ", expired=" + expired +
                '}';
    }
}
