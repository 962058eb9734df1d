package app.network;

import com.mivevex.android.util.Promise;
import com.mivevex.shared.network.GsonRequest;
import com.mivevex.shared.network.exception.GsonErrorResponseException;
import com.mivevex.shared.network.exception.HttpRequestException;
import com.mivevex.shared.util.AsyncTask;

import app.download.ErrorResponse;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GsonRequests
{
    /**
     * Unbounded cached pool: each request gets a thread, and idle threads are reused.
     */
    public final static ExecutorService executor = Executors.newCachedThreadPool();

    public static <T extends ErrorResponse> Promise<T> execute(GsonRequest<T> request)
    {
        Promise<T> promise = new Promise<>();
        new GsonRequestTask<T>(promise).executeOnExecutor(executor, request);
        return promise;
    }

    public static class GsonRequestTask<T extends ErrorResponse> extends AsyncTask<GsonRequest<T>, Void, Void>
    {
        public final Promise<T> promise;

        public GsonRequestTask(Promise<T> promise)
        {
            this.promise = promise;
        }

        @Override
        @SafeVarargs
        public final Void doInBackground(GsonRequest<T>... requests)
        {
            // execute always passes exactly one request, so only the first is read.
            GsonRequest<T> request = requests[0];
            try {
                T response = request.call();
                // A response parsed without error but flagged as an error still fails the promise,
                // wrapping both request and response.
                if (response.isError()) {
                    promise.fail(response.getErrorMessage(), new GsonErrorResponseException(request, response));
                } else {
                    promise.resolve(response);
                }
            } catch (IOException e) {
                promise.fail("IOException", e);
            } catch (HttpRequestException e) {
                // The request text is appended so the failure message shows which call failed.
                promise.fail(e.getMessage() + " for " + request.toString(), e);
            }
            return null;
        }
    }
}
