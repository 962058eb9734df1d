/*
 * Keeps the country, currency and US zip preferences in memory, loaded once in the constructor
 * from a private "clientprefs" preferences file, with US, USD and null as defaults. Setters change
 * only the in-memory fields, clear the default flag and return this so calls can be chained.
 * Nothing reaches disk until save() writes all four values. The last download format skips the
 * fields and is read and written straight against the preferences file.
 */
package com.mivevex.android.controller;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivevex.android.PlayerApplication;

public class ClientPrefsController
{
   private final PlayerApplication mApp;
   private final SharedPreferences mPrefs;

   /**
    * Read as true when nothing is stored, and set to false by any of the three setters.
    */
   private boolean mIsDefault;
   private String mCountryCode;
   private String mCurrencyCode;
   private String mUSZip;

   public ClientPrefsController(PlayerApplication app)
   {
      mApp = app;
      mPrefs = mApp.getSharedPreferences("clientprefs", Context.MODE_PRIVATE);

      mIsDefault = mPrefs.getBoolean("is_default", true);
      mCountryCode = mPrefs.getString("country", "US");
      mCurrencyCode = mPrefs.getString("currency", "USD");
      mUSZip = mPrefs.getString("us_zip", null);
   }

   public String getCountryCode()
   {
      return mCountryCode;
   }

   public ClientPrefsController setCountryCode(String countryCode)
   {
      mCountryCode = countryCode;
      mIsDefault = false;
      return this;
   }

   public String getUSZip()
   {
      return mUSZip;
   }

   public ClientPrefsController setUSZip(String usZip)
   {
      mUSZip = usZip;
      mIsDefault = false;
      return this;
   }

   public String getCurrencyCode()
   {
      return mCurrencyCode;
   }

   public ClientPrefsController setCurrencyCode(String currencyCode)
   {
      mCurrencyCode = currencyCode;
      mIsDefault = false;
      return this;
   }

   public void save()
   {
      SharedPreferences.Editor ed = mPrefs.edit();
      ed.putBoolean("is_default", mIsDefault);
      ed.putString("country", mCountryCode);
      ed.putString("currency", mCurrencyCode);
      ed.putString("us_zip", mUSZip);
      // apply() queues the write in the background, while getters keep returning the fields, so
      // they see new values before this call.
      ed.apply();
   }

   public String getLastFormat()
   {
      // Not kept in a field, so each call reads the preferences, and "mp3-v0" comes back until
      // setLastFormat has stored a value.
      return mPrefs.getString("last_download_format", "mp3-v0");
   }

   public void setLastFormat(String lastFormat)
   {
      SharedPreferences.Editor ed = mPrefs.edit();
      ed.putString("last_download_format", lastFormat);
      ed.apply();
   }
}
