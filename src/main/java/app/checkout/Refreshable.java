package app.checkout;

/**
 * The host of a purchase-flow step. The step tells it when the step was dismissed, and asks it to
 * reset when the step can't go on (for example while offline).
 */
public interface Refreshable {
    void onDismissed();

    void reset();
}
