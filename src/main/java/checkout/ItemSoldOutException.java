package checkout;

/**
 * Exception indicating that the item is sold out.
 */
public class ItemSoldOutException extends OrderChangedException {
    @Override
    public String getLocalizedMessage() {
        // A sold-out case of OrderChangedException, and the shortest of the order messages.
        return "This item is sold out.";
    }
}
