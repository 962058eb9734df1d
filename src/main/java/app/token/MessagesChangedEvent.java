package app.token;

/**
 * Sent by the message controller when the messages may have changed (details loaded, a message
 * push arrived); message story sources reload on it.
 */
public class MessagesChangedEvent {
}
