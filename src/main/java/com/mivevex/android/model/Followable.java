/*
 * Base for items a user can follow. It keeps a nullable follow state and a weakly held set of
 * listeners. A change to the follow state notifies those listeners on the main thread. A silent
 * set changes the state without notifying anyone.
 */
package com.mivevex.android.model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;

import com.mivevex.android.controller.FollowController;

import java.util.WeakHashMap;

// something that can be followed
public abstract class Followable implements FollowController.Followable {
	public abstract long getId();
	/**
	 * Same value as getId, under the name the FollowController.Followable interface uses.
	 */
	public long getID() {
		return getId();
	}
	public abstract CharSequence getName();
	// hook to adjust the follow text in place; does nothing by default
	public void postProcessFollowText(Spannable text) {}
	public abstract FollowController<FollowController.Followable> getController(Context context);

	// to listen for changes in follow state
	public interface FollowStateChangeListener {
		void onFollowStateChanged(Followable followable, boolean isFollowed);
	}

	/**
	 * Null means the follow state is not known yet.
	 */
	private Boolean mIsFollowed;
	public Boolean isFollowed() {
		return mIsFollowed;
	}
	public void setIsFollowed(Boolean value) {
		setIsFollowed(value, false);
	}
	public void setIsFollowed(Boolean value, boolean silent) {
		// Compares references. Autoboxed values are the shared TRUE and FALSE instances, so
		// setting the same value again, null included, changes nothing and fires nothing.
		if (mIsFollowed != value) {
			mIsFollowed = value;
			if (!silent) {
				triggerFollowStateChanged();
			}
		}
	}

	// change listeners to report when follow state changed
	private WeakHashMap<FollowStateChangeListener, Boolean> mFollowStateChangeListeners = new WeakHashMap<FollowStateChangeListener, Boolean>();
	/**
	 * Listeners are weak keys, so one that has no other strong reference may be dropped without
	 * ever being called.
	 */
	public void addFollowStateChangeListener(FollowStateChangeListener listener) {
		mFollowStateChangeListeners.put(listener, true);
	}
	public void removeFollowStateChangeListener(FollowStateChangeListener listener) {
		mFollowStateChangeListeners.remove(listener);
	}

	private void triggerFollowStateChanged() {
		// On the main thread, listeners run at once. On any other thread, the calls are posted to
		// the main looper, and isFollowed is read when the posted task runs, so it reports the
		// state at that time.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			for (FollowStateChangeListener listener : mFollowStateChangeListeners.keySet()) {
				// A null (unknown) state is reported to listeners as not followed.
				listener.onFollowStateChanged(this, Boolean.TRUE.equals(isFollowed()));
			}
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override public void run() {
					for (FollowStateChangeListener listener : mFollowStateChangeListeners.keySet()) {
						listener.onFollowStateChanged(Followable.this, Boolean.TRUE.equals(isFollowed()));
					}
				}
			});
		}
	}

	private boolean mIsFromLoggedInRequest;
	public boolean isFromLoggedInRequest() {
		return mIsFromLoggedInRequest;
	}
	public void setIsFromLoggedInRequest(boolean value) {
		mIsFromLoggedInRequest = value;
	}
}
