/*
 * Runs a GsonRequest off the calling thread and returns a Promise at once. A Task calls the
 * request on a shared cached thread pool. It resolves the promise with the parsed response, or
 * fails it when the response flags an error or the call throws IOException or
 * HttpRequestException.
 */
package com.mivevex.android.network;

import android.os.AsyncTask;

import com.mivevex.android.util.Promise;
import com.mivevex.shared.network.GsonRequest;
import com.mivevex.shared.network.exception.GsonErrorResponseException;
import com.mivevex.shared.network.exception.HttpRequestException;

import app.download.ErrorResponse;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Helper for asynchronous execution of GsonRequest.
 *
 * Right now, this just backs with Promise, and not a fancier Future type
 */
public class AsyncGsonRequest {
	/**
	 * A cached pool adds threads on demand, so concurrent requests are not queued behind one
	 * another as on AsyncTask's default serial executor.
	 */
	private static final ExecutorService sAsyncExecutor = Executors.newCachedThreadPool();

	private AsyncGsonRequest() {}

	public static <T extends ErrorResponse>
	Promise<T> execute( final GsonRequest<T> request ) {
		final Promise<T> result = new Promise<>();

		new Task<>( result ).executeOnExecutor( sAsyncExecutor, request );
		return result;
	}

	private static class Task<T extends ErrorResponse> extends AsyncTask<GsonRequest<T>, Void, Void> {
		private final Promise<T> mPromise;

		Task( Promise<T> toResolve ) {
			mPromise = toResolve;
		}

		@SafeVarargs
		@Override
		protected final Void doInBackground( GsonRequest<T>... gsonRequests ) {
			// Only the first argument is used, and execute always passes exactly one request.
			final GsonRequest<T> req = gsonRequests[ 0 ];
			try {
				final T result =req.call();
				// A response that parses but reports isError still fails the promise, carrying its
				// error message and the response inside a GsonErrorResponseException.
				if ( result.isError() ) {
					mPromise.fail( result.getErrorMessage(), new GsonErrorResponseException( req, result ));
				} else {
					mPromise.resolve( result );
				}
			} catch ( IOException e ) {
				mPromise.fail( "IOException", e );
			} catch ( HttpRequestException e ) {
				mPromise.fail(e.getMessage() + " for " + req.toString(), e );
			}
			return null;
		}
	}
}
