/*
 * Runs the Discover feature: it opens the Discover screen through intents, fetches paged result
 * sets from the API, caches them, serves them to the player as playlists, tracks follow state for
 * specs, and stores the user's custom genre and location lists. A load goes from a DiscoverSpec
 * through toArgs to the API call. makeResults then parses the JSON on a background task and
 * registers the result in resultsMap, resultsKeyMap and the follow caches before the caller's
 * Handler gets a DISCOVER_LOADED or DISCOVER_ERROR message. The player later reads resultsMap
 * using the result id as the playlist fragment id. Cache updates and several reads lock on
 * resultsMap. The constructor fills the static lookup tables, so static queries such as
 * isMainGenre and getLabel only see data after it has run.
 */
package com.mivevex.android.controller;

import com.mivevex.android.talrevia.model.OwnedTalreviaDeets;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.mivevex.android.Player;
import com.mivevex.android.PlayerApplication;
import com.mivevex.android.PlayerMetadataSource;
import com.mivevex.android.R;
import com.mivevex.android.discover.DiscoverActivity;
import com.mivevex.android.discover.GenreColors;
import com.mivevex.android.limitedtralbum.LimitedTalreviaActivity;
import com.mivevex.android.model.Followable;
import com.mivevex.android.model.discover.DiscoverCustomGenre;
import com.mivevex.android.model.discover.DiscoverCustomItem;
import com.mivevex.android.model.discover.DiscoverCustomLocation;
import com.mivevex.android.model.discover.DiscoverItem;
import com.mivevex.android.model.discover.DiscoverResults;
import com.mivevex.android.model.discover.DiscoverSpec;
import com.mivevex.android.model.discover.Genre;
import com.mivevex.android.network.TalreviaArtCache;
import com.mivevex.android.util.BCLog;
import com.mivevex.android.util.BCLog2;
import com.mivevex.android.util.Promise;
import com.mivevex.android.widget.discover.DiscoverFirstFollowDialog;
import com.mivevex.common.datastructures.Tuple2;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class DiscoverController implements PlayerMetadataSource, FollowController<Followable> {

	// debugging stuff for seeing if things were caching like we expected/wanted
	public static final boolean DEBUG_CACHING = false;
	public static final boolean DEBUG_DISCOVER = false;
	public static final boolean DEBUG_RESULTS = false;

	/**
	 * getResults drops an entry whose mFetchTime is older than now minus this value, which is 1000
	 * * 60 * 60 * 2 = 7,200,000 ms.
	 */
	public static final long EXPIRATION_TIME = 1000 * 60 * 60 * 2;  // 2 hours in ms
	
	/**
	 * Playlist type char stamped on every Player.Playlist built here; talreviaDeets answers only
	 * for fragments of this type.
	 */
	public static final char PLAYLIST_TYPE = 'd';

	// status update codes
	public static final int DISCOVER_LOADED = 0;
	/**
	 * Message "what" codes sent to load handlers: on DISCOVER_LOADED the message obj is a
	 * DiscoverResults, and on DISCOVER_ERROR it is a Throwable.
	 */
	public static final int DISCOVER_ERROR = 1;

	// data caches and lookup tables
	protected HashMap<String, String> tagNameCache = new HashMap<>(20);
	
	/**
	 * Maps each main genre's normalized name to the XML resource listing its subgenres. Some keys
	 * map to null, and isMainGenre uses containsKey, so those keys still count as main genres.
	 */
	static HashMap<String, Integer> subGenreToXmlIDMap;
	/**
	 * Set of location ids, each stored with the value true.
	 */
	static HashMap<Long, Boolean> locationMap;
	/**
	 * Geoname ids treated as main locations. isMainLocation reads the stored Boolean, and
	 * getCustomLocations only checks that the key is present.
	 */
	static HashMap<Long, Boolean> geonameMap;
	/**
	 * Maps a geoname id to a location id. Its key set is not the same as geonameMap's, so
	 * geonameIdIsPrecannedLocation and isMainLocation can answer differently for the same id.
	 */
	static HashMap<Long, Long> geonamesToLocations;
	
	static {
		// The maps are created once per class load. Each constructor call then refills them
		// through the setup methods, and putting the same keys again simply overwrites them.
		GenreColors.setup();
		subGenreToXmlIDMap = new HashMap<>(26);
		locationMap = new HashMap<>(26);
		geonameMap = new HashMap<>(26);
		geonamesToLocations = new HashMap<>(26);
	}

	/**
	 * Keyed by the result id from the server. That id also serves as the playlist fragment id used
	 * by the PlayerMetadataSource methods below.
	 */
	final Map<Long, DiscoverResults> resultsMap = new HashMap<>(10);  // cache result lists for recent searches
	/**
	 * Maps DiscoverSpec.toKey() strings to result ids, so loadResults can find a cached set for an
	 * equivalent spec.
	 */
	final Map<String, Long> resultsKeyMap = new HashMap<>(10);        // lookup table to find results map entries from tags/geonames
	/**
	 * Maps a spec to its canonical instance. Lookups rely on DiscoverSpec equality, and follow
	 * state is written to the canonical instance so every holder of it sees the same value.
	 */
	final Map<DiscoverSpec, DiscoverSpec> followCache = new HashMap<>(5);
	/**
	 * Second index into the canonical specs, keyed by spec id. Entries are added only when an id
	 * is known.
	 */
	final Map<Long, DiscoverSpec> followCacheById = new HashMap<>();
	/**
	 * Replaced wholesale by updateCustomizations and updateCustomGenres. Items flagged deleted or
	 * given a negative order stay in the list but are skipped by the display and count helpers.
	 */
	private List<DiscoverCustomItem> mCustomGenres = new ArrayList<>();
	private List<DiscoverCustomItem> mCustomLocations = new ArrayList<>();

	/**
	 * Used as a weak set: a listener is not held strongly here, so a registrant that drops its own
	 * reference may stop receiving callbacks.
	 */
	private WeakHashMap<CustomizationUpdateListener, CustomizationUpdateListener> mCustomizationListeners = new WeakHashMap<>();
	
	/**
	 * Holds the customizations JSON string under the key "customizations"; it is written by
	 * saveCustomizations and read once by the constructor.
	 */
	protected final SharedPreferences prefs;

	// global context
	protected PlayerApplication app;

	/**
	 * Remembered scroll offsets for the genre and location strips; the open methods reset them to
	 * 0 when they jump to a new tag or place.
	 */
	private int mGenreScrollX = 0;
	private int mLocationScrollX = 0;

	/**
	 * Order matters here. Customizations load first, and the static tables and label caches come
	 * after. A stored customizations string that is not valid JSON is rethrown as a
	 * RuntimeException, so the controller is never built half set up.
	 */
	public DiscoverController(PlayerApplication app) {
		this.app = app;
		this.prefs = app.getSharedPreferences("bandcamp_discover", Context.MODE_PRIVATE);
		try {
			// The default JSON has two empty arrays, so a first run ends with empty custom lists.
			// No listeners can be registered yet, so the notification fired here reaches no one.
			updateCustomizations(new JSONObject(prefs.getString("customizations", "{\"customized_genres\":[],\"customized_locations\":[]}")));
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		setupSubGenreMap();
		setupLocationMap();
		setupGeonameMap();
		setupGeonamesToLocations();
		populateLabelCaches(app);
	}
	
	// === launch requests come through as intents ===
	
	public void openWithGenre(Context c, String genreName) {
		// Passes only the genre name as an extra. Unlike the tag and geoname paths, it caches
		// nothing and leaves the scroll offsets alone.
		Intent intent = new Intent(c, DiscoverActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.putExtra("genre", genreName);
		c.startActivity(intent);
	}
	
	/**
	 * Caches the display name before the activity starts, so getTagDisplayName can already resolve
	 * the tag when the screen builds. The genre strip is scrolled back to the start.
	 */
	public void openWithTag(Context c, String tagNormName, String tagDisplayName) {
		setTagDisplayName(tagNormName, tagDisplayName);
		setGenreScrollX(0);
		Intent intent = new Intent(c, DiscoverActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.putExtra("tagNormName", tagNormName);
		intent.putExtra("tagDisplayName", tagDisplayName);
		c.startActivity(intent);
	}
	
	public void openWithGeoname(Context c, long geoNameId, String normName, String name) {
		// Stored in the "gn" label namespace. setLabel keeps any label already there, so a label
		// loaded from XML wins over this name.
		setLabel("gn", "" + geoNameId, name);
		setGenreScrollX(0);
		setLocationScrollX(0);
		Intent intent = new Intent(c, DiscoverActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.putExtra("geonameId", geoNameId);
		intent.putExtra("geonameNormName", normName);
		intent.putExtra("geonameName", name);
		c.startActivity(intent);
	}
	
	/**
	 * A null spec is logged and ignored, and no activity is started.
	 */
	public void openWithSpec(Context c, DiscoverSpec spec) {
		if (spec == null) {
			BCLog2.e("Got a null discover spec for some reason.");
			return;
		}

		if (spec.mTag != null) {
			// The display name comes from the "t" label cache. getLabel returns the tag itself
			// when no label is cached.
			setTagDisplayName(spec.mTag, getLabel("t", spec.mTag) == null ? spec.mTag : getLabel("t", spec.mTag));
			setGenreScrollX(0);
		}

		Intent intent = new Intent(c, DiscoverActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		// Only the spec's string key travels in the intent, not the spec object.
		intent.putExtra("specKey", spec.toKey());
		c.startActivity(intent);
	}
	
	// === api ===
	
	public void setTagDisplayName(String tagNormName, String tagDisplayName) {
		tagNameCache.put(tagNormName, tagDisplayName);
	}
	
	/**
	 * Falls back to the normalized name, so a tag never seen by setTagDisplayName is shown as, for
	 * example, "post-rock".
	 */
	public String getTagDisplayName(String tagNormName) {
		String name = tagNameCache.get(tagNormName);
		if (name == null)
			name = tagNormName;
		return name;
	}

	// === discover data ===
	
	public void clear() {
		// Both result maps are cleared together so no key points at a missing entry for long. The
		// follow caches are kept, so follow state survives a clear.
		synchronized (resultsMap) {
			resultsMap.clear();
			resultsKeyMap.clear();
		}
	}
	
	public DiscoverSpec getCachedSpec(long id) {
		synchronized (resultsMap) {
			// Goes from id to cached spec and then to its canonical instance. An unknown id yields
			// null from followCacheById, and HashMap.get(null) also returns null.
			return followCache.get(followCacheById.get(id));
		}
	}

	/**
	 * This read is not locked. It returns null for a spec never loaded, one that was not recorded
	 * in makeResults, or any spec after clear().
	 */
	public Long specToID(String specKey) { return resultsKeyMap.get(specKey); }
	public Long specToID(DiscoverSpec spec) { return resultsKeyMap.get(spec.toKey()); }
	
	/**
	 * Returns null for an unknown id or an expired set. Example: a set fetched at time T is still
	 * returned at T plus 2 hours, but one millisecond later it is removed and null is returned.
	 */
	public DiscoverResults getResults(long resultsID) {
		synchronized (resultsMap) {
			DiscoverResults results = resultsMap.get(resultsID);
			
			// check if stored resultSet is expired
			if (results != null && results.mFetchTime < (System.currentTimeMillis() - EXPIRATION_TIME)) {
				BCLog.d("expiring result set for id " + resultsID);
				// Only the results entry is dropped. resultsKeyMap still maps the key to this id,
				// so loadResults finds the id, gets null here, and refetches.
				resultsMap.remove(resultsID);
				results = null;
			}
			
			return results;
		}
	}
	
	/**
	 * Fills a null value with a per-key default: "s" gives "new", "g" or "f" gives "all", and any
	 * other key gives null. A non-null value is returned unchanged.
	 */
	public static CharSequence checkDefaultValue(String key, CharSequence value) {
		CharSequence ret = null;
		if (value == null) {
			if (key.equals("s"))
				ret = "new";
			else if (key.equals("g") || key.equals("f"))
				ret = "all";
		} else
			ret = value;
		return ret;
	}

	public void loadResults(final DiscoverSpec inSpec, final Handler loadHandler) {
		// A null spec becomes a default DiscoverSpec, and its key is then used for the cache
		// check.
		final DiscoverSpec spec = (inSpec == null) ? new DiscoverSpec() : inSpec;
		
		// check if we already have results, return them if so
		String key = spec.toKey();
		// A cache hit is delivered with dispatchMessage, which runs the handler synchronously on
		// the calling thread before loadResults returns, not posted later.
		Long id = resultsKeyMap.get(key);
		if (id != null) {
			DiscoverResults resultSet = getResults(id);
			if (resultSet != null) {
				Message m = loadHandler.obtainMessage(DISCOVER_LOADED, 0, 0, resultSet);
				loadHandler.dispatchMessage(m);
				return;
			}
		}

		// we need to load some results, set it up 
		JsonHttpResponseHandler loadResultsHandler = new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, final JSONObject results) {
				// JSON parsing and cache registration run on the thread pool. onPostExecute then
				// hands the message to the handler on the main thread.
				new AsyncTask<Void, Void, Message>() {
					@Override
					protected Message doInBackground(Void... params) {
						Message ret = null;
						// A response that reports "error" true is turned into an error message
						// with a generic RuntimeException, even though the HTTP call itself
						// succeeded.
						if (results.optBoolean("error")) {
							ret = loadHandler.obtainMessage(DISCOVER_ERROR, 0, 0, new RuntimeException("Couldn't get discover results. Please try again later."));
						} else {
							// Passing the spec makes makeResults register this set in every cache,
							// so a later call with an equal spec key is answered without a
							// request.
							DiscoverResults resultSet = makeResults(results, spec);
							if (resultSet == null)
								ret = loadHandler.obtainMessage(DISCOVER_ERROR, 0, 0, new RuntimeException("Couldn't get discover results. Please try again later."));
							else
								ret = loadHandler.obtainMessage(DISCOVER_LOADED, 0, 0, resultSet);
						}
						return ret;
					}
					protected void onPostExecute(Message ret) {
						loadHandler.dispatchMessage(ret);
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject results) {
				// On HTTP or transport failure the handler gets the library's Throwable right
				// away, with no background step.
				if (BCLog.on())
					BCLog.w("DiscoverController load handler error json: " + results);
				Message m = loadHandler.obtainMessage(DISCOVER_ERROR, 0, 0, throwable);
				loadHandler.dispatchMessage(m);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String s, Throwable throwable) {
				if (BCLog.on())
					BCLog.w("DiscoverController load handler error message: " + s);
				Message m = loadHandler.obtainMessage(DISCOVER_ERROR, 0, 0, throwable);
				loadHandler.dispatchMessage(m);
			}
		};
		
		// send off the request
		Map<String, String> args = spec.toArgs(app);
		app.api().discoverGet(args, loadResultsHandler);
	}

	/**
	 * Custom genres are checked first, so a tag the user saved always goes out as mTag. Otherwise
	 * a known Genre is sent as mGenre with its normalized name, and any other tag falls back to
	 * mTag.
	 */
	public void loadResultsForTag(String tag, Handler loadHandler) {
		DiscoverSpec spec = new DiscoverSpec();
		if (isCustomGenre(tag)) {
			spec.mTag = tag;
		} else {
			Genre g = Genre.getGenre(tag);
			if (g != null) {
				spec.mGenre = g.normalizedName;
			} else {
				spec.mTag = tag;
			}
		}
		loadResults(spec, loadHandler);
	}

	/**
	 * Returns true if a load was started, false if the result set is complete
	 */
	public boolean loadMoreResults(final DiscoverResults discoverResults, final Handler loadHandler) {
		// A complete set sends no message to the handler at all; callers rely on the false return
		// value instead.
		if (discoverResults.mComplete)
			return false;
		
		JsonHttpResponseHandler loadResultsHandler = new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, final JSONObject results) {
				new AsyncTask<Void, Void, Message>() {
					@Override
					protected Message doInBackground(Void... params) {
						Message ret = null;
						if (results.optBoolean("error")) {
							ret = loadHandler.obtainMessage(DISCOVER_ERROR, 0, 0, new RuntimeException("Couldn't get discover results. Please try again later."));
						} else {
							// A null spec makes makeResults only parse. The page is not cached by
							// itself but is appended to the set that is already cached.
							DiscoverResults resultSet = makeResults(results, null);
							if (resultSet == null) {
								ret = loadHandler.obtainMessage(DISCOVER_ERROR, 0, 0, new RuntimeException("Couldn't get discover results. Please try again later."));
							} else {
								// This changes the DiscoverResults that is already held in
								// resultsMap, so every reader of that id sees the longer list.
								discoverResults.addFrom(resultSet);
								ret = loadHandler.obtainMessage(DISCOVER_LOADED, 0, 0, discoverResults); 
							}
						}
						return ret;
					}
					protected void onPostExecute(Message ret) {
						loadHandler.dispatchMessage(ret);
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject results) {
				if (BCLog.on())
					BCLog.w("DiscoverController load handler error json: " + results);
				Message m = loadHandler.obtainMessage(DISCOVER_ERROR, 0, 0, throwable);
				loadHandler.dispatchMessage(m);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String s, Throwable throwable) {
				if (BCLog.on())
					BCLog.w("DiscoverController load handler error message: " + s);
				Message m = loadHandler.obtainMessage(DISCOVER_ERROR, 0, 0, throwable);
				loadHandler.dispatchMessage(m);
			}
		};
		
		// find out what page to load
		Map<String, String> args = discoverResults.mSpec.toArgs(app);
		int count = discoverResults.mItems.size();
		// Pages hold 8 items, and Java integer division truncates toward zero. With 8 items, (7 /
		// 8) + 2 = 2; with 16 items, (15 / 8) + 2 = 3; with 0 items, (-1 / 8) + 2 = 2.
		args.put("p", Integer.toString(((count - 1) / 8) + 2));  // 8 items per page
		// A spec without a sort value gets "new", the same default that checkDefaultValue gives
		// key "s".
		if (args.get("s") == null)
			args.put("s", "new");
		app.api().discoverGet(args, loadResultsHandler);
		return true;
	}

	// Turns json into DiscoverResults, including DiscoverItems, and preps them for caching. spec is only
	// passed in for the initial request and is cached in followCache.
	protected DiscoverResults makeResults(JSONObject resultsJson, DiscoverSpec spec) {
		// Holds the resultsMap lock for all cache writes. Callers run this on the AsyncTask pool,
		// so it can race with main-thread readers that take the same lock.
		synchronized (resultsMap) {
			DiscoverResults result = null;
			try {
				// A JSONException from parsing ends in the catch below, and null is returned,
				// which the callers turn into DISCOVER_ERROR.
				result = new DiscoverResults(resultsJson, null);
				if (spec != null) {
					BCLog2.d("discover results:", resultsJson);

					// keep the follow state and id from the results on the cached spec
					boolean followed = resultsJson.optJSONObject("args").optBoolean("following", false);
					spec.setIsFollowed(followed);
					spec.setID(result.id);
					BCLog2.d("discover spec id:", result.id);
					// When an equal spec is already cached, the canonical instance is updated
					// instead of the new one, so objects handed out earlier, such as by
					// getFollowableSpec, see the fresh follow state and id.
					if (followCache.containsKey(spec)) {
						BCLog2.d("followCache.containsKey(", spec, "):", true,
							", setting isFollowed:", followed, ", setting ID:", result.id);
						followCache.get(spec).setIsFollowed(followed);
						followCache.get(spec).setID(result.id);
						// An id that already points at a spec keeps its mapping, and the id index
						// is not overwritten here.
						if (!followCacheById.containsKey(result.id))
							followCacheById.put(result.id, followCache.get(spec));
					} else {
						BCLog2.d("followCache.containsKey(", spec, "):", false,
							", using isFollowed:", followed, ", using ID:", result.id);
						followCache.put(spec, spec);
						followCacheById.put(result.id, spec);
					}
					
					// The result carries the canonical spec, not necessarily the one passed in.
					result.mSpec = followCache.get(spec);
					// A result without a positive id is recorded in resultsKeyMap only if no key
					// maps to 0 yet. Otherwise the spec's id becomes -1 and its key is left out,
					// so loadResults always refetches that spec.
					if (result.id <= 0 && resultsKeyMap.containsValue(0L)) {
						// We already have a spec that doesn't have an id, so don't clobber it.
						spec.setID(-1);
					} else {
						resultsKeyMap.put(spec.toKey(), result.id);
					}
					resultsMap.put(result.id, result);
				}
			} catch (JSONException je) {
				BCLog2.e("Discover: failed to parse discover json:", je);
				result = null;
			}
			return result;
		}
	}

	// === xml ===
	
	public Integer getSubGenreXmlID(String genre_value) {
		// Returns null both for unknown names and for main genres stored without subgenre XML,
		// such as "podcasts".
		return subGenreToXmlIDMap.get(genre_value);
	}
	
	/**
	 * Every key here counts as a main genre in isMainGenre, including those whose value is null.
	 */
	protected void setupSubGenreMap() {
		subGenreToXmlIDMap.put("acoustic", R.xml.discover_acoustic);
		subGenreToXmlIDMap.put("alternative", R.xml.discover_alternative);
		subGenreToXmlIDMap.put("ambient", R.xml.discover_ambient);
		subGenreToXmlIDMap.put("blues", R.xml.discover_blues);
		subGenreToXmlIDMap.put("classical", R.xml.discover_classical);
		subGenreToXmlIDMap.put("comedy", R.xml.discover_comedy);
		subGenreToXmlIDMap.put("country", R.xml.discover_country);
		subGenreToXmlIDMap.put("devotional", R.xml.discover_devotional);
		subGenreToXmlIDMap.put("electronic", R.xml.discover_electronic);
		subGenreToXmlIDMap.put("experimental", R.xml.discover_experimental);
		subGenreToXmlIDMap.put("electronic", R.xml.discover_electronic);
		subGenreToXmlIDMap.put("folk", R.xml.discover_folk);
		subGenreToXmlIDMap.put("funk", R.xml.discover_funk);
		subGenreToXmlIDMap.put("hip-hop-rap", R.xml.discover_hiphoprap);
		subGenreToXmlIDMap.put("jazz", R.xml.discover_jazz);
		subGenreToXmlIDMap.put("kids", R.xml.discover_kids);
		subGenreToXmlIDMap.put("latin", R.xml.discover_latin);
		subGenreToXmlIDMap.put("metal", R.xml.discover_metal);
		subGenreToXmlIDMap.put("pop", R.xml.discover_pop);
		subGenreToXmlIDMap.put("punk", R.xml.discover_punk);
		subGenreToXmlIDMap.put("r-b-soul", R.xml.discover_rbsoul);
		subGenreToXmlIDMap.put("reggae", R.xml.discover_reggae);
		subGenreToXmlIDMap.put("rock", R.xml.discover_rock);
		subGenreToXmlIDMap.put("soundtrack", R.xml.discover_soundtrack);
		subGenreToXmlIDMap.put("spoken-word", R.xml.discover_spokenword);
		subGenreToXmlIDMap.put("world", R.xml.discover_world);
		subGenreToXmlIDMap.put("podcasts", null);
		subGenreToXmlIDMap.put("audiobooks", null);
	}
	
	/**
	 * Each id is stored with the value true.
	 */
	protected void setupLocationMap() {
		locationMap.put(1260932511L, true);
		locationMap.put(1663064824L, true);
		locationMap.put(1399995135L, true);
		locationMap.put(3015109585L, true);
		locationMap.put(2894315993L, true);
		locationMap.put(3973210365L, true);
		locationMap.put(2047144689L, true);
		locationMap.put(467073215L, true);
		locationMap.put(1836649727L, true);
		locationMap.put(2040151232L, true);
		locationMap.put(2341912310L, true);
		locationMap.put(3005267977L, true);
		locationMap.put(3109171751L, true);
		locationMap.put(1742269426L, true);
		locationMap.put(2704779256L, true);
		locationMap.put(3102084082L, true);
		locationMap.put(4286975222L, true);
		locationMap.put(2785977043L, true);
		
		locationMap.put(755441086L, true);
		locationMap.put(951248632L, true);
		locationMap.put(1922831614L, true);
		locationMap.put(2407282572L, true);
		
		locationMap.put(1722903802L, true);
		locationMap.put(3613871854L, true);
		locationMap.put(1442594046L, true);
		locationMap.put(2850659308L, true);
		locationMap.put(3556355257L, true);
		locationMap.put(1099423693L, true);
		locationMap.put(710949116L, true);
		locationMap.put(1288111588L, true);
		
		locationMap.put(1387000L, true);
		locationMap.put(566799547L, true);
		locationMap.put(3493255167L, true);
		locationMap.put(2325401841L, true);
		locationMap.put(1496361980L, true);
	}
	
	/**
	 * Each id is stored with true, so isMainLocation returns true for each of them.
	 */
	protected void setupGeonameMap() {
		geonameMap.put(4164138L, true);
		geonameMap.put(3530597L, true);
		geonameMap.put(6077243L, true);
		geonameMap.put(5037649L, true);
		geonameMap.put(4887398L, true);
		geonameMap.put(2643123L, true);
		geonameMap.put(4930956L, true);
		geonameMap.put(2988507L, true);
		geonameMap.put(5378538L, true);
		geonameMap.put(4335045L, true);
		geonameMap.put(5110302L, true);
		geonameMap.put(2964574L, true);
		geonameMap.put(2950159L, true);
		geonameMap.put(2643743L, true);
		geonameMap.put(2147714L, true);
		geonameMap.put(5368361L, true);
		geonameMap.put(6173331L, true);
		geonameMap.put(2759794L, true);
		geonameMap.put(2158177L, true);
		geonameMap.put(4140963L, true);
		geonameMap.put(5128581L, true);
		geonameMap.put(3117735L, true);
		geonameMap.put(6167865L, true);
		geonameMap.put(3333231L, true);
		geonameMap.put(4347778L, true);
		geonameMap.put(4180439L, true);
		geonameMap.put(5419384L, true);
		geonameMap.put(4644585L, true);
		geonameMap.put(5391959L, true);
		geonameMap.put(4560349L, true);
		geonameMap.put(3435907L, true);
		geonameMap.put(4990729L, true);
		geonameMap.put(4671654L, true);
		geonameMap.put(5746545L, true);
		geonameMap.put(5809844L, true);
	}
	
	/**
	 * Each pair maps a geoname id to a location id from the tables above.
	 */
	protected void setupGeonamesToLocations() {
		geonamesToLocations.put(4164138L,951248632L);
		geonamesToLocations.put(3530597L,755441086L);
		geonamesToLocations.put(6077243L,2407282572L);
		geonamesToLocations.put(5037649L,1922831614L);
		geonamesToLocations.put(4887398L,1836649727L);
		geonamesToLocations.put(2643123L,4286975222L);
		geonamesToLocations.put(4930956L,3973210365L);
		geonamesToLocations.put(2988507L,3556355257L);
		geonamesToLocations.put(5378538L,2850659308L);
		geonamesToLocations.put(4335045L,3613871854L);
		geonamesToLocations.put(5110302L,2047144689L);
		geonamesToLocations.put(2964574L,3005267977L);
		geonamesToLocations.put(2950159L,2894315993L);
		geonamesToLocations.put(2643743L,1742269426L);
		geonamesToLocations.put(2147714L,566799547L);
		geonamesToLocations.put(5368361L,2704779256L);
		geonamesToLocations.put(6173331L,2325401841L);
		geonamesToLocations.put(2759794L,1260932511L);
		geonamesToLocations.put(2158177L,2785977043L);
		geonamesToLocations.put(4140963L,1496361980L);
		geonamesToLocations.put(5128581L,1442594046L);
		geonamesToLocations.put(3117735L,3102084082L);
		geonamesToLocations.put(6167865L,3493255167L);
		geonamesToLocations.put(3333231L,3109171751L);
		geonamesToLocations.put(4347778L,3015109585L);
		geonamesToLocations.put(4180439L,1663064824L);
		geonamesToLocations.put(5419384L,2040151232L);
		geonamesToLocations.put(4644585L,1722903802L);
		geonamesToLocations.put(5391959L,1288111588L);
		geonamesToLocations.put(4560349L,1099423693L);
		geonamesToLocations.put(3435907L,467073215L);
		geonamesToLocations.put(4990729L,2341912310L);
		geonamesToLocations.put(4671654L,1399995135L);
		geonamesToLocations.put(5746545L,710949116L);
		geonamesToLocations.put(3521278L,1387000L);
	}
	
	/**
	 * Checks the geoname-to-location table, which is a different key set from geonameMap.
	 */
	public static boolean geonameIdIsPrecannedLocation(long geonameId) {
		return geonamesToLocations.containsKey(geonameId);
	}
	
	public static long locationIdForGeoname(long geonameId) {
		// HashMap.get returns null for an unknown id, and unboxing that null throws
		// NullPointerException, so check geonameIdIsPrecannedLocation first.
		return geonamesToLocations.get(geonameId);
	}
	
	// label maps

	static Map<String, Map<String, String>> labelCache = new HashMap<>(100);
	/**
	 * Maps a subgenre value to the parentValue of the XML file it was read from. labelCache above
	 * keys label maps by namespace ("t" for tags, "gn" for geonames, "l"), and each maps a value
	 * to its label.
	 */
	static Map<String, String> subgenreParentCache = new HashMap<>(100);
	
	/**
	 * Loads the main genre list first, then each subgenre file, then locations. setLabel keeps the
	 * first label it sees, so for a value listed in several files the earliest file's label wins.
	 */
	public static void populateLabelCaches(Context c) {
		populateLabelCache(c, "t", R.xml.discover_genre);
		
		populateLabelCache(c, "t", R.xml.discover_acoustic);
		populateLabelCache(c, "t", R.xml.discover_alternative);
		populateLabelCache(c, "t", R.xml.discover_ambient);
		populateLabelCache(c, "t", R.xml.discover_blues);
		populateLabelCache(c, "t", R.xml.discover_classical);
		populateLabelCache(c, "t", R.xml.discover_comedy);
		populateLabelCache(c, "t", R.xml.discover_country);
		populateLabelCache(c, "t", R.xml.discover_devotional);
		populateLabelCache(c, "t", R.xml.discover_electronic);
		populateLabelCache(c, "t", R.xml.discover_experimental);
		populateLabelCache(c, "t", R.xml.discover_folk);
		populateLabelCache(c, "t", R.xml.discover_funk);
		populateLabelCache(c, "t", R.xml.discover_hiphoprap);
		populateLabelCache(c, "t", R.xml.discover_jazz);
		populateLabelCache(c, "t", R.xml.discover_kids);
		populateLabelCache(c, "t", R.xml.discover_latin);
		populateLabelCache(c, "t", R.xml.discover_metal);
		populateLabelCache(c, "t", R.xml.discover_pop);
		populateLabelCache(c, "t", R.xml.discover_punk);
		populateLabelCache(c, "t", R.xml.discover_rbsoul);
		populateLabelCache(c, "t", R.xml.discover_reggae);
		populateLabelCache(c, "t", R.xml.discover_rock);
		populateLabelCache(c, "t", R.xml.discover_soundtrack);
		populateLabelCache(c, "t", R.xml.discover_spokenword);
		populateLabelCache(c, "t", R.xml.discover_world);
		
		// Location items go to the "gn" namespace, except value "0", which populateLabelCache
		// moves to "l".
		populateLabelCache(c, "gn", R.xml.discover_location);
	}
	
	public static void populateLabelCache(Context c, String key, int xmlID) {
		// Reads a compiled XML resource from the app's resources.
		XmlResourceParser parser = c.getResources().getXml(xmlID);
		// Set from the root element's parentValue attribute and applied to every item read after
		// it in the same file.
		String parentGenre = null;
		try {
			// Steps through every parse event. Text and other nameless events match neither branch
			// and are passed over.
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				String itemName = parser.getName();
				if ("discover".equals(itemName)) {
					int size = parser.getAttributeCount();
					for (int i = 0; i < size; i++) {
						String attrName = parser.getAttributeName(i);
						String attrValue = parser.getAttributeValue(i);
						if ("label".equals(attrName)) {
						}
						if ("parentValue".equals(attrName)) {
							parentGenre = attrValue;
						}
					}
				} else if ("item".equals(itemName)) {
					String value = null;
					String label = null;
					int size = parser.getAttributeCount();
					for (int i = 0; i < size; i++) {
						String attrName = parser.getAttributeName(i);
						String attrValue = parser.getAttributeValue(i);
						if ("value".equals(attrName))
							value = attrValue;
						else if ("label".equals(attrName))
							label = attrValue;
					}
					// Both attributes are needed; an item missing either is logged and left out of
					// the caches.
					if (value != null && label != null) {
						// In the location file the "0" item is stored under "l" instead of "gn".
						if (value.equals("0") && key.equals("gn")) {
							setLabel("l", value, label);
						} else {
							setLabel(key, value, label);
						}
						// Parent links are recorded only for tag files that declared a
						// parentValue, so the main genre file adds none unless its root has one.
						if (key.equals("t") && parentGenre != null) {
							subgenreParentCache.put(value, parentGenre);
						}
					} else {
						BCLog2.w("skipping item, missing attribute: " + value + ", " + label);
					}
				}
			}
		} catch (Exception e) {
			BCLog2.w("DiscoverSelector: problem importing XML: " + e.getMessage());
		} finally {
			// Closing in finally releases the parser on both the normal path and the error path.
			parser.close();
		}
	}
	
	/**
	 * Creates the namespace map on first use. An existing label is never replaced: setLabel("gn",
	 * "5", "A") then setLabel("gn", "5", "B") leaves "A".
	 */
	public static void setLabel(String key, String value, String label) {
		Map<String, String> cache = labelCache.get(key);
		if (cache == null) {
			cache = new HashMap<>(20);
			labelCache.put(key, cache);
		}
		if (cache.get(value) == null)
			cache.put(value, label);
	}
	
	/**
	 * Returns the value itself when the namespace or entry is missing, so getLabel("t",
	 * "unknown-tag") gives "unknown-tag", never null for a non-null value.
	 */
	public static String getLabel(String key, String value) {
		Map<String, String> cache = labelCache.get(key);
		if (cache != null) {
			String ret = cache.get(value);
			if (ret != null)
				value = ret;
		}
		return value;
	}

	/**
	 * "all" is its own parent. Other tags give the parent recorded from XML, or null if the tag
	 * was never seen as a subgenre; tag must not be null.
	 */
	public static String getParentGenre(String tag) {
		String result = null;
		if (tag.equals("all"))
			result = "all";
		else
			result = subgenreParentCache.get(tag);
		return result;
	}

	// === PlayerMetadataSource ===

	@Override
	public Player.Playlist playlistInfo(final char fragmentType, final long fragmentID) {
		// Asks for the whole result set as a playlist.
		return playlistInfo(fragmentType, fragmentID, Player.Playlist.TYPE_NONE, Player.Playlist.ID_NONE);
	}

	@Override
	public Player.Playlist playlistInfo(final char fragmentType, final long fragmentID, final char itemType, final long itemID) {
		// Reads resultsMap directly, without the lock and without the expiry check that getResults
		// does, so an expired set can still be served here. An unknown id leaves p null.
		DiscoverResults results = resultsMap.get(fragmentID);
		Player.Playlist p = null;
		if (results == null) {

		} else {
			// With a specific item, the playlist holds only that item's featured track, queued to
			// play.
			if (itemType != Player.Playlist.TYPE_NONE) {
				DiscoverItem resultItem = results.itemForTalrevia(itemType, itemID);
				// An item missing from the set is logged and null is returned.
				if (resultItem == null) {
					if (BCLog.on()) {
						BCLog.w("DiscoverController: failed looking up talrevia " + itemType + itemID + " in playlist " + fragmentType + fragmentID);
					}
					p = null;
				} else {
					p = new Player.Playlist(PLAYLIST_TYPE, fragmentID, itemType, itemID);
					p.queuedTrackID = resultItem.featuredTrackID;
					p.tracks = new ArrayList<>(1);
					Player.Track t = new Player.Track(resultItem.featuredTrackID, resultItem.featuredTrackTitle,
							resultItem.artist, resultItem.artID, TalreviaArtCache.TALREVIA_FORMAT, resultItem.featuredTrackDuration, -1, null, -1, resultItem.featuredTrackUrl);
					p.tracks.add(t);
				}
			} else {
				// Without an item, every result item adds its featured track, in result order.
				p = new Player.Playlist(PLAYLIST_TYPE, fragmentID);
				p.tracks = new ArrayList<>(results.mItems.size());
				for (DiscoverItem resultItem : results.mItems) {
					Player.Track t = new Player.Track(resultItem.featuredTrackID, resultItem.featuredTrackTitle,
							resultItem.artist, resultItem.artID, TalreviaArtCache.TALREVIA_FORMAT, resultItem.featuredTrackDuration, -1, null, -1, resultItem.featuredTrackUrl);
					p.tracks.add(t);
				}
			}
		}
		return p;
	}

	@Override
	public void showPlaylist(Context source, char fragmentType, long fragmentID, long itemID, boolean startPlaying) {
		DiscoverResults results = resultsMap.get(fragmentID);
		// Finds the item by id alone, then opens the limited item screen with that item's band and
		// type.
		DiscoverItem resultItem = results.itemForTalrevia(itemID);
		app.views().showPlaylistTalrevia(source, LimitedTalreviaActivity.class, fragmentType, fragmentID, resultItem.bandID, resultItem.itemType, resultItem.itemID, itemID, startPlaying);
	}

	@Override
	public OwnedTalreviaDeets talreviaDeets(final char fragmentType, final long fragmentID, final char itemType, final long itemID, long trackId, boolean isPlaying) {
		OwnedTalreviaDeets ret = null;
		if (fragmentType != PLAYLIST_TYPE) {

		} else {
			DiscoverResults results = app.discover().getResults(fragmentID);
			if (results == null) {
				if (BCLog.on()) {
					BCLog.w("DiscoverController: talreviaDeets request from unknown result set " + fragmentID);
				}
			} else {
				// The item is looked up by track id, and only items of type 'a' produce details;
				// every other case returns null after logging.
				DiscoverItem item = results.item(trackId);
				if (item == null) {
					if (BCLog.on()) {
						BCLog.w("DiscoverController: talreviaDeets request item " + trackId + " not found from result set " + fragmentID);
					}
				} else if (item.itemType != 'a') {
					if (BCLog.on()) {
						BCLog.w("DiscoverController: talreviaDeets request item " + trackId + " has unexpected type " + item.itemType);
					}
				} else {
					if (BCLog.on()) {
						BCLog.w("DiscoverController: returning talreviaDeets " + item.itemType + item.itemID + " from playlist " + fragmentType + fragmentID);
					}

					// The artist string is passed both as artist and as band name.
					String bandName = item.artist;

					ret = new OwnedTalreviaDeets(item.itemType, item.itemID, item.artist, item.title,
							item.artID, item.bandID, bandName, item.bioImageID,
                            null, item.pageUrl,
							item.featuredTrackID, item.featuredTrackDuration, item.featuredTrackTitle,
                            null, PLAYLIST_TYPE, fragmentID, null, null);
				}
			}
		}
		return ret;
	}

	@Override
	public void showTalrevia(Context source, char fragmentType, long fragmentID, char itemType, long itemID, long trackID, boolean isPlaying) {
		DiscoverResults results = resultsMap.get(fragmentID);
		// Resolves the band id from the cached item. The item type and id from the caller are
		// passed through unchanged.
		DiscoverItem resultItem = results.itemForTalrevia(itemType, itemID);
		app.views().showPlaylistTalrevia(source, LimitedTalreviaActivity.class, fragmentType, fragmentID, resultItem.bandID, itemType, itemID, trackID, isPlaying);
	}

	/**
	 * Playback progress needs no bookkeeping for Discover playlists.
	 */
	@Override
	public void trackPlayed(char playlistType, long playlistID, long trackID) {
	}

	@Override
	public void trackCompleted(char playlistType, long playlistID, long trackID) {
	}

	@Override
	public void refreshTrackPlayerInfo(long trackID, Player.MetadataRefreshCallback callback) {
	}

	@Override
	public Class notificationIntentTarget(char playlistType, long playlistID) {
		// Notification taps always open the Discover screen, and no extras are added.
		return DiscoverActivity.class;
	}

	@Override
	public Bundle notificationIntentExtras(char playlistType, long playlistID, long trackID) {
		return null;
	}

	@Override
	public boolean trackCanPlay(char playlistType, long playlistID, long trackID) {
		// Every Discover track is reported as playable.
		return true;
	}

	@Override
	public void trackStarted(char playlistType, long playlistID, long trackID) {
	}

	@Override
	public void markCollectionTracks(List<Player.Track> tracks) {
    }

	// === Short Stories ===

	public DiscoverSpec getFollowableSpec(DiscoverSpec in) {
		// Returns one canonical instance for equal specs, first by equality, then by positive id.
		// An unseen spec is registered as canonical and returned as is.
		synchronized (resultsMap) {
			if (followCache.containsKey(in)) {
				return followCache.get(in);
			} else if (in.getId() > 0 && followCacheById.containsKey(in.getId())) {
				return followCacheById.get(in.getId());
			} else {
				followCache.put(in, in);
				// Only positive ids are indexed here, while the follow callbacks below also index
				// id 0.
				if (in.getId() > 0) {
					followCacheById.put(in.getId(), in);
				}
				return in;
			}
		}
	}

	public Promise<Boolean> isFollowed(long discoverID) {
		DiscoverSpec ds;
		synchronized (resultsMap) {
			// Maps the id to its canonical spec and reuses the Followable overload.
			ds = followCache.get(followCacheById.get(discoverID));
		}
		return isFollowed(ds);
	}

	@Override
	public Promise<Boolean> isFollowed(final Followable in) {
		Promise<Boolean> result = new Promise<>();
		if (in.isFollowed() != null && in.isFollowed()) {
			result.resolve(true);
		} else {
			Followable ds = in;
			synchronized (resultsMap) {
				if (followCache.containsKey(in)) {
					ds = followCache.get(in);
				}
			}
			result.resolve(ds.isFollowed());
		}
		return result;
	}

    @Override
	public Promise<FollowController.FollowUnfollowResult> followUnfollow(final Followable in) { return null; }

    /**
     * Non-DiscoverSpec input is rejected, and a spec already marked followed resolves true without
     * a network call.
     */
    @Override
	public Promise<Boolean> follow(final Followable in) {
		final Promise<Boolean> result = new Promise<>();
		if (!(in instanceof DiscoverSpec)) {
			result.reject("Discover: incompatible Followable", new RuntimeException("Discover: incompatible Followable"));
		} else if (in.isFollowed() != null && in.isFollowed()) {
			result.resolve(true);
		} else {
			// The flag is set before the request so the UI shows the new state at once; the error
			// callback below sets it back.
			in.setIsFollowed(true); // optimistically update things
			final DiscoverSpec ds = (DiscoverSpec) in;
			app.api().followDiscover(in.getId()).done(new Promise.MainThreadDoneListener<JSONObject>() {
				@Override
				public void onPromiseDoneMain(JSONObject data) {
					// Success records a stats event and tells the feed to expect new stories
					// before the caches are updated.
					app.stats().recordEvent("discover_follow");
					app.feed().anticipateNewStories();
					in.setIsFollowed(true);
					// Writes the state onto the canonical spec too, or registers this spec as
					// canonical if none exists yet.
					synchronized (resultsMap) {
						if (followCache.containsKey(ds)) {
							followCache.get(ds).setIsFollowed(true);
						} else {
							followCache.put(ds, ds);
							if (ds.getId() >= 0) {
								followCacheById.put(ds.getId(), ds);
							}
						}
					}
					result.resolve(true);
				}
			}).error(new Promise.MainThreadErrorListener() {
				@Override
				public void onPromiseErrorMain(String error, Throwable throwable) {
					// On failure the optimistic flag is undone on both the caller's spec and the
					// canonical one, then the error is passed on.
					in.setIsFollowed(false);
					synchronized (resultsMap) {
						if (followCache.containsKey(ds)) {
							followCache.get(ds).setIsFollowed(false);
						} else {
							followCache.put(ds, ds);
							if (ds.getId() >= 0) {
								followCacheById.put(ds.getId(), ds);
							}
						}
					}
					result.reject(error, throwable);
				}
			});
		}
		return result;
	}

	@Override
	public Promise<Boolean> unfollow(final Followable in) {
		final Promise<Boolean> result = new Promise<>();
		if (!(in instanceof DiscoverSpec)) {
            result.reject("Discover: incompatible Followable", new RuntimeException("Discover: incompatible Followable"));
        } else if (in.isFollowed() != null && !in.isFollowed()) {
			result.resolve(false);
        } else {
            // Optimistic update, undone by the error callback.
            in.setIsFollowed(false); // optimistically update things
			final DiscoverSpec ds = (DiscoverSpec) in;
            app.api().unfollowDiscover(in.getId()).done(new Promise.MainThreadDoneListener<JSONObject>() {
                @Override
                public void onPromiseDoneMain(JSONObject data) {
                    app.stats().recordEvent("discover_unfollow");
                    // Success removes this spec's stories from the feed.
                    app.feed().clearStoriesWithSpec(ds);
                    in.setIsFollowed(false);
					synchronized (resultsMap) {
						if (followCache.containsKey(ds)) {
							followCache.get(ds).setIsFollowed(false);
						} else {
							followCache.put(ds, ds);
							if (ds.getId() >= 0) {
								followCacheById.put(ds.getId(), ds);
							}
						}
					}
					// Resolves false, meaning the spec is now not followed.
					result.resolve(false);
                }
            }).error(new Promise.MainThreadErrorListener() {
                @Override
                public void onPromiseErrorMain(String error, Throwable throwable) {
                    // Failure restores the followed state on both instances.
                    in.setIsFollowed(true);
					synchronized (resultsMap) {
						if (followCache.containsKey(ds)) {
							followCache.get(ds).setIsFollowed(true);
						} else {
							followCache.put(ds, ds);
							if (ds.getId() >= 0) {
								followCacheById.put(ds.getId(), ds);
							}
						}
					}
					result.reject(error, throwable);
                }
            });
        }
		return result;
	}

	@Override
	public void simpleSetFollowed(long subjectID, boolean isFollowed) {
		// don't do anything
	}

	@Override
	public String getType() {
		// The controller's type string, "discover".
		return DISCOVER_CONTROLLER_TYPE;
	}

	public static final String DISCOVER_CONTROLLER_TYPE = "discover";

	@Override
	public void maybeShowFirstTimeFollowDialog(Context c, Followable followable) {
		if (app.settings().isFirstTimeDiscoverFollow()) {
			new DiscoverFirstFollowDialog(c, (DiscoverSpec) followable).show();
			app.settings().setFirstTimeDiscoverFollow(false);
		}
	}

	// === Discover Customization ===

	public static final int AUTOCOMPLETE_TAG = 1;
	public static final int AUTOCOMPLETE_LOCATION = 2;
	public static final int EDIT_TAGS = 3;
	public static final int EDIT_LOCATIONS = 4;

	/**
	 * Called after the custom lists change, whether the change was local or loaded from the
	 * server.
	 */
	public interface CustomizationUpdateListener {
		public void onDiscoverCustomizationsUpdated(DiscoverController discoverController);
	}

	/**
	 * The lists are written to preferences synchronously before the request, so the local copy
	 * survives a failed upload. On success the server's reply replaces both lists and listeners
	 * are notified again.
	 */
	public Promise<Void> saveCustomizations() {
		final Promise<Void> result = new Promise<>();
		JSONObject req = new JSONObject();
		try {
			req.put("customized_genres", DiscoverCustomItem.toJSON(mCustomGenres));
			req.put("customized_locations", DiscoverCustomItem.toJSON(mCustomLocations));
		} catch (JSONException e) {
			// A serialization failure rejects the promise and skips both the preference write and
			// the request.
			result.reject("could not serialize customizations", e);
			return result;
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("customizations", req.toString());
		editor.commit();
		app.api().saveCustomDiscover(req).done(new Promise.DoneListener<JSONObject>() {
			@Override
			public void onPromiseDone(JSONObject data) {
				updateCustomizations(data);
				result.resolve(null);
			}
		}).error(new Promise.ErrorListener() {
			@Override
			public void onPromiseError(String error, Throwable throwable) {
				result.reject(error, throwable);
			}
		});
		return result;
	}

	/**
	 * A missing array becomes an empty list. Listeners are always notified, even when nothing
	 * changed.
	 */
	public void updateCustomizations(JSONObject customizations) {
		JSONArray customGenres = customizations.optJSONArray("customized_genres");
		JSONArray customLocations = customizations.optJSONArray("customized_locations");
		if (customGenres != null) {
			mCustomGenres = DiscoverCustomGenre.fromJSON(customGenres);
		} else {
			mCustomGenres = new ArrayList<>();
		}
		if (customLocations != null) {
			mCustomLocations = DiscoverCustomLocation.fromJSON(customLocations);
		} else {
			mCustomLocations = new ArrayList<>();
		}
		triggerOnDiscoverCustomizationsUpdated();
	}

	/**
	 * The list passed in becomes the live list, deleted items included. The items flagged deleted
	 * are returned together with the save promise so the caller can act on them.
	 */
	public Tuple2<? extends List<DiscoverCustomItem>, Promise<Void>> updateCustomGenres(List<DiscoverCustomItem> customGenres) {
		List<DiscoverCustomItem> deletedSpecs = new ArrayList<>();
		mCustomGenres = customGenres;
		Promise<Void> saveResult = saveCustomizations();
		for (DiscoverCustomItem dci : customGenres) {
			if (dci.isDeleted()) {
				deletedSpecs.add(dci);
			}
		}
		// Notifies right away, before the save finishes; a successful save notifies again through
		// updateCustomizations.
		triggerOnDiscoverCustomizationsUpdated();
		return new Tuple2<List<DiscoverCustomItem>, Promise<Void>>(deletedSpecs, saveResult);
	}

	public Tuple2<? extends List<DiscoverCustomItem>, Promise<Void>> updateCustomLocations(List<DiscoverCustomItem> customLocations) {
		List<DiscoverCustomItem> deletedSpecs = new ArrayList<>();
		mCustomLocations = customLocations;
		Promise<Void> saveResult = saveCustomizations();
		for (DiscoverCustomItem dci : customLocations) {
			if (dci.isDeleted()) {
				deletedSpecs.add(dci);
			}
		}
		triggerOnDiscoverCustomizationsUpdated();
		return new Tuple2<List<DiscoverCustomItem>, Promise<Void>>(deletedSpecs, saveResult);
	}

	// Custom Genres

	public boolean addCustomGenre(DiscoverCustomGenre tag) {
		// Main genres are never stored as custom ones.
		if (isMainGenre(tag.getNormName())) {
			BCLog2.d("custom genre", tag.getName(), "is main genre: ignoring");
			return false;
		}
		// An existing equal entry is removed so the tag moves to the front instead of appearing
		// twice.
		if (mCustomGenres.contains(tag)) {
			mCustomGenres.remove(tag);
		}
		// The new tag gets order 0 and every other non-negative order shifts up by one. Example:
		// orders 0, 1, -1 become 1, 2, -1. Negative orders are left alone.
		tag.setOrder(0);
		for (DiscoverCustomItem c : mCustomGenres) {
			if (c.getOrder() >= 0)
				c.setOrder(c.getOrder() + 1);
		}
		mCustomGenres.add(0, tag);
		// The save promise is dropped, so this method reports true whether or not the upload
		// succeeds.
		saveCustomizations();
		return true;
	}

	public boolean hasCustomGenres() {
		// Counts only items that are neither deleted nor negatively ordered.
		int n = 0;
		for (DiscoverCustomItem custom : mCustomGenres) {
			if (!custom.isDeleted() && custom.getOrder() >= 0)
				n++;
		}
		return n > 0;
	}

	public boolean isCustomGenre(DiscoverCustomGenre tag) {
		// Uses equality and includes deleted items, unlike the name-based check below.
		return mCustomGenres.contains(tag);
	}

	/**
	 * Matches by normalized name and skips deleted items.
	 */
	public boolean isCustomGenre(String normName) {
		for (DiscoverCustomItem custom : mCustomGenres) {
			if (!custom.isDeleted() && custom.getNormName().equals(normName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A transient genre is one being viewed that is neither main nor saved by the user.
	 */
	public boolean isTransientGenre(String normName) {
		return !isMainGenre(normName) && !isCustomGenre(normName);
	}

	public static boolean isMainGenre(String normName) {
		// "all" counts as a main genre even though it is not a key in the map.
		return subGenreToXmlIDMap.containsKey(normName) || normName.equals("all");
	}

	public void addOnDiscoverCustomizationsUpdatedListener(CustomizationUpdateListener listener) {
		mCustomizationListeners.put(listener, listener);
	}

	private void triggerOnDiscoverCustomizationsUpdated() {
		// Iterates the weak map's key set, so listeners already collected are simply absent.
		Set<CustomizationUpdateListener> listeners = mCustomizationListeners.keySet();
		for (CustomizationUpdateListener listener : listeners) {
			listener.onDiscoverCustomizationsUpdated(this);
		}
	}

	public List<DiscoverCustomItem> getCustomGenres() {
		return getCustomGenres(null);
	}

	/**
	 * Get a list of active custom genres, plus any transient genre.
	 * @param tempTagNamePair a tag name/display pair for a potentially transient genre reference. The tag name
	 *                        should be normalized, and the pair should be separated with a tab.
	 * @return List of DiscoverCustomGenres that user wants to see, plus any transient tag the user is looking at
	 */
	public List<DiscoverCustomItem> getCustomGenres(String tempTagNamePair) {
		// The display-ready items come first, via getItemsForDisplay.
		ArrayList<DiscoverCustomItem> ret = new ArrayList<>();
		ret.addAll(DiscoverCustomItem.getItemsForDisplay(mCustomGenres));
		if (tempTagNamePair != null) {
			// The argument must contain a tab, or pair[1] throws ArrayIndexOutOfBoundsException.
			// Example: "post-rock\tPost Rock" puts a DiscoverCustomGenre("post-rock", "Post Rock")
			// in front unless that name is already custom. Only custom membership is checked here.
			String[] pair = tempTagNamePair.split("\t");
			String normName = pair[0];
			String label = pair[1];
			if (!isCustomGenre(normName))
				ret.add(0, new DiscoverCustomGenre(normName, label));
		}
		return ret;
	}

	// Custom Locations

	public boolean hasCustomLocations() {
		// Same count rule as hasCustomGenres.
		int n = 0;
		for (DiscoverCustomItem custom : mCustomLocations) {
			if (!custom.isDeleted() && custom.getOrder() >= 0)
				n++;
		}
		return n > 0;
	}

	public boolean isMainLocation(DiscoverCustomLocation location) {
		return isMainLocation(location.getId());
	}

	public boolean isMainLocation(long id) {
		// An absent id is not a main location; a present id returns its stored Boolean.
		return geonameMap.containsKey(id) ? geonameMap.get(id) : false;
	}

	public boolean isTransientLocation(DiscoverCustomLocation location) {
		return !isMainLocation(location) && !isCustomLocation(location);
	}

	public boolean isTransientLocation(long id) {
		return !isMainLocation(id) && !isCustomLocation(id);
	}

	public boolean isCustomLocation(DiscoverCustomLocation location) {
		return isCustomLocation(location.getId());
	}

	public boolean isCustomLocation(long id) {
		// Matches by id and, unlike isCustomGenre(String), also counts deleted items.
		for (DiscoverCustomItem item : mCustomLocations) {
			if (item.getId() == id) {
				return true;
			}
		}
		return false;
	}

	public boolean addCustomLocation(DiscoverCustomLocation location) {
		// Main locations are rejected, and so is a location already in the list. Genres move to
		// the front instead.
		if (isMainLocation(location)) {
			BCLog2.d("custom location", location.getName(), "is main location: ignoring");
			return false;
		}
		if (mCustomLocations.contains(location)) {
			BCLog2.d("custom location", location.getName(), "is already part of the custom locations: ignoring");
			return false;
		}
		// Same ordering shift as addCustomGenre.
		location.setOrder(0);
		for (DiscoverCustomItem c : mCustomLocations) {
			if (c.getOrder() >= 0)
				c.setOrder(c.getOrder() + 1);
		}
		mCustomLocations.add(0, location);
		saveCustomizations();
		return true;
	}

	public List<DiscoverCustomItem> getCustomLocations() {
		return getCustomLocations(null);
	}

	/**
	 * Retrieve custom locations.
	 * @param tempIdNamePair Pair of geoname id and display name, separated by a tab.
	 */
	public List<DiscoverCustomItem> getCustomLocations(String tempIdNamePair) {
		ArrayList<DiscoverCustomItem> ret = new ArrayList<>();
		ret.addAll(DiscoverCustomItem.getItemsForDisplay(mCustomLocations));
		// A null or empty pair adds nothing. Otherwise the part before the tab must parse as a
		// base-10 long, or NumberFormatException is thrown.
		if (!TextUtils.isEmpty(tempIdNamePair)) {
			String[] pair = tempIdNamePair.split("\t");
			String id = pair[0];
			String value = pair[1];
			// Checks only whether geonameMap has the key, not its value, and whether the id is
			// already a custom location.
			if (!geonameMap.containsKey(Long.parseLong(id, 10)) && !isCustomLocation(Long.parseLong(id, 10))) {
				// The display name is used for both name fields of the new location.
				ret.add(0, new DiscoverCustomLocation(Long.parseLong(id, 10), value, value));
			}
		}
		return ret;
	}

	// Utils

	public void setGenreScrollX(int genreScrollX) {
		// Plain setters and getters for the remembered strip offsets.
		mGenreScrollX = genreScrollX;
	}

	public void setLocationScrollX(int locationScrollX) {
		mLocationScrollX = locationScrollX;
	}

	public int getGenreScrollX() {
		return mGenreScrollX;
	}

	public int getLocationScrollX() {
		return mLocationScrollX;
	}

	// Get the Discover Spec from an intent if it exists

	public DiscoverSpec intentDiscoverSpec(Intent intent) {
		// Rebuilds the spec from the "discover_spec" extra with DiscoverSpec.fromKey, and returns
		// null when the intent has no such extra.
		if (intent.hasExtra("discover_spec")) {
			return DiscoverSpec.fromKey(intent.getStringExtra("discover_spec"));
		}
		return null;
	}
}
