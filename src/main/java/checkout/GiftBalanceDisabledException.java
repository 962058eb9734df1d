package checkout;

/**
 * Exception indicating that gift card balance checkouts are disabled.
 */
public class GiftBalanceDisabledException extends OrderException {
    @Override
    public String getLocalizedMessage() {
        // Reports that the balance option is switched off for everyone, not just this fan.
        return "Gift balance checkouts are currently disabled.";
    }
}
