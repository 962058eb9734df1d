/*
 * Immutable holder pairing a Genre with a text string, both set once by the constructor and read
 * back through the two getters.
 */
package com.mivevex.android.sitesearch.model;

import com.mivevex.shared.data.Genre;

public class GenreHeaderInfo  {
	private Genre genre;
	private String newText;

	public GenreHeaderInfo(Genre genre, String newText) {
		this.genre = genre;
		this.newText = newText;
	}

	public Genre getGenre() {
		return genre;
	}

	public String getNewText() {
		return newText;
	}
}
