package app.network;

import com.mivevex.android.util.Promise;
import com.mivevex.shared.network.exception.HttpRequestException;
import com.mivevex.shared.util.AsyncTask;
import com.mivevex.shared.util.BCLog;

import app.download.JsonHttpRequest;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class JsonRequests
{
    /**
     * Unbounded cached pool: each request gets a thread, and idle threads are reused.
     */
    public static final ExecutorService executor = Executors.newCachedThreadPool();

    public static Promise<JSONObject> execute(JsonHttpRequest request)
    {
        Promise<JSONObject> promise = new Promise<>();
        new JsonRequestTask(promise).executeOnExecutor(executor, request);
        return promise;
    }

    public static class JsonRequestTask extends AsyncTask<JsonHttpRequest, Void, Void>
    {
        public final Promise<JSONObject> promise;

        public JsonRequestTask(Promise<JSONObject> promise)
        {
            this.promise = promise;
        }

        @Override
        public Void doInBackground(JsonHttpRequest... requests)
        {
            // execute always passes exactly one request, so only the first is read.
            JsonHttpRequest request = requests[0];
            try {
                JSONObject response = request.call();
                promise.resolve(response);
            } catch (IOException e) {
                promise.fail("IOException", e);
            } catch (HttpRequestException e) {
                // The request text is appended so the failure message shows which call failed.
                promise.fail(e.getMessage() + " for " + request.toString(), e);
            } catch (OutOfMemoryError e) {
				// re-issue the request one time.
				BCLog.HTTP_LOG.warnException(e, "Saw out of memory error when parsing json.. re-issuing the request after gcCollection.");
				System.gc();

                try {
                    JSONObject response = request.call();
                    promise.resolve(response);
                } catch (IOException e2) {
                    promise.fail("IOException", e2);
                } catch (HttpRequestException e2) {
                    promise.fail(e2.getMessage() + " for " + request.toString(), e2);
                }

			}
            return null;
        }
    }
}
