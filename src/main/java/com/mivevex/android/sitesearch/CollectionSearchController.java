/*
 * Runs a fuzzy search over the user's bands, collection items and wishlist items and turns the
 * ranked matches into one list of results. searchCollection streams rows from a single UNION query
 * through CollectionSearchResultIterable on a background task and scores each row's search facets
 * with CollectionFuzzer. uniqifyMatches then trims weak matches, keeps one match per item and
 * attaches the winning facet to each result. The adapter uses the same CollectionFuzzer class for
 * per-character highlight details, so search and display share its lowercasing rules.
 */
package com.mivevex.android.sitesearch;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import com.mivevex.android.sitesearch.model.AlbumSearchResult;
import com.mivevex.android.sitesearch.model.ArtistSearchFacet;
import com.mivevex.android.sitesearch.model.BandSearchResult;
import com.mivevex.android.sitesearch.model.CollectionSearchResult;
import com.mivevex.android.sitesearch.model.SearchFacet;
import com.mivevex.android.sitesearch.model.TrackSearchResult;
import com.mivevex.android.util.Promise;
import api.Controllers;
import com.mivevex.shared.search.Fuzzer;
import com.mivevex.shared.search.FuzzyMatch;
import com.mivevex.shared.search.Match;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

public class CollectionSearchController {

    public Promise<List<CollectionSearchResult>> searchCollection(String queryText) {
        final String finalQueryText = queryText;
        // The database read and the scoring both happen inside Promise.runAsync, and
        // try-with-resources closes the query cursor even if scoring throws.
        return Promise.runAsync(new Callable<List<Match<CollectionSearchResult, SearchFacet>>>() {
            @Override
            public List<Match<CollectionSearchResult, SearchFacet>> call() throws Exception {
                final SQLiteDatabase db = Controllers.getCollectionController().readableDatabase();
                try (CollectionSearchResultIterable result = new CollectionSearchResultIterable(db)) {
                    // The matches must come back with the best first and lower scores counting as
                    // better, since uniqifyMatches takes the first entry as the best score and
                    // keeps scores at or below its cutoff.
                    List<Match<CollectionSearchResult, SearchFacet>> matches = FuzzyMatch.match(
                            finalQueryText,
                            result,
                            100,
                            new CollectionFuzzer());
                    return matches;
                }
            }
        }).map(new Promise.Transformer<List<Match<CollectionSearchResult, SearchFacet>>, List<CollectionSearchResult>>() {
            @Override
            public List<CollectionSearchResult> transform(List<Match<CollectionSearchResult, SearchFacet>> matches) {
                return uniqifyMatches(matches);
            }
        });
    }

    /**
     * Keeps matches scoring within 20% of the best score, capped at CUTOFF, reduces them to one
     * per item and returns the items in Match order, each tagged with its winning facet. For
     * example, a best score of 1000 gives a cutoff of min(1000 + 200, 5000) = 1200, and a best of
     * 4500 gives min(5400, 5000) = 5000.
     */
    private List<CollectionSearchResult> uniqifyMatches(List<Match<CollectionSearchResult, SearchFacet>> matches) {
        List<CollectionSearchResult> result = new ArrayList<>(matches.size());

        if (!matches.isEmpty()) {
            final int bestScore = matches.get(0).score;
            // Math.abs keeps the margin positive, so a negative best of -500 still yields the
            // looser cutoff -400.
            final int cutoffScore = Math.min(
                    Math.round(bestScore + Math.abs(bestScore) * 0.2f), CollectionFuzzer.CUTOFF);

            List<Match<CollectionSearchResult, SearchFacet>> tempResults = new ArrayList<>(matches.size());
            for (Match<CollectionSearchResult, SearchFacet> r : matches) {
                if (r.score <= cutoffScore) {
                    tempResults.add(r);
                }
            }

            Map<String, Match<CollectionSearchResult, SearchFacet>> hash = new HashMap<>(matches.size());
            for (Match<CollectionSearchResult, SearchFacet> r : tempResults) {
                // Type plus id identifies one item, so a band and an album sharing an id stay
                // separate, while the same album reached through several facets or union rows
                // collapses to one entry.
                final String key = r.item.getType() + ":" + r.item.getId();
                Match<CollectionSearchResult, SearchFacet> existing = hash.get(key);
                // A lower score replaces the stored match, and any artist-facet match replaces it
                // regardless of score, so the artist facet wins when an item matched on several
                // facets.
                if (existing == null
                        || (r.score < existing.score || r.extra instanceof ArtistSearchFacet)) {
                    hash.put(key, r);
                }
            }

            List<Match<CollectionSearchResult, SearchFacet>> resultMatches = new ArrayList<>(hash.values());
            // The HashMap loses the score order, so the survivors are sorted again by Match's
            // natural ordering.
            Collections.sort(resultMatches);

            for (Match<CollectionSearchResult, SearchFacet> resMatch : resultMatches) {
                // The matched facet is stored on the item itself so the adapter can later decide
                // which text to highlight.
                resMatch.item.setMatchedFacet(resMatch.extra);
                result.add(resMatch.item);
            }
        }

        return result;
    }

