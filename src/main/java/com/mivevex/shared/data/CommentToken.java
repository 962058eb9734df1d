/*
 * Wraps a colon-separated token string whose leading integer is its version. Equality and hashing
 * depend solely on the full string. A nested Gson adapter reads and writes the token as a plain
 * JSON string.
 */
package com.mivevex.shared.data;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.google.gson.stream.MalformedJsonException;

import java.io.EOFException;
import java.io.IOException;
import java.util.Scanner;

public class CommentToken implements Token {

	private int mVersion;
	private final String mTokenString;

	private CommentToken(int version, String tokenString) {
		mTokenString = tokenString;
		mVersion = version;
	}

	public static CommentToken parse(String tokenString) {
		// The version is the first ':'-separated part of the token.
		if (tokenString == null) return null;
		Scanner scanner = new Scanner(tokenString);
		scanner.useDelimiter(":");
		scanner.useRadix(10);
		try {
			// Reads the decimal digits before the first ':', so "3:abc" gives version 3, and a
			// string without ':' such as "7" gives 7. A non-numeric or empty leading part throws
			// from nextInt, which is not caught here.
			int version = scanner.nextInt();
			return new CommentToken(version, tokenString);
 		} finally {
			scanner.close();
		}
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CommentToken && ((CommentToken) o).mTokenString.equals(this.mTokenString);
	}

	@Override
	public int getVersion() {
		return mVersion;
	}

	@Override
	public int hashCode() {
		return mTokenString.hashCode();
	}

	@Override
	public String toString() {
		return mTokenString;
	}

	/**
	 * Reads & writes CommentTokens to and from JSON.
	 */
	public static class TokenTypeAdapter extends TypeAdapter<CommentToken> {
		@Override
		public CommentToken read(JsonReader reader) throws IOException {
			return CommentToken.parse(reader.nextString());
		}

		@Override
		public void write(JsonWriter writer, CommentToken value) throws IOException {
			writer.value(value.toString());
		}
	}
}
