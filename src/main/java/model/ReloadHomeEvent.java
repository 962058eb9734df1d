package model;

/**
 * Sent by the home feed controller after it dropped the loaded stories for a full reload.
 */
public class ReloadHomeEvent {
}
