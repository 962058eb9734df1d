/*
 * Serializable country code and US zip preference. The fields are public, so they can be set
 * directly or through the setters. The no-arg constructor leaves both null.
 */
package com.mivevex.shared.checkout.data;

import java.io.Serializable;

public class ClientPrefs implements Serializable {
    public String countryCode;
    public String usZip;

    public ClientPrefs() {

    }

    public ClientPrefs(String countryCode, String usZip) {
        this.countryCode = countryCode;
        this.usZip = usZip;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getUsZip() {
        return usZip;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setUsZip(String usZip) {
        this.usZip = usZip;
    }
}
