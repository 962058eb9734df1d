/*
 * Groups card-decline order failures under one type with a default retry-or-new-card message.
 */
package checkout;

/**
 * Exceptions specific to card declines.
 */
public class CardDeclinedException extends OrderException {
    @Override
    public String getLocalizedMessage() {
        return "Your card was declined. Please re-enter your card details or enter a different card.";
    }
}
