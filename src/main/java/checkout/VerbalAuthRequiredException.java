package checkout;

/**
 * Exception indicating that verbal authentication is required for some reason.
 */
public class VerbalAuthRequiredException extends OrderException {
    @Override
    public String getLocalizedMessage() {
        // Sends the fan to the card company, since retrying in the app will not help.
        return "This transaction requires verbal authentication. Please contact your credit card company.";
    }
}
