/*
 * Runs a JsonHttpRequest on a shared cached thread pool and returns a Promise at once. The promise
 * resolves with the parsed JSONObject, or fails with the IOException or HttpRequestException the
 * call threw. Unlike the Gson variant, the body is not checked for an error flag. If the call runs
 * out of memory, the task logs it, requests a garbage collection and calls the request once more,
 * settling the promise from that second attempt.
 */
package com.mivevex.android.network;

import android.os.AsyncTask;

import com.mivevex.android.util.Promise;
import com.mivevex.shared.network.exception.HttpRequestException;
import com.mivevex.shared.util.BCLog;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import app.download.JsonHttpRequest;

/** Helper for asynchronous execution of JsonHttpRequest.
 *
 *  NOTE: This has a bit less error details compared to the typed GsonRequest implementation
 */
public class AsyncJsonRequest {
	private static final ExecutorService sAsyncExecutor = Executors.newCachedThreadPool();

	private AsyncJsonRequest() {}

	public static Promise<JSONObject>
	execute( final JsonHttpRequest request ) {
		final Promise<JSONObject> result = new Promise<>();

		new Task( result ).executeOnExecutor( sAsyncExecutor, request );
		return result;
	}

	private static class Task extends AsyncTask<JsonHttpRequest, Void, Void> {
		private final Promise<JSONObject> mPromise;

		Task( Promise<JSONObject> toResolve ) {
			mPromise = toResolve;
		}

		@Override
		protected Void doInBackground( JsonHttpRequest... params ) {
			final JsonHttpRequest req = params[ 0 ];
			try {
				final JSONObject result = req.call();
				mPromise.resolve( result );
			} catch ( IOException e ) {
				mPromise.fail( "IOException", e );
			} catch ( HttpRequestException e ) {
				mPromise.fail(e.getMessage() + " for " + req.toString(), e );
			} catch ( OutOfMemoryError oome ) {
				// The retry is a single repeat of req.call() after System.gc(); its IO and HTTP
				// failures fail the promise the same way as on the first attempt.
				BCLog.HTTP_LOG.warnException( oome, "Saw out of memory error when parsing" +
						" json.. re-issuing the request after gcCollection.");
				System.gc();

				try {
					final JSONObject result = req.call();
					mPromise.resolve( result );
				} catch ( IOException e ) {
					mPromise.fail( "IOException", e );
				} catch ( HttpRequestException e ) {
					mPromise.fail(e.getMessage() + " for " + req.toString(), e );
				}
			}
			return null;
		}
	}
}
