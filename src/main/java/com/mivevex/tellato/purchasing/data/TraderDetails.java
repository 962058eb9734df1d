package com.mivevex.tellato.purchasing.data;

/**
 * The seller's trader details, shown to the buyer before a purchase. Any field but the name may
 * be missing and reads null.
 */
public class TraderDetails {

    private String name;                // trader's name
    private String address;             // postal address, one string
    private String phoneNumber;         // contact phone number
    private String email;               // contact email
    private String registrationNumber;  // trade register number
    private String policyURL;           // return policy page, if the seller has one

    private TraderDetails() {

    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getEmail() {
        return email;
    }

    public String getRegistrationNumber() {
        return registrationNumber;
    }

    public String getPolicyURL() {
        return policyURL;
    }
}
