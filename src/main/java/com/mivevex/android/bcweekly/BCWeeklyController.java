/*
 * Keeps the current weekly show and the ids of the newest available and newest seen shows, and
 * announces changes through the shared static observable. The constructor registers a bootstrap
 * listener and restores the show that the last bootstrap payload cached in preferences. Each later
 * bootstrap stores the new show JSON, raises the newest-available id, makes that show current and,
 * on wifi, precaches its art. setCurrentShow(long) fetches through Apis.bcweekly() and keeps the
 * pending promise, so getCurrentShow hands that promise out until the fetch settles; moreShows
 * likewise lets callers share one pending list request.
 */
package com.mivevex.android.bcweekly;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.bcweekly.event.CurrentShowChangedEvent;
import com.mivevex.android.bcweekly.event.NewBCWeeklyAvailableEvent;
import com.mivevex.android.bcweekly.event.NewestSeenShowChangedEvent;
import com.mivevex.android.bcweekly.model.BCWeeklyListShow;
import com.mivevex.android.bcweekly.model.BCWeeklyShow;
import com.mivevex.android.network.model.Image;
import com.mivevex.android.root.BootstrapController;
import com.mivevex.android.util.Promise;
import com.mivevex.android.util.WindowUtils;
import com.mivevex.generated.Apis;
import com.mivevex.generated.Controllers;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.WeakObservable;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BCWeeklyController {
	/**
	 * Static, so every controller instance and every observer share one channel for the
	 * show-changed, new-available and newest-seen events.
	 */
	public static final WeakObservable observable = new WeakObservable("bcweekly controller");

	private static final BCLog log = BCLog.defaultLog;

	/**
	 * Page size used when callers give no limit.
	 */
	private static final int DEFAULT_LIST_LIMIT = 21;

	private BCWeeklyShow mCurrentShow;
	private BCWeeklyShow mLatestAvailable;

	/**
	 * Guards mCurrentShow and mGetShowPromise; mShowListLock separately guards mMoreShowsPromise,
	 * so list paging never blocks show switching.
	 */
	private final Object mShowLock = new Object();
	private final Object mShowListLock = new Object();
	protected final SharedPreferences mPrefs;

	private final BootstrapListener mBootstrapListener;

	/**
	 * Non-null only while a fetch started by setCurrentShow(long) is pending; the always listener
	 * clears it.
	 */
	private Promise<BCWeeklyShow> mGetShowPromise;
	private Promise<List<BCWeeklyListShow>> mMoreShowsPromise;



	public BCWeeklyController(){
		mPrefs = PlayerApplication.getInstance().getSharedPreferences("bandcamp_bcweekly", Context.MODE_PRIVATE);
		mBootstrapListener = new BootstrapListener(this);
		Controllers.bootstrap().registerListener(mBootstrapListener);
		// The empty default means no bootstrap has cached a show yet, so parsing is skipped.
		String latestShowJSON = mPrefs.getString("latest_show", "");
		if(!TextUtils.isEmpty(latestShowJSON)){
			try{
				JSONObject latestShow = new JSONObject(latestShowJSON);
				BCWeeklyShow show = BCWeeklyShow.make(latestShow);
				if(show != null){
					// Restores the current show and notifies observers, but leaves the
					// newest-available and newest-seen ids alone.
					setCurrentShow(BCWeeklyShow.make(latestShow));
				}
			}catch(JSONException je){
				log.e(je, "Could not parse cached show");
			}
		}
	}

	public Promise<BCWeeklyShow> getShow(long showId) {
		return Apis.bcweekly().get(showId).transform(new Promise.ResultTransformer<JSONObject, BCWeeklyShow>() {
			@Override
			public BCWeeklyShow transform(JSONObject data) {
				return BCWeeklyShow.make(data);
			}
		});
	}

	public Promise<List<BCWeeklyListShow>> listShows(){
		return listShows(DEFAULT_LIST_LIMIT);
	}

	public Promise<List<BCWeeklyListShow>> moreShows(int offset){
		return moreShows(offset, DEFAULT_LIST_LIMIT);
	}

	/**
	 * While a request is pending, any call returns that same promise whatever its offset and
	 * limit. For example, moreShows(21) followed by moreShows(42) before the first reply both
	 * receive the results for offset 21.
	 */
	public Promise<List<BCWeeklyListShow>> moreShows(int offset, int limit){
		synchronized(mShowListLock){
			// Reuse the pending request while one is in flight
			if(mMoreShowsPromise != null){
				return mMoreShowsPromise;
			}else{
				mMoreShowsPromise = new Promise<>();
				Apis.bcweekly().list(offset, limit).done(new Promise.DoneListener<JSONObject>() {
					@Override
					public void onPromiseDone(JSONObject data) {
						synchronized(mShowListLock) {
							mMoreShowsPromise.resolve(BCWeeklyListShow.parse(data.optJSONArray("results")));
							// Clearing under the lock after resolving lets the next call start a
							// fresh request.
							mMoreShowsPromise = null;
						}
					}
				}).error(new Promise.ErrorListener() {
					@Override
					public void onPromiseError(String message, Throwable err) {
						synchronized(mShowListLock) {
							mMoreShowsPromise.reject(message, err);
							mMoreShowsPromise = null;
						}
					}
				});
				return mMoreShowsPromise;
			}
		}
	}

	public Promise<List<BCWeeklyListShow>> listShows(int limit){
		return Apis.bcweekly().list(limit).transform(new Promise.ResultTransformer<JSONObject, List<BCWeeklyListShow>>() {
			@Override
			public List<BCWeeklyListShow> transform(JSONObject data) {
				return BCWeeklyListShow.parse(data.optJSONArray("results"));
			}
		});
	}

	/**
	 * While a switch is in flight, callers get the pending fetch and so see the show being
	 * switched to. Otherwise they get an already-resolved promise, whose value is null if no show
	 * was ever set.
	 */
	public Promise<BCWeeklyShow> getCurrentShow(){
		synchronized(mShowLock){
			Promise<BCWeeklyShow> result = new Promise<>();
			if(mGetShowPromise != null){
				return mGetShowPromise;
			}else{
				result.resolve(mCurrentShow);
			}
			return result;
		}
	}

	public Promise<BCWeeklyShow> setCurrentShow(long showId){
		synchronized(mShowLock){
			// Asking for the show that is already current resolves at once, with no network call
			// and no change event.
			if(mCurrentShow != null && mCurrentShow.id == showId){
				Promise<BCWeeklyShow> result = new Promise<>();
				result.resolve(mCurrentShow);
				return result;
			}else{
				// A successful fetch goes through the private setter, which broadcasts
				// CurrentShowChangedEvent.
				mGetShowPromise = getShow(showId).done(new Promise.DoneListener<BCWeeklyShow>() {
					@Override
					public void onPromiseDone(BCWeeklyShow data) {
						setCurrentShow(data);
					}
				}).always(new Promise.AlwaysListener(){
					@Override
					public void onFinished(){
						synchronized(mShowLock){
							mGetShowPromise = null;
						}
					}
				});
				return mGetShowPromise;
			}
		}
	}

	/**
	 * A null show is stored but never broadcast, so observers always receive a real show.
	 */
	private void setCurrentShow(BCWeeklyShow show){
		synchronized(mShowLock){
			mCurrentShow = show;
		}
		if(show != null){
			observable.notifyObservers(new CurrentShowChangedEvent(show));
		}
	}

	/**
	 * Both ids default to -1. With available 12 and seen 11 this returns true; when nothing is
	 * stored it is -1 > -1, which is false.
	 */
	public boolean isNewestUnseen(){
		return getNewestAvailableId() > getNewestSeenId();
	}

	public long getNewestAvailableId(){
		return mPrefs.getLong("newest_available_show_id", -1);
	}

	/**
	 * The id only ever rises. No event fires when the first id is stored over the -1 default, so
	 * the first bootstrap does not announce a new show.
	 */
	public void setNewestAvailableId(long id){
		long prev = getNewestAvailableId();
		if(prev < id){
			mPrefs.edit().putLong("newest_available_show_id", id).apply();
			if(prev != -1) observable.notifyObservers(new NewBCWeeklyAvailableEvent());
		}
	}

	public long getNewestSeenId(){
		return mPrefs.getLong("newest_seen_show_id", -1);
	}

	/**
	 * The id only rises, and every increase, including the first one stored, posts an event.
	 */
	public void setNewestSeenId(long id){
		long prev = getNewestSeenId();
		if(prev < id){
			mPrefs.edit().putLong("newest_seen_show_id", id).apply();
			observable.notifyObservers(new NewestSeenShowChangedEvent());
		}
	}

	/**
	 * Wipes the cached show JSON and both ids from preferences; mCurrentShow in memory is left as
	 * it is.
	 */
	public void clear(){
		mPrefs.edit().clear().apply();
	}

	private static class BootstrapListener extends BootstrapController.Listener {
		private final BCWeeklyController mController;

		public BootstrapListener(BCWeeklyController controller) {
			super("radio");
			mController = controller;
		}

		@Override
		public Promise<Boolean> onBootstrapDataReceived(JSONObject data) {
			BCLog.dataLog.d("BCWeekly bootstrap listener, received.");
			JSONObject showData = data.optJSONObject("bc_weekly");
			if(showData != null){
				// The raw JSON is kept so the next constructor can restore the show without a
				// network call.
				mController.mPrefs.edit().putString("latest_show", showData.toString()).apply();
			}
			BCWeeklyShow show = BCWeeklyShow.make(data.optJSONObject("bc_weekly"));
			if(show != null){
				// The newest-available id is raised before the show is made current, so
				// isNewestUnseen is already up to date when CurrentShowChangedEvent observers run.
				mController.setNewestAvailableId(show.id);
				mController.setCurrentShow(show);
				if(Controllers.network().isOnWifi()){
					double width = WindowUtils.getWindowWidth(PlayerApplication.getInstance());
					log.d("Precaching art for show:", show.id);
					// The height is width/1.7777, a 16:9 box: a width of 1080 gives 607.5, which
					// is cast down to 607.
					Controllers.imager().precache("bcweekly", new Image.PrecacheRequest(show.imageID, 4, (int)width, (int)(width/1.7777)));
				}else{
					log.d("Not precaching art for show:", show.id, "because network is not wifi");
				}
			}

			BCLog.dataLog.d("BCWeekly bootstrap listener, finished.");
			// Always resolves true, even when the payload holds no show.
			return new Promise<Boolean>().resolve(true);
		}
	}

}
