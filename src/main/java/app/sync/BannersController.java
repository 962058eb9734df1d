/*
 * Holds the current server banners, hiding locally dismissed ones and telling observers about the
 * first remaining banner when the list changes. Dismissed names live in preferences as a JSON list
 * of strings, read once in the constructor and rewritten on each new dismissal. When updateBanners
 * hides a dismissed banner while logged in, it resends those names to the server on a background
 * thread.
 */
package app.sync;

import app.download.HttpRequest;
import com.mivevex.tellato.sync.data.ServerInfo;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.AsyncTask;
import com.mivevex.shared.util.BCGson;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.WeakObservable;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class BannersController {
	public static final BCLog LOG = BCLog.DATA_LOG;

	public static final BannersController INSTANCE = new BannersController();

	public static BannersController getInstance() {
		return INSTANCE;
	}


	public final WeakObservable bannersUpdateObservable = new WeakObservable("BannersController.bannersUpdateObservable");

	public List<String> dismissedNames;
	public List<ServerInfo.Banner> banners;

	public BannersController() {
		String json = Platform.getPreferences().getString("com.mivevex.BannersController.dismissed");
		// Gson needs the TypeToken to build a list of String; a null result, as for a null string,
		// is replaced below by an empty list.
		dismissedNames = BCGson.getCustomGson().fromJson(json, TypeToken.getParameterized(ArrayList.class, String.class).getType());
		if (dismissedNames == null) {
			dismissedNames = new ArrayList<>();
		}
	}

	/** Kept under the key that the constructor reads, so the banner stays away after a restart. */
	public void dismissBanner(String name) {
		// A known name is skipped, so nothing is rewritten and the list holds no duplicates.
		if (!dismissedNames.contains(name)) {
			dismissedNames.add(name);
			Platform.getPreferences().putString("com.mivevex.BannersController.dismissed", BCGson.getCustomGson().toJson(dismissedNames));
		}
	}

	public void updateBanners(List<ServerInfo.Banner> newBanners) {
		// ignore banners with neither a name nor a text
		List<ServerInfo.Banner> filteredBanners = new ArrayList<>();
		for (ServerInfo.Banner banner : newBanners) {
			if (banner.getName() != null || banner.getText() != null) {
				filteredBanners.add(banner);
			}
		}

		// remove any that have been dismissed locally, but let server know so we don't belatedly receive again
		List<ServerInfo.Banner> toRemove = new ArrayList<>();
		List<String> names = new ArrayList<>();
		for (ServerInfo.Banner b : filteredBanners) {
			// A dismissed name hides only a dismissible banner: with [A dismissible, B not] and
			// both names dismissed, only B is kept.
			if (b.isDismissible() && dismissedNames.contains(b.getName())) {
				toRemove.add(b);
				names.add(b.getName());
			}
		}
		if (toRemove.size() > 0) {
			filteredBanners.removeAll(toRemove);
			if (Login.getInstance().isLoggedIn()) {
				LOG.info("Belatedly sending locally dismissed banners:", names);
				redismissBanners(names);
			}
		}

		// List.equals compares element by element, so an unchanged list notifies nobody, and an
		// empty new list is stored without notifying.
		if (!filteredBanners.equals(banners)) {
			banners = filteredBanners;
			if (banners.size() > 0) {
				// report first only
				bannersUpdateObservable.notifyObservers(banners.get(0));
			}
		}
	}

	public final void redismissBanners(final List<String> names) {
		new AsyncTask<Void, Void, Object>() {
			@Override
			public Object doInBackground(Void... v) {
				HttpRequest req = SyncApi.getInstance().dismissBanners(names);
				try {
					return req.call();
				} catch (Throwable throwable) {
					return throwable;
				}
			}

			@Override
			public void onPostExecute(Object o) {
				if (o instanceof Throwable) {
					LOG.error("Error re-dismissing locally dismissed banners", o);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

}
