/*
 * Defines the fixed catalog of genres, each with a numeric id, a lowercase search name with
 * optional aliases, a dash-separated normalized key and a display label. Lookups by name or id
 * scan the private GENRES array in declaration order and return null when nothing matches. The
 * normalized key links each genre to its row table in SUBGENRES. getTagsSuggestions trims that
 * table to a list of example labels, and getTagsHint turns the list into a short "e.g." sentence.
 * Three fixed orderings are kept as arrays, and isSpokenWord separates the three non-music genres
 * from the rest.
 */
package com.mivevex.shared.data;

import java.util.HashMap;
import java.util.Map;

/**
 * Ids are not contiguous: 8 and 16 are unused, so getGenre(8) and getGenre(16) return null, and
 * the largest id is 28 for AUDIOBOOKS.
 */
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
	 * HIP_HOP and R_AND_B are the only constants built with aliases. Lookup lowercases input
	 * first, so "Hip Hop" becomes "hip hop", which misses the search text "hip-hop/rap" but equals
	 * an alias and returns HIP_HOP.
	 */
	HIP_HOP("hip-hop/rap", 14, new String[]{"hip hop", "rap", "hip-hop"}, "hip-hop-rap", "Hip-hop/Rap"),
	JAZZ("jazz", 15, "jazz", "Jazz"),
	LATIN("latin", 17, "latin", "Latin"),
	METAL("metal", 18, "metal", "Metal"),
	POP("pop", 19, "pop", "Pop"),
	PUNK("punk", 20, "punk", "Punk"),
	/**
	 * The normalized name "r-b-soul" must equal its SUBGENRES key exactly, or getTagsSuggestions
	 * finds no table for this genre and returns an empty array.
	 */
	R_AND_B("r&b/soul", 21, new String[]{"rhythm and blues", "soul", "r and b", "r&b"}, "r-b-soul","R&B/Soul"),
	REGGAE("reggae", 22, "reggae", "Reggae"),
	ROCK("rock", 23, "rock", "Rock"),
	SOUNDTRACK("soundtrack", 24, "soundtrack", "Soundtrack"),
	SPOKEN_WORD("spoken word", 25, "spoken-word", "Spoken Word"),
	WORLD("world", 26, "world", "World"),
	PODCASTS("podcasts", 27, "podcasts", "Podcasts"),
	AUDIOBOOKS("audio books", 28, "audiobooks", "Audiobooks");

	/**
	 * Holds all 26 constants in declaration order; both getGenre overloads scan it linearly and
	 * return the first match, so this order would decide which genre wins if two ever shared a
	 * search string, alias or id.
	 */
	private static final Genre[] GENRES = {
			Genre.ACOUSTIC,
			Genre.ALTERNATIVE,
			Genre.AMBIENT,
			Genre.BLUES,
			Genre.CLASSICAL,
			Genre.COMEDY,
			Genre.COUNTRY,
			Genre.DEVOTIONAL,
			Genre.ELECTRONIC,
			Genre.EXPERIMENTAL,
			Genre.FOLK,
			Genre.FUNK,
			Genre.HIP_HOP,
			Genre.JAZZ,
			Genre.LATIN,
			Genre.METAL,
			Genre.POP,
			Genre.PUNK,
			Genre.R_AND_B,
			Genre.REGGAE,
			Genre.ROCK,
			Genre.SOUNDTRACK,
			Genre.SPOKEN_WORD,
			Genre.WORLD,
			Genre.PODCASTS,
			Genre.AUDIOBOOKS
	};


	/**
	 * Sorted by display name, which is why AUDIOBOOKS sits after AMBIENT and PODCASTS comes before
	 * POP ("Pod" sorts before "Pop").
	 */
	public static final Genre[] ALPHABETIC_ORDER = {
			ACOUSTIC,
			ALTERNATIVE,
			AMBIENT,
			AUDIOBOOKS,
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
			LATIN,
			METAL,
			PODCASTS,
			POP,
			PUNK,
			R_AND_B,
			REGGAE,
			ROCK,
			SOUNDTRACK,
			SPOKEN_WORD,
			WORLD
	};

	/**
	 * A fixed ranking of all 26 genres; nothing in this class computes or reads it.
	 */
	public static final Genre[] POPULARITY_ORDER = {
			ROCK, HIP_HOP, ALTERNATIVE, ELECTRONIC, METAL, EXPERIMENTAL,
			POP, JAZZ, BLUES, PUNK, R_AND_B, FOLK, FUNK, ACOUSTIC, AMBIENT, SOUNDTRACK,
			COUNTRY, CLASSICAL, REGGAE, DEVOTIONAL, LATIN, COMEDY, WORLD, AUDIOBOOKS, PODCASTS,
			SPOKEN_WORD
	};




	/**
	 * Maps a genre's normalizedName to rows of {slug, label}. Each table's first row is a
	 * catch-all whose slug equals the key and whose label starts with "all". The map is filled
	 * once in the static block below, and getTagsSuggestions reads only the label column and skips
	 * row 0.
	 */
	public static final Map<String, String[][]> SUBGENRES = new HashMap<String, String[][]>();
	static {

		// Rows keep their listed order, which is the order suggestions come out in; only the first
		// ten labels after the catch-all row can ever be suggested.
		SUBGENRES.put("acoustic", new String[][]{
			{"acoustic", "all acoustic"},
			{"folk", "folk"},
			{"singer-songwriter", "singer-songwriter"},
			{"rock", "rock"},
			{"pop", "pop"},
			{"guitar", "guitar"},
			{"americana", "americana"},
			{"electro-acoustic", "electro-acoustic"},
			{"instrumental", "instrumental"},
			{"piano", "piano"},
			{"bluegrass", "bluegrass"},
			{"roots", "roots"},
		});
		SUBGENRES.put("alternative", new String[][]{
			{"alternative", "all alternative"},
			{"indie-rock", "indie rock"},
			{"industrial", "industrial"},
			{"shoegaze", "shoegaze"},
			{"grunge", "grunge"},
			{"goth", "goth"},
			{"dream-pop", "dream pop"},
			{"emo", "emo"},
			{"math-rock", "math rock"},
			{"britpop", "britpop"},
			{"jangle-pop", "jangle pop"},
		});
		SUBGENRES.put("ambient", new String[][]{
			{"ambient", "all ambient"},
			{"chill-out", "chill-out"},
			{"drone", "drone"},
			{"dark-ambient", "dark ambient"},
			{"electronic", "electronic"},
			{"soundscapes", "soundscapes"},
			{"field-recordings", "field recordings"},
			{"atmospheric", "atmospheric"},
			{"meditation", "meditation"},
			{"noise", "noise"},
			{"new-age", "new age"},
			{"idm", "idm"},
			{"industrial", "industrial"},
		});
		SUBGENRES.put("blues", new String[][]{
			{"blues", "all blues"},
			{"rhythm-blues", "rhythm & blues"},
			{"blues-rock", "blues rock"},
			{"country-blues", "country blues"},
			{"boogie-woogie", "boogie-woogie"},
			{"delta-blues", "delta blues"},
			{"americana", "americana"},
			{"electric-blues", "electric blues"},
			{"gospel", "gospel"},
			{"bluegrass", "bluegrass"},
		});
		SUBGENRES.put("classical", new String[][]{
			{"classical", "all classical"},
			{"orchestral", "orchestral"},
			{"neo-classical", "neo-classical"},
			{"chamber-music", "chamber music"},
			{"classical-piano", "classical piano"},
			{"contemporary-classical", "contemporary classical"},
			{"baroque", "baroque"},
			{"opera", "opera"},
			{"choral", "choral"},
			{"modern-classical", "modern classical"},
			{"avant-garde", "avant garde"},
		});
		// With only three rows, comedy yields the two suggestions improv and stand-up, and its
		// hint lists both.
		SUBGENRES.put("comedy", new String[][]{
			{"comedy", "all comedy"},
			{"improv", "improv"},
			{"stand-up", "stand-up"},
		});
		SUBGENRES.put("country", new String[][]{
			{"country", "all country"},
			{"bluegrass", "bluegrass"},
			{"country-rock", "country rock"},
			{"americana", "americana"},
			{"country-folk", "country folk"},
			{"alt-country", "alt-country"},
			{"country-blues", "country blues"},
			{"western", "western"},
			{"singer-songwriter", "singer-songwriter"},
			{"outlaw", "outlaw"},
			{"honky-tonk", "honky-tonk"},
			{"roots", "roots"},
			{"hillbilly", "hillbilly"},
		});
		SUBGENRES.put("devotional", new String[][]{
			{"devotional", "all devotional"},
			{"christian", "christian"},
			{"gospel", "gospel"},
			{"meditation", "meditation"},
			{"spiritual", "spiritual"},
			{"worship", "worship"},
			{"inspirational", "inspirational"},
		});
		// With 25 rows, electronic is longer than the suggestion cap. getTagsSuggestions returns
		// house through drum & bass, and labels from breaks onward are never suggested.
		SUBGENRES.put("electronic", new String[][]{
			{"electronic", "all electronic"},
			{"house", "house"},
			{"electronica", "electronica"},
			{"downtempo", "downtempo"},
			{"techno", "techno"},
			{"electro", "electro"},
			{"dubstep", "dubstep"},
			{"beats", "beats"},
			{"dance", "dance"},
			{"idm", "idm"},
			{"drum-and-bass", "drum & bass"},
			{"breaks", "breaks"},
			{"trance", "trance"},
			{"glitch", "glitch"},
			{"chiptune", "chiptune"},
			{"chillwave", "chillwave"},
			{"dub", "dub"},
			{"edm", "edm"},
			{"instrumental", "instrumental"},
			{"witch-house", "witch house"},
			{"garage", "garage"},
			{"juke", "juke"},
			{"footwork", "footwork"},
			{"vaporwave", "vaporwave"},
			{"synthwave", "synthwave"},
		});
		SUBGENRES.put("experimental", new String[][]{
			{"experimental", "all experimental"},
			{"noise", "noise"},
			{"drone", "drone"},
			{"avant-garde", "avant garde"},
			{"experimental-rock", "experimental rock"},
			{"improvisation", "improvisation"},
			{"sound-art", "sound art"},
			{"musique-concrete", "musique concrete"},
		});
		SUBGENRES.put("folk", new String[][]{
			{"folk", "all folk"},
			{"singer-songwriter", "singer-songwriter"},
			{"folk-rock", "folk rock"},
			{"indie-folk", "indie folk"},
			{"pop-folk", "pop folk"},
			{"traditional", "traditional"},
			{"experimental-folk", "experimental folk"},
			{"roots", "roots"},
		});
		SUBGENRES.put("funk", new String[][]{
			{"funk", "all funk"},
			{"funk-jam", "funk jam"},
			{"deep-funk", "deep funk"},
			{"funk-rock", "funk rock"},
			{"jazz-funk", "jazz funk"},
			{"boogie", "boogie"},
			{"g-funk", "g-funk"},
			{"rare-groove", "rare groove"},
			{"electro", "electro"},
			{"go-go", "go-go"},
		});
		SUBGENRES.put("hip-hop-rap", new String[][]{
			{"hip-hop-rap", "all hip-hop/rap"},
			{"rap", "rap"},
			{"underground-hip-hop", "underground hip-hop"},
			{"instrumental-hip-hop", "instrumental hip-hop"},
			{"trap", "trap"},
			{"conscious-hip-hop", "conscious hip-hop"},
			{"boom-bap", "boom-bap"},
			{"beat-tape", "beat-tape"},
			{"hardcore", "hardcore"},
			{"grime", "grime"},
		});
		SUBGENRES.put("jazz", new String[][]{
			{"jazz", "all jazz"},
			{"fusion", "fusion"},
			{"big-band", "big band"},
			{"nu-jazz", "nu jazz"},
			{"modern-jazz", "modern jazz"},
			{"swing", "swing"},
			{"free-jazz", "free jazz"},
			{"soul-jazz", "soul jazz"},
			{"latin-jazz", "latin jazz"},
			{"vocal-jazz", "vocal jazz"},
			{"bebop", "bebop"},
			{"spiritual-jazz", "spiritual jazz"},
		});
		SUBGENRES.put("latin", new String[][]{
			{"latin", "all latin"},
			{"brazilian", "brazilian"},
			{"cumbia", "cumbia"},
			{"tango", "tango"},
			{"latin-rock", "latin rock"},
			{"flamenco", "flamenco"},
			{"salsa", "salsa"},
			{"reggaeton", "reggaeton"},
			{"merengue", "merengue"},
			{"bolero", "bolero"},
			{"m\u00E9xico-d.f.", "m\u00E9xico d.f."},
			{"bachata", "bachata"},
		});
		SUBGENRES.put("metal", new String[][]{
			{"metal", "all metal"},
			{"hardcore", "hardcore"},
			{"black-metal", "black metal"},
			{"death-metal", "death metal"},
			{"thrash-metal", "thrash metal"},
			{"grindcore", "grindcore"},
			{"doom", "doom"},
			{"post-hardcore", "post hardcore"},
			{"progressive-metal", "progressive metal"},
			{"metalcore", "metalcore"},
			{"sludge-metal", "sludge metal"},
			{"heavy-metal", "heavy metal"},
			{"deathcore", "deathcore"},
			{"noise", "noise"},
		});
		SUBGENRES.put("pop", new String[][]{
			{"pop", "all pop"},
			{"indie-pop", "indie pop"},
			{"synth-pop", "synth pop"},
			{"power-pop", "power pop"},
			{"new-wave", "new wave"},
			{"dream-pop", "dream pop"},
			{"noise-pop", "noise pop"},
			{"experimental-pop", "experimental pop"},
			{"electro-pop", "electro pop"},
			{"adult-contemporary", "adult contemporary"},
			{"jangle-pop", "jangle pop"},
			{"j-pop", "j-pop"},
		});
		SUBGENRES.put("punk", new String[][]{
			{"punk", "all punk"},
			{"hardcore-punk", "hardcore punk"},
			{"garage", "garage"},
			{"pop-punk", "pop punk"},
			{"punk-rock", "punk rock"},
			{"post-punk", "post-punk"},
			{"post-hardcore", "post-hardcore"},
			{"thrash", "thrash"},
			{"crust-punk", "crust punk"},
			{"folk-punk", "folk punk"},
			{"emo", "emo"},
			{"ska", "ska"},
			{"no-wave", "no wave"},
		});
		SUBGENRES.put("r-b-soul", new String[][]{
			{"r-b-soul", "all r&b/soul"},
			{"soul", "soul"},
			{"r-b", "r&b"},
			{"neo-soul", "neo-soul"},
			{"gospel", "gospel"},
			{"contemporary-r-b", "contemporary r&b"},
			{"motown", "motown"},
			{"urban", "urban"},
		});
		SUBGENRES.put("reggae", new String[][]{
			{"reggae", "all reggae"},
			{"dub", "dub"},
			{"ska", "ska"},
			{"roots", "roots"},
			{"dancehall", "dancehall"},
			{"rocksteady", "rocksteady"},
			{"ragga", "ragga"},
			{"lovers-rock", "lovers rock"},
		});
		SUBGENRES.put("rock", new String[][]{
			{"rock", "all rock"},
			{"indie", "indie"},
			{"prog-rock", "prog rock"},
			{"post-rock", "post-rock"},
			{"rock-roll", "rock & roll"},
			{"psychedelic-rock", "psychedelic rock"},
			{"hard-rock", "hard rock"},
			{"garage-rock", "garage rock"},
			{"surf-rock", "surf rock"},
			{"instrumental", "instrumental"},
			{"math-rock", "math rock"},
			{"rockabilly", "rockabilly"},
		});
		SUBGENRES.put("soundtrack", new String[][]{
			{"soundtrack", "all soundtrack"},
			{"film-music", "film music"},
			{"video-game-music", "video game music"},
		});
		SUBGENRES.put("spoken-word", new String[][]{
			{"spoken-word", "all spoken word"},
			{"poetry", "poetry"},
			{"inspirational", "inspirational"},
			{"storytelling", "storytelling"},
			{"self-help", "self-help"},
		});
		SUBGENRES.put("world", new String[][]{
			{"world", "all world"},
			{"latin", "latin"},
			{"roots", "roots"},
			{"african", "african"},
			{"tropical", "tropical"},
			{"tribal", "tribal"},
			{"brazilian", "brazilian"},
			{"celtic", "celtic"},
			{"world-fusion", "world fusion"},
			{"cumbia", "cumbia"},
			{"gypsy", "gypsy"},
			{"new-age", "new age"},
			{"balkan", "balkan"},
			{"reggaeton", "reggaeton"},
		});
		SUBGENRES.put("audiobooks", new String[][]{
			{"audiobooks", "all audiobooks"},
			{"drama", "drama"},
			{"horror", "horror"},
			{"mystery", "mystery"},
		});
		SUBGENRES.put("podcasts", new String[][]{
			{"podcasts", "all podcasts"},
			{"comedy", "comedy"},
			{"motivation", "motivation"},
		});
	};


	/**
	 * Caps how many labels getTagsSuggestions returns. It is not final, so each call uses whatever
	 * value the field holds at that moment.
	 */
	static int MAX_SUGGESTIONS = 10;
	/**
	 * Caps how many suggestions getTagsHint puts in its sentence; it only trims when the
	 * suggestion list is longer than this.
	 */
	static int MAX_HINTS = 3;

	public final String searchText;  // lowercase genre name matched by getGenre(String)
	/**
	 * Matched by getGenre(int) and returned by getId; it is not the ordinal, e.g. DEVOTIONAL has
	 * id 9 but is the eighth constant.
	 */
	public final int genreId;
	private final String[] alternativeSearchText;  // alternatives for searchText, if any
	public final String normalizedName;  // dashes, lowercase
	public final String displayName;  // name shown to the user



	/**
	 * Used for every genre without aliases; the empty array lets getGenre's inner loop run zero
	 * times without a null check.
	 */
	Genre(String x, int gid, String s, String dname) {
		searchText = x;
		genreId = gid;
		alternativeSearchText = new String[0];
		normalizedName = s;
		displayName = dname;
	}

	/**
	 * Stores the alias array as passed. Aliases are compared by equals against lowercased input,
	 * so an alias containing an uppercase letter could never match.
	 */
	Genre(String x, int gid, String[] xx, String s, String dname) {
		searchText = x;
		genreId = gid;
		alternativeSearchText = xx;
		normalizedName = s;
		displayName = dname;
	}

	/**
	 * Matches after lowercasing the argument, so "ROCK" and "Rock" both return ROCK. It compares
	 * whole strings, so " rock" or "rock music" return null, and a null argument throws
	 * NullPointerException from toLowerCase.
	 */
	public static Genre getGenre(String x) {
		String xx = x.toLowerCase();
		for (Genre g : GENRES) {
			if (xx.equals(g.searchText))
				return g;
			for (String ag : g.alternativeSearchText) {
				if (xx.equals(ag))
					return g;
			}
		}
		return null;
	}


	public String getDisplayName() {
		return displayName;
	}

	public int getId() {
		return genreId;
	}

	public String getNormalizedName() {
		return normalizedName;
	}

	public String getSearchText() {
		return searchText;
	}

	/**
	 * Returns the search text, which is lowercase for every constant, so getGenre(g.toString())
	 * returns g; e.g. R_AND_B prints as "r&b/soul".
	 */
	@Override
	public String toString() {
		return searchText;
	}


	/**
	 * Linear scan over all genres; returns null for ids never assigned, such as 0, 8, 16 or
	 * anything above 28.
	 */
	public static Genre getGenre(int id) {
		for (Genre g : GENRES) {
			if (g.genreId == id)
				return g;
		}
		return null;
	}



	/**
	 * Builds an example sentence from the first MAX_HINTS suggestions. Comedy (id 6) gives "e.g.,
	 * improv, stand-up, etc." and electronic (id 10) gives "e.g., house, electronica, downtempo,
	 * etc.". An unknown id or an empty suggestion list gives "".
	 */
	public static String getTagsHint(int genreId) {
		String[] suggested = getTagsSuggestions(genreId);
		if (suggested.length == 0)
			return "";
		// Copies only the first MAX_HINTS entries when the list is longer; a list of three or
		// fewer is used whole.
		if (suggested.length > MAX_HINTS) {
			String[] sub = new String[MAX_HINTS];
			System.arraycopy(suggested, 0, sub, 0, MAX_HINTS);
			suggested = sub;
		}

		StringBuilder sb = new StringBuilder();
		for (String s : suggested) {
			// Null or empty labels are skipped, and every kept label is followed by ", ", so the
			// text ends in ", etc."; if every label were empty the result would be "e.g., etc.".
			if (s != null && !s.isEmpty()) {
				sb.append(s);
				sb.append(", ");
			}
		}

		return "e.g., " + sb.toString() + "etc.";
	}

	/**
	 * Looks up the genre by id, then its row table by normalizedName, and returns the label column
	 * of rows 1 onward, capped at MAX_SUGGESTIONS. An unknown id, a missing table or an empty
	 * table yields an empty array.
	 */
	public static String[] getTagsSuggestions(int genreId) {
		Genre g = getGenre(genreId);
		if (g == null)
			return new String[0];
		String[][] xx = SUBGENRES.get(g.getNormalizedName());
		if (xx == null || xx.length == 0)
			return new String[0];
		// skip the first entry, which is the "all ..." catch-all
		int N = Math.min(MAX_SUGGESTIONS, xx.length -1);
		// N is at most length - 1, so a table holding only its catch-all row gives N = 0 and an
		// empty result; acoustic's 12 rows give min(10, 11) = 10.
		String[] suggested = new String[N];
		for (int i=0; i<N; i++) {
			// The i+1 offset skips the catch-all row, and index 1 takes the display label, not the
			// dash slug.
			suggested[i] = xx[i+1][1];
		}
		return suggested;
	}

	/**
	 * @return whether genre is one of "spoken word", "audio books", or "podcasts"
	 */
	public static boolean isSpokenWord(Long genreId) {
		// A missing id counts as not spoken word rather than as an error.
		if (genreId == null)
			return false;
		// intValue keeps only the low 32 bits, so a Long outside int range is narrowed before the
		// lookup; an id that matches no genre gives false.
		Genre genre = Genre.getGenre(genreId.intValue());
		if (genre == null)
			return false;
		return isSpokenWord(genre);
	}

	/**
	 * @return whether genre is one of "spoken word", "audio books", or "podcasts"
	 */
	public static boolean isSpokenWord(Genre g) {
		// Identity comparison is enough for enum constants, and a null argument simply yields
		// false.
		return (g == Genre.SPOKEN_WORD ||
				g == Genre.AUDIOBOOKS ||
				g == Genre.PODCASTS);
	}

}
