package checkout;

/**
 * Exception indicating that the card was rejected.
 */
public class CardRejectedException extends CardDeclinedException {}
