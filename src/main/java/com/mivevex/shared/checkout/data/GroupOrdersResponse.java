/*
 * Response holding a list of orders and user info on top of the ErrorResponse fields. There are no
 * setters, so both are filled only by deserialization and stay null when absent.
 */
package com.mivevex.shared.checkout.data;

import app.download.ErrorResponse;

import java.util.ArrayList;

public class GroupOrdersResponse extends ErrorResponse {

    private ArrayList<Order> orders;
    private UserInfo userInfo;

    public ArrayList<Order> getOrders() {
        return orders;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    @Override
    public String toString() {
        return "GroupOrdersReponse{" +
                "orders=" + orders +
                ", userInfo=" + userInfo +
                '}';
    }
}
