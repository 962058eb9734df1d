package app.discover;

import android.content.Context;
import android.view.View;

import com.mivevex.android.R;
import com.mivevex.android.TellaTo;
import com.mivevex.android.auth.LoginRequiredMessageFactory;
import com.mivevex.android.auth.model.AuthReferrer;
import com.mivevex.android.controller.FollowController;
import com.mivevex.android.discover.model.DiscoverSpec;
import com.mivevex.android.util.Promise;

import api.Apis;
import api.Controllers;
import app.model.FlagHolder;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

/**
 * Following of discover views (Controllers.getAccountController()). Keeps a local, optimistic
 * follow state per spec ID: changes are shown at once and reverted if the request fails, and all
 * states are dropped on logout.
 */
public class AccountController implements FollowController<FollowController.Followable>, Observer {

    public final static String FOLLOW_CONTROLLER_TYPE = "discover";

    /**
     * Guards only followStates. Observers are notified after the lock is released.
     */
    private final Object lock = new Object();
    private final Map<Long, Boolean> followStates = new HashMap<>();

    public AccountController() {
        TellaTo.appEvents.addObserver(this);
    }

    /** Set the follow state of a discover spec and notify observers. */
    public void setFollowing(long specId, boolean following) {
        synchronized (lock) {
            followStates.put(specId, following);
        }
        FollowController.FOLLOW_EVENTS.notifyObservers(new FollowController.FollowTarget(FOLLOW_CONTROLLER_TYPE, specId, following));
    }

    /**
     * Ensure that a DiscoverSpec can be followed: when it has no ID, the ID of its cached results
     * is set on a new DiscoverSpec built from it.
     */
    public DiscoverSpec getFollowable(DiscoverSpec base) {
        Long id = Controllers.getDiscoverController().getCachedResultId(base);
        if (id != null && base.getID() <= 0) {
            DiscoverSpec newSpec = new DiscoverSpec(base);
            newSpec.setID(id);

            base = newSpec;
        }

        return base;
    }

    /** Build a followable DiscoverSpec from a data DiscoverSpec. */
    public DiscoverSpec toDiscoverModel(com.mivevex.tellato.discover.data.DiscoverSpec base) {
        return new DiscoverSpec(base);
    }

    /** Resolves with the locally known follow state, or false if unknown. */
    @Override
    public Promise<Boolean> isFollowing(Followable f) {
        synchronized (lock) {
            if (followStates.containsKey(f.getID())) {
                return new Promise<Boolean>().resolve(followStates.get(f.getID()));
            }
        }
        return new Promise<Boolean>().resolve(false);
    }

    @Override
    public Promise<Boolean> follow(Followable f) {
        return followFromView(f, null, false);
    }

    /** Follow this Discover Spec. */
    @Override
    public Promise<Boolean> followFromView(final Followable f, View button, boolean authenticated) {
        // Called from the post-login action with the flag set, this goes straight to following
        // instead of prompting again. A null result from requireLogin also falls through to
        // following directly.
        if (!authenticated) {
            final Promise promise = Controllers.getLoginGate().requireLogin(
                new FollowController.FollowActionListener(f),
                new LoginRequirement()
            );
            if (promise != null) {
                return promise.addFailureListener(new Promise.FailureListener() {
                    @Override
                    public void onFailure(String message, Throwable err) {
                        // A failed or cancelled login reverts the state to not followed.
                        setFollowing(f.getID(), false);
                    }
                });
            }
        }

        // Mark as followed locally before sending the request; revert on error.
        synchronized (lock) {
            // A spec already marked followed resolves true at once and sends no request.
            if (followStates.containsKey(f.getID()) && followStates.get(f.getID())) {
                return new Promise<Boolean>().resolve(true);
            }
            followStates.put(f.getID(), true);
        }
        FollowController.FOLLOW_EVENTS.notifyObservers(new FollowController.FollowTarget(FOLLOW_CONTROLLER_TYPE, f.getID(), true, button));

        return Apis.getDiscoverApi().follow(f.getID())
                .addFailureListener(new Promise.FailureListener() {
                    @Override
                    public void onFailure(String message, Throwable err) {
                        setFollowing(f.getID(), false);
                    }
                })
                .map(new Promise.Transformer<JSONObject, Boolean>() {
                    @Override
                    public Boolean transform(JSONObject data) {
                        return true;
                    }
                });
    }

    /** Unfollow a Discover Spec. Resolves false, meaning not followed, on success. */
    @Override
    public Promise<Boolean> unfollow(final Followable f) {
        synchronized (lock) {
            // A spec already marked unfollowed resolves false without a request.
            if (followStates.containsKey(f.getID()) && !followStates.get(f.getID())) {
                return new Promise<Boolean>().resolve(false);
            }
            followStates.put(f.getID(), false);
        }
        FollowController.FOLLOW_EVENTS.notifyObservers(new FollowController.FollowTarget(FOLLOW_CONTROLLER_TYPE, f.getID(), false));

        return Apis.getDiscoverApi().unfollow(f.getID())
                .addFailureListener(new Promise.FailureListener() {
                    @Override
                    public void onFailure(String message, Throwable err) {
                        // Revert to followed, so observers and the map agree when the caller
                        // sees the error.
                        setFollowing(f.getID(), true);
                    }
                })
                .map(new Promise.Transformer<JSONObject, Boolean>() {
                    @Override
                    public Boolean transform(JSONObject data) {
                        return false;
                    }
                });
    }

    @Override
    public void update(Observable observable, Object data) {
        // Clearing lets the next account start with every spec treated as not followed.
        if (data instanceof FlagHolder) {
            synchronized (lock) {
                followStates.clear();
            }
        }
    }

    @Override
    public void promptFollow(Context c, Followable f) {
        // no-op
    }

    @Override
    public CharSequence getFollowText(boolean isLabel) {
        return isLabel
                ? TellaTo.getInstance().getString(R.string.signup_artist_message_paragraphs_discover_follow_label)
                : TellaTo.getInstance().getString(R.string.signup_artist_message_paragraphs_discover_follow);
    }

    public static class LoginRequirement implements LoginRequiredMessageFactory {
        @Override
        public String buildLoginRequiredMessage() {
            return TellaTo.getInstance().getString(R.string.discover_follow_login_required_message);
        }

        @Override
        public AuthReferrer getReferrer() {
            return AuthReferrer.DISCOVER_FOLLOW;
        }
    }
}
