/*
 * Tracks whether the current user follows each fan and updates its cache optimistically. follow
 * and unfollow write the new state and notify observers before the network request, then call
 * setFollowState with the old value if the request fails. isFollowing answers from the cache when
 * it can and resolves false for logged-out users; otherwise it fetches the fan's bio through the
 * fan follow repository and caches the result. Requests for the user's own fan ID resolve at once
 * without changing anything. The constructor subscribes to app events, and any FlagHolder event
 * empties the cache.
 */
package app.fan2;

import android.content.Context;
import android.view.View;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.auth.model.AuthReferrer;
import com.mivevex.android.controller.FollowController;
import com.mivevex.android.fan.model.FanBio;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.home.data.DeprecatedSuggestedFan;
import com.mivevex.tellato.home.data.DeprecatedSuggestedFansResponse;
import com.mivevex.shared.util.BCLog;

import com.mivevex.android.auth.LoginRequiredMessageFactory;
import app.auth.LoginController;
import app.model.FlagHolder;
import api.Apis;
import api.Controllers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.json.JSONObject;

/**
 * Caches follow state per fan ID in followStates, always read and written under lock. Each change
 * made through follow, unfollow, setFollowState or applySuggestions is announced to FOLLOW_EVENTS
 * observers as a "fans" FollowTarget.
 */
public class FanFollowController implements FollowController<FollowController.Followable>, Observer {
      /**
       * Guards followStates: every read and write of the plain HashMap happens inside synchronized
       * blocks on this object.
       */
      public final Object lock;
      /**
       * A missing key means unknown: isFollowing resolves it by a fetch, while follow and unfollow
       * treat it as not yet in the requested state.
       */
      public final Map<Long, Boolean> followStates;

      public FanFollowController() {
    this.lock = new Object();
    this.followStates = new HashMap();
    TellaTo.appEvents.addObserver(this);
  }

      /**
       * Neither locks nor notifies, so callers must already hold lock and announce the change
       * themselves, as setFollowState does.
       */
      private void putFollowState(long id, boolean following) {
    this.followStates.put(id, following);
  }

      @Override
      public Promise<Boolean> follow(Followable followable) {
    return followFromView(followable, null, false);
  }

      @Override
      public Promise<Boolean> followFromView(Followable followable, View view, boolean isVaPlus) {
    // Following yourself is refused: the promise resolves true with no cache write, event or
    // request.
    if (Controllers.getBioController().getId() == followable.getID()) {
      BCLog.DATA_LOG.warn("Ignoring follow for own fan ID");
      Promise<Boolean> result = new Promise();
      result.resolve(true);
      return result;
    }
    if (!isVaPlus) {
      // A non-null promise means the follow goes through the login prompt first
      Promise loginPromise = Controllers.getLoginGate().requireLogin(new FollowActionListener(followable), new FanFollowLoginPrompt());
      // When the gate returns a promise, this method returns it without touching the cache or
      // calling the API; only a failure of that promise records the fan as not followed.
      if (loginPromise != null) {
        return loginPromise.addFailureListener(new Promise.FailureListener() {
          @Override
          public void onFailure(String message, Throwable cause) {
            FanFollowController.this.setFollowState(followable.getID(), false);
          }
        });
      }
    }
    Promise<Boolean> result = new Promise();
    synchronized (this.lock) {
      // Already cached as followed, so it resolves true at once and repeated calls send no second
      // request or event.
      if (this.followStates.containsKey(followable.getID()) && this.followStates.get(followable.getID())) {
        result.resolve(true);
        return result;
      }
      // Set to true before the request so observers update immediately; for example, fan 42 shows
      // as followed while the call is in flight.
      putFollowState(followable.getID(), true);
    }
    FOLLOW_EVENTS.notifyObservers(new FollowTarget("fans", followable.getID(), true));
    // The failure rollback is attached first, then a success maps the ignored JSON response to
    // true, which is what the caller receives.
    return Apis.getFanDataSource().follow((int) followable.getID()).addFailureListener(new Promise.FailureListener() {
      @Override
      public void onFailure(String message, Throwable cause) {
        FanFollowController.this.setFollowState(followable.getID(), false);
      }
    }).map(new Promise.Transformer<JSONObject, Boolean>() {
      @Override
      public Boolean transform(JSONObject after) {
        return true;
      }
    });
  }

      @Override
      public Promise<Boolean> unfollow(final Followable followable) {
    // Unlike follow, the returned promise is separate from the API promise and is settled by the
    // listeners below.
    final Promise<Boolean> result = new Promise();
    if (Controllers.getBioController().getId() == followable.getID()) {
      BCLog.DATA_LOG.warn("Ignoring unfollow for own fan ID");
      result.resolve(true);
      return result;
    }
    synchronized (this.lock) {
      // A fan already cached as not followed resolves false with no request; a fan missing from
      // the cache still goes through the request.
      if (this.followStates.containsKey(followable.getID()) && !this.followStates.get(followable.getID())) {
        result.resolve(false);
        return result;
      }
      this.followStates.put(followable.getID(), false);
    }
    FOLLOW_EVENTS.notifyObservers(new FollowTarget("fans", followable.getID(), false));
    Apis.getFanDataSource().unfollow((int) followable.getID()).addSuccessListener(new Promise.MainThreadSuccessListener<JSONObject>() {
      @Override
      public void onSuccessOnMainThread(JSONObject json) {
        result.resolve(false);
      }
    }).addFailureListener(new Promise.FailureListener() {
      @Override
      public void onFailure(String message, Throwable cause) {
        // Failure restores the cached true, notifies observers and passes the error on to the
        // caller.
        FanFollowController.this.setFollowState(followable.getID(), true);
        result.fail(message, cause);
      }
    });
    return result;
  }

