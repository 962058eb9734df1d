package app.checkout;

import android.content.Context;
import android.content.SharedPreferences;

import api.Apis;

import app.support2.CurrencyFormatter;

import com.mivevex.android.TellaTo;
import com.mivevex.android.purchasing.model.Country;
import com.mivevex.android.util.Promise;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Currencies for prices and checkout (Controllers.getPaymentController()).
 *
 * Keeps the currency info, exchange rates, country list and digital VAT rates from the server's
 * currencies call in the "currencies" prefs, and reloads them at most once a day.
 */
public class CurrencyManager {

    public static final BCLog log = BCLog.DATA_LOG;

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    public static final long DAY = 86400000L;

    public final SharedPreferences prefs;
    public Map<String, Double> rates = new HashMap<>();
    public List<Country> countries = new ArrayList<>();
    public Map<String, Double> digitalVatRates = new HashMap<>();
    public long lastLoad;
    public boolean loading;

    public CurrencyManager() {
        prefs = TellaTo.getInstance().getSharedPreferences("currencies", Context.MODE_PRIVATE);
        load();
    }

    /**
     * Reads the data stored by the last successful fetch.
     */
    public final synchronized void load() {
        lastLoad = prefs.getLong("last_loaded", 0);
        // Nothing stored yet: the tables stay empty until the first fetch.
        if (lastLoad == 0) {
            return;
        }
        try {
            JSONObject info = new JSONObject(prefs.getString("info", "{}"));
            rates = parseRates(new JSONObject(prefs.getString("rates", "{}")));
            countries = Country.fromJSON(new JSONArray(prefs.getString("countries", "[]")));
            digitalVatRates = parseRates(new JSONObject(prefs.getString("digital_vat_rates", "{}")));
            CurrencyFormatter.loadCurrencyInfo(info);
        } catch (JSONException e) {
            throw new RuntimeException("Could not load currency data", e);
        }
    }

    /**
     * Fetches the data again when it is older than a day (or was never loaded) and the network is
     * up. The fetch is asynchronous; the stored data is used until it finishes.
     */
    public void refresh() {
        synchronized (this) {
            if (loading || lastLoad >= System.currentTimeMillis() - DAY || !Platform.getNetwork().isConnected()) {
                return;
            }
            loading = true;
        }
        Apis.getDownloadApi().getCurrencies()
                .addSuccessListener(new Promise.SuccessListener<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        save(data);
                    }
                })
                .addFailureListener(new Promise.FailureListener() {
                    @Override
                    public void onFailure(String message, Throwable cause) {
                        synchronized (CurrencyManager.this) {
                            loading = false;
                        }
                        log.errorException(cause, "Error loading currency/country data:", message);
                    }
                });
    }

    public final synchronized void save(JSONObject data) {
        loading = false;
        JSONObject info = data.optJSONObject("info");
        JSONObject newRates = data.optJSONObject("rates");
        JSONArray newCountries = data.optJSONArray("countries");
        JSONObject newVatRates = data.optJSONObject("digital_vat_rates");
        if (info == null || newRates == null || newCountries == null || newVatRates == null) {
            log.error("Currency data is missing a part, keeping the stored data");
            return;
        }
        rates = parseRates(newRates);
        countries = Country.fromJSON(newCountries);
        digitalVatRates = parseRates(newVatRates);
        lastLoad = System.currentTimeMillis();

        prefs.edit()
                .putString("info", info.toString())
                .putString("rates", newRates.toString())
                .putString("countries", newCountries.toString())
                .putString("digital_vat_rates", newVatRates.toString())
                .putLong("last_loaded", lastLoad)
                .apply();

        CurrencyFormatter.loadCurrencyInfo(info);
    }

    public static Map<String, Double> parseRates(JSONObject rates) {
        Map<String, Double> result = new HashMap<>();
        Iterator<String> it = rates.keys();
        while (it.hasNext()) {
            String code = it.next();
            result.put(code, rates.optDouble(code));
        }
        return result;
    }

    public synchronized List<Country> getCountries() {
        return countries;
    }

    /**
     * @return the country with this code, or null when there is none
     */
    public synchronized Country getCountry(String countryCode) {
        for (Country c : countries) {
            if (c.getCode().equals(countryCode)) {
                return c;
            }
        }
        return null;
    }

    /**
     * Estimates a conversion between two currencies. Each rate is the value of one unit in USD, so
     * the price goes to USD first and then to the target; an unknown target is taken as USD.
     */
    public synchronized double convert(double price, String sourceCurrencyCode, String targetCurrencyCode) {
        Double sourceRate = rates.get(sourceCurrencyCode);
        if (sourceRate == null) {
            throw new IllegalArgumentException("Invalid source currency code: " + sourceCurrencyCode);
        }
        Double targetRate = rates.get(targetCurrencyCode);
        if (targetRate == null) {
            targetRate = rates.get("USD");
        }
        return price * sourceRate / targetRate;
    }

    /**
     * Whether digital sales to this country carry VAT.
     */
    public synchronized boolean hasVat(Country country) {
        return digitalVatRates.containsKey(country.getCode());
    }
}
