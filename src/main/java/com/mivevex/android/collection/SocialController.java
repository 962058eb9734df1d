/*
 * Keeps the latest social new-count record under a lock and broadcasts each change on a static
 * WeakObservable as a SocialNewCountsUpdatedEvent, which listeners such as CollectionTabsAdapter
 * handle. It also resolves the date of the newest follower from the signed-in fan's follower list.
 */
package com.mivevex.android.collection;

import com.mivevex.android.collection.event.SocialNewCountsUpdatedEvent;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.fan.FanController;
import com.mivevex.tellato.fan.data.FanFollow;
import com.mivevex.tellato.fan.data.FanFollowers;
import com.mivevex.tellato.sync.data.SocialNewCounts;
import com.mivevex.shared.util.WeakObservable;

import api.Controllers;
import app.auth.LoginController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SocialController {

    public static final WeakObservable observable = new WeakObservable("social controller");

    private final Object mNewCountsLock = new Object();
    private SocialNewCounts mNewCounts;

    public Promise<Long> getNewestFollowerDate() {
        Promise<Long> promise;
        if (LoginController.isLoggedIn()) {
            // When logged in, fetches the followers and maps the list to its latest dateFollowed.
            // Example: dates 100, 300, 200 sort to 300, 200, 100, and 300 is returned. An empty
            // list yields null.
            promise = FanController.getInstance().getFollowers(Controllers.getBioController().getId()).map(new Promise.Transformer<FanFollowers, Long>() {
                @Override
                public Long transform(FanFollowers data) {
                    Long newDateFollowed = null;
                    // Sorted on a copy so the fetched list itself is not reordered.
                    List<FanFollow> followers = new ArrayList<>(data.getFollowedByFans());
                    if (!followers.isEmpty()) {
                        Collections.sort(followers, new Comparator<FanFollow>() {
                            @Override
                            public int compare(FanFollow lhs, FanFollow rhs) {
                                return (int) (rhs.getDateFollowed() - lhs.getDateFollowed());
                            }
                        });
                        newDateFollowed = followers.get(0).getDateFollowed();
                    }
                    return newDateFollowed;
                }
            });
        } else {
            // When logged out, the promise resolves straight away with null, the same result as
            // having no followers.
            promise = new Promise<>();
            promise.resolve(null);
        }
        return promise;
    }

    public void updateNewCounts(SocialNewCounts newCounts) {
        synchronized (mNewCountsLock) {
            mNewCounts = newCounts;
        }
        // Observers receive the same object that is stored, not a copy, and are notified after the
        // lock is released.
        observable.notifyObservers(new SocialNewCountsUpdatedEvent(newCounts));
    }

    public void clearNewFollowers() {
        synchronized (mNewCountsLock) {
            if (mNewCounts != null) {
                mNewCounts.setNewFollowers(0);
                // Here the event carries a copy, and observers are notified while the lock is
                // still held.
                observable.notifyObservers(new SocialNewCountsUpdatedEvent(mNewCounts.copy()));
            }
        }
    }

    public int getNewFollowersCount() {
        synchronized (mNewCountsLock) {
            // Stays 0 until the first updateNewCounts call.
            int newCount = 0;
            if (mNewCounts != null) {
                newCount = mNewCounts.getNewFollowers();
            }
            return newCount;
        }
    }

    public SocialNewCounts getNewCounts() {
        synchronized (mNewCountsLock) {
            // Returns the stored object itself, the same one clearNewFollowers calls
            // setNewFollowers(0) on.
            return mNewCounts;
        }
    }
}
