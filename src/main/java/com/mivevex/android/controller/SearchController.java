/*
 * Searches two sources. The server's autocomplete and discover calls answer through Promises, and
 * the user's local collection, wishlist and bands are scored by fuzzy matching on a background
 * AsyncTask. searchCollection drives FuzzyMatch with CollectionFuzzer and wraps each match as a
 * SearchResult or BandSearchResult. It then drops results worse than a cutoff derived from the
 * first score, keeps one result per item and sorts ascending by score, so lower scores rank first.
 * searchCollectionAsync runs that search on an AsyncTask and reports through SearchReadyCallback,
 * and optionally through a Promise. SearchContext holds the searchable list, the current query and
 * its results: it widens the list once the full collection loads, cancels a running task when a
 * new query arrives, drops results for stale queries and notifies observers with SearchEvent.
 */
package com.mivevex.android.controller;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.limitedtralbum.LimitedTalreviaActivity;
import com.mivevex.android.model.ISearchableCollectionItem;
import com.mivevex.android.model.band.BandBasic;
import com.mivevex.android.model.discover.DiscoverItem;
import com.mivevex.android.model.discover.DiscoverResults;
import com.mivevex.android.model.discover.Genre;
import com.mivevex.android.model.search.AbstractSiteSearchResult;
import com.mivevex.android.model.search.SearchResultType;
import com.mivevex.android.model.search.SiteSearchResult;
import com.mivevex.android.util.BCLog;
import com.mivevex.android.util.FuzzyMatch;
import com.mivevex.android.util.Promise;
import com.mivevex.android.view.TalreviaActivity;
import com.mivevex.common.eventing.WeakObservable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchController {

  /**
   * Application used to reach the API, discover, collection, wishlist, bands and view builders; it
   * is also handed to each SearchResult so the result can look up its album entry.
   */
  PlayerApplication app;
  // Whether or not to search in track titles when searching the
  // user collection.
  private static final boolean SEARCH_TRACK_TITLES = true;

  public SearchController(PlayerApplication application) {
    this.app = application;
  }

  /**
   * Sends query to the server autocomplete call and resolves the returned Promise with the parsed
   * results, tagged with the same query so callers can match an answer to what they asked. A
   * server error rejects it with the same message and cause.
   */
  public Promise<SearchResultsResponse> siteSearch(
      final String query,
      AbstractSiteSearchResult[] collectionSearchResults) {
    final Promise<SearchResultsResponse> result = new Promise<>();
    // send the search query to the server
    app.api()
        .autocompleteSearch(query)
        .done(new Promise.DoneListener<JSONObject>() {
          public void onPromiseDone(JSONObject data) {
            // optJSONArray returns null when "results" is absent or is not an array, and that
            // value goes straight to SiteSearchResult.parseJSON.
            JSONArray results = data.optJSONArray("results");
            SiteSearchResult[] resultsParsed = SiteSearchResult.parseJSON(results);
            result.resolve(new SearchResultsResponse(query, resultsParsed));
          }
        })
        .error(new Promise.ErrorListener() {
          public void onPromiseError(String message, Throwable err) {
            result.reject(message, err);
          }
        });
    return result;
  }

  /**
   * Asks discover for items under the genre's normalizedName and resolves with them as results for
   * queryText, which is the caller's text rather than the genre name. The no-argument Handler
   * binds to the Looper of the calling thread, so this must be called on a thread that has one,
   * and the reply is handled on that thread.
   */
  public Promise<SearchResultsResponse> genreSearch(Genre genre, final String queryText) {
    final Promise<SearchResultsResponse> result = new Promise<>();
    app.discover().loadResultsForTag(genre.normalizedName, new Handler() {
      @Override
      public void handleMessage(Message msg) {
        Object obj = msg.obj;
        // Any message whose obj is not a DiscoverResults, a null obj included, counts as a failure
        // and rejects with no cause.
        if (obj instanceof DiscoverResults) {
          DiscoverResults discoverResults = (DiscoverResults) obj;
          List<DiscoverItem> items = discoverResults.mItems;
          // toArray fills the presized array, so the result is a DiscoverItem[] rather than an
          // Object[].
          DiscoverItem[] itemArray = new DiscoverItem[items.size()];
          itemArray = items.toArray(itemArray);
          result.resolve(new SearchResultsResponse(queryText, itemArray));
        } else {
          result.reject("Could not get discover results", null);
        }
      }
    });
    return result;
  }

  /**
   * Seeds a SearchContext with the entries from getCollection(0, DATE_ADDED) so searches can start
   * at once; the context's constructor then loads the full collection plus wishlist and bands and
   * replaces this list.
   */
  public SearchContext newSearch() {
    ArrayList<ISearchableCollectionItem> searchables = new ArrayList<>();
    List<CollectionController.CollectionEntry> collection = app.collection().getCollection(0, CollectionController.CollectionSort.DATE_ADDED);
    searchables.addAll(collection);
    return new SearchContext(searchables, app.collection(), app.wishlist(), app.bands());
  }

  /**
   * Synchronous fuzzy search of collection for query_string, returning results that pass the score
   * cutoff, one per item, sorted ascending by score. It runs on the background task, and scoring
   * writes canonical names into the items as a side effect.
   */
  public List<AbstractSiteSearchResult> searchCollection(List<ISearchableCollectionItem> collection, String query_string) {
    CollectionFuzzer fuzzer = new CollectionFuzzer();
    if (collection.size() > 0) {
      // Album entries need their tracks attached before scoring, because CollectionFuzzer also
      // scores each album's track artists and titles.
      app.collection().fillOutTracks(collection); // make sure track names are included in collection
    }
    // Each match carries the matched item, its score, the matched field name in extra and the list
    // built by make_details.
    List<FuzzyMatch.Match> matches = FuzzyMatch.match(query_string, collection, 20, fuzzer);
    List<AbstractSiteSearchResult> results = new ArrayList<>(matches.size());
    // Track matches carry the track's own CollectionEntry, so they become SearchResults for that
    // track; items that are neither entries nor bands are dropped.
    for (FuzzyMatch.Match m : matches) {
      if (m.item instanceof CollectionController.CollectionEntry) {
        results.add(new SearchResult(app, (CollectionController.CollectionEntry) m.item, m.score, m.extra, m.details));
      }
      if (m.item instanceof BandBasic) {
        results.add(new BandSearchResult(m.score, (BandBasic) m.item, m.details));
      }
    }
    if (!results.isEmpty()) {
      // The first result's score is taken as the best. Worked example: best 1000 gives round(1000
      // + 200) = 1200; best -100 gives round(-100 + 20) = -80, since abs keeps the margin on the
      // worse side for negative scores; best 4500 gives 5400, which is capped to CUTOFF 5000.
      int best_score = results.get(0).getScore();
      // the cutoff value should be 20% worse than the best score, but no more than CUTOFF
      int cutoff_score = Math.min(Math.round(best_score + Math.abs(best_score) * 0.2f), fuzzer.CUTOFF);
      List<AbstractSiteSearchResult> tempResults = new ArrayList<>(results.size());
      for (AbstractSiteSearchResult r : results) {
        // A score equal to the cutoff is kept.
        if (r.getScore() <= cutoff_score) {
          tempResults.add(r);
        }
      }
      // Deduplicates by item. Collection results key on type character plus ID, so album 'a' 12
      // and track 't' 12 stay apart, and bands key on "b" plus ID. A later result replaces the
      // stored one if its score is lower or if it matched the artist field, so an artist match can
      // win over a better title score.
      Map<String, AbstractSiteSearchResult> hash = new HashMap<>(results.size());
      for (AbstractSiteSearchResult r : tempResults) {
        String key;
        if (r instanceof SearchResult) {
          SearchResult collectionResult = (SearchResult) r;
          key = Character.toString(collectionResult.item.talreviaType) + collectionResult.item.talreviaID;
        } else {
          key = "b" + r.getId();
        }
        AbstractSiteSearchResult existing = hash.get(key);
        if (existing == null || r.getScore() < existing.getScore() || r.getMatchPart().equals("a")) {
          hash.put(key, r); // keep the minimum score value
        }
      }
      // HashMap order is unspecified, so the deduplicated list is sorted again through the
      // results' compareTo.
      results = new ArrayList<>(hash.values());
      Collections.sort(results);
    }
    return results;
  }

  /**
   * Starts searchCollection on an AsyncTask and returns the task so the caller can cancel it. With
   * a Promise, the task settles it from the background thread before the callback runs; with null,
   * only callback hears the outcome.
   */
  public AsyncTask searchCollectionAsync(List<ISearchableCollectionItem> collection,
                                         String query,
                                         SearchReadyCallback callback,
                                         Promise<SearchResultsResponse> promiseToResolve) {
    SearchCollectionTask task;
    if (promiseToResolve != null) {
      task = new SearchCollectionPromiseTask(collection, query, callback, promiseToResolve);
    } else {
      task = new SearchCollectionTask(collection, query, callback);
    }
    // Android expects execute() on the main thread, and a task instance can be executed only once.
    task.execute();
    return task;
  }

  /**
   * Pairs a query with the results produced for it; the array is held as passed, not copied.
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
  }

  /**
   * Runs searchCollection off the main thread. doInBackground writes the results or the caught
   * exception into fields, and onPostExecute, which AsyncTask runs on the main thread afterwards,
   * reads them to choose onReady or onError. When the task is cancelled, AsyncTask calls
   * onCancelled in place of onPostExecute, so a cancelled search reaches only
   * callback.onCancelled.
   */
  protected class SearchCollectionTask extends AsyncTask<Void, Void, Void> {
    List<AbstractSiteSearchResult> results;
    /**
     * Exception caught in doInBackground; null means the search succeeded.
     */
    Throwable t;
    List<ISearchableCollectionItem> collection;
    String query;
    SearchReadyCallback callback;

    public SearchCollectionTask(List<ISearchableCollectionItem> collection, String query, SearchReadyCallback callback) {
      this.collection = collection;
      this.query = query;
      this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
      // Only RuntimeExceptions are caught; they are logged and kept for onPostExecute rather than
      // ending the task.
      try {
        results = searchCollection(collection, query);
      } catch(RuntimeException re) {
        if (BCLog.on()) {
          BCLog.d("searchCollectionAsync exception: " + re.toString());
        }
        re.printStackTrace();
        t = re;
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void param) {
      if (t == null) {
        callback.onReady(query, results);
      } else {
        callback.onError(query, t);
      }
    }

    @Override
    protected void onCancelled() {
      callback.onCancelled(query);
    }
  }

  /**
   * Adds Promise reporting: after the search the background thread resolves or rejects
   * mPromiseToResolve, and the inherited onPostExecute still calls the callback afterwards.
   */
  protected class SearchCollectionPromiseTask extends SearchCollectionTask {
    private final Promise<SearchResultsResponse> mPromiseToResolve;

    public SearchCollectionPromiseTask(List<ISearchableCollectionItem> collection,
                                       String query,
                                       SearchReadyCallback callback,
                                       Promise<SearchResultsResponse> promiseToResolve) {
      super(collection, query, callback);
      mPromiseToResolve = promiseToResolve;
    }

    @Override
    protected Void doInBackground(Void... params) {
      // super stores either results or t, and the promise is settled from those fields.
      super.doInBackground(params);
      if (t == null) {
        // A null results list resolves with an empty array rather than null.
        if (results == null) {
          mPromiseToResolve.resolve(new SearchResultsResponse(query, new SearchResult[0]));
        } else {
          AbstractSiteSearchResult[] resultsArray = new AbstractSiteSearchResult[results.size()];
          resultsArray = results.toArray(resultsArray);
          mPromiseToResolve.resolve(new SearchResultsResponse(query, resultsArray));
        }
      } else {
        mPromiseToResolve.reject("Error performing search.", t);
      }
      return null;
    }
  }

  /**
   * Receives the outcome of one collection search task on the main thread, keyed by the query it
   * ran for so the receiver can discard stale answers.
   */
  public interface SearchReadyCallback {
    public void onReady(String arrivedQuery, List<AbstractSiteSearchResult> results);

    public void onCancelled(String query);

    public void onError(String query, Throwable t);
  }

  /**
   * Fuzzer for local items. It canonicalizes names, scores a query against artist and title and
   * against album tracks, and computes match details; scores are scaled by multiplicative factors
   * and then truncated to int.
   */
  public static class CollectionFuzzer implements FuzzyMatch.Fuzzer {

    // score up the collection artist: (so you can usually search just for an artist name)
    public static double ARTIST_BONUS = 1.01;
    // score up albums in collection
    public static double ALBUM_BONUS = 1.2;
    // score down wishlist items
    public static double WISHLIST_BONUS = 0.99;
    // max score we're interested in
    public int CUTOFF = 5000;

    /**
     * Lowercase only; null stays null.
     */
    @Override
    public String canonical1(String text) {
        return text == null ? null : text.toLowerCase();
    }

    /**
     * Canonical form stored for scoring: lowercase with all whitespace removed, so "The Band"
     * becomes "theband".
     */
    @Override
    public String canonical2(String text) {
        return text == null ? null : canonical1(text).replaceAll("\\s", "");
    }

    /**
     * Returns matches for the item's own artist and title plus up to two per album track, each
     * with its field name in extra. Canonical names are computed once and cached on the item,
     * guarded by the cached band name being null.
     */
    @Override
    public List<FuzzyMatch.Match> make_scores(String text, Object item) {
      List<FuzzyMatch.Match> res = new ArrayList<>(2);
      if (item instanceof ISearchableCollectionItem) {
        ISearchableCollectionItem cItem = (ISearchableCollectionItem) item;
        if (cItem.getSearchableBandName() == null) {
          if (cItem instanceof CollectionController.CollectionEntry) {
            CollectionController.CollectionEntry entry = (CollectionController.CollectionEntry) cItem;
            // Entries cache artist and title; bands use their name for both fields so either check
            // can hit it.
            cItem.setSearchableBandName(canonical2(entry.artist));
            cItem.setSearchableName(canonical2(entry.title));
          }
          if (cItem instanceof BandBasic) {
            BandBasic band = (BandBasic) cItem;
            cItem.setSearchableName(canonical2(band.getName()));
            cItem.setSearchableBandName(canonical2(band.getName()));
          }
        }

        double wishlistBonus = 1;
        if (cItem instanceof CollectionController.CollectionEntry) {
          // A purchaseDate above 0 counts as purchased; anything else is a wishlist entry and gets
          // WISHLIST_BONUS.
          wishlistBonus = ((CollectionController.CollectionEntry) cItem).purchaseDate > 0 ? 1 : WISHLIST_BONUS;
        }
        // A null score adds no match for that field.
        Integer sc = FuzzyMatch.score_text(text, cItem.getSearchableBandName(), CUTOFF);
        if (sc != null) {
          double artistBonus = ARTIST_BONUS;
          double albumBonus = 1;
          if (cItem instanceof CollectionController.CollectionEntry && ((CollectionController.CollectionEntry) cItem).talreviaType == 'a') {
            albumBonus = ALBUM_BONUS;
          }
          // Worked example: a raw 200 for a purchased album gives 200 × 1.01 × 1.2 × 1 = 242.4,
          // cast to 242; the same album on the wishlist gives 239.976, cast to 239.
          res.add(new FuzzyMatch.Match((int) (sc * artistBonus * albumBonus * wishlistBonus), cItem, "artist"));
        }
        sc = FuzzyMatch.score_text(text, cItem.getSearchableName(), CUTOFF);
        if (sc != null) {
          // Title scores are scaled only for albums, where both ALBUM_BONUS and wishlistBonus
          // apply; other entries and bands keep the raw score.
          if (cItem instanceof CollectionController.CollectionEntry && ((CollectionController.CollectionEntry) cItem).talreviaType == 'a') {
            sc = (int) (sc * ALBUM_BONUS * wishlistBonus);
          }
          res.add(new FuzzyMatch.Match(sc, cItem, "title"));
        }
        if (cItem instanceof CollectionController.CollectionEntry) {
          CollectionController.CollectionEntry entry = (CollectionController.CollectionEntry) cItem;
          // entry.tracks may be null, in which case no track is scored; track matches name the
          // track entry itself as their item.
          if (entry.talreviaType == 'a' && entry.tracks != null) {
            for (CollectionController.CollectionEntry t : entry.tracks) {
              if (t.getSearchableBandName() == null) {
                t.setSearchableBandName(canonical2(t.artist));
                t.setSearchableName(canonical2(t.title));
              }

              // A track artist or title equal to the album's is skipped, so only the album matches
              // that text.
              if (t.getSearchableBandName() != null && !entry.artist.equals(t.artist)) {
                sc = FuzzyMatch.score_text(text, t.searchableArtist, CUTOFF);
                if (sc != null) res.add(new FuzzyMatch.Match((int) (sc * ARTIST_BONUS * wishlistBonus), t, "artist"));
              }
              // Track title scores get no bonus applied.
              if (SEARCH_TRACK_TITLES && t.getSearchableName() != null && !entry.title.equals(t.title)) {
                sc = FuzzyMatch.score_text(text, t.searchableTitle, CUTOFF);
                if (sc != null) res.add(new FuzzyMatch.Match(sc, t, "title"));
              }
            }
          }
        }
      }
      return res;
    }

    @Override
    public List<Integer> make_details(String text, Object item, Object extra) {
      List<Integer> list;
      if (item instanceof CollectionController.CollectionEntry) {
        CollectionController.CollectionEntry cItem = (CollectionController.CollectionEntry) item;
        list = FuzzyMatch.details(canonical1(text), extra.equals("artist") ? canonical1(cItem.artist) : canonical1(cItem.title));
      } else if (item instanceof BandBasic) {
        BandBasic band = (BandBasic) item;
        list = FuzzyMatch.details(canonical1(text), canonical1(band.getName()));
      } else {
        list = new ArrayList<>(0);
      }
      return list;
    }
  }

  /**
   * Fuzzer for server search results. It scores the canonical band name and name as
   * CollectionFuzzer does, but adjusts the scores by adding integer offsets.
   */
  public static class SiteSearchFuzzer implements FuzzyMatch.Fuzzer {
    // max score we're interested in
    public int CUTOFF = 5000;
    /**
     * Added to artist-field scores; being negative, it lowers them.
     */
    public int ARTIST_BONUS = -80;
    /**
     * Added to both fields for album results. Worked example: an album whose band name scores 300
     * gets 300 - 80 - 100 = 120, and a title scoring 300 gets 200.
     */
    public int ALBUM_BONUS = -100;

    @Override
    public String canonical1(String text) {
      return text == null ? null : text.toLowerCase();
    }

    @Override
    public String canonical2(String text) {
      return text == null ? null : canonical1(text).replaceAll("\\s", "");
    }

    @Override
    public List<FuzzyMatch.Match> make_scores(String text, Object item) {
      List<FuzzyMatch.Match> res = new ArrayList<>(2);
      if (item instanceof AbstractSiteSearchResult) {
        AbstractSiteSearchResult sItem = (AbstractSiteSearchResult) item;
        if (sItem.getSearchableBandName() == null) {
          sItem.setSearchableBandName(canonical2(sItem.getBandName()));
          sItem.setSearchableName(canonical2(sItem.getName()));
        }
        Integer sc = FuzzyMatch.score_text(text, sItem.getSearchableBandName(), CUTOFF);
        if (sc != null) {
          int bonus = ARTIST_BONUS + (sItem.getType() == SearchResultType.ALBUM ? ALBUM_BONUS : 0);
          res.add(new FuzzyMatch.Match(sc + bonus, sItem, "artist"));
        }
        sc = FuzzyMatch.score_text(text, sItem.getSearchableName(), CUTOFF);
        if (sc != null) {
          if (sItem.getType() == SearchResultType.ALBUM) {
            sc += ALBUM_BONUS;
          }
          res.add(new FuzzyMatch.Match(sc, sItem, "title"));
        }
      }
      return res;
    }

    /**
     * Returns one zero per character of text; text must not be null.
     */
    @Override
    public List<Integer> make_details(String text, Object item, Object extra) {
      // return a score of 0 for all match types
      List<Integer> emptyResult = new ArrayList<>(text.length());
      for (int i = 0; i < text.length(); i++) {
        emptyResult.add(0);
      }
      return emptyResult;
    }
  }

  /**
   * Wraps a matched collection or wishlist entry. The searchable-name accessors read and write the
   * entry's own cached fields, so canonical forms computed by CollectionFuzzer stay on the entry
   * between searches.
   */
  public static class SearchResult extends AbstractSiteSearchResult implements Comparable<AbstractSiteSearchResult> {
    public CollectionController.CollectionEntry item;
    public int score;
    /**
     * Name of the field that matched, as passed from the fuzzer's extra.
     */
    public Object field;
    public List<Integer> details;
    /**
     * Owning album, looked up once at construction for tracks with a positive albumID; null
     * otherwise, which makes getAlbumName return null.
     */
    private final CollectionController.CollectionEntry albumCollectionEntry;

    public SearchResult(PlayerApplication app, CollectionController.CollectionEntry item, int score, Object field, List<Integer> details) {
      this.item = item;
      this.score = score;
      this.field = field; // "artist" or "title"
      this.details = details;
      if (item.talreviaType == 't' && item.albumID > 0) {
        albumCollectionEntry = app.collection().getCollectionEntry('a', item.albumID);
      } else {
        albumCollectionEntry = null;
      }

    }

    @Override
    public String getMatchPart() {
      // Maps the field to "a" or "t"; searchCollection lets an "a" result replace a duplicate
      // whatever its score.
      return field.equals("artist") ? "a" : "t";
    }

    /**
     * Order is score ascending, then artist, then name. Between two collection results the later
     * purchaseDate comes first, then the higher talreviaID. A tie with a band result on all of
     * these returns 0.
     */
    @Override
    public int compareTo(AbstractSiteSearchResult r) {
      int res;
      if (this.getScore() < r.getScore()) {
        res = -1;
      } else if (this.getScore() > r.getScore()) {
        res = 1;
      } else {
        res = this.getArtist().compareTo(r.getArtist());
        if (res == 0) {
          res = this.getName().compareTo(r.getName());
          if (res == 0) {
            if (r instanceof SearchResult) {
              SearchResult r2 = (SearchResult) r;
              if (this.item.purchaseDate > r2.item.purchaseDate) {
                res = -1;
              } else if (this.item.purchaseDate < r2.item.purchaseDate) {
                res = 1;
              } else if (this.item.talreviaID > r2.item.talreviaID) {
                res = -1;
              } else if (this.item.talreviaID < r2.item.talreviaID) {
                res = 1;
              }
            }
          }
        }
      }
      return res;
    }

    @Override
    public String toString() {
      return "SearchResult: " + Character.toString(this.item.talreviaType) + this.item.talreviaID + " field: " + this.field + " score: " + this.score;
    }

    @Override
    public int getScore() {
      return score;
    }

    @Override
    public SearchResultType getType() {
      // Any talreviaType other than 'a' is reported as a track.
      return item.talreviaType == 'a' ? SearchResultType.ALBUM : SearchResultType.TRACK;
    }

    @Override
    public long getId() {
      return item.talreviaID;
    }

    @Override
    public Long getArtId() {
      // Art and image IDs both come from the entry's artID.
      return item.artID;
    }

    @Override
    public Long getImageId() {
      return item.artID;
    }

    @Override
    public String getName() {
      return item.title;
    }

    @Override
    public long getBandId() {
      // A missing bandID is reported as -1.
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
      return albumCollectionEntry != null ? albumCollectionEntry.title : null;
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
      // even if this is a track, the image will show the album art, so will always be an art image.
      return true;
    }

    /**
     * Worked example: a purchased track 9 on album 5 opens album 5 with track 9; a purchased track
     * 9 with albumID 0 opens track 9 and still passes 9 as the track; an unpurchased track with
     * albumID -1 opens its own type and ID in the limited view.
     */
    @Override
    public Intent getIntent(PlayerApplication app) {
      // Purchased items open the full talrevia view, where a track on an album opens that album
      // with the track id passed alongside. Anything else opens the limited view. That view
      // unboxes bandID, so it requires a non-null bandID, unlike getBandId.
      return this.item.purchaseDate > 0
          ? app.views().buildTalreviaIntent(this.item.albumID <= 0 && this.item.talreviaType != 'a'
              ? 't'
              : 'a', this.item.talreviaType != 'a' && this.item.albumID > 0 ? this.item.albumID : this.item.talreviaID, this.item.talreviaType == 't' ? Long.valueOf(this.item.talreviaID) : null, TalreviaActivity.class)
          : app.views().buildLimitedTalreviaIntent(this.item.bandID.longValue(), this.item.albumID <= -1 ? this.item.talreviaType : 'a', this.item.albumID > -1 ? this.item.albumID : this.item.talreviaID, LimitedTalreviaActivity.class);
    }

    @Override
    public String getTapEventName() {
      return "search_result_tap_album_collection";
    }

    @Override
    public boolean isFollowing() {
      return false; // not applicable
    }

    @Override
    public boolean isLabel() {
      return false; // not applicable
    }

    @Override
    public void setSearchableBandName(String s) {
      item.searchableArtist = s;
    }

    @Override
    public void setSearchableName(String s) {
      item.searchableTitle = s;
    }

    @Override
    public String getSearchableBandName() {
      return item.searchableArtist;
    }

    @Override
    public String getSearchableName() {
      return item.searchableTitle;
    }

    /**
     * Serializes only type and ID, with "a" for albums and "t" for everything else.
     */
    public JSONObject toJSON() throws JSONException {
      JSONObject result = new JSONObject();
      result.put("type", this.getType() == SearchResultType.ALBUM ? "a" : "t");
      result.put("id", this.getId());
      return result;
    }
  }

  /**
   * Wraps a matched BandBasic. Its searchable names live in its own fields, apart from the band's,
   * and it has no art ID or album.
   */
  public static class BandSearchResult extends AbstractSiteSearchResult implements Comparable<AbstractSiteSearchResult> {
    private final int mScore;
    private final BandBasic mBand;
    private final List<Integer> mDetails;
    private String mSearchableBandName;
    private String mSearchableName;

    public BandSearchResult(int score, BandBasic band, List<Integer> details) {
      mScore = score;
      mBand = band;
      mDetails = details;
    }

    public int getScore() {
      return mScore;
    }

    @Override
    public String getMatchPart() {
      // Never "a", so during deduplication in searchCollection a band result replaces another only
      // with a lower score.
      return "n"; // name of band
    }

    @Override
    public SearchResultType getType() {
      return SearchResultType.BAND;
    }

    @Override
    public long getId() {
      return mBand.getId();
    }

    @Override
    public Long getArtId() {
      return null;
    }

    @Override
    public Long getImageId() {
      return mBand.getImageId();
    }

    @Override
    public String getName() {
      return mBand.getName();
    }

    @Override
    public long getBandId() {
      return mBand.getId();
    }

    @Override
    public String getBandName() {
      return mBand.getName();
    }

    @Override
    public String getArtist() {
      return mBand.getName(); // TODO munge this name to show that it's a band result?
    }

    @Override
    public String getAlbumName() {
      return null;
    }

    @Override
    public Long getAlbumId() {
      return null;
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
      return mBand.imageIsArt();
    }

    @Override
    public Intent getIntent(PlayerApplication app) {
      return (app.views().getBandIntent(mBand.getId()));
    }

    @Override
    public String getTapEventName() {
      return "search_result_tap_artist";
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
    public void setSearchableBandName(String s) {
      mSearchableBandName = s;
    }

    @Override
    public void setSearchableName(String s) {
      mSearchableName = s;
    }

    @Override
    public String getSearchableBandName() {
      return mSearchableBandName;
    }

    @Override
    public String getSearchableName() {
      return mSearchableName;
    }

    public JSONObject toJSON() throws JSONException {
      JSONObject result = new JSONObject();
      result.put("type", "b");
      result.put("id", this.getId());
      return result;
    }

    /**
     * Orders like SearchResult up to the name; equal score, artist and name return 0.
     */
    @Override
    public int compareTo(AbstractSiteSearchResult r) {
      int res;
      if (this.getScore() < r.getScore()) {
        res = -1;
      } else if (this.getScore() > r.getScore()) {
        res = 1;
      } else {
        res = this.getArtist().compareTo(r.getArtist());
        if (res == 0) {
          res = this.getName().compareTo(r.getName());
          if (res == 0) {
            // todo wider tie-breker
          }
        }
      }
      return res;
    }
  }

  /**
   * Payload sent to SearchContext observers; error is null on success, and an empty query means
   * the results were cleared.
   */
  public static class SearchEvent {
    public String query;
    public Throwable error;

    public SearchEvent(String query, Throwable error) {
      this.query = query;
      this.error = error;
    }
  }

  // state for searching the user's collection, wishlist and bands
  public class SearchContext {

    /**
     * Observers receive a SearchEvent after each accepted result set, each clear and each error.
     */
    public WeakObservable observable = new WeakObservable();
    /**
     * Holds the accepted results; they change together with query when a task's results are
     * accepted or the query is cleared.
     */
    public List<AbstractSiteSearchResult> results;
    public String query;
    /**
     * Latest query handed to a task or waiting for the full list. It is not cleared when results
     * arrive, so repeating the same text is ignored until another query or an empty string comes
     * in.
     */
    protected String pendingQuery;
    /**
     * Running task, cancelled when a newer query starts and reset to null by its callbacks.
     */
    protected AsyncTask pendingQueryTask;
    /**
     * Items to search; the list is replaced wholesale when the full collection loads, so a running
     * task keeps the list it started with.
     */
    protected List<ISearchableCollectionItem> searchables;
    private Promise<SearchResultsResponse> pendingPromise;

    /**
     * Starts with the given list and loads the full collection asynchronously; when it arrives the
     * searchable list becomes collection, then wishlist, then collection bands, and any
     * pendingQuery is run again over it.
     */
    public SearchContext(List<ISearchableCollectionItem> collection, CollectionController collectionApi, WishlistController wishlistApi, BandsController bandApi) {
      this.searchables = collection;
      results = new ArrayList<>(0);

      // get the remainder of the collection
      collectionApi.getCollectionAsync(null, true, new CollectionController.CollectionReadyCallback() {
        @Override
        public void onReady(List<CollectionController.CollectionEntry> collection) {
          if (BCLog.on()) {
            BCLog.d("SearchContext: collection loaded");
          }
          // A new list is built rather than added to, so a task already running over the old list
          // is unaffected.
          searchables = new ArrayList<>(collection.size());
          searchables.addAll(collection);

          List<CollectionController.CollectionEntry> wishlist = wishlistApi.getWishlist(0, CollectionController.CollectionSort.DATE_ADDED);
          searchables.addAll(wishlist);

          searchables.addAll(bandApi.getCollectionBandInfo());
          if (pendingQuery != null) {
            // pendingQuery is cleared before calling search so the repeat check there does not
            // reject the same text.
            String waitingQuery = pendingQuery;
            pendingQuery = null;
            search(waitingQuery);
          }
        }

        @Override
        public void onCancelled(List<CollectionController.CollectionEntry> stuff) {

        }

        @Override
        public void onError(List<CollectionController.CollectionEntry> stuff, Throwable t) {
          // A load failure only shows a toast; searches keep using the initial list.
          Toast.makeText(app, "Error getting collection: " + t.toString(), Toast.LENGTH_LONG).show();
        }
      });
    }

    /**
     * Promise-based search that leaves query, results and observers untouched. null resolves with
     * an empty query and no results, a missing list resolves empty, and otherwise the task settles
     * the Promise itself while the callback handles only errors.
     */
    public Promise<SearchResultsResponse> searchPromise(String newQuery) {
      Promise<SearchResultsResponse> result;
      if (newQuery == null) {
        result = new Promise<>();
        result.resolve(new SearchResultsResponse("", new SearchResult[0]));
      } else {
        result = new Promise<>();
        if (this.searchables == null) {
          result.resolve(new SearchResultsResponse(newQuery, new SearchResult[0]));
        } else {
          final Promise<SearchResultsResponse> finalResult = result;
          // the task itself resolves finalResult with the search results
          searchCollectionAsync(searchables, newQuery, new SearchReadyCallback() {
            @Override
            public void onReady(String arrivedQuery, List<AbstractSiteSearchResult> results) {
            }

            @Override
            public void onCancelled(String query) {

            }

            @Override
            public void onError(String query, Throwable t) {
              finalResult.reject("Error querying with '" + query + "'", t);
              if (BCLog.on()) {
                BCLog.e("Error querying with '" + query + "'", t);
              }
            }
          }, finalResult);
        }
      }
      return result;
    }

    /**
     * Drives the observable search. null is ignored and an empty string clears results at once;
     * any other text starts a task unless it repeats pendingQuery, or equals the accepted query
     * while nothing is pending.
     */
    public void search(String newQuery) {
      if (newQuery != null && !newQuery.equals(pendingQuery)) {
        if (newQuery.isEmpty()) {
          // search for the empty string just clears the results.
          pendingQuery = null;
          query = "";
          results = new ArrayList<>(0);
          observable.notifyObservers(new SearchEvent("", null));
        } else if (pendingQuery != null || !newQuery.equals(query)) {
          pendingQuery = newQuery;
          // With no list yet, only pendingQuery is set, and the constructor's load callback runs
          // it later.
          if (searchables != null) {
            // Cancelling an unfinished task makes AsyncTask report it through onCancelled in place
            // of onPostExecute, so its results never reach onReady.
            if (pendingQueryTask != null) {
              pendingQueryTask.cancel(true);
            }
            pendingQueryTask = searchCollectionAsync(searchables, newQuery, new SearchReadyCallback() {
              @Override
              public void onReady(String arrivedQuery, List<AbstractSiteSearchResult> results) {
                // Results are accepted only for the latest query; stale ones are dropped.
                if (arrivedQuery.equals(pendingQuery)) {
                  if (BCLog.on()) {
                    BCLog.d("SearchContext: search completed for " + arrivedQuery);
                  }
                  SearchContext.this.results = results;
                  SearchContext.this.query = arrivedQuery;
                  observable.notifyObservers(new SearchEvent(arrivedQuery, null));
                } else {
                  if (BCLog.on()) {
                    BCLog.d("SearchContext: mismatch between returned query " + arrivedQuery + " and pending " + pendingQuery + ", ignoring");
                  }
                  // just drop arrivedQuery on the floor.
                }
                pendingQueryTask = null;
              }

              @Override
              public void onCancelled(String query) {
                if (BCLog.on()) {
                  BCLog.d("SearchContext: running query cancelled: " + query);
                }
                pendingQueryTask = null;
              }

              // Errors reach observers but leave results and query unchanged.
              @Override
              public void onError(String query, Throwable t) {
                // observers can tell we didn't get results from the error and update the UI accordingly.
                observable.notifyObservers(new SearchEvent(query, t));
                pendingQueryTask = null;
              }
            }, null);
          }
        } // else newQuery == query, do nothing.
      }
    }
  }
}
