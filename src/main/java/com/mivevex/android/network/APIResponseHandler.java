/*
 * Adapts the async HTTP client's JSON callbacks to a Promise, settling either an object promise or
 * an array promise depending on which constructor built it. A successful JSON object response must
 * carry a true "ok" flag unless unsafe mode is set. Without it the promise fails with the server's
 * error_message; otherwise it resolves with the whole response or the member named by the key.
 * Each transport or HTTP failure overload fails the promise with a generic message and the
 * throwable.
 */
package com.mivevex.android.network;

import com.mivevex.android.util.Promise;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class APIResponseHandler extends JsonHttpResponseHandler {
	/**
	 * When true, onSuccess skips the "ok" check and goes straight to resolving.
	 */
	private boolean mUnsafe = false;
	private Promise<JSONObject> mPromise;
	private Promise<JSONArray> mPromiseForArray;
	private final String mTarget;

	public APIResponseHandler(Promise<JSONObject> toResolve, String key) {
		mPromise = toResolve;
		mTarget = key;
	}

	public APIResponseHandler(Promise<JSONArray> toResolve, String key, boolean reallyForArray) {
		mPromiseForArray = toResolve;
		mTarget = key;
	}

	public APIResponseHandler(Promise<JSONObject> toResolve) {
		this(toResolve, null);
	}

	// don't check ok/error_message in response
	public void setUnsafe(boolean unsafe) {
		mUnsafe = unsafe;
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		super.onSuccess(statusCode, headers, response);
		// A missing "ok" counts as false. For example, {"ok":false,"error_message":"x"} fails with
		// "x", and a response without error_message fails with the default text.
		if (!mUnsafe && !response.optBoolean("ok", false)) {
			if (null != mPromise) {
				mPromise.fail(response.optString("error_message", "An unknown error occurred"), null);
			} else {
				mPromiseForArray.fail(response.optString("error_message", "An unknown error occurred"), null);
			}
		} else {
			if (null != mPromise) {
				// With a null key the whole object resolves; otherwise only the named member does,
				// which optJSONObject yields as null when it is absent or not an object.
				if (null != mTarget) {
					mPromise.resolve(response.optJSONObject(mTarget));
				} else {
					mPromise.resolve(response);
				}
			} else if (null != mPromiseForArray && null != mTarget) {
				mPromiseForArray.resolve(response.optJSONArray(mTarget));
			} else if (null != mPromiseForArray) {
				mPromiseForArray.fail("An unknown error occurred", null);
			}
		}
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
		super.onFailure(statusCode, headers, responseString, throwable);
		// All three failure overloads do the same thing, preferring the object promise when it is
		// set.
		if (null != mPromise) {
			mPromise.fail("An error occurred", throwable);
		} else {
			mPromiseForArray.fail("An error occurred", throwable);
		}
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
		super.onFailure(statusCode, headers, throwable, errorResponse);
		if (null != mPromise) {
			mPromise.fail("An error occurred", throwable);
		} else {
			mPromiseForArray.fail("An error occurred", throwable);
		}
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
		super.onFailure(statusCode, headers, throwable, errorResponse);
		if (null != mPromise) {
			mPromise.fail("An error occurred", throwable);
		} else {
			mPromiseForArray.fail("An error occurred", throwable);
		}
	}
}
