package checkout;

/**
 * Exception indicating that the amount was not allowed.
 */
public class AmountNotAllowedException extends OrderException {
    @Override
    public String getLocalizedMessage() {
        // Asks for another card, because the amount itself is refused.
        return "Your card issuer won\u2019t process this transaction amount. Please use another card.";
    }
}
