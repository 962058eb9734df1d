/*
 * Provides remote site search and the types used to rank local collection matches. siteSearch
 * sends the query to the search API's autocomplete call. It resolves its own promise with the
 * parsed "results" array wrapped in a SearchResultsResponse together with the query, or passes the
 * failure on. SiteSearchFuzzer scores an AbstractSiteSearchResult against a query on its artist
 * and title; lower scores rank higher. SearchResult wraps a CollectionEntry as a search result,
 * orders results by score with tie-breakers, and builds the intent that opens the entry.
 */
package com.mivevex.android.sitesearch;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.mivevex.android.TellaTo;
import com.mivevex.android.collection.model.CollectionEntry;
import com.mivevex.android.sitesearch.model.AbstractSiteSearchResult;
import com.mivevex.android.sitesearch.model.SearchResultType;
import com.mivevex.android.sitesearch.model.SiteSearchResult;
import com.mivevex.android.util.Promise;
import app.stats.ReferrerSources;
import com.mivevex.shared.search.Fuzzer;
import com.mivevex.shared.search.FuzzyMatch;
import com.mivevex.shared.search.Match;
import com.mivevex.shared.util.BCLog;
import com.mivevex.tellato.model.ModelController;

import api.Apis;
import api.Controllers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchController {

	private static final BCLog log = BCLog.DATA_LOG;

	private TellaTo app;

	public SearchController() {
		app = TellaTo.getInstance();
	}

	public Promise<SearchResultsResponse> siteSearch(final String query) {
		// A separate promise is returned so callers receive a SearchResultsResponse rather than
		// raw JSON. The query travels with the results, so the done listener can record which
		// query they answer.
		final Promise<SearchResultsResponse> result = new Promise<>();
		Apis.getSearchApi()
				.autocompleteSearch(query)
				.addSuccessListener(new Promise.SuccessListener<JSONObject>() {
					@Override
					public void onSuccess(JSONObject data) {
						// optJSONArray gives null rather than throwing when "results" is absent or
						// not an array.
						JSONArray results = data.optJSONArray("results");
						SiteSearchResult[] resultsParsed = SiteSearchResult.parseJSON(results);
						result.resolve(new SearchResultsResponse(query, resultsParsed));
					}
				})
				.addFailureListener(new Promise.FailureListener() {
					@Override
					public void onFailure(String message, Throwable err) {
						result.fail(message, err);
					}
				});
		return result;
	}

	/**
	 * The array is stored as given, not copied, and getNumResults assumes it is non-null.
	 */
	public static class SearchResultsResponse {
		private final String mQuery;
		private final AbstractSiteSearchResult[] mResults;

		public SearchResultsResponse(String query, AbstractSiteSearchResult[] resultsParsed) {
			mQuery = query;
			mResults = resultsParsed;
		}

		public String getQuery() {
			return mQuery;
		}

		public AbstractSiteSearchResult[] getResults() {
			return mResults;
		}

		public int getNumResults() {
			return mResults.length;
		}
	}

	/**
	 * Lower scores are better, since SearchResult.compareTo puts smaller scores first, so the
	 * negative bonuses push a result up.
	 */
	static class SiteSearchFuzzer implements Fuzzer<AbstractSiteSearchResult, String> {

		/**
		 * Passed to FuzzyMatch.scoreText as its cutoff; a null score there means no match for that
		 * field.
		 */
		int CUTOFF = 5000;
		int ARTIST_BONUS = -80;
		int ALBUM_BONUS = -100;


		@Override
		public String canonicalForDetails(String s) {
			// Locale.US keeps case folding the same on every device locale.
			return (s == null) ? null : s.toLowerCase(Locale.US);
		}

		@Override
		public String canonicalForSearch(String s) {
			// Also strips all whitespace, so "The  Band" becomes "theband".
			return (s == null) ? null :
					canonicalForDetails(s).replaceAll("\\s", "");
		}

		@Override
		public List<Match<AbstractSiteSearchResult, String>> makeScores(String query,
																		AbstractSiteSearchResult item) {
			final List<Match<AbstractSiteSearchResult, String>> res = new ArrayList<Match<AbstractSiteSearchResult, String>>(2);
			// The canonical forms are computed once and cached on the item. Only the band name is
			// checked, because both fields are set together.
			if (item.getSearchableBandName() == null) {
				item.setSearchableBandName(canonicalForSearch(item.getBandName()));
				item.setSearchableName(canonicalForSearch(item.getName()));
			}
			Integer sc = FuzzyMatch.scoreText(query, item.getSearchableBandName(), CUTOFF);
			if (sc != null) {
				// An artist match on an album scores sc - 180, on a track sc - 80; a title match
				// on an album scores sc - 100, on a track it stays sc.
				int bonus = ARTIST_BONUS + ((item.getType() == SearchResultType.ALBUM) ? ALBUM_BONUS : 0);
				res.add(new Match<AbstractSiteSearchResult, String>(sc + bonus, item, "artist"));
			}
			sc = FuzzyMatch.scoreText(query, item.getSearchableName(), CUTOFF);
			if (sc != null) {
				if (item.getType() == SearchResultType.ALBUM) {
					sc += ALBUM_BONUS;
				}
				// The field label decides getMatchPart: "artist" maps to "a", anything else to
				// "t".
				res.add(new Match<AbstractSiteSearchResult, String>(sc, item, "title"));
			}
			return res;
		}

		@Override
		public List<Integer> makeDetails(String query, AbstractSiteSearchResult item,
										 String whichField) {
			// No character highlighting is computed: one zero per query character, so "abc" gives
			// [0, 0, 0].
			ArrayList<Integer> emptyResult = new ArrayList<Integer>(query.length());
			for (int i = 0; i < query.length(); i++) {
				emptyResult.add(0);
			}
			return emptyResult;
		}
	}

	public static class SearchResult extends AbstractSiteSearchResult implements Comparable<AbstractSiteSearchResult> {

		public CollectionEntry item;
		/**
		 * A different CollectionEntry type, looked up only for tracks ('t') with a positive
		 * albumID, so getAlbumName can return the album title.
		 */
		private final com.mivevex.tellato.collection.data.CollectionEntry albumCollectionEntry;
		public int score;
		public Object field;
		public List<Integer> details;

		public SearchResult(TellaTo app, CollectionEntry item, int score,
							Object field, List<Integer> details) {
			this.item = item;
			this.score = score;
			this.field = field;
			this.details = details;
			if ((item.talreviaType == 't') && (item.albumID > 0)) {
				albumCollectionEntry = ModelController.getInstance().getCollectionEntryFor("a", item.albumID);
			} else {
				albumCollectionEntry = null;
			}
		}


		@Override
		public String getMatchPart() {
			// A field equal to "artist" reports "a"; every other field reports "t".
			return field.equals("artist") ? "a" : "t";
		}

		@Override
		public int compareTo(@NonNull AbstractSiteSearchResult r) {
			// a result with a smaller score goes before a result with a larger score.
			int res;

			// Order: score ascending, then artist, then name, then newest purchase, then highest
			// talreviaID.
			if (getScore() < r.getScore())
				res = -1;
			else if (getScore() > r.getScore())
				res = 1;
			else {
				// same score? compare alphabetically by artist name, then item name,
				// then fall back to: newest purchase first, then highest id
				res = getArtist().compareTo(r.getArtist());
				// Example: equal scores and artist, names "Alpha" vs "Beta" give a negative
				// result, so Alpha sorts first.
				if (res == 0) {
					res = getName().compareTo(r.getName());
					if (res == 0) {
						// Purchase date and id tie-breakers apply only when both sides are
						// SearchResult; any other result type ties at 0.
						if (r instanceof SearchResult) {
							SearchResult rSearchResult = (SearchResult) r;
							// Purchase dates 200 vs 100 return -1, so the newer purchase sorts
							// first; equal dates fall back to the larger talreviaID first.
							if (item.purchaseDate > rSearchResult.item.purchaseDate)
								return -1;
							else if (item.purchaseDate < rSearchResult.item.purchaseDate)
								return 1;
							else if (item.talreviaID > rSearchResult.item.talreviaID)
								return -1;
							else if (item.talreviaID < rSearchResult.item.talreviaID)
								return 1;
							else
								return 0;
						} else {
							res = 0;
						}
					}
				}
			}
			return res;
		}

		@Override
		public String toString() {
			return "SearchResult: " + Character.toString(item.talreviaType) + item.talreviaID +
					" field: " + field + " score: " + score;
		}

		@Override
		public int getScore() {
			return score;
		}

		@Override
		public SearchResultType getType() {
			// Any talreviaType other than 'a' is reported as TRACK.
			return item.talreviaType == 'a' ? SearchResultType.ALBUM : SearchResultType.TRACK;
		}

		@Override
		public long getId() {
			return item.talreviaID;
		}

		@Override
		public Long getArtId() {
			return item.artID;
		}

		@Override
		public Long getImageId() {
			// Image and art ids both come from artID.
			return item.artID;
		}

		@Override
		public String getName() {
			return item.title;
		}

		@Override
		public long getBandId() {
			// A null bandID is reported as -1.
			return item.bandID == null ? -1 : item.bandID;
		}

		@Override
		public String getBandName() {
			return item.artist;
		}

		@Override
		public String getArtist() {
			return item.artist;
		}

		@Override
		public String getAlbumName() {
			return albumCollectionEntry != null ? albumCollectionEntry.getTitle() : null;
		}

		@Override
		public Long getAlbumId() {
			return item.albumID;
		}

		@Override
		public String getUsername() {
			return null;
		}

		@Override
		public String getURL() {
			return null;
		}

		@Override
		public String getLocation() {
			return null;
		}

		@Override
		public boolean isImageArt() {
			return true;
		}

		/**
		 * Get an intent to open the view/details for this search result
		 */
		public Intent getIntent(TellaTo app, Context context) {
			// Purchased entries (purchaseDate > 0) open the full view: a track 7 on album 3 yields
			// ('a', 3, 7), and a track with albumID 0 yields ('t', 7, 7). Unpurchased entries open
			// the limited view for the band, with the search referrer; the album is used whenever
			// albumID > -1.
			return (item.purchaseDate > 0) ?
					Controllers.getViewUtils().buildTalreviaIntent(context, item.albumID > 0 || item.talreviaType == 'a' ?
									'a' : 't',
							(item.talreviaType == 'a' || item.albumID <= 0) ? item.talreviaID : item.albumID,
							(item.talreviaType == 't') ? Long.valueOf(item.talreviaID) : null)
					:
					Controllers.getViewUtils()
							.buildLimitedTalreviaIntent(context, item.bandID,
									item.albumID > -1 ? 'a' : item.talreviaType,
									item.albumID > - 1 ? item.albumID : item.talreviaID,
									ReferrerSources.getSearchSource());
		}

		@Override
		public String getTapEventName() {
			// Every collection result reports the same tap event name.
			return "search_result_tap_album_collection";
		}

		@Override
		public boolean isFollowing() {
			return false;
		}

		@Override
		public boolean isLabel() {
			return false;
		}

		@Override
		public void setSearchableBandName(String searchableBandName) {
			// The canonical strings are stored on the wrapped entry, so they last as long as the
			// entry, not this wrapper.
			item.searchableArtist = searchableBandName;
		}

		@Override
		public void setSearchableName(String searchableName) {
			item.searchableTitle = searchableName;
		}

		@Override
		public String getSearchableBandName() {
			return item.searchableArtist;
		}

		@Override
		public String getSearchableName() {
			return item.searchableTitle;
		}

		@Override
		public JSONObject toJSON() throws JSONException {
			// Only type and id are written; score, field and details are not serialized.
			final JSONObject result = new JSONObject();
			// Serialized as type "a" or "t" plus the talrevia id.
			result.put("type", getType() == SearchResultType.ALBUM ? "a" : "t");
			result.put("id", getId());
			return result;
		}

	}
}
