package checkout;

/**
 * Exception indicating that the item is not shippable to the user.
 */
public class ItemNotShippableException extends OrderException {
    @Override
    public String getLocalizedMessage() {
        // Extends OrderException directly, so handlers for OrderChangedException do not catch it.
        return "The item you are purchasing cannot be shipped to the address provided.";
    }
}
