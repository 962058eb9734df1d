/*
 * Keeps an in-memory map from fan id to follow state, and implements follow, unfollow and lookup
 * for fans on top of it. All reads and writes of the map happen under mFollowLock, while change
 * events go to FollowController.observable outside the lock. Follow and unfollow update the map
 * and notify observers first, then call the fan API and roll the state back if the request fails.
 * Lookups answer from the map when they can; otherwise they fetch the fan's bio when logged in.
 * The controller registers with the application observable so that a logout event empties the map.
 */
package com.mivevex.android.fan;

import android.content.Context;
import android.view.View;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.auth.LoginController;
import com.mivevex.android.auth.LoginRequiredMessageFactory;
import com.mivevex.android.auth.event.LoggedOutEvent;
import com.mivevex.android.auth.model.AuthReferrer;
import com.mivevex.android.controller.FollowController;
import com.mivevex.android.fan.model.FanBio;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.home.data.SuggestedFan;
import com.mivevex.tellato.home.data.SuggestedFansResponse;
import com.mivevex.generated.Apis;
import com.mivevex.generated.Controllers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.json.JSONObject;

public class FanFollowController implements FollowController<FollowController.Followable>, Observer {
    public static final String FOLLOW_CONTROLLER_TYPE = "fans";
    /**
     * Every access to mFollowStates is made while holding this lock.
     */
    private final Object mFollowLock = new Object();
    /**
     * A missing key means the state is unknown and isFollowed will look it up; a present key holds
     * the last known or optimistically set state.
     */
    private final Map<Long, Boolean> mFollowStates = new HashMap<>();

    public FanFollowController() {
        // Registered in the constructor so that update() receives logout events for the life of
        // the instance.
        PlayerApplication.observable.addObserver(this);
    }

    public boolean anyFollowed() {
        boolean ret = false;

        synchronized (mFollowLock) {
            for (Boolean val: mFollowStates.values()) {
                // Null values are skipped, and an empty map gives false.
                if (val != null && val) {
                    ret = true;
                    break;
                }
            }
        }

        return ret;
    }

    public void setFollowed(long fanId, boolean followed) {
        synchronized (mFollowLock) {
            setFollowedInner(fanId, followed);
        }
        // Observers are notified outside the lock, so their handlers do not run while it is held.
        FollowController.observable.notifyObservers(new FollowController.Event(FOLLOW_CONTROLLER_TYPE, fanId, followed));
    }

    /**
     * Updates the map without notifying observers. If an id is in both sets, the notFollowed pass
     * runs second and wins.
     */
    public void setFollowedBulk(Set<Long> followed, Set<Long> notFollowed) {
        synchronized (mFollowLock) {
            for (Long fanId : followed) {
                mFollowStates.put(fanId, true);
            }

            for (Long fanId : notFollowed) {
                mFollowStates.put(fanId, false);
            }
        }
    }

    /**
     * Callers must hold mFollowLock.
     */
    private void setFollowedInner(long fanId, boolean followed) {
        mFollowStates.put(fanId, followed);
    }

    /**
     * Marks every suggested fan as not followed and then sends one event per fan. The list is
     * built before locking, so the lock covers only the map writes.
     */
    public void setAllUnfollowed(SuggestedFansResponse fans) {
        List<Followable> fanFollowables = new ArrayList<>(fans.getSuggestions().size());
        for (SuggestedFan fan : fans.getSuggestions()) {
            fanFollowables.add(new SimpleFollowable(fan.getFanId()));
        }

        synchronized (mFollowLock) {
            for (Followable f : fanFollowables) {
                mFollowStates.put(f.getId(), false);
            }
        }

        for (Followable f : fanFollowables) {
            FollowController.observable.notifyObservers(new FollowController.Event(FOLLOW_CONTROLLER_TYPE, f.getId(), false));
        }
    }

    @Override
    public Promise<Boolean> isFollowed(final Followable f) {
        final Promise<Boolean> result = new Promise<>();

        synchronized (mFollowLock) {
            // A cached state resolves immediately with no request.
            if (mFollowStates.containsKey(f.getId())) {
                result.resolve(mFollowStates.get(f.getId()));
                return result;
            }
        }

        // When logged out, false is cached and broadcast without a request.
        if (!LoginController.loggedIn()) {
            setFollowed(f.getId(), false);
            result.resolve(false);
        } else {
            Controllers.fans().getFan(f.getId(), false).done(new Promise.DoneListener<FanBio>() {
                @Override
                public void onPromiseDone(FanBio data) {
                    // Caches the state under the id taken from the fetched bio.
                    setFollowed(data.getId(), data.isFollowing());
                    result.resolve(data.isFollowing());
                }
            }).error(new Promise.ErrorListener() {
                @Override
                public void onPromiseError(String message, Throwable err) {
                    // On failure nothing is cached, so the next call tries again.
                    result.reject(message, err);
                }
            });
        }

        return result;
    }