  @Override
  public void promptFollow(Context context, Followable followable) {
  }

  @Override
  public Promise<Boolean> isFollowing(final Followable followable) {
    Promise<Boolean> result = new Promise();
    synchronized (this.lock) {
      if (this.followStates.containsKey(followable.getID())) {
        result.resolve(this.followStates.get(followable.getID()));
        return result;
      }
    }
    // Logged-out users are cached as not following, which also notifies observers, so the next
    // call is served from the cache.
    if (!LoginController.isLoggedIn()) {
      setFollowState(followable.getID(), false);
      result.resolve(false);
      return result;
    }
    final Promise<Boolean> finalResult = result;
    // The bio's own ID keys the cache write; a failure leaves the cache untouched and fails the
    // returned promise.
    Controllers.getFanFollowRepository().fetchFanBioAndCache(followable.getID(), false).addSuccessListener(new Promise.SuccessListener<FanBio>() {
      @Override
      public void onSuccess(FanBio after) {
        FanFollowController.this.setFollowState(after.getID(), after.isFollowing());
        finalResult.resolve(after.isFollowing());
      }
    }).addFailureListener(new Promise.FailureListener() {
      @Override
      public void onFailure(String message, Throwable error) {
        finalResult.fail(message, error);
      }
    });
    return result;
  }

  /**
   * True as soon as any entry is true; an empty cache or only false or null entries give false.
   */
  public boolean hasAnyFollow() {
    synchronized (this.lock) {
      for (Boolean followState : this.followStates.values()) {
        if (followState == null || !followState) {
        } else {
          return true;
        }
      }
      return false;
    }
  }

  /**
   * Overwrites any cached true with false. The map is written in one locked pass, then one event
   * per fan is sent outside the lock, so three suggestions produce three events.
   */
  public void applySuggestions(DeprecatedSuggestedFansResponse suggestions) {
    List<Followable> following = new ArrayList(suggestions.getSuggestions().size());
    for (DeprecatedSuggestedFan fan : suggestions.getSuggestions()) {
      following.add(new FanFollowEntry(fan.getFanId()));
    }
    synchronized (this.lock) {
      for (Followable f : following) {
        this.followStates.put(f.getID(), false);
      }
    }
    for (Followable f : following) {
      FOLLOW_EVENTS.notifyObservers(new FollowTarget("fans", f.getID(), false));
    }
  }

  /**
   * Used for rollbacks and fetch results; the event is sent after the lock is released, so
   * observers are not called with it held.
   */
  public void setFollowState(long id, boolean following) {
    synchronized (this.lock) {
      putFollowState(id, following);
    }
    FOLLOW_EVENTS.notifyObservers(new FollowTarget("fans", id, following));
  }

  /**
   * Seeds the cache silently, sending no events. notFollowing is applied second, so an ID present
   * in both sets ends up false.
   */
  public void applyBulkStates(Set<Long> following, Set<Long> notFollowing) {
    synchronized (this.lock) {
      for (Long id : following) {
        this.followStates.put(id, true);
      }
      for (Long id : notFollowing) {
        this.followStates.put(id, false);
      }
    }
  }

  @Override
  public CharSequence getFollowText(boolean signupMessage) {
    if (signupMessage) {
      return TellaTo.getInstance().getString(R.string.signup_artist_message_paragraphs_fan_follow_label);
    }
    return TellaTo.getInstance().getString(R.string.signup_artist_message_paragraphs_fan_follow);
  }

  @Override
  public void update(Observable observable, Object arg) {
    // Only FlagHolder events matter; they empty the cache without notifying observers, so later
    // isFollowing calls fall through to the login check or fetch.
    if (arg instanceof FlagHolder) {
      synchronized (this.lock) {
        this.followStates.clear();
      }
    }
  }

  /**
   * Minimal Followable carrying only a fan ID, built by applySuggestions; its name is null and its
   * controller is the app's fan follow controller.
   */
  public static class FanFollowEntry extends FollowableBase {
    public final long fanId;

    public FanFollowEntry(long fanId) {
      this.fanId = fanId;
    }

    @Override
    public CharSequence getName() {
      return null;
    }

    @Override
    public long getID() {
      return this.fanId;
    }

    @Override
    public FollowController<Followable> getController() {
      return Controllers.getFanFollowController();
    }
  }

  /**
   * Supplies the message and FAN_FOLLOW referrer for the login gate when a follow needs login.
   */
  public static class FanFollowLoginPrompt implements LoginRequiredMessageFactory {
    public FanFollowLoginPrompt() {
    }

    @Override
    public String buildLoginRequiredMessage() {
      return TellaTo.getInstance().getString(R.string.fan_follow_login_required_message);
    }

    @Override
    public AuthReferrer getReferrer() {
      return AuthReferrer.FAN_FOLLOW;
    }
  }
}
