/*
 * OrderChangedException variant whose fixed message reports missing shipping details for the
 * order.
 */
package checkout;

public class ShippingDetailsException extends OrderChangedException {
  public String getLocalizedMessage() {
    return "There was a problem finding the shipping details for this order.";
  }
}
