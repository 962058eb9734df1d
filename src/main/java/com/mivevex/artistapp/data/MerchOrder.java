package com.mivevex.artistapp.data;

/**
 * A merch order placed with the artist's band.
 */
public class MerchOrder {

    /**
     * The shipping address of an order.
     */
    public static class Address {
    }
}
