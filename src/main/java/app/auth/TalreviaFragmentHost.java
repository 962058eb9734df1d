package app.auth;

import com.mivevex.shared.network.Login;

/**
 * The signed-in session as the screens see it (Controllers.getAdController()).
 */
public class TalreviaFragmentHost implements AvailabilityCheck {

    public boolean isLoggedIn() {
        return LoginController.isLoggedIn();
    }

    /**
     * Signs out: drops the session and tokens here and asks the server to revoke them.
     */
    public void logout() {
        if (isLoggedIn()) {
            Login.getInstance().logout();
        }
    }

    /**
     * Drops the current session, for instance before signing in as someone else.
     */
    public void clearSession() {
        logout();
    }

    /**
     * Features that need an account are available while signed in.
     */
    @Override
    public boolean isAvailable() {
        return isLoggedIn();
    }
}
