/*
 * Keeps the follow state of bands for the signed-in fan and keeps it in step with the server. An
 * in-memory map from band id to Boolean, guarded by one lock, is seeded at construction from a
 * JSON array in shared preferences. Server lookups and follow and unfollow calls add to that map.
 * Follow and unfollow change the map first, publish an Event, then call the band API and flip the
 * state back if the request fails. A logout event from the application observable wipes the map
 * and the stored keys.
 */
package com.mivevex.android.band;

import android.content.Context;
import android.content.SharedPreferences;
import androidx.collection.LongSparseArray;
import android.view.View;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.auth.LoginRequiredMessageFactory;
import com.mivevex.android.auth.event.LoggedOutEvent;
import com.mivevex.android.auth.model.AuthReferrer;
import com.mivevex.android.band.model.BandBasic;
import com.mivevex.android.band.model.BandFull;
import com.mivevex.android.band.widget.BandFirstFollowDialog;
import com.mivevex.android.controller.FollowController;
import com.mivevex.android.fan.model.SimpleFollowableBand;
import com.mivevex.android.util.Promise;
import com.mivevex.generated.Apis;
import com.mivevex.generated.Controllers;

import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BandFollowController implements FollowController<FollowController.Followable>, Observer {

    /**
     * Used as the type of every Event sent here, as the value of getType, and as the
     * shared-preferences file name.
     */
    public static final String FOLLOW_CONTROLLER_TYPE = "bands";

    private static final String PREF_FOLLOWING_BAND_IDS = "following_band_ids";
    private static final String PREF_HAS_FOLLOWED_BEFORE = "has_followed_before";

    private final SharedPreferences mPrefs;

    private final Object mFollowLock = new Object();
    /**
     * Holds three states per band id: true or false once known, and no entry when unknown, in
     * which case isFollowed asks the server. Reads and writes happen under mFollowLock.
     */
    private final LongSparseArray<Boolean> mFollowStates;

    public BandFollowController() {
        PlayerApplication app = PlayerApplication.getInstance();
        mFollowStates = new LongSparseArray<>();
        mPrefs = app.getSharedPreferences(FOLLOW_CONTROLLER_TYPE, Context.MODE_PRIVATE);
        // Runs before this controller registers as an observer. It only marks the stored ids as
        // followed and does not rewrite the preferences.
        loadFollowingBandIds();
        // Registering here lets update clear everything on logout.
        PlayerApplication.observable.addObserver(this);
    }

    public void setFollowed(long bandId, boolean followed) {
        synchronized (mFollowLock) {
            setFollowedInner(bandId, followed);
        }
        // Sent outside the synchronized block, so observers run without mFollowLock held.
        observable.notifyObservers(new Event(FOLLOW_CONTROLLER_TYPE, bandId, followed));
    }

    /**
     * Records many states under one lock. Unlike setFollowed it sends no Event, and unlike
     * setFollowingBandIds it writes nothing to preferences. An id in both sets ends up false,
     * because notFollowed is applied second.
     */
    public void setFollowedBulk(Set<Long> followed,
                                Set<Long> notFollowed) {
        synchronized (mFollowLock) {
            for (Long bandId : followed) {
                mFollowStates.put(bandId, true);
            }
            for (Long bandId : notFollowed) {
                mFollowStates.put(bandId, false);
            }
        }
    }

    /**
     * Callers must hold mFollowLock.
     */
    private void setFollowedInner(long bandId, boolean followed) {
        mFollowStates.put(bandId, followed);
    }

    public void setFollowingBandIds(JSONArray followingBandIds) {
        setFollowingBandIds(followingBandIds, true);
    }

    /**
     * Only adds true entries, so ids missing from the array keep whatever state they had. With
     * persist set, the stored value is replaced by the array's JSON text, or by "[]" when the
     * array is null. optLong yields 0 for an entry that is not a number, and isFollowed answers id
     * 0 before it reads the map.
     */
    public void setFollowingBandIds(JSONArray followingBandIds, boolean persist) {
        synchronized (mFollowLock) {
            if (followingBandIds != null) {
                int len = followingBandIds.length();
                for (int i = 0; i < len; i++) {
                    setFollowedInner(followingBandIds.optLong(i), true);
                }
            }
            if (persist) {
                SharedPreferences.Editor editor = mPrefs.edit();
                editor.putString(PREF_FOLLOWING_BAND_IDS, (followingBandIds != null)
                        ? followingBandIds.toString()
                        : "[]");
                editor.apply();
            }
        }
    }

    /**
     * If the stored string is not valid JSON, an empty array is applied, which changes no state.
     * Persist is false on both paths, so loading never writes back.
     */
    private void loadFollowingBandIds() {
        try {
            setFollowingBandIds(new JSONArray(mPrefs.getString(PREF_FOLLOWING_BAND_IDS, "[]")),
                    false);
        } catch (JSONException e) {
            setFollowingBandIds(new JSONArray(), false);
        }
    }

    @Override
    public Promise<Boolean> isFollowed(final Followable f) {
        return isFollowed(f.getId());
    }

    /**
     * For example, id 0 resolves false at once. An id with a map entry resolves to that entry
     * without a request. Any other id fetches the band, and the transformer stores and publishes
     * the returned state through setFollowed before giving it back.
     */
    public Promise<Boolean> isFollowed(final long id) {
        if (id == 0) {
            return new Promise<Boolean>().resolve(false);
        } else {
            synchronized (mFollowLock) {
                if (mFollowStates.get(id) != null) {
                    return new Promise<Boolean>().resolve(mFollowStates.get(id));
                }
            }
            return Controllers.bands().getBand(id)
                    .transform(new Promise.ResultTransformer<BandFull, Boolean>() {
                        @Override
                        public Boolean transform(BandFull data) {
                            setFollowed(data.getId(), data.isFollowed());
                            return data.isFollowed();
                        }
                    });
        }
    }

    @Override
    public Promise<Boolean> follow(final Followable f,
                                   View clickSource,
                                   boolean isFromPostLoginAction) {
        // The login check is skipped when this call is itself the action run after login.
        if (!isFromPostLoginAction) {
            final Promise<Boolean> loginReqd = Controllers.loginRequired()
                    .loginRequired(new AfterLoginFollowAction(f),
                            new
                                    BandLoginRequiredMessageFactory());
            // A non-null promise means the follow waits on login. That promise is returned in
            // place of the request, and if it fails the band is marked not followed.
            if (loginReqd != null) {
                return loginReqd.error(new Promise.ErrorListener() {
                    @Override
                    public void onPromiseError(String message,
                                               Throwable err) {
                        setFollowed(f.getId(), false);
                    }
                });
            }
        }

        synchronized (mFollowLock) {
            // If the band is already followed, this resolves true with no request and no event.
            if (mFollowStates.get(f.getId()) != null && mFollowStates.get(f.getId())) {
                return new Promise<Boolean>().resolve(true);
            } else {
                // The map says followed before the server has answered.
                setFollowedInner(f.getId(), true);
            }
        }
        observable.notifyObservers(new Event(FOLLOW_CONTROLLER_TYPE, f.getId(), true));
        return Apis.band().follow(f.getId())
                .transform(new Promise.ResultTransformer<JSONObject, Boolean>() {
                    @Override
                    public Boolean transform(JSONObject data) {
                        return true;
                    }
                })
                .error(new Promise.ErrorListener() {
                    @Override
                    public void onPromiseError(String message,
                                               Throwable err) {
                        // On failure, setFollowed writes false back and publishes a second Event,
                        // so listeners undo the early change.
                        setFollowed(f.getId(), false);
                    }
                });
    }

    @Override
    public Promise<Boolean> unfollow(final Followable f) {
        // Mirrors follow without the login check. If the band is already not followed, this
        // resolves false with no request. Otherwise false is stored and published first, and a
        // failed request restores true.
        synchronized (mFollowLock) {
            if (mFollowStates.get(f.getId()) != null && !mFollowStates.get(f.getId())) {
                return new Promise<Boolean>().resolve(false);
            } else {
                mFollowStates.put(f.getId(), false);
            }
        }
        observable.notifyObservers(new Event(FOLLOW_CONTROLLER_TYPE, f.getId(), false));
        return Apis.band().unfollow(f.getId())
                .transform(new Promise.ResultTransformer<JSONObject, Boolean>() {
                    @Override
                    public Boolean transform(JSONObject data) {
                        return false;
                    }
                })
                .error(new Promise.ErrorListener() {
                    @Override
                    public void onPromiseError(String message,
                                               Throwable err) {
                        setFollowed(f.getId(), true);
                    }
                });
    }

    /**
     * Clearing the flag makes the next handleFollowIfFirstTime show the dialog again.
     */
    public void resetBandFirstFollow() {
        mPrefs.edit().putBoolean(PREF_HAS_FOLLOWED_BEFORE, false).apply();
    }

    @Override
    public void handleFollowIfFirstTime(Context context, Followable f) {
        if (!mPrefs.getBoolean(PREF_HAS_FOLLOWED_BEFORE, false)) {
            // The flag is stored before the dialog is built, so it is set even when f is neither
            // type below and no dialog appears.
            mPrefs.edit().putBoolean(PREF_HAS_FOLLOWED_BEFORE, true).apply();
            BandBasic band = null;
            if (f instanceof BandBasic) {
                band = (BandBasic) f;
            } else if (f instanceof SimpleFollowableBand) {
                final SimpleFollowableBand sfb = (SimpleFollowableBand) f;
                // Builds a minimal BandBasic from the id and name; the other fields are blank or
                // null.
                band = new BandBasic(sfb.getId(), sfb.getName().toString(), "", null, null, null);
            }
            if (band != null) {
                new BandFirstFollowDialog(context, band).show();
            }
        }
    }

    @Override
    public String getType() {
        return FOLLOW_CONTROLLER_TYPE;
    }

    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof LoggedOutEvent) {
            synchronized(mFollowLock) {
                // Drops the in-memory states, the stored ids and the first-follow flag, so the
                // next account starts with nothing cached.
                mFollowStates.clear();
                mPrefs.edit().remove(PREF_FOLLOWING_BAND_IDS).remove(PREF_HAS_FOLLOWED_BEFORE).apply();
            }
        }
    }

    /**
     * Supplies the text and referrer for the login prompt shown when a signed-out user tries to
     * follow.
     */
    private static class BandLoginRequiredMessageFactory implements LoginRequiredMessageFactory {
        @Override
        public String buildLoginRequiredMessage() {
            return PlayerApplication.getInstance().getString(R.string
                    .band_follow_login_required_message);
        }

        @Override
        public AuthReferrer getReferrer() {
            return AuthReferrer.BAND_FOLLOW;
        }
    }

    @Override
    public CharSequence getArtistSignupToFollowMessage(boolean isLabel) {
        // Picks the label wording when isLabel is true.
        return isLabel ?
                PlayerApplication.getInstance().getString(R.string
                        .signup_artist_message_paragraphs_band_follow_label) :
                PlayerApplication.getInstance().getString(R.string.signup_artist_message_paragraphs_band_follow);
    }
}
