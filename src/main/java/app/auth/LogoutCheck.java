package app.auth;

/**
 * Asked before a logout goes ahead; a false answer holds it back.
 */
public interface LogoutCheck {
    boolean canProceedWithLogout();
}
