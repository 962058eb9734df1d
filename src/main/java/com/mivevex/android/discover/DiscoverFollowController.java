/*
 * Keeps a per-process map from discover spec IDs to follow state. It is updated optimistically
 * before each follow or unfollow request and reverted when the request fails. Each change made
 * through setFollowed, follow or unfollow is announced to observers of the controller's observable
 * after the lock is released. Follow first goes through the login-required check unless it is
 * replaying a post-login action. A logout reported through the application's observable clears all
 * known states, so later queries resolve to false.
 */
package com.mivevex.android.discover;

import android.content.Context;
import android.view.View;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.auth.LoginRequiredMessageFactory;
import com.mivevex.android.auth.event.LoggedOutEvent;
import com.mivevex.android.auth.model.AuthReferrer;
import com.mivevex.android.controller.FollowController;
import com.mivevex.android.discover.model.DiscoverSpec;
import com.mivevex.android.util.Promise;
import com.mivevex.generated.Apis;
import com.mivevex.generated.Controllers;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class DiscoverFollowController implements FollowController<FollowController.Followable>, Observer {

    public final static String FOLLOW_CONTROLLER_TYPE = "discover";

    private final Object mFollowLock = new Object();
    /**
     * Guarded by mFollowLock. A missing key means the state is unknown, which isFollowed reports
     * as false.
     */
    private final Map<Long, Boolean> mFollowStates = new HashMap<>();

    public DiscoverFollowController() {
        PlayerApplication.observable.addObserver(this);
    }

    /** Set the follow state of a discover spec and notify observers. */
    public void setFollowed(long specId, boolean followed) {
        synchronized (mFollowLock) {
            setFollowedInner(specId, followed);
        }
        // Observers are notified after the lock is released, so they run without holding it.
        observable.notifyObservers(new Event(FOLLOW_CONTROLLER_TYPE, specId, followed));
    }

    /**
     * Callers must hold mFollowLock; this does not notify observers.
     */
    private void setFollowedInner(long fanId, boolean followed) {
        mFollowStates.put(fanId, followed);
    }

    /** Ensure that a DiscoverSpec can be followed, resolving its ID with
     * Controllers.discover().specToID() when it has none.
     */
    public DiscoverSpec getFollowableSpec(DiscoverSpec base) {
        // Promote any locally resolvable ID to the model (specToID).
        Long id = Controllers.discover().specToID(base);
        if (id != null && base.getId() <= 0) {
            DiscoverSpec newSpec = new DiscoverSpec(base);
            newSpec.setID(id);

            base = newSpec;
        }

        return base;
    }

    /** Build a followable DiscoverSpec from a data DiscoverSpec. */
    public DiscoverSpec getFollowableSpec(com.mivevex.tellato.discover.data.DiscoverSpec base) {
        return new DiscoverSpec(base);
    }

    /** Resolves with the locally known follow state, or false if unknown. */
    @Override
    public Promise<Boolean> isFollowed(Followable f) {
        final Promise<Boolean> result = new Promise<>();
        synchronized (mFollowLock) {
            if (mFollowStates.containsKey(f.getId())) {
                result.resolve(mFollowStates.get(f.getId()));
                return result;
            }
        }
        result.resolve(false);
        return result;
    }

    /** Follow this Discover Spec. */
    @Override
    public Promise<Boolean> follow(final Followable f, View button, boolean isFromPostLoginAction) {
        // When the login check returns a promise, that promise is returned instead of following
        // now, and its failure marks the spec unfollowed. When the check returns null, the follow
        // proceeds below.
        if (!isFromPostLoginAction) {
            // Prior to executing the following action, we will check that the user is logged in,
            // and if they're not, abort the process and display a modal requesting the user log
            // in.  If the attempt fails, we'll reset the follow back to "not following" state.
            Promise<Boolean> result =
                    Controllers.loginRequired().loginRequired(new AfterLoginFollowAction(f),
                        new DiscoverLoginRequiredMessageFactory());

            if (result != null) {
                return result
                    .addFailureListener(new Promise.FailureListener() {
                        @Override
                        public void onFailure(String message, Throwable err) {
                            setFollowed(f.getId(), false);
                        }
                    });
            }
        }

        final Promise<Boolean> result = new Promise<>();

        // Mark as followed locally before sending the request; revert on error.
        synchronized (mFollowLock) {
            // An already followed spec resolves true at once, with no request and no notification.
            if (mFollowStates.containsKey(f.getId()) && mFollowStates.get(f.getId())) {
                result.resolve(true);
                return result;
            }
            setFollowedInner(f.getId(), true);
        }
        observable.notifyObservers(new Event(FOLLOW_CONTROLLER_TYPE, f.getId(), true, button));

        // The response body is ignored and any success maps to true. A failure reverts the state
        // to unfollowed and notifies observers.
        return Apis.discover().follow(f.getId())
                .addFailureListener(new Promise.FailureListener() {
                    @Override
                    public void onFailure(String message, Throwable err) {
                        setFollowed(f.getId(), false);
                    }
                })
                .map(new Promise.Transformer<JSONObject, Boolean>() {
                    @Override
                    public Boolean transform(JSONObject data) {
                        return true;
                    }
                });
    }

    /** Unfollow a Discover Spec. */
    @Override
    public Promise<Boolean> unfollow(final Followable f) {
        // Unlike follow, this returns a separate promise resolved on the main thread, where false
        // means not followed.
        final Promise<Boolean> result = new Promise<>();

        synchronized (mFollowLock) {
            // Only a known unfollowed state short-circuits; an unknown state still sends the
            // request.
            if (mFollowStates.containsKey(f.getId()) && !mFollowStates.get(f.getId())) {
                result.resolve(false);
                return result;
            }
            mFollowStates.put(f.getId(), false);
        }
        observable.notifyObservers(new Event(FOLLOW_CONTROLLER_TYPE, f.getId(), false));

        Apis.discover().unfollow(f.getId())
                .addSuccessListener(new Promise.MainThreadSuccessListener<JSONObject>() {
                    @Override
                    public void onSuccessOnMainThread(JSONObject data) {
                        result.resolve(false);
                    }
                })
                .addFailureListener(new Promise.FailureListener() {
                    // Failure restores the followed state and passes the error on to the caller's
                    // promise.
                    @Override public void onFailure(String message, Throwable err) {
                        setFollowed(f.getId(), true);
                        result.fail(message, err);
                    }
                });

        return result;
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof LoggedOutEvent) {
            synchronized (mFollowLock) {
                mFollowStates.clear();
            }
        }
    }

    @Override
    public void handleFollowIfFirstTime(Context c, Followable f) {
        // no-op
    }

    @Override
    public String getType() {
        return FOLLOW_CONTROLLER_TYPE;
    }

    @Override
    public CharSequence getArtistSignupToFollowMessage(boolean isLabel) {
        return isLabel
                ? PlayerApplication.getInstance().getString(R.string.signup_artist_message_paragraphs_discover_follow_label)
                : PlayerApplication.getInstance().getString(R.string.signup_artist_message_paragraphs_discover_follow);
    }

    public static class SimpleFollowable extends AbsFollowable {
        private final long mId;

        public SimpleFollowable(long id) { mId = id; }

        @Override
        public CharSequence getName() { return null; }

        @Override
        public long getId() { return mId; }

        @Override
        public FollowController<Followable> getController() {
            return Controllers.discoverFollow();
        }
    }

    private static class DiscoverLoginRequiredMessageFactory implements LoginRequiredMessageFactory {
        @Override
        public String buildLoginRequiredMessage() {
            return PlayerApplication.getInstance().getString(R.string.discover_follow_login_required_message);
        }

        @Override
        public AuthReferrer getReferrer() {
            return AuthReferrer.DISCOVER_FOLLOW;
        }
    }
}
