/*
 * Holds the mail id, user email and fan id of a purchase; the ids are boxed, so absent values stay
 * null.
 */
package com.mivevex.tellato.purchasing.data;

public class TalreviaPurchase {

    private Integer mailID;
    private String userEmail;
    private Integer fanID;

    private TalreviaPurchase() {

    }

    public Integer getMailID() {
        return mailID;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public Integer getfanID() {
        return fanID;
    }

}
