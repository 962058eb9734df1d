/*
 * Checkout client error with a fixed message saying the order changed during payment; subclasses
 * override that message.
 */
package checkout;

import com.mivevex.shared.checkout.CheckoutClientException;

public class OrderChangedException extends CheckoutClientException {
  public String getLocalizedMessage() {
    return "Your order contents changed while you were making the payment. Please go back to update your order and try again.";
  }
}
