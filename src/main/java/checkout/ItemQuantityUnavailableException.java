package checkout;

/**
 * Exception indicating that the requested quantity is unavailable.
 */
public class ItemQuantityUnavailableException extends OrderChangedException {
    @Override
    public String getLocalizedMessage() {
        // A quantity case of OrderChangedException. The text is the same for every item.
        return "You wanted more of the item than is currently available. Please update your order and try again.";
    }
}
