/*
 * Declares the bands table, version 3, keyed by id, with name, image, bio and page URL.
 */
package com.mivevex.android.model;

import com.mivevex.tellato.model.Schema;

public class Band extends ModelItem {
	public static final Schema SCHEMA = new Schema(3, "bands", new String[] {
		"id INTEGER PRIMARY KEY",
		"name TEXT NOT NULL",
		"image_id INTEGER",
		"bio TEXT",
		"page_url TEXT",
	}, null);

	public Schema schema() {
		return SCHEMA;
	}
}
