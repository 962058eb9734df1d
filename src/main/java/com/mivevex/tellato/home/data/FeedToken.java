/*
 * Represents a feed story position as a colon-separated token of timestamp, story type, marker,
 * rank and rank marker, and converts between that string and the object through parse and
 * toString, which TokenTypeAdapter uses for Gson. Equality and ordering both come from compareTo,
 * which sorts higher rank, rank marker and timestamp first, then breaks ties by the story type's
 * place in STORY_PRECEDENCE and finally by the marker.
 */
package com.mivevex.tellato.home.data;

import com.mivevex.shared.data.Token;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.google.gson.stream.MalformedJsonException;

import java.io.EOFException;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FeedToken implements Token, Comparable<Token> {
	private static final String EMPTY_STORY_TYPE = "-";
	/**
	 * Five colon-separated fields, where the marker may be empty and must contain no colon.
	 * "1700:nr:a1:2:0" gives timestamp 1700, type nr, marker a1, rank 2 and rankMarker 0.
	 */
	private static final Pattern sTokenPattern = Pattern.compile("([-+]?\\d+):([-a-z]+):([^:]*):([-+]?\\d+):([-+]?\\d+)");
	/**
	 * The array index is the precedence; a higher index sorts earlier in compareTo, and a type not
	 * listed gets -1 and sorts after all of these.
	 */
	private static final String[] STORY_PRECEDENCE = new String[] { EMPTY_STORY_TYPE, "ad", "bu", "nn", "fw", "fp", "df", "np", "nr", "nf", "sf", "fs", "st", "sm" };

	public static class TokenTypeAdapter extends TypeAdapter<Token> {
		@Override
		public Token read(JsonReader in) throws IOException {
			// Reads the token as a JSON string; an unmatched string or the literal "null" yields a
			// null token.
			return FeedToken.parse(in.nextString());
		}

		@Override
		public void write(JsonWriter out, Token token) throws IOException {
			out.value(token.toString());
		}
	}

	public static FeedToken emptyAtTime(long time) {
		return new FeedToken(time, EMPTY_STORY_TYPE, "", 0, 0);
	}

	public static FeedToken emptyAtTimeWithIndex(long time, int index) {
		return new FeedToken(time, EMPTY_STORY_TYPE, "", index, 0);
	}

	public static FeedToken emptyNow() {
		// Divides milliseconds by 1000, so timestamps are in seconds; for example, 1234567 ms
		// becomes 1234.
		return emptyAtTime(System.currentTimeMillis() / 1000);
	}

	private static int getStoryPrecedence(String storyType) {
		for (int xx = 0; xx < STORY_PRECEDENCE.length; ++xx) {
			if (STORY_PRECEDENCE[xx].equals(storyType)) {
				return xx;
			}
		}
		return -1;
	}

	/**
	 * Returns null for the literal "null" and for any string that does not fully match the
	 * pattern, rather than throwing.
	 */
	public static FeedToken parse(String raw) {
		if ("null".equals(raw)) {
			return null;
		}
		Matcher m = sTokenPattern.matcher(raw);
		if (m.matches()) {
			// The digit groups can be longer than a long allows, in which case Long.valueOf throws
			// NumberFormatException.
			return new FeedToken(Long.valueOf(m.group(1)), m.group(2), m.group(3), Long.valueOf(m.group(4)), Long.valueOf(m.group(5)));
		}
		return null;
	}
	private final long mTimestamp;

	private final String mStoryType;

	private final String mMarker;

	private final long mRank;

	private final long mRankMarker;

	private FeedToken(long timestamp, String storyType, String marker, long rank, long rankMarker) {
		mTimestamp = timestamp;
		mStoryType = storyType;
		mMarker = marker;
		mRank = rank;
		mRankMarker = rankMarker;
	}

	@Override
	public boolean equals(Object other) {
		// Equality means compareTo returns 0.
		return (other != null) && (other instanceof FeedToken) && (this.compareTo((FeedToken)other) == 0);
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public String toString() {
		return String.valueOf(mTimestamp) + ":" + mStoryType + ":" + mMarker + ":" + mRank + ":" + mRankMarker;
	}

	/**
	 * Orders tokens descending: higher rank first, then higher rank marker, then later timestamp,
	 * then higher story type precedence, then the marker in reverse string order; for example,
	 * rank 2 sorts before rank 1 whatever the timestamps.
	 */
	@Override
	public int compareTo(Token other) {
		if (!(other instanceof FeedToken)) {
			throw new UnsupportedOperationException("FeedTokens can only be compared to other FeedTokens");
		}
		if (((FeedToken)other).mRank != mRank) {
			if (((FeedToken)other).mRank < mRank) {
				return -1;
			} else {
				return 1;
			}
		}
		if (((FeedToken)other).mRankMarker != mRankMarker) {
			if (((FeedToken)other).mRankMarker < mRankMarker) {
				return -1;
			} else {
				return 1;
			}
		}
		if (((FeedToken)other).mTimestamp != mTimestamp) {
			if (((FeedToken)other).mTimestamp < mTimestamp) {
				return -1;
			} else {
				return 1;
			}
		}
		int precedenceOther = FeedToken.getStoryPrecedence(((FeedToken)other).mStoryType);
		int precedenceThis = FeedToken.getStoryPrecedence(mStoryType);
		if (precedenceOther != precedenceThis) {
			if (precedenceOther < precedenceThis) {
				return -1;
			} else {
				return 1;
			}
		}
		// The arguments are swapped, so "b" sorts before "a".
		return ((FeedToken)other).mMarker.compareTo(mMarker);
	}

	@Override
	public int getVersion() {
		return 20;
	}
}
