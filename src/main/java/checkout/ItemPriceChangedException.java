package checkout;

/**
 * Exception indicating that the item price changed.
 */
public class ItemPriceChangedException extends OrderChangedException {
    /**
     * A price-change case of OrderChangedException, with fixed English text whatever the locale.
     */
    @Override
    public String getLocalizedMessage() {
        return "The price of this item has changed. Please go back to update your order and try again.";
    }
}
