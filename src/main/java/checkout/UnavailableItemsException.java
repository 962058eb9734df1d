package checkout;

import com.mivevex.shared.checkout.CheckoutClientException;
import com.mivevex.shared.checkout.data.CheckoutConstants;

import java.util.ArrayList;

/**
 * Exception indicating that items were unavailable, carrying the affected items.
 */
public class UnavailableItemsException extends CheckoutClientException {
    /**
     * Keeps the caller's own list, not a copy. The field is public and null is accepted.
     */
    public ArrayList<CheckoutConstants> items;

    public UnavailableItemsException(String message, ArrayList<CheckoutConstants> items) {
        super(message);
        this.items = items;
    }
}
