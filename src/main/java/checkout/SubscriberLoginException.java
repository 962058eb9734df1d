/*
 * OrderChangedException variant whose message says some items need a subscriber login.
 */
package checkout;

public class SubscriberLoginException extends OrderChangedException {

  @Override
  public String getLocalizedMessage() {
    return "Some of your order items require you to log in as a subscriber. Please try adding those items again.";
  }

}