    /**
     * Scores each search facet of an item on its own; a facet whose score comes back null yields
     * no match, so one item can give zero, one or several matches.
     */
    public static class CollectionFuzzer implements Fuzzer<CollectionSearchResult, SearchFacet> {
        /**
         * Largest score scoreText accepts, and the upper bound for the cutoff in uniqifyMatches.
         */
        static final int CUTOFF = 5000;

        @Override
        public String canonicalForDetails(String text) {
            // Only lowercases and keeps spaces, so detail positions line up one-to-one with the
            // characters displayed.
            return text == null ? null : text.toLowerCase(Locale.ENGLISH);
        }

        @Override
        public String canonicalForSearch(String text) {
            // Also strips all whitespace for matching, so "The Band" and "theband" both become
            // "theband".
            return text == null ? null : canonicalForDetails(text).replaceAll("\\s", "");
        }

        @Override
        public List<Match<CollectionSearchResult, SearchFacet>> makeScores(String text, CollectionSearchResult item) {
            List<Match<CollectionSearchResult, SearchFacet>> res = new ArrayList<>(2);

            List<SearchFacet> facets = item.getSearchFacets();

            for (SearchFacet f : facets) {
                Integer score = FuzzyMatch.scoreText(text, canonicalForSearch(f.getText()), CUTOFF);
                if (score != null) {
                    // The raw score is scaled by the item's bonus and the facet's bonus and
                    // truncated to int; for example 400 × 1.0 × 0.5 gives 200.
                    res.add(new Match<CollectionSearchResult, SearchFacet>(
                            (int) (score * item.getOverallBonus() * f.getBonus()),
                            item,
                            f));
                }
            }
            return res;
        }

        @Override
        public List<Integer> makeDetails(String text, CollectionSearchResult item, SearchFacet facet) {
            // Both sides get only the details canonicalization, so the returned list indexes the
            // characters of the facet text as shown.
            return FuzzyMatch.details(canonicalForDetails(text),
                    canonicalForDetails(facet.getText()));
        }
    }

