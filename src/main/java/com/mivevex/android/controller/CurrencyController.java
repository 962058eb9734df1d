/*
 * Holds currency exchange rates, currency display info, the country list and the set of countries
 * with digital VAT, cached in the "currencies" SharedPreferences. init loads the cache and, when
 * the last fetch is over a day old and the network is up, also starts an API fetch whose callback
 * replaces every field and rewrites the cache. Network state events rerun init, so reconnecting
 * can trigger a refresh. Conversions go through USD using the rates map. Country lookups either
 * scan the list or use a currency-code index that is built lazily and reset whenever the list is
 * replaced.
 */
package com.mivevex.android.controller;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.model.purchasing.Country;
import com.mivevex.android.network.NetworkState;
import com.mivevex.android.util.BCLog2;
import com.mivevex.android.util.CurrencyUtils;
import com.mivevex.android.util.Promise;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CurrencyController implements Observer {
    /**
     * One day in milliseconds, 86,400,000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000;

    private final PlayerApplication mApp;
    private final SharedPreferences mPrefs;

    /**
     * Time in epoch milliseconds of the last successful fetch; 0 when nothing was ever fetched.
     */
    private long mLastLoad;

    private JSONObject mCurrencyInfo;
    private Map<String, Double> mCurrencyRates;
    private List<Country> mCountries;
    private Map<String, Double> mDigitalVATRates;

    /**
     * Built on first lookup by currency and set back to null whenever mCountries changes, so it
     * never indexes a stale list.
     */
    private HashMap<String, Country> mCountriesByCurrencyCode;

    public CurrencyController(PlayerApplication app) {
        mApp = app;
        mPrefs = app.getSharedPreferences("currencies", Context.MODE_PRIVATE);
        mApp.network().observable.addObserver(this);

        init();
    }

    public void init() {
        mLastLoad = mPrefs.getLong("last_loaded", 0);

        // Example: last_loaded of 0 is always stale, so a connected device starts a fetch; the
        // fetch completes later, so the cached values below are still loaded now.
        if (mLastLoad < System.currentTimeMillis() - DAY && mApp.network().isConnected()) {
            refreshData();

            // if we don't have any data and the fields are already set, bail, onPromiseDone will
            // handle loading it once the data has been fetched again
            if (mLastLoad == 0 && mCurrencyRates != null) return;
        }

        // Missing keys default to "{}" and "[]", so an empty cache gives empty maps and an empty
        // list rather than nulls.
        try {
            mCurrencyInfo = new JSONObject(mPrefs.getString("info", "{}"));
            mCurrencyRates = parseRates(new JSONObject(mPrefs.getString("rates", "{}")));
            mCountries = Country.fromJSON(new JSONArray(mPrefs.getString("countries", "[]")));
            mDigitalVATRates = parseRates(new JSONObject(mPrefs.getString("digital_vat_rates", "{}")));

            mCountriesByCurrencyCode = null;

            CurrencyUtils.loadCurrencyInfo(mCurrencyInfo);
        } catch (JSONException e) {
            // Cached JSON that fails to parse becomes an unchecked exception out of the
            // constructor or update.
            throw new RuntimeException("Could not load currency data", e);
        }
    }

    private void refreshData() {
        mApp.api().currencies()
                .done(new Promise.DoneListener<JSONObject>() {
                    @Override
                    public void onPromiseDone(JSONObject data) {
                        mCurrencyInfo = data.optJSONObject("info");
                        JSONObject rates = data.optJSONObject("rates");
                        mCurrencyRates = parseRates(rates);
                        JSONArray countries = data.optJSONArray("countries");
                        mCountries = Country.fromJSON(countries);
                        JSONObject digitalVATRates = data.optJSONObject("digital_vat_rates");
                        mDigitalVATRates = parseRates(digitalVATRates);

                        mCountriesByCurrencyCode = null;

                        // Writing last_loaded makes every init within the next day skip the fetch;
                        // commit writes synchronously inside the callback.
                        SharedPreferences.Editor editor = mPrefs.edit();
                        editor.putString("info", mCurrencyInfo.toString());
                        editor.putString("rates", rates.toString());
                        editor.putString("countries", countries.toString());
                        editor.putString("digital_vat_rates", mDigitalVATRates.toString());
                        editor.putLong("last_loaded", System.currentTimeMillis());
                        editor.commit();

                        // Done after the fields are replaced, so the currency info is applied from
                        // the fresh data.
                        CurrencyUtils.loadCurrencyInfo(mCurrencyInfo);
                    }
                })
                .error(new Promise.ErrorListener() {
                    @Override
                    public void onPromiseError(String message, Throwable err) {
                        BCLog2.e(err, "Error loading currency/country data:", message);
                    }
                });
    }

    private static Map<String, Double> parseRates(JSONObject rates) {
        HashMap<String, Double> result = new HashMap<String, Double>();
        // Example: {"EUR":1.1,"GBP":1.25} gives EUR to 1.1 and GBP to 1.25; optDouble yields NaN
        // for a value that is not numeric.
        Iterator<String> keys = rates.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            double value = rates.optDouble(key);
            result.put(key, value);
        }
        return result;
    }

    public List<Country> getCountries() {
        return mCountries;
    }

    @Override
    public void update(Observable observable, Object data) {
        // Other events from the network observable are ignored.
        if (!(data instanceof NetworkState.NetworkStateEvent)) return;

        // A disconnect event does nothing; only a connected state reloads, and init then fetches
        // only if the data is stale.
        if (mApp.network().isConnected()) {
            init();
        }
    }

    /**
     * Rates hold USD per unit. Example: 10 EUR to GBP with EUR 1.1 and GBP 1.25 gives 11 USD, then
     * 8.8 GBP. An unknown source code throws, and an unknown target code falls back to USD.
     */
    public double estimateConversion(double price, String fromCurrencyCode, String toCurrencyCode) {
        if (!mCurrencyRates.containsKey(fromCurrencyCode))
            throw new RuntimeException("Invalid source currency code: " + fromCurrencyCode);

        if (!mCurrencyRates.containsKey(toCurrencyCode))
            toCurrencyCode = "USD"; // if we don't know a code, default to USD, so we always get something

        // first convert to USD
        double valueInUSD = price * mCurrencyRates.get(fromCurrencyCode);

        // then convert to the selected currency
        return valueInUSD / mCurrencyRates.get(toCurrencyCode);
    }

    public Country getCountryByCurrencyCode(String currency) {
        if (mCountriesByCurrencyCode == null) {
            mCountriesByCurrencyCode = new HashMap<String, Country>();
            for (Country c : mCountries) {
                // When several countries share a currency, the one later in the list wins.
                mCountriesByCurrencyCode.put(c.getCurrencyCode(), c);
            }
        }

        return mCountriesByCurrencyCode.get(currency);
    }

    public Country getCountryByCode(String countryCode) {
        // Linear scan over the list; returns null when no country has this code.
        for (Country c : mCountries) {
            if (c.getCode().equals(countryCode)) return c;
        }

        return null;
    }

    public boolean hasDigitalVAT(Country country) {
        return hasDigitalVAT(country.getCode());
    }

    public boolean hasDigitalVAT(String countryCode) {
        // Only the presence of the country code counts; the stored rate is not read.
        return mDigitalVATRates.containsKey(countryCode);
    }
}
