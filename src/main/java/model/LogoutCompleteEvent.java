package model;

/**
 * Sent by the home feed controller once the reload and the suggested fans load that follow a
 * logout have both finished, whether or not they succeeded.
 */
public class LogoutCompleteEvent {
}
