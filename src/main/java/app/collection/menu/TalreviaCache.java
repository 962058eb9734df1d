/*
 * Keeps parsed TalreviaInfo objects in memory under a key made of the type string followed by the
 * id, and records when each entry was stored. fetchTalrevia answers a hit with an already-resolved
 * Promise; on a miss it requests details from the session API, parses them, stores them through
 * put and queues image precaching. Each put starts a background sweep that drops entries stored
 * more than 30 minutes earlier. Both maps are guarded by the monitor of the timestamps map. The
 * constructor registers the cache with the login log, and the cache empties itself when a
 * FlagHolder notification arrives.
 */
package app.collection.menu;

import api.Apis;
import api.Controllers;
import app.auth.LoginController;
import app.model.FlagHolder;
import app.support2.LayoutMetrics;
import com.mivevex.android.TellaTo;
import com.mivevex.android.imager.Imager;
import com.mivevex.android.imager.model.Artwork;
import com.mivevex.android.imager.model.Image;
import com.mivevex.android.talrevia.model.TalreviaInfo;
import com.mivevex.android.util.Promise;
import com.mivevex.shared.util.AsyncTask;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.json.JSONObject;

/**
 * Caches parsed talrevia details under a key of type followed by id. It empties itself whenever the
 * login log reports a FlagHolder.
 */
public class TalreviaCache implements Observer {
    /**
     * Also serves as the lock for both maps, so every read or write of either map must synchronize
     * on it.
     */
    private final HashMap<String, Long> timestamps;
    /**
     * Its keys match those in timestamps, because put, eviction and clear change both maps
     * together under the same lock.
     */
    private final HashMap<String, TalreviaInfo> tralbums;

    public TalreviaCache() {
        timestamps = new HashMap<String, Long>();
        tralbums = new HashMap<String, TalreviaInfo>();

        // Registration comes after both maps exist, so an update arriving right away finds them
        // ready.
        LoginController.loginLog.addObserver(this);
    }

    public void clear() {
        // Holding the lock empties both maps as one step with respect to fetch, put and the
        // eviction sweep.
        synchronized (timestamps) {
            tralbums.clear();
            timestamps.clear();
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Any other notification payload leaves the cache untouched.
        if (data instanceof FlagHolder) {
            clear();
        }
    }

    /**
     * Runs the sweep on the thread pool executor, so put returns without waiting for it.
     */
    public void evictExpired() {
        (new AsyncTask<Void, Void, Void>()
        {
            @Override
            public Void doInBackground(Void ...params) {
                synchronized (timestamps) {
                    Set<String> keys = timestamps.keySet();
                    long now = System.currentTimeMillis();
                    // Expired keys are gathered first and removed afterwards, because removing
                    // entries while iterating the key set would break the iteration.
                    Set<String> evictions = new HashSet<String>();
                    for (String k: keys) {
                        // entries expire after 30 minutes
                        if (now - timestamps.get(k) > 1800000L) {
                            evictions.add(k);
                        }
                    }
                    for (String k: evictions) {
                        timestamps.remove(k);
                        tralbums.remove(k);
                    }
                }
                return null;
            }

        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public Promise<TalreviaInfo> fetchTalrevia(long bandId, String talreviaType, long talreviaId) {
        // No separator is used: type "a" with id 42 gives "a42".
        String key = talreviaType + talreviaId;
        boolean hit;
        TalreviaInfo cached;
        synchronized (timestamps) {
            // Both reads happen under one lock, so hit and cached describe the same moment.
            hit = tralbums.containsKey(key);
            cached = tralbums.get(key);
        }
        if (hit) {
            // A hit makes no network request and returns a promise that is already resolved.
            Promise<TalreviaInfo> promise = new Promise<TalreviaInfo>();
            promise.resolve(cached);
            return promise;
        } else {
            // A miss always starts a request, so two misses for the same key fetch twice and the
            // later put overwrites the earlier entry.
            return Apis.getSessionApi().getTalreviaDetails(bandId, talreviaType, talreviaId).map(new Promise.Transformer<JSONObject, TalreviaInfo>() {
                @Override
                public TalreviaInfo transform(JSONObject result) {
                    TalreviaInfo info = TalreviaInfo.parseJSON(result);
                    // Storing comes before precaching, and put also schedules an eviction sweep.
                    TalreviaCache.this.put(info);

                    // prefetch the talrevia's images
                    TalreviaCache.this.precacheImages(info);
                    return info;
                }
            });
        }
    }

    /**
     * Uses the screen width truncated to int: for width 1080 the band image is requested at
     * 1080x810 and at 58x58, the bio image at 58x58 when its id is above 0, and the artwork at
     * width 1080, all in one list under the "unowned-talrevia" tag.
     */
    private void precacheImages(TalreviaInfo info) {
        List<Imager.PrecacheItem> requests = new LinkedList<Imager.PrecacheItem>();
        double width = LayoutMetrics.getScreenWidth(TellaTo.getInstance());
        if (info.getBand().getImageId()!=null) {
            requests.add(new Image.PrecacheRequest(info.getBand().getImageId(), 1, (int) width, (int) (0.75 * width)));
            requests.add(new Image.PrecacheRequest(info.getBand().getImageId(), 0, 58.0F, 58.0F));
        }
        if (Controllers.getBioController().getImageId() > 0) {
            requests.add(new Image.PrecacheRequest(Controllers.getBioController().getImageId(), 0, 58.0F, 58.0F));
        }
        if (info.getArtId()!=null) {
            requests.add(new Artwork.PrecacheRequest(info.getArtId(), (int) width));
        }
        Controllers.getImager().precacheList("unowned-talrevia", requests);

    }

    /**
     * An existing entry with the same key is replaced and its timestamp reset, which restarts its
     * 30 minutes.
     */
    public void put(TalreviaInfo info) {
        String key = info.getTalreviaType() + info.getTalreviaId();
        synchronized (timestamps) {
            tralbums.put(key, info);
            timestamps.put(key, System.currentTimeMillis());
        }
        evictExpired();
    }

    /** Whether the talrevia of this type and id is cached; the key is the one put builds. */
    public boolean contains(char talreviaType, long talreviaId) {
        synchronized (timestamps) {
            // A single char can only match entries whose type string is one character long.
            return tralbums.containsKey(String.valueOf(talreviaType) + talreviaId);
        }
    }
}
