package checkout;

/**
 * Exception indicating that the saved card may have changed.
 */
public class SavedCardChangedException extends OrderException {
    @Override
    public String getLocalizedMessage() {
        // Asks for new card details before the payment is tried again.
        return "Your saved card has changed or been deleted. Please update your card details and try your payment again.";
    }
}
