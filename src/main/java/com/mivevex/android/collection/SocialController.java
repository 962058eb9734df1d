package com.mivevex.android.collection;

import com.mivevex.android.auth.LoginController;
import com.mivevex.android.collection.event.SocialNewCountsUpdatedEvent;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.fan.data.FollowedByResponse;
import com.mivevex.tellato.fan.data.FollowedFollowingFan;
import com.mivevex.tellato.polling.data.SocialNewCounts;
import com.mivevex.generated.Controllers;
import com.mivevex.shared.util.WeakObservable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Holds the latest new-counts snapshot behind a lock and broadcasts SocialNewCountsUpdatedEvent on
 * each change.
 */
public class SocialController {

    public static final WeakObservable observable = new WeakObservable("social controller");

    private final Object mNewCountsLock = new Object();
    private SocialNewCounts mNewCounts;

    public Promise<Long> getNewestFollowerDate() {
        Promise<Long> promise;
        if (LoginController.loggedIn()) {
            promise = Controllers.fans().getFollowers(Controllers.bio().getId()).map(new Promise.Transformer<FollowedByResponse, Long>() {
                @Override
                public Long transform(FollowedByResponse data) {
                    Long newDateFollowed = null;
                    // Sorting a copy leaves the response's own list in its order.
                    List<FollowedFollowingFan> followers = new ArrayList<>(data.getFollowedByFans());
                    if (!followers.isEmpty()) {
                        // Sorted newest first, so index 0 holds the latest follow time, in
                        // seconds.
                        Collections.sort(followers, new Comparator<FollowedFollowingFan>() {
                            @Override
                            public int compare(FollowedFollowingFan lhs, FollowedFollowingFan rhs) {
                                return (int) (rhs.getDateFollowedSeconds() - lhs.getDateFollowedSeconds());
                            }
                        });
                        newDateFollowed = followers.get(0).getDateFollowedSeconds();
                    }
                    // Null when there are no followers.
                    return newDateFollowed;
                }
            });
        } else {
            // When logged out, this resolves to null immediately without a request.
            promise = new Promise<>();
            promise.resolve(null);
        }
        return promise;
    }

    public void updateNewCounts(SocialNewCounts newCounts) {
        synchronized (mNewCountsLock) {
            mNewCounts = newCounts;
        }
        // Notifies outside the lock; the event carries the same object that was stored.
        observable.notifyObservers(new SocialNewCountsUpdatedEvent(newCounts));
    }

    public void clearNewFollowers() {
        synchronized (mNewCountsLock) {
            // Nothing to clear, and no event is sent, before any counts have arrived.
            if (mNewCounts != null) {
                mNewCounts.setNewFollowers(0);
                observable.notifyObservers(new SocialNewCountsUpdatedEvent(mNewCounts.copy()));
            }
        }
    }

    public int getNewFollowersCount() {
        synchronized (mNewCountsLock) {
            int newCount = 0;
            if (mNewCounts != null) {
                newCount = mNewCounts.getNewFollowers();
            }
            return newCount;
        }
    }

    public SocialNewCounts getNewCounts() {
        synchronized (mNewCountsLock) {
            // Returns the held object itself, so a later clearNewFollowers zeroes its followers
            // count too.
            return mNewCounts;
        }
    }
}
