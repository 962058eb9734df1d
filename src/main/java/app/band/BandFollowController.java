/*
 * Keeps an in-memory map of band follow states, seeded from a JSON list of ids in the private
 * "bands" preferences, and runs follow and unfollow requests against it optimistically. follow and
 * unfollow write the new state under lock, broadcast a FollowTarget on FOLLOW_EVENTS, then call
 * the follow API; a failure listener writes back the opposite state through setFollowing.
 * checkFollowing answers from the map when an entry exists and otherwise fetches the band details
 * and caches the returned flag. A FlagHolder event from the app events clears the map, the stored
 * ids and the first-follow flag.
 */
package app.band;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import androidx.collection.LongSparseArray;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.auth.model.AuthReferrer;
import com.mivevex.android.band.model.BandBasic;
import com.mivevex.android.band.model.BandFull;
import com.mivevex.android.controller.FollowController;
import com.mivevex.android.fan.model.SimpleFollowableBand;
import com.mivevex.android.network.CacheListener;
import com.mivevex.android.network.CacheListenerEvent;
import com.mivevex.android.util.Promise;

import api.Apis;
import api.Controllers;
import app.band.ui.BandFollowDialog;
import com.mivevex.android.auth.LoginRequiredMessageFactory;
import app.model.FlagHolder;

