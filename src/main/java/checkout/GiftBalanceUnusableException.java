package checkout;

/**
 * Exception indicating that gift card balance can't be used for some reason.
 */
public class GiftBalanceUnusableException extends OrderException {
    @Override
    public String getLocalizedMessage() {
        // Reports that the balance cannot be used for this fan at this time.
        return "Sorry, your gift card balance can\u2019t be used at this time.";
    }
}
