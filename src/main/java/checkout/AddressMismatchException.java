package checkout;

/**
 * Exception indicating that the address did not match the card.
 */
public class AddressMismatchException extends CardDeclinedException {
    @Override
    public String getLocalizedMessage() {
        // Subclass of CardDeclinedException, so handlers for declines also catch it.
        return "Address mismatch. The postal code you provided doesn\u2019t match the billing address of the card. Please check it and try again.";
    }
}
