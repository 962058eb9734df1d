package app.settings.events;

/**
 * Sent by BioController when the fan's PayPal emails change. removedAll is true when at least one
 * previously saved email is gone.
 */
public class PaypalEmailsChangedEvent {
    public final boolean removedAll;

    public PaypalEmailsChangedEvent(boolean removedAll) {
        this.removedAll = removedAll;
    }
}
