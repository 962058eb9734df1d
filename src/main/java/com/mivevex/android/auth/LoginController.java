/*
 * Drives login and logout against the shared Login session, turning its callbacks into promises
 * and into events. Those events are broadcast on both a static weak observable and the app-wide
 * event bus. A full login chains the credential call, a bootstrap fetch, an optional profile
 * fetch, and parallel wishlist and collection syncs. Logout resolves its promise only after every
 * registered logout syncer reports finished, then optionally jumps to the feed. The post-login
 * chain uses the bootstrap reference taken from ControllersReadyEvent. Static helpers migrate
 * legacy stored tokens and query login state.
 */
package com.mivevex.android.auth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.auth.event.LoggedInEvent;
import com.mivevex.android.auth.event.LoggedOutEvent;
import com.mivevex.android.auth.event.LoginCompletedEvent;
import com.mivevex.android.auth.event.LoginSyncFinishedEvent;
import com.mivevex.android.auth.event.LogoutCompletedEvent;
import com.mivevex.android.auth.event.LogoutSyncFinishedEvent;
import app.data.ContentTypeRegistry;
import com.mivevex.android.root.BootstrapController;
import com.mivevex.android.root.RootActivity;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.auth.data.CheckEmailResponse;
import com.mivevex.tellato.auth.data.CheckLoginResponse;
import com.mivevex.generated.Apis;
import com.mivevex.generated.Controllers;
import com.mivevex.generated.ControllersReadyEvent;
import com.mivevex.shared.network.HttpRequest;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.TextUtils;
import com.mivevex.shared.util.WeakObservable;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class LoginController implements Login.LoginSessionListener, Observer, LoggedInProvider {
    private static final BCLog log = BCLog.LOGIN_LOG;
    /**
     * Every login and logout event is sent here and also to TellaTo.appEvents, so listeners on
     * either source see the same events.
     */
    public static final WeakObservable observable = new WeakObservable("login-controller");
    private final TellaTo mApp;

    /**
     * Holds the current or most recent logout. It is resolved by clearSession when no logout
     * syncers exist, and otherwise by update once every syncer reports finished.
     */
    private Promise<Void> mLogoutPromise;
    /**
     * Chosen per logout call and read by logoutFinished when the logout promise completes.
     */
    private boolean mJumpToFeedAfterLogout;
    private boolean mHasPlayedLoginMusic;
    private long mLogoutStart;
    /**
     * The syncers are kept in HashSets, so registering the same syncer twice counts it once;
     * update checks them all before announcing completion.
     */
    private HashSet<PostLoginSyncer> mLoginSyncers = new HashSet<>();
    private HashSet<PostLogoutSyncer> mLogoutSyncers = new HashSet<>();
    private BootstrapController mBootstrap;
    /**
     * Stays true while Login.init runs, so any clearSession triggered there sends a LoggedOutEvent
     * marked as initializing.
     */
    private boolean mInitializing = true;
    /**
     * Set by migrateOldTokens and read by hasUserInfo, so a user with migrated tokens counts as
     * having user info before the bio id is known.
     */
    private static boolean sHadOldTokens;

    /**
     * Login.init runs while mInitializing is still true, so any clearSession it triggers sends a
     * LoggedOutEvent marked as initializing. Observer registration follows, so update sees
     * ControllersReadyEvent from then on.
     */
    public LoginController() {
        mApp = TellaTo.getInstance();
        Login.init(this);
        mInitializing = false;

        TellaTo.appEvents.addObserver(this);
        Controllers.getObservable().addObserver(this);
    }

    /**
     * Wraps only the credential call: it does not reset the bootstrap flag or run
     * doPostLoginActions, unlike login. A failure carries the exception's message.
     */
    public Promise<Void> loginForSignup(String username, String password, String totpCode) {
        final Promise<Void> result = new Promise<>();
        Login.getInstance().loginWithUsername(username, password, totpCode, new Login.LoginCallback() {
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
     * Same as the username variant, but authenticates by band id.
     */
    public Promise<Void> loginForSignup(long bandId, String password, String totpCode) {
        final Promise<Void> result = new Promise<>();
        Login.getInstance().loginWithId(bandId, password, totpCode, new Login.LoginCallback() {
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
     * Marks bootstrap data as not yet fetched, then returns the promise from the whole post-login
     * chain rather than the raw credential result.
     */
    public Promise<Void> login(String username, String password, String totpCode) {
        final Promise<Void> result = new Promise<>();

        //bust the bootstrap cache
        if (mBootstrap != null) {
            mBootstrap.setHasBeenFetched(false);
        }

        Login.getInstance().loginWithUsername(username, password, totpCode, new Login.LoginCallback() {
            @Override
            public void onSuccess() {
                result.resolve(null);
            }
            @Override
            public void onError(@NonNull Throwable e) {
                result.fail(e.getMessage(), e);
            }
        });
        return doPostLoginActions(result);
    }

    /**
     * Band-id counterpart of login, with the same bootstrap reset and post-login chain.
     */
    public Promise<Void> login(long bandId, String password, String totpCode) {
        final Promise<Void> result = new Promise<>();

        //bust the bootstrap cache
        if (mBootstrap != null) {
            mBootstrap.setHasBeenFetched(false);
        }

        Login.getInstance().loginWithId(bandId, password, totpCode, new Login.LoginCallback() {
            @Override
            public void onSuccess() {
                result.resolve(null);
            }
            @Override
            public void onError(@NonNull Throwable e) {
                result.fail(e.getMessage(), e);
            }
        });
        return doPostLoginActions(result);
    }

    /**
     * Each stage starts only after the previous one resolves. The outer promise succeeds only
     * after the syncs, and fails if any stage fails. The start time is captured before chaining,
     * so the recorded duration covers all the stages.
     */
    private Promise<Void> doPostLoginActions(Promise<Void> oauthPromise) {
        final long started = System.currentTimeMillis();
        return oauthPromise.then(new Promise.Chainer<Void, Void>() {
            @Override
            public Promise<Void> chain(Void data) {
                log.info("Login to oauth complete, fetching bootstrap");
                final Promise<Void> result = new Promise<>();
                // The next stage is resolved from a completion listener on the bootstrap fetch,
                // not a success listener.
                mBootstrap.fetchBootstrapData().addCompletionListener(new Promise.CompletionListener() {
                    @Override
                    public void onComplete() {
                        result.resolve(null);
                    }
                });
                return result;
            }
        }).then(new Promise.Chainer<Void, Void>() {
            @Override
            public Promise<Void> chain(Void data) {
                log.info("Login bootstrap fetch complete, checking profile data");
                final Promise<Void> result;
                // Suggested profile data is fetched only when the bio name is empty; otherwise an
                // already-resolved promise lets the chain continue immediately.
                if (TextUtils.isEmpty(Controllers.bio().getName())) {
                    result = new Promise<>();
                    Controllers.bio().fetchSuggestedProfileData().addCompletionListener(new Promise.CompletionListener() {
                        @Override
                        public void onComplete() {
                            result.resolve(null);
                        }
                    });
                } else {
                    result = new Promise<Void>().resolve(null);
                }
                return result;
            }
        }).then(new Promise.Chainer<Void, Void>() {
            @Override
            public Promise<Void> chain(Void data) {
                // The wishlist and collection syncs run together through AllPromise, and their
                // list of results is mapped to a single null so the chain stays Void.
                return new Promise.AllPromise<>(Controllers.wishlistSync().performSync(true),
                        Controllers.collectionSync().performInitialCollectionSync()).map(new Promise.Transformer<List<Void>, Void>() {
                    @Nullable
                    @Override
                    public Void transform(List<Void> data) {
                        return null;
                    }
                });
            }
        }).addSuccessListener(new Promise.MainThreadSuccessListener<Void>() {
            @Override
            public void onSuccessOnMainThread(Void data) {
                // Queued after-login actions run on the main thread, once every stage has
                // succeeded.
                Controllers.loginRequired().processAfterLoginActions();
            }
        }).addSuccessListener(new Promise.SuccessListener<Void>() {
            @Override
            public void onSuccess(Void data) {
                log.info("Login complete.");
                // The duration is converted from milliseconds to seconds as a float; for example,
                // 2500 ms is recorded as 2.5.
                Controllers.stats().recordDuration("login_duration", (System.currentTimeMillis() - started) / 1000f);
                Answers.getInstance().logLogin(new LoginEvent().putSuccess(true));

            }
        }).addFailureListener(new Promise.FailureListener() {
            @Override
            public void onFailure(String message, Throwable err) {
                // A failure in any stage of the chain is logged as an unsuccessful login.
                Answers.getInstance().logLogin(new LoginEvent().putSuccess(false));
            }
        });
    }

    public static boolean loggedIn() {
        return Login.getInstance().isLoggedIn();
    }

    public Promise<Void> logout() {
        // Defaults to jumping to the feed once logout finishes.
        return logout(true);
    }

    public Promise<Void> logout(boolean jumpToFeed) {
        // When the user is already logged out and a logout promise exists, that same promise is
        // returned and Login.logout is not called again. Repeated calls therefore share one
        // completion.
        if (!loggedIn() && mLogoutPromise != null) {
            // we are already logged out, but we may have observers waiting on other
            // logout activities, so hold on!
        } else {
            if (mLogoutPromise != null) {
                // The earlier promise is cleared before a new one replaces it.
                mLogoutPromise.clear();
            }
            mLogoutPromise = new Promise<>();
            mLogoutStart = System.currentTimeMillis();
            mLogoutPromise.addCompletionListener(new Promise.MainThreadCompletionListener() {
                @Override
                public void runOnMainThread() {
                    // The elapsed time is logged in seconds; for example, 1500 ms is logged as
                    // 1.5.
                    log.debug("Logout operation took", (System.currentTimeMillis() - mLogoutStart) / 1000.0,
                            "seconds to complete.");

                    logoutFinished();
                }
            });
            // Stored before Login.logout is called, because logoutFinished reads it when the new
            // promise completes.
            mJumpToFeedAfterLogout = jumpToFeed;
            Login.getInstance().logout();
        }
        return mLogoutPromise;
    }

    @Override
    public void refreshTokens() {
        observable.notifyObservers(new LoggedInEvent("LoggedIn"));
        TellaTo.appEvents.notifyObservers(new LoggedInEvent("LoggedIn"));
    }

    @Override
    public void clearSession() {
        // Carries mInitializing, so listeners can tell a clear during construction from a later
        // logout.
        observable.notifyObservers(new LoggedOutEvent(mInitializing));
        TellaTo.appEvents.notifyObservers(new LoggedOutEvent(mInitializing));

        // resolve after notifying
        if (mLogoutSyncers.isEmpty() && mLogoutPromise != null) {
            mLogoutPromise.resolve(null);
        }
    }

    @MainThread
    @Override
    public void onRevoked(boolean requiresAppUpdate, @Nullable String serverErrorMessage) {
        log.error("TODO: configure UI for logged-out state and show error message");
        Toast.makeText(TellaTo.getInstance(), R.string.login_token_expired_error, Toast.LENGTH_LONG).show();
        clearSession();
    }

    @Override
    public boolean hasUserInfo() {
        // True if migrateOldTokens found legacy tokens or the bio holds a positive id.
        return sHadOldTokens || Controllers.bio().getId() > 0;
    }

    /**
     * Added syncers are checked in update each time a LoginSyncFinishedEvent arrives.
     */
    public void registerPostLoginSyncer(PostLoginSyncer syncer) {
        mLoginSyncers.add(syncer);
    }

    public void registerPostLogoutSyncer(PostLogoutSyncer syncer) {
        mLogoutSyncers.add(syncer);
    }

    @Override
    public void update(Observable observable, Object data) {
        // incoming messages. we care about 3 of them:
        // LoginSyncFinishedEvent    - once all login synchronizers are done, login is complete
        // LogoutSyncFinishedEvent    - once all logout synchronizers are done, logout is complete
        // ControllersReadyEvent    - controllers are initialized, to get the bootstrap ref
        if (data instanceof LoginSyncFinishedEvent) {
            // Returns at the first unfinished syncer, so completion is announced only by the event
            // that finds all of them done. With an empty set, completion fires at once.
            for (PostLoginSyncer syncer : mLoginSyncers) {
                if (!syncer.finishedSyncing()) {
                    return;
                }
            }
            LoginController.observable.notifyObservers(new LoginCompletedEvent());
            TellaTo.appEvents.notifyObservers(new LoginCompletedEvent());
        } else if (data instanceof LogoutSyncFinishedEvent) {
            for (PostLogoutSyncer syncer : mLogoutSyncers) {
                if (!syncer.finishedSyncingOnLogout()) {
                    return;
                }
            }
            // The null check covers a sync-finished event that arrives when no logout has been
            // started.
            if (mLogoutPromise != null) {
                mLogoutPromise.resolve(null);
            }

        } else if (data instanceof ControllersReadyEvent) {
            // Supplies the bootstrap reference that login and doPostLoginActions use.
            mBootstrap = Controllers.bootstrap();
        }
    }

    private void logoutFinished() {
        if (mJumpToFeedAfterLogout) {
            // The navigation is posted to the dispatcher. It restarts RootActivity with CLEAR_TOP
            // on the feed stack, and any exception is logged rather than thrown.
            Platform.getDispatcher().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        final Intent intent = new Intent(mApp.getRootActivity(), RootActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.putExtra("RootActivityStackID", R.id.switcher_feed);
                        intent.putExtra(ContentTypeRegistry.dataTypeKey, "feed");
                        mApp.getRootActivity().startActivity(intent);
                    } catch (Exception e) {
                        log.warnException(e);
                    }
                }
            });
        }
        // Completion events are sent whether or not a feed jump was requested.
        observable.notifyObservers(new LogoutCompletedEvent());
        TellaTo.appEvents.notifyObservers(new LogoutCompletedEvent());
    }

    @Override
    public boolean isLoggedIn() {
        return loggedIn();
    }

    public boolean hasPlayedLoginMusic() {
        return mHasPlayedLoginMusic;
    }

    public void setHasPlayedLoginMusic(boolean hasPlayedLoginMusic) {
        mHasPlayedLoginMusic = hasPlayedLoginMusic;
    }

    public Promise<CheckEmailResponse> checkIfEmailInUse(String email) {
        // Passes straight through to the account API without touching login state.
        return Apis.account().checkEmail(email);
    }

    public Promise<CheckLoginResponse> checkLoginCredentials(String email, String password) {
        return Apis.account().checkLogin(email, password);
    }

    // keeps the refresh token of old stored credentials and clears the old preferences
    public static void migrateOldTokens() {
        SharedPreferences prefs = TellaTo.getInstance().getSharedPreferences("bandcamp_api", Context.MODE_PRIVATE);

        String oldToken = null;
        if (prefs.contains("access_token")) {
            oldToken = prefs.getString("access_token", "");
        }
        String newToken = null;
        if (prefs.contains("refresh_token")) {
            newToken = prefs.getString("refresh_token", "");
        }

        if (!TextUtils.isEmpty(oldToken) && !TextUtils.isEmpty(newToken)) {
            sHadOldTokens = true;
            Login.storeRefreshToken(newToken);
        } else {
            sHadOldTokens = false;
        }

        // The old preferences are cleared in both branches, so a later call finds no legacy
        // tokens.
        prefs.edit().clear().apply();
    }

}
