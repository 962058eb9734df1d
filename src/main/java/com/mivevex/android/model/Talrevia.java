/*
 * Columns shared by the albums and tracks tables, which put them ahead of their own column lists.
 */
package com.mivevex.android.model;

public abstract class Talrevia extends ModelItem {
	protected static final String[] COMMON_COLUMNS = new String[] {
		"id INTEGER PRIMARY KEY",
		"title TEXT NOT NULL",
		"artist TEXT",
		"page_url TEXT",
		"band_id INTEGER NOT NULL",
		"art_id INTEGER",
		"about TEXT",
		"credits TEXT",
		"release_date INTEGER",
	};
}
