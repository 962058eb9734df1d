package com.mivevex.android.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.mivevex.android.TellaTo;
import com.mivevex.android.auth.exception.EmailVerificationRequiredException;
import com.mivevex.android.auth.exception.LoginRequiredException;
import com.mivevex.android.root.BootstrapController;
import com.mivevex.android.root.BootstrapControllerInterface;
import app.settings.BioController;
import com.mivevex.android.util.JSONUtils;
import com.mivevex.android.util.Promise;
import api.Controllers;
import app.auth.LoginController;
import app.model.FlagHolder;
import app.network.GsonRequests;
import app.user.FanAccountApi;
import com.mivevex.tellato.user.data.CheckActivationResponse;
import ui.auth.EmailChangeDialogPresenter;
import com.mivevex.shared.util.BCLog;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

/***
 * Coordinates temporary state when logging in from an Activity.
 */
public class LoginRequiredController implements Observer {
    /**
     * Starts true, so a logged-in user counts as verified until "fan_info" bootstrap data or
     * checkEmailVerified says otherwise. Reads and writes through the accessors hold
     * mEmailVerificationLock.
     */
    private boolean mEmailVerified = true;
    /**
     * Guards only mAfterAction. Keeping it apart from the verification lock means storing or
     * taking an action never waits on a verification update.
     */
    private final Object mAfterActionLock = new Object();
    private final Object mEmailVerificationLock = new Object();
    private final PersistenceMechanism mPersistenceMechanism;
    /**
     * Lets callers switch polling off. Polling also needs a logged-in user whose email is not
     * verified.
     */
    private boolean mShouldPollForVerification = true;

    /**
     * Should be implemented by any mechanism that starts the login or email verification flow,
     * given a login-required action.
     */
    public interface FlowStarter {
        /**
         * Called only when the user is logged out, after the pending action has been stored.
         */
        void startFlow(LoginRequiredMessageFactory messageFactory);
        void startEmailVerifyFlow();
        /**
         * Called when a logged-in user's bio is private. The action is stored first so
         * processAfterSignupActions can run it.
         */
        void startPrivateFanSignupFlow();
    }

    /***
     * Should be implemented by any mechanism that persists data for this controller.
     */
    public interface PersistenceMechanism {
        /**
         * Called on every LoggedOutEvent, so both flags hold for a single login only.
         */
        void clear();

        void setHasChangedEmail(boolean hasChangedEmail);
        boolean hasChangedEmail();

        void setHasUsedFrebieAction(boolean hasUsedFreebieAction);
        boolean hasUsedFreebieAction();
    }

    /**
     * @return Whether the user's email is verified
     */
    public boolean isEmailVerified() {
        synchronized (mEmailVerificationLock) {
            return mEmailVerified;
        }
    }

    private final LoggedInProvider mLoggedInProvider;
    private final BioController mBioController;
    private AfterLoginAction mAfterAction;
    private final ActivatedFanListener mBootstrapListener;
    private final FlowStarter mFlowStarter;

    /**
     * Constructor, constructing dependencies externally to allow for testing and
     * to follow best practices on injection.
     * @param bootstrap The bootstrap controller to listen for notifications of updated email verification status
     * @param loggedInProvider Source for signed in status
     * @param bio Source for private fan status
     * @param didLogInEventSource Source of login events, observed for logouts
     * @param flowStarter Starts the sign up or email verify flows
     * @param persistenceMechanism Class used to persist sign in info across app re-starts
     */
    LoginRequiredController(BootstrapControllerInterface bootstrap,
                            LoggedInProvider loggedInProvider,
                            BioController bio,
                            Observable didLogInEventSource,
                            FlowStarter flowStarter,
                            PersistenceMechanism persistenceMechanism) {
        mLoggedInProvider = loggedInProvider;
        mBioController = bio;
        mAfterAction = null;
        mFlowStarter = flowStarter;
        mPersistenceMechanism = persistenceMechanism;
        // Observes login events so the persisted flags are cleared on logout.
        didLogInEventSource.addObserver(this);
        // Subscribes to "fan_info" bootstrap data, which overwrites mEmailVerified each time it
        // arrives.
        mBootstrapListener = new ActivatedFanListener(this);
        bootstrap.registerListener(mBootstrapListener);
    }

