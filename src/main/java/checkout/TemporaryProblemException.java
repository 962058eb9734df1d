package checkout;

/**
 * Momentary problem. The fan should just try again.
 */
public class TemporaryProblemException extends OrderException {
    @Override
    public String getLocalizedMessage() {
        // Asks for a plain retry with no change to the order or card.
        return "We encountered a temporary problem. Please try again.";
    }
}