import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BandFollowController implements FollowController<FollowController.Followable>, Observer {
	/**
	 * Guards the reads and writes of followStates in this class; network calls and FOLLOW_EVENTS
	 * broadcasts happen outside it.
	 */
	public final Object lock = new Object();

	// re-announces each cache event value with a leading "1" and without its characters 19 to 21
	public final Observer cacheObserver = new Observer() {
		{
			// Registers with CacheListener from an instance initializer, so this runs as each
			// controller is constructed, before the constructor body.
			CacheListener.add(this);
		}

		@Override
		public void update(Observable observable, Object arg) {
			if (arg instanceof CacheListenerEvent) {
				final String value = ((CacheListenerEvent) arg).value();
				if (value != null) {
					CacheListener.notify("1" + value.substring(0, 19) + value.substring(22));
				}
			}
		}
	};

	/**
	 * A missing key means the state is unknown and checkFollowing must fetch it; a true or false
	 * entry is a cached answer, keyed by band id.
	 */
	public final LongSparseArray<Boolean> followStates; // records follow state of bands.
	public final SharedPreferences prefs;

	public BandFollowController() {
		final Context c = TellaTo.getInstance();
		followStates = new LongSparseArray<>();
		prefs = c.getSharedPreferences("bands", Context.MODE_PRIVATE);
		// Seeds the map from the stored ids before subscribing to app events; storage only ever
		// supplies followed (true) entries.
		loadFollowing();
		// Lets update() wipe all follow data when a FlagHolder event arrives.
		TellaTo.appEvents.addObserver(this);
	}

	@Override
	public Promise<Boolean> unfollow(Followable followable) {
		// The check and the write happen in one locked step, so a second concurrent unfollow sees
		// the false entry and takes the fast path.
		synchronized (lock) {
			// internal map contains an entry ...
			if ((followStates.get(followable.getID()) != null)
				   /* ... which is used to mark this band _not_ followed: */
				&& (!followStates.get(followable.getID())))
			{
				final Promise<Boolean> promise = new Promise<>();
				// fast path, band was already marked not followed:
				promise.resolve(false);
				return promise;
			}
			// Optimistic write: the map says not followed before the request is sent, and
			// observers are told right after, outside the lock.
			putFollowState(followable.getID(), false);
		}
		FollowController.FOLLOW_EVENTS.notifyObservers(new FollowController.FollowTarget("bands", followable.getID(), false));
		return Apis.getFollowApi().unfollow(followable.getID())
			.map(new Promise.Transformer<JSONObject, Boolean>() {
				@Override
				public Boolean transform(final JSONObject object) {
					// The response body is ignored; any success resolves to false, meaning not
					// followed.
					return false;
				}
			})
			.addFailureListener(new Promise.FailureListener() {
				@Override
				public void onFailure(final String message, final Throwable t) {
					// Sets the band back to followed and notifies observers; this happens whatever
					// the state was before the call.
					setFollowing(followable.getID(), true);
				}
			});
	}

	@Override
	public Promise<Boolean> isFollowing(Followable followable) {
		return checkFollowing(followable.getID());
	}

	@Override
	public void promptFollow(final Context ctx, final Followable followable) {
		// The flag is written before the band type is checked, so a followable that is neither
		// band type still uses up the first-time dialog.
		if (!prefs.getBoolean("has_followed_before", false)) {
			prefs.edit().putBoolean("has_followed_before", true).apply();
			BandBasic band = null;
			if (followable instanceof BandBasic) {
				band = (BandBasic) followable;
			} else if (followable instanceof SimpleFollowableBand) {
				// Builds a minimal band from the id and name, with an empty third field and nulls
				// for the rest.
				band = new BandBasic(
					followable.getID(),
					followable.getName().toString(),
					"",
					null,
					null,
					null);
			}

			if (band != null) {
				new BandFollowDialog(ctx, band).show();
			}
		}
	}

	@Override
	public CharSequence getFollowText(final boolean actionText) {
		// true returns the label string, false the message string.
		if (actionText) {
			return TellaTo.getInstance().getString(R.string.signup_artist_message_paragraphs_band_follow_label);
		}
		return TellaTo.getInstance().getString(R.string.signup_artist_message_paragraphs_band_follow);
	}

	@Override
	public Promise<Boolean> follow(Followable followable) {
		// Passes authenticated=false, so every follow first goes through the login gate.
		return followFromView(followable, null, false);
	}

	@Override
	public Promise<Boolean> followFromView(Followable followable, View invoker, boolean authenticated) {
		if (!authenticated) {
			// A non-null promise from the login gate is returned in place of the direct follow
			// below, with a failure listener that marks the band not followed; a null result falls
			// through to the request.
			final Promise promise = Controllers.getLoginGate().requireLogin(
				new FollowController.FollowActionListener(followable),
				new LoginRequirement()
			);
			if (promise != null) {
				return promise.addFailureListener(new Promise.FailureListener() {
					@Override
					public void onFailure(final String message, final Throwable t) {
						setFollowing(followable.getID(), false);
					}
				});
			}
		}
		// Same locked check-then-write as in unfollow, here for the followed state.
		synchronized (lock) {
			// internal map contains an entry ...
			if ((followStates.get(followable.getID()) != null)
				   /* ... which is used to mark this band followed: */
				&& (followStates.get(followable.getID())))
			{
				final Promise<Boolean> promise = new Promise<>();
				// fast path, band was already marked followed:
				promise.resolve(true);
				return promise;
			}
			putFollowState(followable.getID(), true);
		}
		FollowController.FOLLOW_EVENTS.notifyObservers(new FollowController.FollowTarget("bands", followable.getID(), true));
		return Apis.getFollowApi().follow(followable.getID())
			.map(new Promise.Transformer<JSONObject, Boolean>() {
				@Override
				public Boolean transform(final JSONObject object) {
					return true;
				}
			})
			.addFailureListener(new Promise.FailureListener() {
				@Override
				public void onFailure(final String message, final Throwable t) {
					// Rolls back to not followed and notifies observers.
					setFollowing(followable.getID(), false);
				}
			});
	}

	public Promise<BandFull> fetchBand(long id) {
		return Apis.getFollowApi().getBandDetails(id);
	}

	public Promise<Boolean> checkFollowing(final long bandId) {
		// Id 0 resolves to false at once, with no map lookup and no request.
		if (bandId == 0) {
			return new Promise<Boolean>().resolve(false);
		}
		synchronized (lock) {
			if (followStates.get(bandId) != null) {
				Promise<Boolean> promise = new Promise<>();
				promise.resolve(followStates.get(bandId));
				return promise;
			}
		}
		// On a cache miss the fetch goes through the controller from Controllers, not this
		// instance; the fetched flag is stored and broadcast via setFollowing before the promise
		// resolves with it.
		return Controllers.getBandFollowController().fetchBand(bandId)
			.map(new Promise.Transformer<BandFull, Boolean>() {
				@Override
				public Boolean transform(final BandFull full) {
					setFollowing(full.getID(), full.isFollowed());
					return full.isFollowed();
				}
			});
	}

	public static class LoginRequirement implements LoginRequiredMessageFactory {
		@Override
		public String buildLoginRequiredMessage() {
			return TellaTo.getInstance().getString(R.string.band_follow_login_required_message);
		}

		@Override
		public AuthReferrer getReferrer() {
			return AuthReferrer.BAND_FOLLOW;
		}
	}

	public final void loadFollowing() {
		try {
			// A missing key reads as "[]", and unparsable JSON falls back to an empty array, which
			// leaves the map unchanged; store=false because the ids already came from storage.
			applyFollowedIds(new JSONArray(prefs.getString("following_band_ids", "[]")), false);
		} catch (JSONException e) {
			applyFollowedIds(new JSONArray(), false);
		}
	}

	/**
	 * The next promptFollow will show the dialog again.
	 */
	public void resetFirstFollowPrompt() {
		prefs.edit().putBoolean("has_followed_before", false).apply();
	}

	public void setFollowing(long id, boolean following) {
		synchronized (lock) {
			putFollowState(id, following);
		}
		FollowController.FOLLOW_EVENTS.notifyObservers(new FollowController.FollowTarget("bands", id, following));
	}

	/**
	 * Changes only the map: unlike setFollowing it sends no FOLLOW_EVENTS and leaves the stored
	 * ids alone. Removed ids are applied after added ones, so an id in both sets ends up not
	 * followed.
	 */
	public void updateFollowing(Set<Long> added, Set<Long> removed) {
		synchronized (lock) {
			for (Long item: added) {
				putFollowState(item, true);
			}
			for (Long item: removed) {
				putFollowState(item, false);
			}
		}
	}

	/**
	 * Does no locking itself; the callers here hold lock around it.
	 */
	public final void putFollowState(final long id, final boolean following) {
		followStates.put(id, following);
	}

	/**
	 * Marks each listed id as followed but never marks absent ids unfollowed. optLong returns 0
	 * for a non-numeric entry, so such entries land under key 0. With store true the array
	 * replaces the stored list, or "[]" is stored when it is null.
	 */
	public void applyFollowedIds(JSONArray bandIds, boolean store) {
		synchronized (lock) {
			if (bandIds != null) {
				for (int i = 0, count = bandIds.length(); i < count; i++) {
					putFollowState(bandIds.optLong(i), true);
				}
			}
			if (store) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("following_band_ids", bandIds != null ? bandIds.toString() : "[]");
				editor.apply();
			}
		}
	}

	@Override
	public void update(Observable o, Object arg) {
		// After this, checkFollowing for any nonzero id goes back to the network.
		if (arg instanceof FlagHolder) {
			synchronized (lock) {
				followStates.clear();
				prefs.edit()
					.remove("following_band_ids")
					.remove("has_followed_before")
					.apply();
			}
		}
	}
}
