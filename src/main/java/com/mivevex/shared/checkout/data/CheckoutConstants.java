/*
 * Three markers for checkout parts still unfinished; unlike CheckoutBusiness, they have no string
 * codes.
 */
package com.mivevex.shared.checkout.data;

public enum CheckoutConstants {
    UNFINISHED_SHIPPING_ADDRESS, UNFINISHED_ITEMS, UNFINISHED_PAYMENT_INFO
}
