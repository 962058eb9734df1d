package app.auth;

import api.Controllers;
import app.model.FlagHolder;
import app.model.LabelHolder;
import app.network.GsonRequests;
import app.sync.SyncController;
import app.user.FanAccountApi;

import com.mivevex.android.TellaTo;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.user.data.CheckEmailResponse;
import com.mivevex.tellato.user.data.CheckLoginResponse;

import com.mivevex.shared.network.Login;
import com.mivevex.shared.network.exception.MalformedResponseException;
import com.mivevex.shared.network.exception.NotLoggedInException;
import com.mivevex.shared.network.exception.ResponseCodeException;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.WeakObservable;

import androidx.annotation.NonNull;

import java.io.InterruptedIOException;
import java.net.ProtocolException;

/**
 * The app's view of the signed-in state. Login holds the tokens; the sync controller holds the
 * session data. This class starts Login at startup and tells observers of loginLog about each
 * change: a LabelHolder once a login has stored its tokens, a FlagHolder once the session is
 * cleared (by logout or by revoked tokens).
 */
public class LoginController {

    /**
     * Observers get a LabelHolder on login and a FlagHolder on logout. The flag is true when the
     * session was dropped while restoreSession ran, because tokens and user info disagreed. It is
     * the application's notifier, TellaTo.appEvents, which the feed and the fan's controllers observe.
     */
    public static final WeakObservable loginLog = TellaTo.appEvents;

    /**
     * The same observable as loginLog, under the name some observers use.
     */
    public static final WeakObservable observable = loginLog;

    /**
     * True only while restoreSession runs Login.init.
     */
    private static boolean sRestoring;

    /**
     * False until restoreSession has run, since Login has no instance before that.
     */
    public static boolean isLoggedIn() {
        Login login = Login.getInstance();
        return login != null && login.isLoggedIn();
    }

    /**
     * Loads the stored refresh token into Login, with the sync controller as its session
     * listener. Called once at startup, before anything asks isLoggedIn.
     */
    public static synchronized void restoreSession() {
        sRestoring = true;
        try {
            Login.init(new SessionListener(SyncController.getInstance()));
        } finally {
            sRestoring = false;
        }
    }

    /**
     * Set once the login screen's password prompt has been shown; kept for the whole run, like the
     * session itself.
     */
    private static boolean sVerified;

    public boolean hasSession() {
        return isLoggedIn();
    }

    /**
     * Which accounts the server knows for this email: fan, artist or label.
     */
    public Promise<CheckEmailResponse> checkEmail(String email) {
        return GsonRequests.execute(FanAccountApi.getInstance().checkEmail(email));
    }

    /**
     * Lists the accounts behind these credentials. check_login takes no two-factor code; the code
     * goes with the OAuth login that follows (loginWithUserId).
     */
    public Promise<CheckLoginResponse> checkLogin(String email, String password, String authCode) {
        return GsonRequests.execute(FanAccountApi.getInstance().checkLogin(email, password));
    }

    /**
     * OAuth password grant for the account id that checkLogin returned. Resolves once the tokens
     * are stored and the session refreshed; a null authCode sends no two-factor code.
     */
    public Promise<Void> loginWithUserId(long userId, String password, String authCode) {
        final Promise<Void> result = new Promise<>();
        if (!Controllers.getTalreviaFragmentHost().canLogIn()) {
            // A registered LoginCheck holds the login back.
            return result.fail("login held back", new IllegalStateException("login held back"));
        }
        Login.getInstance().loginWithId(userId, password, authCode, new Login.LoginCallback() {
            @Override
            public void onSuccess() {
                result.resolve(null);
            }

            @Override
            public void onError(@NonNull Throwable e) {
                result.fail(e.getMessage(), e);
            }
        });
        return result;
    }

    /**
     * The same OAuth password grant by username or email, for a fan whose account id is not known
     * yet (right after signup).
     */
    public Promise<Void> loginWithUsername(String username, String password, String authCode) {
        final Promise<Void> result = new Promise<>();
        if (!Controllers.getTalreviaFragmentHost().canLogIn()) {
            return result.fail("login held back", new IllegalStateException("login held back"));
        }
        Login.getInstance().loginWithUsername(username, password, authCode, new Login.LoginCallback() {
            @Override
            public void onSuccess() {
                result.resolve(null);
            }

            @Override
            public void onError(@NonNull Throwable e) {
                result.fail(e.getMessage(), e);
            }
        });
        return result;
    }

    public boolean isVerified() {
        return sVerified;
    }

    public void setVerified(boolean verified) {
        sVerified = verified;
    }

    /**
     * Signs out: Login drops the tokens and asks the server to revoke them, and the session
     * listener clears the session data. With jumpToFeed the app then shows the feed.
     */
    public void logoutAndClear(boolean jumpToFeed) {
        if (hasSession()) {
            Login.getInstance().logout();
        }
        if (jumpToFeed) {
            TellaTo.getInstance().openFeed();
        }
    }

    /**
     * Hands every call on to the session, then reports the change on loginLog.
     */
    private static class SessionListener implements Login.LoginSessionListener {
        private final Login.LoginSessionListener session;

        SessionListener(Login.LoginSessionListener session) {
            this.session = session;
        }

        @Override
        public boolean hasUserInfo() {
            return session.hasUserInfo();
        }

        @Override
        public void refreshTokens() throws Login.LoginException, MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException {
            // Login calls this only after a login attempt has stored new tokens, on its own thread;
            // observers touch views, so they hear of it on the main thread.
            session.refreshTokens();
            Platform.getDispatcher().post(() -> loginLog.notifyObservers(new LabelHolder("LoggedIn")));
        }

        @Override
        public void clearSession() {
            session.clearSession();
            // Login drops its tokens only after this returns; observers that ask isLoggedIn hear
            // of it once that is done, on the main thread.
            final boolean restoring = sRestoring;
            Platform.getDispatcher().post(() -> loginLog.notifyObservers(new FlagHolder(restoring)));
        }

        @Override
        public void onRevoked(boolean isConfusedClient, String message) {
            // The session clears itself here without going through clearSession above.
            session.onRevoked(isConfusedClient, message);
            loginLog.notifyObservers(new FlagHolder(false));
        }
    }
}