    /**
     * Serves as both the Iterable and its own iterator over one cursor, so each instance supports
     * a single pass and must be closed to release the cursor.
     */
    private static class CollectionSearchResultIterable
            implements Iterable<CollectionSearchResult>, Iterator<CollectionSearchResult>, AutoCloseable {

        private final SQLiteDatabase mDb;
        private Cursor mCursor;

        private int mTypeCol;
        private int mIdCol;
        private int mTitleCol;
        private int mArtistCol;
        private int mImageIdCol;
        private int mAlbumTitleCol;
        private int mAlbumIdCol;
        private int mWishlistCol;
        private int mBandIdCol;
        private int mLocationCol;

        CollectionSearchResultIterable(SQLiteDatabase db) {
            this.mDb = db;
        }

        @NonNull
        @Override
        public Iterator<CollectionSearchResult> iterator() {
            // Three SELECTs with identical column names are combined by UNION, which also drops
            // duplicate rows. Bands are typed 'b', collection items take track fields before album
            // fields, and wishlist items carry wishlist = 1 while other rows leave it NULL.
            StringBuilder sql = new StringBuilder(2000);
            sql.append("SELECT ");
            sql.append("'b' AS type, ");
            sql.append("b.id AS id, ");
            sql.append("b.id AS band_id, ");
            sql.append("b.name AS title, ");
            sql.append("b.name AS artist, ");
            sql.append("b.image_id AS image_id, ");
            sql.append("NULL AS album_title, ");
            sql.append("NULL AS album_id, ");
            sql.append("NULL AS location, ");
            sql.append("NULL AS wishlist ");
            sql.append("FROM bands AS b ");
            sql.append("UNION ");
            sql.append("SELECT ");
            sql.append("c.talrevia_type AS type, ");
            sql.append("c.talrevia_id AS id, ");
            sql.append("c.band_id AS band_id, ");
            sql.append("COALESCE(t.title, a.title) AS title, ");
            // For collection rows the artist falls back to the band name when neither the track
            // nor the album has one.
            sql.append("COALESCE(t.artist, a.artist, b.name) AS artist, ");
            sql.append("COALESCE(t.art_id, a.art_id) AS image_id, ");
            sql.append("a.title AS album_title, ");
            sql.append("a.id AS album_id, ");
            sql.append("NULL AS location, ");
            sql.append("NULL AS wishlist ");
            sql.append("FROM collection_items AS c ");
            sql.append("JOIN bands AS b ON b.id = c.band_id ");
            // The joins test talrevia_type, so an album and a track with the same id never join
            // into the same row.
            sql.append("LEFT JOIN albums AS a ON c.talrevia_type = 'a' AND a.id = c.talrevia_id ");
            sql.append("LEFT JOIN tracks AS t ON c.talrevia_type = 't' AND t.id = c.talrevia_id ");
            sql.append("UNION ");
            sql.append("SELECT ");
            sql.append("w.talrevia_type AS type, ");
            sql.append("w.talrevia_id AS id, ");
            sql.append("w.band_id AS band_id, ");
            sql.append("w.title AS title, ");
            sql.append("COALESCE(w.artist, w.band_name) AS artist, ");
            sql.append("w.art_id AS image_id, ");
            sql.append("NULL AS album_title, ");
            sql.append("NULL AS album_id, ");
            sql.append("NULL AS location, ");
            sql.append("1 AS wishlist ");
            sql.append("FROM wishlist_items AS w");

            // Column indices are looked up once per query so next() can read each row by index.
            mCursor = mDb.rawQuery(sql.toString(), null);
            this.mTypeCol = mCursor.getColumnIndex("type");
            this.mIdCol = mCursor.getColumnIndex("id");
            this.mTitleCol = mCursor.getColumnIndex("title");
            this.mArtistCol = mCursor.getColumnIndex("artist");
            this.mImageIdCol = mCursor.getColumnIndex("image_id");
            this.mAlbumTitleCol = mCursor.getColumnIndex("album_title");
            this.mAlbumIdCol = mCursor.getColumnIndex("album_id");
            this.mWishlistCol = mCursor.getColumnIndex("wishlist");
            this.mBandIdCol = mCursor.getColumnIndex("band_id");
            this.mLocationCol = mCursor.getColumnIndex("location");

            return this;
        }

        @Override
        public CollectionSearchResult next() {
            // Advances before reading, starting from the position before the first row, which is
            // why hasNext stops once the cursor is on the last row.
            mCursor.moveToNext();
            CollectionSearchResult result;
            String type = mCursor.getString(mTypeCol);
            long id = mCursor.getLong(mIdCol);
            String title = mCursor.getString(mTitleCol);
            String artist = mCursor.getString(mArtistCol);
            boolean hasImage = !mCursor.isNull(mImageIdCol);
            long imageId = mCursor.getLong(mImageIdCol);
            // The wishlist column is non-null only for wishlist rows, so its presence alone is the
            // flag.
            boolean isWishlist = !mCursor.isNull(mWishlistCol);
            long bandId = mCursor.getLong(mBandIdCol);
            long albumId = mCursor.getLong(mAlbumIdCol);
            String albumTitle = mCursor.getString(mAlbumTitleCol);
            String location = mCursor.getString(mLocationCol);

            // The type string picks the result class: a plain track gets album id 0 and no album
            // title, while "ta" carries both. Any other type throws, which fails the whole search
            // promise.
            if ("b".equals(type)) {
                result = new BandSearchResult(id, title, hasImage ? imageId : null, location);
            } else if ("a".equals(type)) {
                result = new AlbumSearchResult(
                        id, title, artist, bandId, hasImage ? imageId : null, isWishlist);
            } else if ("t".equals(type)) {
                result = new TrackSearchResult(id, title, 0, null, artist, bandId,
                        hasImage ? imageId : null,
                        isWishlist);
            } else if ("ta".equals(type)) {
                result = new TrackSearchResult(id, title, albumId, albumTitle, artist, bandId,
                        hasImage ? imageId : null,
                        isWishlist);
            } else {
                throw new IllegalStateException("Found an invalid item type: " + type);
            }

            return result;
        }

        @Override
        public boolean hasNext() {
            // False when there is no cursor, no rows, or the cursor already sits on the last row,
            // since next() moves forward before it reads.
            return mCursor != null
                    && mCursor.getCount() > 0
                    && !mCursor.isLast()
                    && !mCursor.isAfterLast();
        }

        public void release() {
            mCursor.close();
        }

        @Override
        public void close() throws Exception {
            release();
        }
    }
}
