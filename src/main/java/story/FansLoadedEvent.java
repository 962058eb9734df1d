package story;

/**
 * Sent by the home feed controller once the suggested fans have been loaded.
 */
public class FansLoadedEvent {
}
