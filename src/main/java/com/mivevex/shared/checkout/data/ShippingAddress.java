/*
 * Holds one shipping address as plain fields with read-only getters, plus a multi-line text
 * rendering. The country name comes from countryCode through Country. It is resolved either at
 * construction or lazily on the first getCountry call, then kept in the country field.
 */
package com.mivevex.shared.checkout.data;

import com.mivevex.shared.data.Country;

import app.download.ErrorResponse;

import java.io.Serializable;

public class ShippingAddress extends ErrorResponse implements Serializable {

	private Long addressID;
	private String city;
	private String country;
	private String countryCode;
	private String name;			// recipient name
	private String signature;
	private String state;
	private String street;
	private String street2;
	private String zip;

	public ShippingAddress() {

	}

	public Long getAddressID() {
		return addressID;
	}

	public String getCity() {
		return city;
	}

	public String getCountry() {
		if (this.country == null && countryCode != null) {
			// Country.get returns null for a null, empty or unknown code, so this lookup relies on
			// countryCode being present in the country list.
			this.country = Country.get(countryCode).getName();
		}
		return country;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public String getName() {
		return name;
	}

	public String getSignature() {
		return signature;
	}

	public String getState() {
		return state;
	}

	public String getStreet() {
		return street;
	}

	public String getStreet2() {
		return street2;
	}

	public String getZip() {
		return zip;
	}

	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		// Name, street2 and state print "-" when null; street, city, zip and signature print the
		// text "null" instead.
		buf.append("Name: " + (name != null ? name : "-") + "\n");
		buf.append("Street 1: " + street + "\n");
		buf.append("Street 2: " + (street2 != null ? street2 : "-") + "\n");
		buf.append("City: " + city + "\n");
		buf.append("State: " + (state != null ? state : "-") + "\n");
		buf.append("Zip: " + zip + "\n");
		// Goes through getCountry, so printing can fill the cached country name as a side effect.
		buf.append("Country: " + getCountry() + " (" + countryCode + ")\n");
		buf.append("Address ID: " + addressID + "\n");
		buf.append("Signature: " + signature + "\n");

		return buf.toString();
	}

	public ShippingAddress(String name, String street, String street2, String city, String state, String zip, String countryCode) {
	    this.name = name;
	    this.street = street;
	    this.street2 = street2;
	    this.city = city;
	    this.state = state;
	    this.countryCode = countryCode;
	    this.country = Country.get(countryCode).getName();
	    this.zip = zip;
	}
}
