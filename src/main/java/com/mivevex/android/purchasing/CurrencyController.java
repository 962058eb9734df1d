/*
 * Caches currency info, exchange rates, countries and digital VAT rates from the purchasing
 * currencies API in the private "currencies" preferences. The data is reloaded at most once a day
 * while the device is connected. init loads the cached copy and may start an asynchronous refresh.
 * The refresh callback replaces every field, persists the raw JSON and resets the country index.
 * Network state events re-run init whenever the device is connected. The rates are used as the USD
 * value of one unit of each currency.
 */
package com.mivevex.android.purchasing;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.network.NetworkState;
import com.mivevex.android.purchasing.model.Country;
import com.mivevex.android.util.CurrencyUtils;
import com.mivevex.android.util.Promise;
import com.mivevex.generated.Apis;
import com.mivevex.generated.Controllers;
import com.mivevex.shared.util.BCLog;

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

   private final PlayerApplication mApp = PlayerApplication.getInstance();
   private final SharedPreferences mPrefs = mApp.getSharedPreferences("currencies", Context.MODE_PRIVATE);

   /**
    * 24 × 60 × 60 × 1000 milliseconds.
    */
   private static final long DAY = 86400000L;

   private JSONObject mCurrencyInfo;
   private Map<String, Double> mCurrencyRates;
   private List<Country> mCountries;
   private Map<String, Double> mDigitalVATRates;

   /**
    * Lazy index built by getCountryByCurrencyCode and set back to null whenever the data is
    * replaced.
    */
   private HashMap<String, Country> mCountriesByCurrencyCode;

   /**
    * Timestamp of the last saved refresh, or 0 if none has been stored.
    */
   private long mLastLoad;

   public CurrencyController() {
      // Network events reach update, which calls init again.
      Controllers.network().observable.addObserver(this);

      init();
   }


   private void init() {

      mLastLoad = mPrefs.getLong("last_loaded", 0);

      // Example: data last stored 25 hours ago is older than now minus DAY, so a refresh starts.
      boolean reload = mLastLoad < (System.currentTimeMillis() - DAY);
      if (reload && Controllers.network().isConnected()) {
         // This only starts the request; the fields are filled later in the done callback.
         refreshData();

         // no local data and the fields are already filled, bail
         if (mLastLoad == 0 && mCurrencyRates != null) {
            return;
         }
      }

      try {
         // if we already have data, just continue to load it
         mCurrencyInfo = new JSONObject(mPrefs.getString("info", "{}"));
         mCurrencyRates = parseRates(new JSONObject(mPrefs.getString("rates", "{}")));
         mCountries = Country.fromJSON(new JSONArray(mPrefs.getString("countries", "[]")));
         mDigitalVATRates = parseRates(new JSONObject(mPrefs.getString("digital_vat_rates", "{}")));

         // Drops the index so it is rebuilt from the new country list.
         mCountriesByCurrencyCode = null;

         CurrencyUtils.loadCurrencyInfo(mCurrencyInfo);

      } catch (JSONException e) {
         // something's broken, not much we can do
         throw new RuntimeException("Could not load currency data", e);
      }
   }

   private void refreshData() {
      Apis.purchasing().currencies()
          .done(new Promise.DoneListener<JSONObject>() {
             @Override
             public void onPromiseDone(JSONObject data) {
                // Replaces every field from the response, then writes it to preferences with a new
                // last_loaded time.
                mCurrencyInfo = data.optJSONObject("info");
                JSONObject rates = data.optJSONObject("rates");
                mCurrencyRates = parseRates(rates);

                JSONArray countries = data.optJSONArray("countries");
                mCountries = Country.fromJSON(countries);

                JSONObject digitalVATRates = data.optJSONObject("digital_vat_rates");
                mDigitalVATRates = parseRates(digitalVATRates);

                mCountriesByCurrencyCode = null;

                // save off to prefs
                SharedPreferences.Editor editor = mPrefs.edit();
                editor.putString("info", mCurrencyInfo.toString());
                editor.putString("rates", rates.toString());
                editor.putString("countries", countries.toString());
                editor.putString("digital_vat_rates", mDigitalVATRates.toString());
                editor.putLong("last_loaded", System.currentTimeMillis());
                editor.apply();

                CurrencyUtils.loadCurrencyInfo(mCurrencyInfo);
             }
          })
          .error(new Promise.ErrorListener() {
             @Override
             public void onPromiseError(String status, Throwable err) {
                // On error the fields and cache stay as they were.
                BCLog.dataLog.e(err, "Error loading currency/country data:", status);
             }
          });
   }

   /**
    * Each key maps to rates.optDouble(key); a value that is not numeric becomes NaN.
    */
   private static Map<String, Double> parseRates(JSONObject rates) {
      Map<String, Double> result = new HashMap<>();
      Iterator<String> it = rates.keys();
      while (it.hasNext()) {
         String code = it.next();
         double rate = rates.optDouble(code);
         result.put(code, rate);
      }
      return result;
   }

   public List<Country> getCountries() {
      return mCountries;
   }

   @Override
   public void update(Observable observable, Object o) {
      // Only network state events count, and only while connected; init re-checks the age, so
      // reconnecting within a day just reloads the cache.
      if (o instanceof NetworkState.NetworkStateEvent) {
         if (Controllers.network().isConnected()) {
            init();
         }
      }
   }

   /**
    * Estimates a currency conversion between two arbitrary currencies
    *
    * @param price The price to convert
    * @param sourceCurrencyCode Source currency - must be in the currency data
    * @param targetCurrencyCode Target currency - defaults to USD if you pass in an invalid one
    * @return The converted price
    */

   public double estimateConversion(double price, String sourceCurrencyCode, String targetCurrencyCode) {

      // source must always be valid
      if (!mCurrencyRates.containsKey(sourceCurrencyCode)) {
         throw new RuntimeException("Invalid source currency code: " + sourceCurrencyCode);
      }

      // invalid targets just get replaced w/ USD
      String conversionTarget = targetCurrencyCode;
      if (!mCurrencyRates.containsKey(targetCurrencyCode)) {
         conversionTarget = "USD";
      }

      // first conv source to USD, then USD to final currency
      double valueInUSD = price * mCurrencyRates.get(sourceCurrencyCode);

      // Example: with EUR 1.1 and GBP 1.25, 10 EUR gives 11 USD and then 8.8 GBP; an unknown
      // target divides by the USD rate instead.
      return valueInUSD / mCurrencyRates.get(conversionTarget);
   }

   public Country getCountryByCurrencyCode(String currency) {
      // If two countries share a currency code, the later one in the list wins.
      if (mCountriesByCurrencyCode == null) {
         mCountriesByCurrencyCode = new HashMap<>();
         for (Country c : mCountries) {
            mCountriesByCurrencyCode.put(c.getCurrencyCode(), c);
         }
      }

      return mCountriesByCurrencyCode.get(currency);
   }

   public Country getCountryByCode(String countryCode) {
      // Linear scan that returns the first match, or null if none matches.
      for (Country c : mCountries) {
         if (c.getCode().equals(countryCode)) {
            return c;
         }
      }
      return null;
   }
   
   public boolean hasDigitalVAT(Country country) {
      return hasDigitalVAT(country.getCode());
   }

   public boolean hasDigitalVAT(String countryCode) {
      // Only the presence of the key is checked; the rate value itself is not used here.
      return mDigitalVATRates.containsKey(countryCode);
   }
}
