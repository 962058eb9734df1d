package checkout;

/**
 * Exception indicating that the user entered an Invalid Card Number.
 */
public class InvalidCardNumberException extends OrderException {
    @Override
    public String getLocalizedMessage() {
        // Asks the fan to check the number and resubmit the same card.
        return "Invalid card number. Please check it and try again.";
    }
}
