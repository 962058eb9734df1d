/*
 * Declares the band_sites table, version 1, in which each row is a titled URL for a band, with
 * band_id and rank as the second column list.
 */
package com.mivevex.android.model;

public class BandSite extends ModelItem {
	public static final Schema SCHEMA = new Schema(1, "band_sites", new String[] {
		"band_id INTEGER NOT NULL",
		"rank INTEGER NOT NULL DEFAULT 0",
		"url TEXT NOT NULL",
		"title TEXT NOT NULL",
	}, new String[] { "band_id", "rank" });

	@Override public Schema schema() {
		return SCHEMA;
	}
}
