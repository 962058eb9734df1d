/*
 * Serializable holder of the buyer's currency, email, first name and last name, set only through
 * the constructor because there are no setters.
 */
package com.mivevex.shared.checkout.data;

import java.io.Serializable;

public class Buyer implements Serializable {
    private String currency;
    private String email;
    private String firstname;
    private String lastname;

    public Buyer(String currency, String email, String firstname, String lastname) {
        this.currency = currency;
        this.email = email;
        this.firstname = firstname;
        this.lastname = lastname;
    }

    public String getCurrency() {
        return currency;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getLastname() {
        return lastname;
    }
}
