package app.settings.events;

/**
 * Sent by BioController to its observers when the fan's bio (name, image, location, website or
 * text) has changed.
 */
public class BioChangedEvent {
}
