/*
 * Lists the main genres, each with a numeric ID, a lowercase search text, a normalized name and a
 * display name, and looks a genre up by text or by ID. Text lookup lowercases the input and
 * compares it with each genre's search text and then with its alternative spellings, so "rap" and
 * "Hip Hop" both give HIP_HOP. Both lookups scan GENRES in order and return null when nothing
 * matches.
 */
package com.mivevex.android.model.discover;

public enum Genre {
	ACOUSTIC("acoustic", 1, "acoustic", "Acoustic"),
	ALTERNATIVE("alternative", 2, "alternative", "Alternative"),
	AMBIENT("ambient", 3, "ambient", "Ambient"),
	BLUES("blues", 4, "blues", "Blues"),
	CLASSICAL("classical", 5, "classical", "Classical"),
	COMEDY("comedy", 6, "comedy", "Comedy"),
	COUNTRY("country", 7, "country", "Country"),
	DEVOTIONAL("devotional", 9, "devotional", "Devotional"),
	ELECTRONIC("electronic", 10, "electronic", "Electronic"),
	EXPERIMENTAL("experimental", 11, "experimental", "Experimental"),
	FOLK("folk", 12, "folk", "Folk"),
	FUNK("funk", 13, "funk", "Funk"),
	/**
	 * Genres with several common spellings pass an array of alternatives, and the IDs are not
	 * contiguous: 8 is not used.
	 */
	HIP_HOP("hip-hop/rap", 14, new String[] {"hip hop", "rap", "hip-hop"}, "hip-hop-rap", "Hip-hop/Rap"),
	JAZZ("jazz", 15, "jazz", "Jazz"),
	KIDS("kids", 16, "kids", "Kids"),
	LATIN("latin", 17, "latin", "Latin"),
	METAL("metal", 18, "metal", "Metal"),
	POP("pop", 19, "pop", "Pop"),
	PUNK("punk", 20, "punk", "Punk"),
	R_AND_B("r&b/soul", 21, new String[] {"rhythm and blues", "soul", "r and b", "r&b"}, "r-b-soul", "R&B/Soul"),
	REGGAE("reggae", 22, "reggae", "Reggae"),
	ROCK("rock", 23, "rock", "Rock"),
	SOUNDTRACK("soundtrack", 24, "soundtrack", "Soundtrack"),
	SPOKEN_WORD("spoken word", 25, "spoken-word", "Spoken Word"),
	WORLD("world", 26, "world", "World"),
	PODCASTS("podcasts", 27, "podcasts", "Podcasts"),
	AUDIOBOOKS("audio books", 28, "audiobooks", "Audiobooks"),
	;

	public static Genre getGenre(String searchText) {
		// A null searchText throws NullPointerException here.
		searchText = searchText.toLowerCase();

		for(Genre g : GENRES) {
			if(searchText.equals(g.searchText))
				return g;

			for(String alternativeSearchName : g.alternativeSearchText) {
				if(searchText.equals(alternativeSearchName))
					return g;
			}
		}

		return null;
	}

	public static Genre getGenre(int genreId) {
		for(Genre g : GENRES) {
			if(g.genreId == genreId)
				return g;
		}

		return null;
	}

	public final String searchText;
	public final int genreId;
	public final String normalizedName;
	public final String displayName;
	private final String[] alternativeSearchText;

	Genre(String searchText, int genreId, String normalizedName, String displayName) {
		this.searchText = searchText;
		this.genreId = genreId;
		// An empty array lets getGenre loop over the alternatives without a null check.
		this.alternativeSearchText = new String[0];
		this.normalizedName = normalizedName;
		this.displayName = displayName;
	}

	Genre(String searchText, int genreId, String[] alternativeSearchText, String normalizedName, String displayName) {
		this.searchText = searchText;
		this.genreId = genreId;
		this.alternativeSearchText = alternativeSearchText;
		this.normalizedName = normalizedName;
		this.displayName = displayName;
	}

	/**
	 * Holds every constant in declaration order, which decides which genre a lookup reaches first.
	 */
	private static final Genre[] GENRES = {
			ACOUSTIC,
			ALTERNATIVE,
			AMBIENT,
			BLUES,
			CLASSICAL,
			COMEDY,
			COUNTRY,
			DEVOTIONAL,
			ELECTRONIC,
			EXPERIMENTAL,
			FOLK,
			FUNK,
			HIP_HOP,
			JAZZ,
			KIDS,
			LATIN,
			METAL,
			POP,
			PUNK,
			R_AND_B,
			REGGAE,
			ROCK,
			SOUNDTRACK,
			SPOKEN_WORD,
			WORLD,
			PODCASTS,
			AUDIOBOOKS,
	};
}
