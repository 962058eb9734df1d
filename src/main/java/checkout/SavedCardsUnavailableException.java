/*
 * OrderException with a fixed message refusing saved cards from the buyer's location and
 * suggesting re-entry or PayPal.
 */
package checkout;

public class SavedCardsUnavailableException extends OrderException {

  @Override
  public String getLocalizedMessage() {
    return "We’re sorry. Due to regulatory concerns we are currently unable to process saved cards from " +
        "your location. You can re-enter card details or use a saved card by checking out through PayPal.";
  }
}
