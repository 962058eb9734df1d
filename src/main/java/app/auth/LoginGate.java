package app.auth;

import com.mivevex.android.auth.AfterLoginAction;
import com.mivevex.android.auth.LoginRequiredController;
import com.mivevex.android.auth.LoginRequiredMessageFactory;
import com.mivevex.android.util.Promise;

/**
 * Gates the actions that need a signed-in fan (Controllers.getLoginGate()).
 */
public class LoginGate extends LoginRequiredController {

    public boolean isSignedIn() {
        return LoginController.isLoggedIn();
    }

    /**
     * Payment and address details are saved to the fan's account, so only while signed in.
     */
    public boolean canSaveDetails() {
        return isSignedIn();
    }

    /**
     * Null when the action may go ahead now. Otherwise the action is kept, the sign-in (or email
     * verify, or private fan signup) flow starts, and the promise is already failed; the kept
     * action runs after login (actAfterLogin) or signup (actAfterSignup).
     */
    public <T> Promise<T> requireLogin(AfterLoginAction afterAction,
                                       LoginRequiredMessageFactory messageFactory) {
        return loginRequired(afterAction, messageFactory);
    }
}
