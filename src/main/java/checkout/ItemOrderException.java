package checkout;

/**
 * Exceptions for an individual item in the order.
 */
public class ItemOrderException extends OrderChangedException {}
