package checkout;

/**
 * Exception indicating that the credit card was declined for currency reasons.
 */
public class CurrencyNotAllowedException extends CardDeclinedException {
    @Override
    public String getLocalizedMessage() {
        // Subclass of CardDeclinedException, so handlers for declines also catch it.
        return "Your card issuer won\u2019t process this currency. Please use another card.";
    }
}
