package events;

/**
 * A button press handed on to a view that acts on it: its listener performs the press as a click
 * of its own button (widget.CollectionControlsContainer's view-album button).
 */
public class ButtonEvents {

    public interface ButtonEventListener {
        void performViewAlbumClick(ButtonEvents event);
    }
}
