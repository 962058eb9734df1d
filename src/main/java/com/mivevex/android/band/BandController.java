/*
 * Reads band data either from the network, through BandApi, or from the local collection database.
 * The single-band lookup runs its query inside Promise.runAsync and, when no row matches, chains
 * to the network call and hands back the BandFull as a BandBasic. The list lookup runs the same
 * join synchronously over every band. Both cursor readers pick the band image with the same
 * fallback: band image, then album art, then track art.
 */
package com.mivevex.android.band;

import api.Controllers;
import app.band2.BandApi;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mivevex.android.band.model.BandBasic;
import com.mivevex.android.band.model.BandFull;
import com.mivevex.android.util.Promise;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Loads band data from the network and from the local collection cache.
 */
public class BandController {
    /**
     * Goes straight to the network with no cache check; getCollectionBandInfo below reuses it as
     * its fallback.
     */
    public Promise<BandFull> getBand(final long bandId) {
        // get data from network
        return BandApi.getInstance().details(bandId);
    }

    public Promise<BandBasic> getCollectionBandInfo(final long bandId) {
        // get data from cache first
        return Promise.runAsync(new Callable<BandBasic>() {
            @Override
            public BandBasic call() throws Exception {
                BandBasic bandData = null;

                SQLiteDatabase db = Controllers.getCollectionController().readableDatabase();
                // Index 0 holds the SQL and any later entries are its bind arguments; the rawQuery
                // call splits them with copyOfRange. The LEFT JOINs can give one row per
                // album/track pairing, and a band with no art still yields a row.
                String[] projection = new String[] {
                    // the art id of a release is pulled in as a fallback for the band image
                    "SELECT bands.id AS band_id, " +
                    "bands.name AS band_name, " +
                    "bands.image_id AS band_image_id, " +
                    "bands.page_url AS band_page_url, " +
                    "albums.art_id AS album_art_id, " +
                    "tracks.art_id AS track_art_id " +
                    "FROM bands " +
                    "LEFT JOIN albums ON albums.band_id = bands.id AND albums.art_id IS NOT NULL " +
                    "LEFT JOIN tracks ON tracks.band_id = bands.id AND tracks.art_id IS NOT NULL " +
                    "WHERE bands.id = ?",
                        String.valueOf(bandId)
                };

                try (Cursor c = db.rawQuery(projection[0], Arrays.copyOfRange(projection, 1, projection.length))) {
                    // Only the first row is read, so with several releases the art ids come from
                    // whichever joined row the cursor returns first; moveToNext steps from
                    // before-first onto that row.
                    if (c.getCount() >= 1) {
                        c.moveToNext();

                        int bandIdIndex = c.getColumnIndex("band_id");
                        int bandNameIndex = c.getColumnIndex("band_name");
                        int bandImageIdIndex = c.getColumnIndex("band_image_id");
                        int albumArtIdIndex = c.getColumnIndex("album_art_id");
                        int trackArtIdIndex = c.getColumnIndex("track_art_id");

                        boolean isArt = false;
                        // if band image is missing, try album/track art
                        long bandImageId = c.getLong(bandImageIdIndex);
                        // The band image is replaced when below 1, but album art is skipped when
                        // at most 1. Example: band image 0 and album art 1 gives the track art id,
                        // with isArt true.
                        if (bandImageId < 1) {
                            isArt = true;
                            bandImageId = c.getLong(albumArtIdIndex);
                            if (bandImageId <= 1) {
                                bandImageId = c.getLong(trackArtIdIndex);
                            }
                        }

                        // just populate what we have, this is enough to make the band cell
                        bandData = new BandBasic(c.getLong(bandIdIndex),
                                                 c.getString(bandNameIndex),
                                                 "",
                                                 bandImageId,
                                                 -1,
                                                 false,
                                                 isArt);
                    }
                }

                return bandData;
            }
        }).then(new Promise.Chainer<BandBasic,BandBasic>() {
            @Override
            public Promise<BandBasic> chain(BandBasic data) {
                // A null here means the query matched no row for this id.
                if (data != null) {
                    // we have cached data, populate with that
                    return new Promise<BandBasic>().resolve(data);
                } else {
                    // we don't have any data locally, so go ahead and try to get it over the network instead
                    return getBand(bandId).map(new Promise.Transformer<BandFull, BandBasic>() {
                        @Override
                        public BandBasic transform(BandFull data) {
                            // BandFull is passed through unchanged, since it can be returned as a
                            // BandBasic.
                            return data;
                        }
                    });
                }
            }
        });
    }

    /**
     * Unlike the overload above, this runs the query on the caller's thread and returns an empty
     * list when the table has no bands.
     */
    public List<BandBasic> getCollectionBandInfo() {
        final List<BandBasic> bands = new ArrayList<>();

        SQLiteDatabase db = Controllers.getCollectionController().readableDatabase();
        String[] projection = new String[] {
                // the art id of a release is pulled in as a fallback for the band image
                "SELECT bands.id AS band_id, " +
                        "bands.name AS band_name, " +
                        "bands.image_id AS band_image_id, " +
                        "bands.page_url AS band_page_url, " +
                        "albums.art_id AS album_art_id, " +
                        "tracks.art_id AS track_art_id " +
                        "FROM bands " +
                        "LEFT JOIN albums ON albums.band_id = bands.id AND albums.art_id IS NOT NULL " +
                        "LEFT JOIN tracks ON tracks.band_id = bands.id AND tracks.art_id IS NOT NULL " +
                        "GROUP BY bands.id"
        };

        // The array holds only the SQL, so the bind arguments passed are an empty array.
        try (Cursor c = db.rawQuery(projection[0], Arrays.copyOfRange(projection, 1, projection.length))) {
            int bandIdIndex = c.getColumnIndex("band_id");
            int bandNameIndex = c.getColumnIndex("band_name");
            int bandImageIdIndex = c.getColumnIndex("band_image_id");
            int albumArtIdIndex = c.getColumnIndex("album_art_id");

            // Column indices are looked up once, before the loop, and reused for every row.
            int trackArtIdIndex = c.getColumnIndex("track_art_id");
            while (c.moveToNext()) {
                boolean isArt = false;
                // if band image is missing, try album/track art
                long bandImageId = c.getLong(bandImageIdIndex);
                // Same fallback as the single-band query: the band image is replaced when below 1,
                // album art is skipped when at most 1.
                if (bandImageId < 1) {
                    isArt = true;
                    bandImageId = c.getLong(albumArtIdIndex);
                    if (bandImageId <= 1) {
                        bandImageId = c.getLong(trackArtIdIndex);
                    }
                }

                // just populate what we have, this is enough to make the band cell
                bands.add(new BandBasic(c.getLong(bandIdIndex),
                        c.getString(bandNameIndex),
                        "",
                        bandImageId,
                        -1,
                        false,
                        isArt));
            }
        }

        return bands;
    }
}
