/*
 * Fetches a band's details off the main thread and remembers the returned band name in a small
 * in-memory cache keyed by band id. fetchBandName builds the request through BandApi, runs it on
 * the shared thread-pool executor, and reports either the info or the error to an optional
 * callback.
 */
package app.band2;

import android.util.LruCache;

import com.mivevex.tellato.band.data.BandInfo;
import com.mivevex.shared.network.GsonRequest;
import com.mivevex.shared.network.exception.MalformedResponseException;
import com.mivevex.shared.network.exception.NotLoggedInException;
import com.mivevex.shared.network.exception.ResponseCodeException;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.AsyncTask;
import com.mivevex.shared.util.WeakObservable;

import util.AsyncRequestTask;

import java.io.InterruptedIOException;
import java.net.ProtocolException;

public class BandFollowController {

    public static BandFollowController instance = new BandFollowController();

    public final WeakObservable observable = new WeakObservable("Band.follow");
    public final BandApi bandApi = BandApi.getInstance();

    /**
     * Holds at most 10 names; adding an eleventh band evicts the least recently used entry.
     */
    public final LruCache<Long, String> bandNameCache = new LruCache<>(10);

    public interface BandInfoCallback {
        void onBandInfo(BandInfo info, Throwable error);
    }

    public static BandFollowController getInstance() {
        return instance;
    }


    public void fetchBandName(final long bandId, BandInfoCallback callback) {
        new AsyncRequestTask<BandInfo>() {

            @Override
            public BandInfo doInBackground() throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException {
                GsonRequest<BandInfo> request = bandApi.fetchBandDetails(bandId);
                // Runs on the executor's thread; onPostExecute then finds any failure in
                // mThrowable.
                return request.call();
            }

            @Override
            public void onPostExecute(BandInfo info) {
                // The cache is written only on success; on failure, info is passed to the callback
                // as it is, together with the error.
                if (mThrowable == null) {
                    // Success, so update the name cache
                    bandNameCache.put(bandId, info.getName());
                }
                if (callback != null) {
                    callback.onBandInfo(info, mThrowable);
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void markFirstBandFollowNotified() {
        Platform.getPreferences().putBoolean("com.mivevex.user.first_band_follow_notified", false);
    }

}
