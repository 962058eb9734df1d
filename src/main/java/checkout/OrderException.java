package checkout;

import com.mivevex.shared.checkout.CheckoutClientException;

/**
 * Base class for exceptions encountered while trying to place a new order.
 */
public class OrderException extends CheckoutClientException {
    @Override
    public String getLocalizedMessage() {
        // Default text for any subclass that does not override this method.
        return "There was a problem placing your order.";
    }
}
