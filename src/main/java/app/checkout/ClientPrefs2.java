/*
 * Keeps the buyer's country, currency and US zip, read once from the private "clientprefs"
 * preferences with the defaults "US", "USD" and null. The setters change only these fields, clear
 * isDefault and return this so calls can be chained, and nothing is stored until save() writes all
 * four values back. The last download format has no field: each get or set goes straight to the
 * preferences.
 */
package app.checkout;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivevex.android.TellaTo;

public class ClientPrefs2 {

    public final TellaTo app;
    public final SharedPreferences prefs;
    public String country;
    public String currency;
    public String usZip;
    public boolean isDefault;

    public ClientPrefs2() {
        this.app = TellaTo.getInstance();
        this.prefs = app.getSharedPreferences("clientprefs", Context.MODE_PRIVATE);
        // True when nothing has been stored yet; any setter makes it false, and save() keeps that.
        this.isDefault = prefs.getBoolean("is_default", true);
        this.country = prefs.getString("country", "US");
        this.currency = prefs.getString("currency", "USD");
        this.usZip = prefs.getString("us_zip", null);
    }

    public String getCountry() {
        return country;
    }

    public String getCurrency() {
        return currency;
    }

    public String getLastDownloadFormat() {
        return prefs.getString("last_download_format", "mp3-v0");
    }

    public String getUsZip() {
        return usZip;
    }

    public void save() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("is_default", isDefault);
        editor.putString("country", country);
        editor.putString("currency", currency);
        editor.putString("us_zip", usZip);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // reporting no failure.
        editor.apply();
    }

    public ClientPrefs2 setCountry(String country) {
        this.country = country;
        this.isDefault = false;
        return this;
    }

    public ClientPrefs2 setCurrency(String currency) {
        this.currency = currency;
        this.isDefault = false;
        return this;
    }

    public void setLastDownloadFormat(String format) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("last_download_format", format);
        editor.apply();
    }

    public ClientPrefs2 setUsZip(String usZip) {
        this.usZip = usZip;
        this.isDefault = false;
        return this;
    }
}
