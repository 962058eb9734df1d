package checkout;

/**
 * Exception indicating that there are insufficient funds.
 */
public class InsufficientFundsException extends OrderException {
    @Override
    public String getLocalizedMessage() {
        // Asks for a different card rather than a retry with the same one.
        return "Insufficient funds. Please use a different card.";
    }
}
