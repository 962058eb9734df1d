/*
 * OrderChangedException variant whose fixed message says the item is no longer available.
 */
package checkout;

public class ItemUnavailableException extends OrderChangedException {
  public String getLocalizedMessage() {
    return "This item is no longer available. Please go back to update your order.";
  }
}
