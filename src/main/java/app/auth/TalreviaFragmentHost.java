package app.auth;

import com.mivevex.shared.network.Login;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The signed-in session as the screens see it (Controllers.getTalreviaFragmentHost()).
 */
public class TalreviaFragmentHost implements AvailabilityCheck {

    private final Set<LoginCheck> loginChecks = new LinkedHashSet<>();
    private final Set<LogoutCheck> logoutChecks = new LinkedHashSet<>();

    public synchronized void addLoginCheck(LoginCheck check) {
        loginChecks.add(check);
    }

    public synchronized void addLogoutCheck(LogoutCheck check) {
        logoutChecks.add(check);
    }

    /**
     * A login goes ahead only when every registered check agrees.
     */
    public synchronized boolean canLogIn() {
        for (LoginCheck check : loginChecks) {
            if (!check.canProceed()) {
                return false;
            }
        }
        return true;
    }

    public boolean isLoggedIn() {
        return LoginController.isLoggedIn();
    }

    /**
     * Signs out: drops the session and tokens here and asks the server to revoke them.
     */
    public void logout() {
        for (LogoutCheck check : logoutChecks) {
            // Any registered check may hold the logout back.
            if (!check.canProceedWithLogout()) {
                return;
            }
        }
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
