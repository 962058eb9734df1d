package story;

/**
 * Sent by the home feed controller whenever the new-item and new-comment counts were set.
 */
public class CountsChangedEvent {
}
