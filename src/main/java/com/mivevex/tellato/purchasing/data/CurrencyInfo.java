package com.mivevex.tellato.purchasing.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Defines the info for a particular currency
 */
public class CurrencyInfo {

    /**
     * Primitive fields fall back to 0 or false when a key is absent, so places then reads as 0 and
     * both payment flags as false.
     */
    private int fixedRate;
    /**
     * The key "long" is a Java keyword and cannot be a field name, so the field is longForm and
     * the annotation names the key.
     */
    @SerializedName("long")
    private String longForm;                    // Currency long form
    private float mediumMinPrice;
    private int places;                         // decimal places for this currency
    private String plural;                      // currency plural form
    private String prefix;                      // currency prefix
    private String prefixInformal;
    /**
     * The utf8 variants come under their own keys, next to prefix and prefixInformal.
     */
    @SerializedName("prefix_informal_utf8")
    private String prefixInformalUtf8;
    @SerializedName("prefix_utf8")
    private String prefixUtf8;
    private float smallMinPrice;
    private String suffixInformal;
    /**
     * Exposed as symbolForm while the key stays "symbol".
     */
    @SerializedName("symbol")
    private	String symbolForm;
    private boolean payflow;                    // true if you can pay with payflow in this currency
    private boolean paypal;                     // true if you can pay with paypal in this currency
    private List<String> slang;                 // slang terms for this currency

    private CurrencyInfo() {

    }

    public int getFixedRate() {
        return fixedRate;
    }

    public String getLongForm() {
        return longForm;
    }

    public float getMediumMinPrice() {
        return mediumMinPrice;
    }

    public int getPlaces() {
        return places;
    }

    public String getPlural() {
        return plural;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getPrefixInformal() {
        return prefixInformal;
    }

    public String getPrefixInformalUtf8() {
        return prefixInformalUtf8;
    }

    public String getPrefixUtf8() {
        return prefixUtf8;
    }

    public List<String> getSlang() {
        return slang;
    }

    public float getSmallMinPrice() {
        return smallMinPrice;
    }

    public String getSuffixInformal() {
        return suffixInformal;
    }

    public String getSymbolForm() {
        return symbolForm;
    }

    public boolean isPayflow() {
        return payflow;
    }

    public boolean isPaypal() {
        return paypal;
    }
}
