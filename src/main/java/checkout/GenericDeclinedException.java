package checkout;

/**
 * Exception indicating that the credit card was declined for some reason.
 */
public class GenericDeclinedException extends CardDeclinedException {
}
