package checkout;

/**
 * Exception indicating that this Payment has already gone through.
 */
public class PaymentAlreadyCompletedException extends OrderException {
    @Override
    public String getLocalizedMessage() {
        // Points the fan to the emailed receipt instead of asking for another payment.
        return "This payment has already gone through. Please check your email for a receipt.";
    }
}
