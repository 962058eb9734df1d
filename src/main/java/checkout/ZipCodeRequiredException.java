/*
 * OrderException whose fixed message asks for the ZIP code of the saved card.
 */
package checkout;

public class ZipCodeRequiredException extends OrderException {
  public String getLocalizedMessage() {
    return "Please enter the ZIP code associated with your saved card.";
  }
}
