/*
 * OrderChangedException variant whose fixed message reports a failure placing the order.
 */
package checkout;

public class OrderPlacementException extends OrderChangedException {
  public String getLocalizedMessage() {
    return "There was a problem placing your order. Please try again.";
  }
}
