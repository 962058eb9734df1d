/*
 * Handles sign-in, sign-out, site banners and the feedback link, and reports results to observers
 * through a WeakObservable. Each login call cancels any earlier attempt and gives a new
 * LoginHandler to the API. Once the request succeeds, the handler starts collection, wishlist and
 * mini feed syncs plus thumbnail precaching, and tracks each step with a Promise gathered into one
 * master promise. The pendingLogin slot, guarded by loginLock, lets every callback notice and drop
 * a replaced attempt. Two one-minute timers watch for a dropped connection and for slow data
 * loading.
 */
package com.mivevex.android.controller;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.model.feed.MiniFeed;
import com.mivevex.android.network.API;
import com.mivevex.android.network.ImageCache;
import com.mivevex.android.util.BCLog;
import com.mivevex.android.util.BCLog2;
import com.mivevex.android.util.Promise;
import com.mivevex.android.util.Utils;
import com.mivevex.common.eventing.WeakObservable;
import com.loopj.android.http.TextHttpResponseHandler;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LoginController {
	PlayerApplication app;
	/**
	 * Observers receive LoginEvent objects, whose status is either a raw server reply or one of
	 * the LOGIN_ constants, and SiteEvent objects whenever setBanners leaves banners stored.
	 */
	public WeakObservable observable;
    /**
     * Guards pendingLogin; login, update, cancel(), onSuccess and onFailure take it before reading
     * or replacing the pending handler.
     */
    final private Object loginLock = new Object();
    /**
     * Raised by gotoLogin before any request exists, so isLoggingIn reports true while the login
     * screen is up; only setPretendLoggingInState changes it.
     */
    protected boolean pretendToBeLoggingIn;

    /**
     * Carries the banner getBanner picked when setBanners finished, which is null when every
     * stored banner is dismissible and already dismissed.
     */
    public static class SiteEvent {
        public Banner banner;

        public SiteEvent(Banner banner) {
            this.banner = banner;
        }
    }

	/**
	 * The name is both the key in the banners map and the entry kept in the dismissed set;
	 * dismissible decides whether a local dismissal hides the banner.
	 */
	public static class Banner {
		public String text;
		public String url;
		public String name;
		public boolean dismissible;

		public String toString() {
			return text + " " + url + " " + name + " " + dismissible;
		}
	}
	
	/**
	 * The status is either the body of a login reply from onSuccess or one of the LOGIN_ constants
	 * below.
	 */
	public static class LoginEvent {
		public String status;
		
		public LoginEvent(String status) {
			this.status = status;
		}
	}

    /**
     * Handler of the latest login attempt, or null when none is running; each handler compares
     * itself with this to learn that it was replaced, and cancel clears it only while it still
     * points at that handler.
     */
    private LoginHandler pendingLogin = null;

	/**
	 * LOADED is sent when every login step resolved or the stage-two timer gave up waiting;
	 * SUCCESS is the reply body that counts as an accepted login.
	 */
	public static final String LOGIN_EVENT_LOADED = "loaded";
	public static final String LOGIN_EVENT_SUCCESS = "login";
	
	/**
	 * Error statuses are picked by the exception type of a failed login or data load; connection
	 * covers both SocketException and SocketTimeoutException.
	 */
	public static final String LOGIN_ERROR_CONNECTION = "connection";
	public static final String LOGIN_ERROR_BADCLIENT = "badclient";
	public static final String LOGIN_ERROR_UNRECOGNIZED = "unknown";
	public static final String LOGIN_ERROR_LOGGEDOUT = "loggedout";
    public static final String LOGIN_ERROR_NOTAFAN = "notafan";
	public static final String LOGIN_ERROR_OTHER = "other";

    /**
     * Gates only the verbose debug logs inside the handler.
     */
    public static final Boolean DEBUG_LOGIN = false;

    /**
     * Banners keyed by name in insertion order, which getBanner treats as priority; re-adding a
     * name replaces the banner but, as with any LinkedHashMap, keeps its first position.
     */
    protected LinkedHashMap<String,Banner> banners;

	public LoginController(PlayerApplication app) {
        observable = new WeakObservable();
		this.app = app;
        banners = new LinkedHashMap<>();
	}

	/**
	 * With no network only a short toast appears and the pretend state is left alone; otherwise
	 * the state is raised before the login view opens, so isLoggingIn is already true while the
	 * user types.
	 */
	public void gotoLogin(Context context) {
        if (!app.network().isConnected()) {
            Toast.makeText(context, app.getString(R.string.login_toast_no_network), Toast.LENGTH_SHORT).show();
            return;
        }

        setPretendLoggingInState(true);
		app.views().showLogin(context);
	}
	
	public boolean loggedIn() {
		return app.api().loggedIn();
	}

    /**
     * A handler clears pendingLogin when it cancels, so this turns false once loading finishes or
     * fails, unless the pretend flag is still set.
     */
    public boolean isLoggingIn() {
        return pretendToBeLoggingIn || pendingLogin != null;
    }

    /**
     * The returned promise resolves when the handler's master promise resolves and rejects with
     * its message and error; being logged in already resolves it at once without a request.
     */
    public Promise<Void> login (String email, String password) {
        final Promise<Void> result = new Promise<Void>();

        if (app.api().loggedIn()) {
            BCLog.w("Login command: already logged in?");
            result.resolve(null);
            return result;
        }

        final LoginHandler handler;
        // Replacing the handler under the lock means a late reply for the old attempt finds
        // pendingLogin changed and is dropped; the request is sent after pendingLogin is set, so
        // its callbacks, which wait for this lock, always see the new handler.
        synchronized (loginLock) {
            if (pendingLogin != null) {
                pendingLogin.cancel();
            }
            pendingLogin = handler = new LoginHandler();
            app.api().login(email, password, pendingLogin);
        }

        // Uses the local copy, because pendingLogin may already point at a newer attempt, or be
        // null after cancel, by the time this runs.
        handler.masterPromise.done(new Promise.DoneListener<List<Void>>() {
            @Override
            public void onPromiseDone(List<Void> data) {
                result.resolve(null);
            }
        }).error(new Promise.ErrorListener() {
            @Override
            public void onPromiseError(String message, Throwable err) {
                result.reject(message, err);
            }
        });

        return result;
	}

    /**
     * Lets the app report that it is logging in before login() is actually called.
     * @param state true if the app should pretend to be logging in.
     */
    public void setPretendLoggingInState(boolean state) {
        pretendToBeLoggingIn = state;
    }

	/**
	 * Stops playback first, then signs out of the API and wipes per-user state from each
	 * controller, deleting the stored collection too. The image caches are cleared on the
	 * AsyncTask thread pool, and the landing view opens without waiting for that work.
	 */
	public void logout() {
        if (BCLog.on()) {
            BCLog.d("logout called");
        }

        if (app.player() != null) {
            app.player().stop(true);
        }

		app.api().logout();
		
		app.collection().clear();
        app.collection().deleteCollection();

		app.audio().clear();
        app.model().clear(true);
		app.feed().clear();
		app.settings().clear();
 		app.bcweekly().clear();

        app.bands().clear();
        app.talreviaInfo().clear();
        app.fans().clear();

		new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                ImageCache.clearAll();
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        app.views().showLanding(null);
	}


	/**
	 * Example: entries A (dismissible, name dismissed) then B give B. A non-dismissible banner is
	 * returned even when its name is in the dismissed set, and null comes back when nothing is
	 * stored or every entry is skipped.
	 */
	public Banner getBanner() {
		if (!hasBanners()) {
			return null;
		}

        Set<String> dismissedBanners = app.settings().getDismissedBanners();

        // first banner that is not a dismissed dismissible one
		for (Banner b : banners.values()) {
            if (b.dismissible && dismissedBanners.contains(b.name)) {
                continue;
            }
			return b;
		}

        return null;
	}

    /**
     * A banner whose name was dismissed locally is kept out of the map whether or not it is
     * dismissible, and all such names go to the server in one bannerDismiss call. Entries stored
     * earlier stay; the map only grows.
     */
    public void setBanners(List<Banner> banners) {
        Set<String> dismissedBanners = app.settings().getDismissedBanners();
        List<String> needServerDismissal = new ArrayList<>(dismissedBanners.size());

        for (Banner b : banners) {
            if (dismissedBanners.contains(b.name)) {
                // tell the server about banners dismissed locally
                needServerDismissal.add(b.name);

                if (BCLog.on()) {
                    BCLog.d("getBanner(): skipping dismissed banner " + b.name);
                }
                continue;
            }
            this.banners.put(b.name, b);
        }

        if (!needServerDismissal.isEmpty()) {
            app.api().bannerDismiss(needServerDismissal);
        }

        // The check covers the whole map, so observers are told even when this call added nothing
        // but earlier banners remain.
        if (hasBanners()) {
            observable.notifyObservers(new SiteEvent(getBanner()));
        }
    }

    public boolean hasBanners() {
        return banners != null && banners.size() > 0;
    }
	
	protected Map<String,Banner> getBanners() {
        return banners;
    }
	
	/**
	 * A non-dismissible banner is neither recorded nor sent to the server.
	 */
	public void dismissBanner(Banner banner) {
        if (banner.dismissible) {
            dismissBanner(banner.name);
        }
	}

    /**
     * Saves the name locally and tells the server; the banner stays in the map, so getBanner hides
     * it only if it is dismissible.
     */
    public void dismissBanner(String bannerName) {
        app.settings().addDismissedBanner(bannerName);
        List<String> bannerNames = new ArrayList<String>();
        bannerNames.add(bannerName);
        app.api().bannerDismiss(bannerNames);
    }

    /**
     * Builds a feedback form URL on the server with subject, return URL, the user's name and
     * email, and a message body made of device details plus the fan's username and ID when logged
     * in, then opens it in the same window.
     */
    public void sendFeedback(Context context) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        Resources r = app.getResources();
        params.add(new BasicNameValuePair("subj", r.getString(R.string.feedback_form_subject)));
        params.add(new BasicNameValuePair("return_url", r.getString(R.string.feedback_form_return_url)));

        params.add(new BasicNameValuePair("name", app.settings().getIdentityName()));
        // toArray()[0] throws on an empty set and a null set throws too; either way the catch
        // drops the email parameter. Which element counts as first depends on the set's iteration
        // order.
        try {
            Set<String> emails = app.settings().getIdentityEmails();
            params.add(new BasicNameValuePair("email", (String) emails.toArray()[0]));
        } catch (Exception ex) {
            // no email
        }
        Utils.DeviceInfo deviceInfo = new Utils.DeviceInfo(app);
        String body = r.getString(R.string.feedback_form_body_start);
        // The four values fill the device format string in order: device, OS version, long app
        // version, short app version.
        body += String.format(r.getString(R.string.feedback_form_body_device),
            deviceInfo.device,
            deviceInfo.osVersion,
            deviceInfo.appLongVersion,
            deviceInfo.appShortVersion);

        if (app.api().loggedIn()) {
            body += String.format(r.getString(R.string.feedback_form_body_fan),
                app.settings().getIdentityUsername(),
                app.settings().getIdentityID());
        }

        params.add(new BasicNameValuePair("msg", body));
        String url = app.api().makeServerURL(true, r.getString(R.string.feedback_form_url), params).toString();
        app.views().openUrlIntoSameWindow(context, url);
    }

	/**
	 * Carries one login attempt from HTTP reply to loaded data. As the HTTP handler it settles
	 * promiseLogin, as an Observer it follows collection sync events, as a Callable it handles the
	 * loaded mini feed, and as masterPromise's listener it reports the final outcome.
	 * LOGIN_EVENT_LOADED needs all seven step promises resolved.
	 */
	protected class LoginHandler extends TextHttpResponseHandler implements Observer, Callable<Boolean>,
            Promise.DoneListener<List<Void>>, Promise.ErrorListener {
        /**
         * Set at construction and cleared after the first lite collection event, so login_duration
         * is recorded at most once per attempt.
         */
        private Long loginStartTime = null;
        private final Promise<Void> promiseLogin;
        private final Promise<Void> promiseMiniFeed;
        private final Promise<Void> promiseMiniFeedThumbs;
        private final Promise<Void> promiseMiniCollection;
        private final Promise<Void> promiseMiniCollectionThumbs;
        private final Promise<Void> promiseMiniWishlist;
        private final Promise<Void> promiseMiniWishlistThumbs;
        private final Promise.PromiseList<Void> masterPromise;
        /**
         * The first five or fewer collection entries by date added, whose thumbnails are
         * precached.
         */
        private List<CollectionController.CollectionEntry> waitingThumbItems;
        /**
         * True when the login request failed before promiseLogin resolved; onPromiseError then
         * stays silent because the promiseLogin error listener reports that case.
         */
        private boolean loginRejected;

        private boolean haveMiniCollection;
		private boolean haveMiniFeed;
		/**
		 * At most one pending timer; startTimer replaces it, and timerFired and cancel stop it.
		 */
		private Timer timeoutTimer;
		
		public LoginHandler() {
            loginStartTime = System.currentTimeMillis();
            promiseLogin = new Promise<>().done(new Promise.DoneListener<Void>() {
                @Override
                public void onPromiseDone(Void data) {
                    if (BCLog.on()) {
                        BCLog.i("LoginPromise: Login done.");
                    }
                }
            });
            promiseMiniFeed = new Promise<>().done(new Promise.DoneListener<Void>() {
                @Override
                public void onPromiseDone(Void data) {
                    if (BCLog.on()) {
                        BCLog.i("LoginPromise: Mini Feed done.");
                    }
                }
            }).error(new Promise.ErrorListener() {
                @Override
                public void onPromiseError(String message, Throwable err) {
                    BCLog.e("LoginPromise: Mini Feed error: " + message, err);
                }
            });
            promiseMiniFeedThumbs = new Promise<>().done(new Promise.DoneListener<Void>() {
                @Override
                public void onPromiseDone(Void data) {
                    if (BCLog.on()) {
                        BCLog.i("LoginPromise: Mini Feed Thumbs done.");
                    }
                }
            });
            promiseMiniCollection = new Promise<>().done(new Promise.DoneListener<Void>() {
                @Override
                public void onPromiseDone(Void data) {
                    if (BCLog.on()) {
                        BCLog.i("LoginPromise: Mini Collection done.");
                    }
                }
            });
            promiseMiniCollectionThumbs = new Promise<>().done(new Promise.DoneListener<Void>() {
                @Override
                public void onPromiseDone(Void data) {
                    if (BCLog.on()) {
                        BCLog.i("LoginPromise: Mini Collection Thumbs done.");
                    }
                }
            });
            promiseMiniWishlist = new Promise<>().done(new Promise.DoneListener<Void>() {
                @Override
                public void onPromiseDone(Void data) {
                    if (BCLog.on()) {
                        BCLog.i("LoginPromise: Mini Wishlist done.");
                    }
                }
            });
            promiseMiniWishlistThumbs = new Promise<>().done(new Promise.DoneListener<Void>() {
                @Override
                public void onPromiseDone(Void data) {
                    if (BCLog.on()) {
                        BCLog.i("LoginPromise: Mini Wishlist thumbs done.");
                    }
                }
            });
            // Holds all seven step promises, so any step that never settles keeps
            // LOGIN_EVENT_LOADED from being sent until the stage-two timer gives up.
            masterPromise = new Promise.PromiseList<Void>(promiseLogin,
                    promiseMiniFeed, promiseMiniFeedThumbs,
                    promiseMiniCollection, promiseMiniCollectionThumbs,
                    promiseMiniWishlist, promiseMiniWishlistThumbs);
            // The handler itself receives the combined outcome. onPromiseDone reports
            // LOGIN_EVENT_LOADED, and onPromiseError logs out and reports an error event unless
            // the login request itself failed, which the promiseLogin error listener reports.
            masterPromise.done(this).error(this);

            // Runs only after onSuccess resolves promiseLogin for a success body. The handler
            // registers as observer before starting the syncs so their events reach update.
            promiseLogin.done(new Promise.DoneListener<Void>() {
                @Override
                public void onPromiseDone(Void data) {
                    // observe the collection controller locally to know when the initial
                    // data is ready
                    app.collection().observable.addObserver(LoginHandler.this);
                    app.collection().syncCollection(false);
                    app.collection().syncWishlist();

                    // A failed mini feed sync rejects both feed promises and so the master
                    // promise; a successful one runs call to resolve the feed and precache its
                    // images.
                    app.feed().syncMiniFeed(null)
                            .done(new Promise.DoneListener<MiniFeed>() {
                                @Override
                                public void onPromiseDone(MiniFeed data) {
                                    LoginHandler.this.call();
                                }
                            }).error(new Promise.ErrorListener() {
                        @Override
                        public void onPromiseError(String message, Throwable err) {
                            promiseMiniFeed.reject(message, err);
                            promiseMiniFeedThumbs.reject(message, err);
                        }
                    });

                    // Stage one: if a minute later the user is still not logged in and the network
                    // is down, timerFired reports a timeout.
                    startTimer(1);
                }
            });

            // Fires both for a non-success body from onSuccess, which passes a null throwable and
            // so maps to LOGIN_ERROR_OTHER, and for an HTTP failure from onFailure. Posting to the
            // main looper keeps observer notifications on the UI thread.
            promiseLogin.error(new Promise.ErrorListener() {
                @Override
                public void onPromiseError(String message, final Throwable throwable) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {
                            if (throwable instanceof SocketException || throwable instanceof SocketTimeoutException) {
                                observable.notifyObservers(new LoginEvent(LOGIN_ERROR_CONNECTION));
                            }
                            else if (throwable instanceof API.UnrecognizedException) {
                                observable.notifyObservers(new LoginEvent(LOGIN_ERROR_UNRECOGNIZED));
                            }
                            else if (throwable instanceof API.LoggedOutException) {
                                observable.notifyObservers(new LoginEvent(LOGIN_ERROR_LOGGEDOUT));
                            } else if (throwable instanceof API.NotAFanException) {
                                // A non-fan account is signed out of the API again before
                                // observers hear about it.
                                app.api().logout();
                                observable.notifyObservers(new LoginEvent(LOGIN_ERROR_NOTAFAN));
                            } else {
                                observable.notifyObservers(new LoginEvent(LOGIN_ERROR_OTHER));
                            }

                            // Runs on the main thread without loginLock: it stops observing,
                            // clears pendingLogin if it is still this handler, and stops the
                            // timer.
                            cancel(true);
                        }
                    });
                }
            });
        }

        // mini feed loaded: resolve the feed promise and precache thumbnails of the first stories
        public Boolean call() {
            // promiseMiniFeed resolves as soon as the model is read, before any precaching. Only
            // the first eight stories count: with 12 stories, indices 0 to 7. The first image goes
            // to the art or fan photo set by isArt; a second image is added only when it is not
            // art; every request asks for size 150.
            MiniFeed feed = app.feed().getMiniFeedModel();
            List<MiniFeed.MiniFeedStory> storiesToCache;
            if (feed.stories.size() > 8) {
                storiesToCache = feed.stories.subList(0, 8);
            } else {
                storiesToCache = feed.stories;
            }

            promiseMiniFeed.resolve(null);

            final HashSet<ImageCache.ThumbPrecacheRequest> artToCache = new HashSet<ImageCache.ThumbPrecacheRequest>();
            final HashSet<ImageCache.ThumbPrecacheRequest> imagesToCache = new HashSet<ImageCache.ThumbPrecacheRequest>();

            // A RuntimeException stops only the current story; requests added before it, including
            // that story's first image, stay in the sets.
            for (int i = 0; i < storiesToCache.size(); i++) {
                try {
                    MiniFeed.MiniFeedStory story = storiesToCache.get(i);

                    if (story.images.size() > 0) {
                        MiniFeed.MiniFeedImage image0 = story.images.get(0);
                        if (!image0.isArt) {
                            imagesToCache.add(new ImageCache.ThumbPrecacheRequest(image0.id, 150));
                        } else {
                            artToCache.add(new ImageCache.ThumbPrecacheRequest(image0.id, 150));
                        }
                    }

                    if (story.images.size() > 1) {
                        MiniFeed.MiniFeedImage image1 = story.images.get(1);
                        if (!image1.isArt) {
                            imagesToCache.add(new ImageCache.ThumbPrecacheRequest(image1.id, 150));
                        }
                    }
                } catch (RuntimeException e) {
                    continue; // don't drop the whole set of precaches at the earliest RuntimeException
                }
            }

            // Both precache promises resolve on success and on error alike, so a failed precache
            // never blocks promiseMiniFeedThumbs or the login.
            final Promise<Void> artPrecachePromise = new Promise<Void>();
            final Promise<Void> imagePrecachePromise = new Promise<Void>();
            new Promise.PromiseList<Void>(artPrecachePromise, imagePrecachePromise).done(new Promise.DoneListener<List<Void>>() {
                @Override
                public void onPromiseDone(List<Void> data) {
                    if (BCLog.on()) {
                        BCLog.d("LoginController: MiniFeed ImageCache Precache Complete.");
                    }
                    promiseMiniFeedThumbs.resolve(null);
                }
            });

            // want the mini feed art already resident in the cache
            ImageCache.getImageCachePromise("ephemeral_art").done(new Promise.DoneListener<ImageCache>() {
                @Override
                public void onPromiseDone(final ImageCache cache) {
                    cache.precacheThumbs(artToCache, true, false).done(new Promise.DoneListener<List<ImageCache.ImageCacheEntry>>() {
                        @Override
                        public void onPromiseDone(List<ImageCache.ImageCacheEntry> data) {
                            if (BCLog.on()) {
                                BCLog.i("LoginController Precache MiniFeed art done from ImageCache.");
                            }
                            artPrecachePromise.resolve(null);
                        }
                    }).error(new Promise.ErrorListener() {
                        @Override
                        public void onPromiseError(String message, Throwable err) {
                            if (BCLog.on()) {
                                BCLog.e("Could not precache minifeed art: " + message, err);
                            }
                            artPrecachePromise.resolve(null);
                        }
                    });
                }
            });

            // Non-art images go to the fan_photos cache, while art went to ephemeral_art above.
            ImageCache.getImageCachePromise("fan_photos").done(new Promise.DoneListener<ImageCache>() {
                @Override
                public void onPromiseDone(final ImageCache cache) {
                    cache.precacheThumbs(imagesToCache, true, false).done(new Promise.DoneListener<List<ImageCache.ImageCacheEntry>>() {
                        @Override
                        public void onPromiseDone(List<ImageCache.ImageCacheEntry> data) {
                            if (BCLog.on()) {
                                BCLog.i("LoginController Precache MiniFeed bio images done from ImageCache.");
                            }
                            imagePrecachePromise.resolve(null);
                        }
                    }).error(new Promise.ErrorListener() {
                        @Override
                        public void onPromiseError(String message, Throwable err) {
                            if (BCLog.on()) {
                                BCLog.e("Could not precache minifeed art: " + message, err);
                            }
                            imagePrecachePromise.resolve(null);
                        }
                    });
                }
            });

            // The only caller shown ignores this value.
            return true;
        }

        /**
         * Each lite event resolves its step and precaches thumbnails of the first five entries by
         * date added, 400 for index 0 and 200 for the rest; entries with artID -1 get no request,
         * and if none qualify the thumbnail step resolves at once. Example: seven entries, second
         * lacking art, give requests 400, 200, 200, 200.
         */
        @Override
		// called by the CollectionController when a sync operation is completed
		public void update(Observable o, Object data) {
            synchronized (loginLock) {
                // make sure we don't process observation callbacks from a stale request
                if (this != pendingLogin) {
                    if (DEBUG_LOGIN && BCLog.on()) {
                        BCLog.w("Login: overlapping pending login operations, dropping this one");
                    }
                    cancel(false);
                    return;
                }
                if (data instanceof CollectionController.SyncEvent) {
                    CollectionController.SyncEvent evt = (CollectionController.SyncEvent) data;

                    // Rejecting these four steps makes the master promise error; loginRejected is
                    // still false after a successful request, so onPromiseError logs out, cancels
                    // and reports LOGIN_ERROR_NOTAFAN.
                    if (evt.error instanceof API.NotAFanException) {
                        if (BCLog.on()) {
                            BCLog.w("oops, non-fan login. backing out");
                        }

                        app.api().logout(); // revert to prelogin state
                        // reject the remaining promises; the master promise error handler cleans up
                        promiseMiniCollection.reject("Not a fan", evt.error);
                        promiseMiniCollectionThumbs.reject("Not a fan", evt.error);
                        promiseMiniWishlist.reject("Not a fan", evt.error);
                        promiseMiniWishlistThumbs.reject("Not a fan", evt.error);

                        return;
                    }

                    if (evt.lite) {
                        if (!evt.forWishlist) {
                            if (DEBUG_LOGIN && BCLog.on()) {
                                BCLog.d("Login: lite collection loaded: " + app.collection().haveLiteCollection());
                            }
                            // The difference is divided with long division, so 2999 ms records 2
                            // seconds.
                            if (loginStartTime != null) {
                                app.stats().recordDuration("login_duration",
                                        (System.currentTimeMillis() - loginStartTime) / 1000);
                                loginStartTime = null;
                            }

                            promiseMiniCollection.resolve(null);
                            waitingThumbItems = app.collection().getCollection(0, CollectionController.CollectionSort.DATE_ADDED);
                            if (waitingThumbItems.size() > 5) {
                                waitingThumbItems = waitingThumbItems.subList(0, 5);
                            }

                            ArrayList<ImageCache.ThumbPrecacheRequest> precacheRequests
                                    = new ArrayList<ImageCache.ThumbPrecacheRequest>();
                            for (int i=0;i<waitingThumbItems.size();i++) {
                                CollectionController.CollectionEntry item = waitingThumbItems.get(i);
                                // An artID of -1 means the entry has no art to fetch, so it gets
                                // no request, though it still uses one of the five slots.
                                if (item.artID != -1) {
                                    precacheRequests.add(new ImageCache.ThumbPrecacheRequest(item.artID, (i == 0) ? 400 : 200));
                                }
                            }
                            if (precacheRequests.size() == 0) {
                                promiseMiniCollectionThumbs.resolve(null);
                            } else {
                                ImageCache.getImageCachePromise("collection_art").done(new Promise.DoneListener<ImageCache>() {
                                    @Override
                                    public void onPromiseDone(ImageCache cache) {
                                        cache.precacheThumbs(precacheRequests, true, false)
                                                .done(new Promise.DoneListener<List<ImageCache.ImageCacheEntry>>() {
                                                    @Override
                                                    public void onPromiseDone(List<ImageCache.ImageCacheEntry> data) {
                                                        if (BCLog.on()) {
                                                            BCLog.i("LoginController Precache MiniCollection art done from ImageCache.");
                                                        }
                                                        promiseMiniCollectionThumbs.resolve(null);
                                                    }
                                                });
                                    }
                                });
                            }
                        } else {
                            // we've got the wishlist loaded. now let's get a 5 thumb precache done.
                            if (DEBUG_LOGIN && BCLog.on()) {
                                BCLog.d("Login: wishlist loaded");
                            }

                            promiseMiniWishlist.resolve(null);
                            List<CollectionController.CollectionEntry> wishlistItems =
                                    app.wishlist().getWishlist(0, CollectionController.CollectionSort.DATE_ADDED);
                            if (wishlistItems.size() > 5) {
                                wishlistItems = wishlistItems.subList(0, 5);
                            }

                            ArrayList<ImageCache.ThumbPrecacheRequest> precacheRequests
                                    = new ArrayList<ImageCache.ThumbPrecacheRequest>();
                            for (int i=0;i<wishlistItems.size();i++) {
                                CollectionController.CollectionEntry item = wishlistItems.get(i);
                                if (item.artID != -1) {
                                    precacheRequests.add(new ImageCache.ThumbPrecacheRequest(item.artID, (i == 0) ? 400 : 200));
                                }
                            }
                            if (precacheRequests.size() == 0) {
                                promiseMiniWishlistThumbs.resolve(null);
                            } else {
                                ImageCache.getImageCachePromise("collection_art").done(new Promise.DoneListener<ImageCache>() {
                                    @Override
                                    public void onPromiseDone(ImageCache cache) {
                                        cache.precacheThumbs(precacheRequests, true, false)
                                                .done(new Promise.DoneListener<List<ImageCache.ImageCacheEntry>>() {
                                                    @Override
                                                    public void onPromiseDone(List<ImageCache.ImageCacheEntry> data) {
                                                        if (BCLog.on()) {
                                                            BCLog.i("LoginController Precache MiniWishlist art done from imagecache.");
                                                        }
                                                        promiseMiniWishlistThumbs.resolve(null);
                                                    }
                                                });
                                    }
                                });
                            }
                        }

                        // Checked after either lite event, so whichever of collection and wishlist
                        // arrives second stops the observation and swaps the stage-one timer for
                        // stage two.
                        if (promiseMiniWishlist.isResolved() && promiseMiniCollection.isResolved()) {
                            app.collection().observable.deleteObserver(this);
                            // give the remaining loading another minute
                            startTimer(2);
                        }
                    }
                }
            }
		}
		
		/**
		 * Locked entry point, used by login on the previous handler and by timerFired when it
		 * stops waiting.
		 */
		public void cancel() {
			synchronized (loginLock) {
				cancel(true);
			}
		}
		
		/**
		 * Callers either hold loginLock or run on the main thread; the order does not matter,
		 * since each step only touches this handler's own state and pendingLogin.
		 */
		private void cancel(boolean killPending) {
			// stop observing sync events, drop the pending login and stop the timer
			app.collection().observable.deleteObserver(this);
            if (this == pendingLogin) {
                pendingLogin = null;
            }

            if (timeoutTimer != null) {
				timeoutTimer.cancel();
			}
			
		}
		
		@Override
		public void onSuccess(int statusCode, Header[] headers, String result) {
            synchronized (loginLock) {
                // make sure we don't process callbacks from a stale request
                if (this != pendingLogin) {
                    if (BCLog.on()) {
                        BCLog.w("Login: overlapping pending login operations, dropping this one");
                    }
                    cancel(false);
                    return;
                }
                if (DEBUG_LOGIN && BCLog.on()) {
                    BCLog.d("login onSuccess " + result);
                }
                observable.notifyObservers(new LoginEvent(result));

                // this triggers the mini collection and mini feed loading
                if (result.equals(LOGIN_EVENT_SUCCESS)) {
                    promiseLogin.resolve(null);
                } else {
                    loginRejected = true;
                    promiseLogin.reject("Unsuccessful login.", null);
                }
            }
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            synchronized (loginLock) {
                // make sure we don't process callbacks from a stale request
                if (this != pendingLogin) {
                    if (BCLog.on()) {
                        BCLog.w("Login: overlapping pending login operations, dropping this one");
                    }
                    cancel(false);
                    return;
                }

                // Only a failure before promiseLogin resolved counts as a rejected login, and once
                // set the flag never goes back to false.
                loginRejected |= !promiseLogin.isResolved();
                promiseLogin.reject(responseString, throwable);
            }
		}

		// called on the main thread one minute after startTimer(stage)
		protected void timerFired(int stage) {
			// Stage one fires a minute after the request succeeded, stage two a minute after both
			// collection and wishlist arrived.
			if (stage == 1) {
				// connection dropped during login
				if (!app.api().loggedIn() && !app.network().isConnected()) {
					// The failure goes through onFailure with status 408 and a
					// SocketTimeoutException, the type the error mapping reports as
					// LOGIN_ERROR_CONNECTION.
					onFailure(408, null, "login dropped connection", new SocketTimeoutException());
                }
			} else if (stage == 2) {
				// another minute went by; stop waiting for the remaining data
				if (app.api().loggedIn()) {
					if (!app.collection().haveLiteCollection() && BCLog.on()) {
                        BCLog.w("Login: data loading taking more than a minute, and we don't have the lite collection");
                    }
					
					if (BCLog.on()) {
                        BCLog.w("Login: data loading taking more than a minute, bailing to main screen");
                    }

                    cancel();
                    observable.notifyObservers(new LoginEvent(LOGIN_EVENT_LOADED));
				}
			}
			
			// Whatever the stage, the fired timer is dropped so a later cancel or startTimer finds
			// none.
			if (timeoutTimer != null) {
				timeoutTimer.cancel();
				timeoutTimer = null;
			}
		}
		
		// the timer callback is posted to the main thread
		protected void startTimer(final int stage) {
			// Cancelling the old timer first leaves only one stage pending, and a cancelled Timer
			// cannot take new tasks, so a new Timer is made each time.
			if (timeoutTimer != null) {
				timeoutTimer.cancel();
			}
			timeoutTimer = new Timer();
            final Handler handler = new Handler(Looper.getMainLooper());
            try {
                // 60 * 1000 ms is one minute. The TimerTask runs on the Timer's own thread and
                // only posts timerFired to the main looper, so timerFired and its notifications
                // run on the UI thread.
                timeoutTimer.schedule(new TimerTask() {
                    public void run() {
                        handler.post(new Runnable() {
                            public void run() {
                                timerFired(stage);
                            }
                        });
                    }
                }, 60 * 1000);
            } catch (IllegalStateException ise) {
                BCLog2.e(ise, "Tried to start the timeoutTimer on a canceled Timer object");
            }
		}

        @Override
        public void onPromiseDone(List<Void> data) {
            // All the promises resolved.
            Handler handler = new Handler(Looper.getMainLooper());
            // Cancelling before the notification means isLoggingIn already reads false, unless the
            // pretend flag is set, when observers handle LOGIN_EVENT_LOADED.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (BCLog.on()) {
                        BCLog.i("Login: Promises done.");
                    }
                    cancel(true);
                    observable.notifyObservers(new LoginEvent(LOGIN_EVENT_LOADED));
                }
            });
        }

        @Override
        public void onPromiseError(final String message, final Throwable err) {
            // Any promises errored.
            if (loginRejected) {
                // the promiseLogin error listener reports a failed login request
                return;
            }
            // Logout and cancel run at once on the thread that rejected the promise; only the
            // observer notification is posted to the main thread.
            app.api().logout(); // revert to prelogin state
            cancel(true);

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (BCLog.on()) {
                        BCLog.e("Login: Promises errored: " + message, err);
                    }
                    // The same mapping as the promiseLogin error listener, so a data-load failure
                    // reaches observers with the same statuses as a failed request.
                    if (err instanceof SocketException || err instanceof SocketTimeoutException) {
                        observable.notifyObservers(new LoginEvent(LOGIN_ERROR_CONNECTION));
                    }
                    else if (err instanceof API.UnrecognizedException) {
                        observable.notifyObservers(new LoginEvent(LOGIN_ERROR_UNRECOGNIZED));
                    }
                    else if (err instanceof API.LoggedOutException) {
                        observable.notifyObservers(new LoginEvent(LOGIN_ERROR_LOGGEDOUT));
                    } else if (err instanceof API.NotAFanException) {
                        // For a non-fan account this is a second logout, after the one above.
                        app.api().logout();
                        observable.notifyObservers(new LoginEvent(LOGIN_ERROR_NOTAFAN));
                    } else {
                        observable.notifyObservers(new LoginEvent(LOGIN_ERROR_OTHER));
                    }
                }
            });
        }
	}
}