    /***
     * Constructor, constructing default dependencies.
     */
    public LoginRequiredController() {
        this(Controllers.getBootstrapController(),
             LoginController::isLoggedIn,
             Controllers.getBioController(),
             LoginController.observable,
             new EmailChangeDialogPresenter(),
             new SharedPrefsPersistenceMechanism());
    }

    /**
     * Set the internal verified status of the user's email.
     * @param verified Whether the user's email is verified
     */
    public void setEmailVerified(boolean verified) {
        synchronized (mEmailVerificationLock) {
            mEmailVerified = verified;
        }
    }

    /**
     * Starts the login, private fan signup or email verify flow if the action requires it.
     * @param afterAction The action to execute after the login completes
     * @param loginRequiredMessageProducer The message producer for this login
     * @return A rejected promise if the action can't go ahead now, otherwise null
     */
    @Nullable
    public <T> Promise<T> loginRequired(AfterLoginAction afterAction,
                                        LoginRequiredMessageFactory loginRequiredMessageProducer) {
        // A logged-in, verified, non-private user proceeds at once. Null tells the caller to go
        // ahead.
        if (mLoggedInProvider.isLoggedIn() && isEmailVerified() && !mBioController.isPrivate()) {
            return null;
        }
        if (mLoggedInProvider.isLoggedIn()) {
            if (mBioController.isPrivate()) {
                // Only the private-fan path stores the action. The email verify path does not run
                // it afterwards.
                synchronized (mAfterActionLock) {
                    mAfterAction = afterAction;
                }
                mFlowStarter.startPrivateFanSignupFlow();
            } else {
                mFlowStarter.startEmailVerifyFlow();
            }
            // A logged-in user who is private or unverified gets one blocked action through,
            // returning null. The flag persists across restarts until logout, and every later call
            // gets a rejected promise.
            if (hasUsedFreebieAction()) {
                return new Promise<T>().fail("Email needs to be verified",
                                               new EmailVerificationRequiredException());
            } else {
                setHasUsedFreebieAction(true);
                return null;
            }
        } else {
            // Stored before the flow starts, so it is already in place if login completes during
            // startFlow.
            synchronized (mAfterActionLock) {
                mAfterAction = afterAction;
            }
            mFlowStarter.startFlow(loginRequiredMessageProducer);
            // A logged-out caller is always rejected. The stored action, not this promise, carries
            // the work past login.
            return new Promise<T>().fail("Login Required", new LoginRequiredException());
        }
    }

    /**
     * Returns the pending action without clearing it. Null when nothing is pending or it has
     * already run.
     */
    @Nullable
    public AfterLoginAction getAfterAction() {
        synchronized (mAfterActionLock) {
            return mAfterAction;
        }
    }

    public boolean hasChangedEmail() {
        return mPersistenceMechanism.hasChangedEmail();
    }

    public void setHasChangedEmail(boolean hasChangedEmail) {
        mPersistenceMechanism.setHasChangedEmail(hasChangedEmail);
    }

    public boolean hasUsedFreebieAction() {
        return mPersistenceMechanism.hasUsedFreebieAction();
    }

    public void setHasUsedFreebieAction(boolean hasUsedFreebieAction) {
        mPersistenceMechanism.setHasUsedFrebieAction(hasUsedFreebieAction);
    }

    /***
     * Processes the cached login-required action after login completes, and clears the cached
     * action after.
     */
    public void processAfterLoginActions() {
        AfterLoginAction action;
        // Taking and clearing under the lock means a stored action runs at most once. It runs
        // outside the lock, so a slow action does not block loginRequired or getAfterAction.
        synchronized (mAfterActionLock) {
            action = mAfterAction;
            mAfterAction = null;
        }
        if (action != null) {
            action.actAfterLogin();
            // Running a stored action uses up the one free action.
            setHasUsedFreebieAction(true);
        }
    }

