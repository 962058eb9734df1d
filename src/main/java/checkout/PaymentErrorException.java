package checkout;

/**
 * Exception indicating that there was a payment error.
 */
public class PaymentErrorException extends OrderException {
    @Override
    public String getLocalizedMessage() {
        return "Payment error. Please check your email and if you haven\u2019t received a receipt in a few minutes, try your payment again.";
    }
}
