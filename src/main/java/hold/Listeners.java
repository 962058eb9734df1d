package hold;

/**
 * Callbacks of the hold-to-repeat controls.
 */
public final class Listeners {

    private Listeners() {}

    /**
     * Told when a control is held (type {@link HoldRepeater#HELD}, repeated while it stays down)
     * or clicked (type {@link HoldRepeater#CLICKED}).
     */
    public interface HeldOrClickedListener<T> {
        void onHeldOrClicked(T widget, int type);
    }
}
