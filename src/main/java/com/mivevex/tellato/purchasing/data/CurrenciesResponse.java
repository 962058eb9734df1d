package com.mivevex.tellato.purchasing.data;

import app.download.ErrorResponse;

import java.util.List;
import java.util.Map;

/**
 * A currencies response object gathers all of the currency information.
 */
public class CurrenciesResponse extends ErrorResponse {

    /**
     * Getters hand back these collections themselves, not copies, so callers share them; each
     * stays null if the response omits it.
     */
    private List<Map<String, String>> countries;                // country strings
    private Map<String, Float> digitalVatRates;                 // VAT rates for digital items
    private Map<String, CurrencyInfo> info;                     // info about currencies
    private Map<String, Float> rates;                           // currency rates

    /**
     * Only this private constructor exists and there are no setters, so instances are filled by
     * reflection.
     */
    private CurrenciesResponse() {

    }

    public List<Map<String, String>> getCountries() {
        return countries;
    }

    public Map<String, Float> getDigitalVatRates() {
        return digitalVatRates;
    }

    public Map<String, CurrencyInfo> getInfo() {
        return info;
    }

    public Map<String, Float> getRates() {
        return rates;
    }
}