    /**
     * Same handoff as processAfterLoginActions, but calls actAfterSignup. It resets the
     * changed-email flag even when no action is pending.
     */
    public void processAfterSignupActions() {
        AfterLoginAction action;
        synchronized (mAfterActionLock) {
            action = mAfterAction;
            mAfterAction = null;
        }
        if (action != null) {
            action.actAfterSignup();
            setHasUsedFreebieAction(true);
        }
        setHasChangedEmail(false);
    }

    @Override
    public void update(Observable o, Object arg) {
        // Only logouts clear the persisted flags. Other events on the source are ignored.
        if (arg instanceof FlagHolder) {
            mPersistenceMechanism.clear();
        }
    }

    private static class ActivatedFanListener extends BootstrapController.Listener {
        private final LoginRequiredController mController;

        ActivatedFanListener(LoginRequiredController controller) {
            // Subscribes to the "fan_info" key of the bootstrap data.
            super("fan_info");
            mController = controller;
        }

        @Override
        public Promise<Boolean> onBootstrapDataReceived(JSONObject bootstrapData) {
            BCLog.DATA_LOG.debug("Fan activation bootstrap listener, received.");
            // Every payload overwrites the state, so a later payload can set it back to false.
            mController.setEmailVerified(JSONUtils.isTruthy(bootstrapData, "is_activated"));
            BCLog.DATA_LOG.debug("Fan activation bootstrap listener, complete.");
            // Always resolves true once the state is updated.
            return new Promise<Boolean>().resolve(true);
        }
    }

    public boolean shouldPollForVerification() {
        return mLoggedInProvider.isLoggedIn()
                && !isEmailVerified()
                && mShouldPollForVerification;
    }

    public void setShouldPollForVerification(boolean shouldPollForVerification) {
        mShouldPollForVerification = shouldPollForVerification;
    }

    /**
     * Only a true result changes state. False leaves it as is, so this call never marks the email
     * unverified.
     */
    public Promise<Boolean> checkEmailVerified() {
        return GsonRequests.execute(FanAccountApi.getInstance().checkActivation()).map(new Promise.Transformer<CheckActivationResponse, Boolean>() {
            @Override
            public Boolean transform(CheckActivationResponse response) {
                return response.isActivated();
            }
        }).addSuccessListener(new Promise.SuccessListener<Boolean>() {
            @Override
            public void onSuccess(Boolean data) {
                if (data) {
                    setEmailVerified(true);
                }
            }
        });
    }

    /**
     * Flags live in the "login-required-controller" preferences file, so they survive app restarts
     * until clear runs on logout.
     */
    private static class SharedPrefsPersistenceMechanism implements PersistenceMechanism {
        private final SharedPreferences mPrefs;

        SharedPrefsPersistenceMechanism() {
            mPrefs = TellaTo.getInstance().getSharedPreferences("login-required-controller",
                                                                          Context.MODE_PRIVATE);
        }

        @Override
        public void clear() {
            // apply writes to disk in the background. Reads in the same process see the new values
            // at once.
            mPrefs.edit().clear().apply();
        }

        @Override
        public void setHasChangedEmail(boolean hasChangedEmail) {
            mPrefs.edit().putBoolean("has_changed_email", hasChangedEmail).apply();
        }

        @Override
        public boolean hasChangedEmail() {
            // False when never written or after clear.
            return mPrefs.getBoolean("has_changed_email", false);
        }

        @Override
        public void setHasUsedFrebieAction(boolean hasUsedFreebieAction) {
            mPrefs.edit().putBoolean("has_used_freebie_action", hasUsedFreebieAction).apply();
        }

        @Override
        public boolean hasUsedFreebieAction() {
            return mPrefs.getBoolean("has_used_freebie_action", false);
        }
    }
}
