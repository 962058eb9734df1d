package checkout;

/**
 * Exception indicating that there is an issue with the shipping details
 */
public class ShippingDetailsException2 extends OrderChangedException {
    @Override
    public String getLocalizedMessage() {
        // Subclass of OrderChangedException, so handlers for changed orders also catch it.
        return "There was a problem with the shipping details for this order.";
    }
}
