package callback;

/**
 * Callback types.
 */
public final class Callbacks {

    private Callbacks() {
    }

    /**
     * A callback; its implementations choose what they receive.
     */
    public interface Callback {
    }
}
