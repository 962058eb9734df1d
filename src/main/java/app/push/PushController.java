package app.push;

/**
 * Push notifications: token registration and the messages received (Controllers.getShareController()).
 */
public class PushController {
}
