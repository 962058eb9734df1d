package events;

/**
 * Sent on the collection controller's observable by the collection sync service.
 */
public class CollectionResyncEvent {
}