    @Override
    public Promise<Boolean> follow(final Followable f, final View button, boolean isFromPostLoginAction) {
        // For a direct user action the login check runs first. If it returns a promise, that
        // promise is returned instead of following now, and its failure marks the fan as not
        // followed. A null result falls through to the follow below.
        if (!isFromPostLoginAction) {
            Promise<Boolean> result = Controllers.loginRequired().loginRequired(new AfterLoginFollowAction(f), new FanFollowLoginRequiredMessageFactory());
            if (result != null) {
                return result.error(new Promise.ErrorListener() {
                    @Override
                    public void onPromiseError(String message, Throwable err) {
                        setFollowed(f.getId(), false);
                    }
                });
            }
        }

        final Promise<Boolean> result = new Promise<>();

        synchronized (mFollowLock) {
            // Optimistic update: the state becomes true before the request is sent. If it was
            // already true, the call ends without a request.
            if (!mFollowStates.containsKey(f.getId()) || !mFollowStates.get(f.getId())) {
                setFollowedInner(f.getId(), true);
            } else {
                result.resolve(true);
                return result;
            }
        }

        FollowController.observable.notifyObservers(new FollowController.Event(FOLLOW_CONTROLLER_TYPE, f.getId(), true));

        // On error the optimistic state is reverted and observers are told; on success the
        // response is discarded and mapped to true.
        return Apis.fan().follow((int) f.getId())
                .error(new Promise.ErrorListener() {
                    @Override
                    public void onPromiseError(String message, Throwable err) {
                        setFollowed(f.getId(), false);
                    }
                })
                .transform(new Promise.ResultTransformer<JSONObject, Boolean>() {
                    @Override
                    public Boolean transform(JSONObject data) {
                        return true;
                    }
                });
    }

    @Override
    public Promise<Boolean> unfollow(final Followable f) {
        final Promise<Boolean> result = new Promise<>();

        synchronized (mFollowLock) {
            // Unknown or followed fans are set to false at once; a fan already marked unfollowed
            // resolves false with no request.
            if (!mFollowStates.containsKey(f.getId()) || mFollowStates.get(f.getId())) {
                mFollowStates.put(f.getId(), false);
            } else {
                result.resolve(false);
                return result;
            }
        }

        FollowController.observable.notifyObservers(new FollowController.Event(FOLLOW_CONTROLLER_TYPE, f.getId(), false));

        // Unlike follow, the local promise is returned. It is resolved on the main thread on
        // success, and rejected after the followed state is restored on error.
        Apis.fan().unfollow((int) f.getId())
                .done(new Promise.MainThreadDoneListener<JSONObject>() {
                    @Override
                    public void onPromiseDoneMain(JSONObject data) {
                        result.resolve(false);
                    }
                })
                .error(new Promise.ErrorListener() {
                    @Override
                    public void onPromiseError(String message, Throwable err) {
                        setFollowed(f.getId(), true);
                        result.reject(message, err);
                    }
                });

        return result;
    }

    @Override
    public void handleFollowIfFirstTime(Context context, Followable f) {
        // do nothing
    }

    @Override
    public String getType() {
        return FOLLOW_CONTROLLER_TYPE;
    }

    @Override
    public CharSequence getArtistSignupToFollowMessage(boolean isLabel) {
        return isLabel ?
                PlayerApplication.getInstance().getString(R.string.signup_artist_message_paragraphs_fan_follow_label) :
                PlayerApplication.getInstance().getString(R.string.signup_artist_message_paragraphs_fan_follow);
    }

    @Override
    public void update(Observable observable, Object data) {
        // Logout forgets all states, so later isFollowed calls look them up again or, while logged
        // out, resolve false.
        if (data instanceof LoggedOutEvent) {
            synchronized (mFollowLock) {
                mFollowStates.clear();
            }
        }
    }

    private static class FanFollowLoginRequiredMessageFactory implements LoginRequiredMessageFactory {
        @Override
        public String buildLoginRequiredMessage() {
            return PlayerApplication.getInstance().getString(R.string.fan_follow_login_required_message);
        }

        @Override
        public AuthReferrer getReferrer() {
            return AuthReferrer.FAN_FOLLOW;
        }
    }

    /**
     * Follow target that carries only an id. getName returns null, and the controller comes from
     * Controllers.fanFollow().
     */
    public static class SimpleFollowable extends AbsFollowable {
        private final long mId;

        public SimpleFollowable(long id) {
            mId = id;
        }

        @Override
        public CharSequence getName() {
            return null;
        }

        @Override
        public long getId() {
            return mId;
        }

        @Override
        public FollowController<Followable> getController() {
            return Controllers.fanFollow();
        }
    }
}
