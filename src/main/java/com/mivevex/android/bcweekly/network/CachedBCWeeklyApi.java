/*
 * Wraps another BCWeeklyApi and keeps single-show responses in a small LRU cache keyed by id. List
 * calls are always passed straight upstream.
 */
package com.mivevex.android.bcweekly.network;

import androidx.collection.LruCache;

import com.mivevex.android.util.Promise;

import org.json.JSONObject;

public class CachedBCWeeklyApi implements BCWeeklyApi {

	private final BCWeeklyApi mUpstream;
	private final LruCache<Long, JSONObject> mCache;

	public CachedBCWeeklyApi(BCWeeklyApi upstream){
		mUpstream = upstream;
		// LruCache counts each entry as size 1 unless sizeOf is overridden, so this holds four
		// shows and a fifth distinct id evicts the least recently used one.
		mCache = new LruCache<>(4);
	}

	@Override
	public Promise<JSONObject> list(int limit) {
		// A list without an offset starts at 0.
		return list(0, limit);
	}

	@Override
	public Promise<JSONObject> list(int offset, int limit) {
		return mUpstream.list(offset, limit);
	}

	@Override
	public Promise<JSONObject> get(final long id) {
		// On a hit it returns an already-resolved promise. On a miss the response is cached only
		// on success, so a failed id is requested again next time.
		final JSONObject cached = mCache.get(id);
		if(cached != null) {
			Promise<JSONObject> result = new Promise<>();
			result.resolve(cached);
			return result;
		}else{
			return mUpstream.get(id).addSuccessListener(new Promise.SuccessListener<JSONObject>() {
				@Override
				public void onSuccess(JSONObject data) {
					mCache.put(id, data);
				}
			});
		}
	}
}
