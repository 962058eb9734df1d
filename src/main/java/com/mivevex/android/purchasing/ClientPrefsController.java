/*
 * Holds the client's country, currency and US zip in memory, loaded from the private "clientprefs"
 * preferences. A default flag is kept alongside them and is cleared by any setter. Setter changes
 * persist only when save is called. The last download format bypasses this cache and is read and
 * written straight to preferences.
 */
package com.mivevex.android.purchasing;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivevex.android.PlayerApplication;

public class ClientPrefsController {

   private final PlayerApplication mApp = PlayerApplication.getInstance();
   private final SharedPreferences mPrefs = mApp.getSharedPreferences("clientprefs", Context.MODE_PRIVATE);

   /**
    * Starts true and stays true until any setter runs.
    */
   private boolean mIsDefault;
   private String mCountryCode;    // 2-char code, e.g. US
   private String mCurrencyCode;   // 3-char code, e.g. USD
   private String mUSZip;

   public ClientPrefsController() {
      // With nothing stored, the values fall back to US, USD and no zip.
      mIsDefault = mPrefs.getBoolean("is_default", true);
      mCountryCode = mPrefs.getString("country", "US");
      mCurrencyCode = mPrefs.getString("currency", "USD");
      mUSZip = mPrefs.getString("us_zip", null);
   }

   public String getCountryCode() {
      return mCountryCode;
   }

   /**
    * Returns this so setters can be chained before one save call.
    */
   public ClientPrefsController setCountryCode(String countryCode) {
      mCountryCode = countryCode;
      mIsDefault = false;
      return this;
   }

   public String getUSZip() {
      return mUSZip;
   }

   public ClientPrefsController setUSZip(String usZip) {
      mUSZip = usZip;
      mIsDefault = false;
      return this;
   }

   public String getCurrencyCode() {
      return mCurrencyCode;
   }

   public ClientPrefsController setCurrencyCode(String currencyCode) {
      mCurrencyCode = currencyCode;
      mIsDefault = false;
      return this;
   }

   /**
    * apply writes in the background; a null zip removes the key, so it reads back as null.
    */
   public void save() {
      SharedPreferences.Editor ed = mPrefs.edit();
      ed.putBoolean("is_default", mIsDefault);
      ed.putString("country", mCountryCode);
      ed.putString("currency", mCurrencyCode);
      ed.putString("us_zip", mUSZip);
      ed.apply();
   }

   /**
    * Read fresh on every call; mp3-v0 is used when no format has been stored.
    */
   public String getLastFormat() {
      return mPrefs.getString("last_download_format", "mp3-v0");
   }

   public void setLastFormat(String formatKey) {
      SharedPreferences.Editor ed = mPrefs.edit();
      ed.putString("last_download_format", formatKey);
      ed.apply();
   }
}
