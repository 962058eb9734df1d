/*
 * Parses and holds an opaque message token. The integer before the first ':' becomes its version,
 * and the full string is kept for equality, hashing and output. A ':b:' segment marks the token as
 * bulk rather than direct. The nested Gson adapter turns JSON strings into MessageTokens via parse
 * and writes any Token back with toString.
 */
package com.mivevex.shared.data;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.google.gson.stream.MalformedJsonException;

import java.io.EOFException;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.InputMismatchException;
import java.util.Scanner;

/** An opaque string that represents a message. */
public class MessageToken implements Token {
    public static final String MESSAGE_CLASS_DIRECT = "d";
	public static final String MESSAGE_CLASS_BULK = "b";

    private final String mTokenString;
	private int mVersion;

	private MessageToken(int version, String tokenString) {
		mVersion = version;
		mTokenString = tokenString;
	}

    public static MessageToken parse(String tokenString) {
		// The version is the first ':'-separated part of the token.
        Scanner scanner = new Scanner(tokenString);
        scanner.useDelimiter(":");
        scanner.useRadix(10);
        try {
			// For "2:b:xyz" the version is 2. A non-numeric first part is rethrown below as a
			// RuntimeException naming the token, while an empty string's NoSuchElementException is
			// not caught.
			int version = scanner.nextInt();
			return new MessageToken(version, tokenString);
        } catch (InputMismatchException ex) {
        throw new RuntimeException("Could not parse MessageToken: " + tokenString, ex);
		} finally {
			scanner.close();
		}
	}

	@Override
	public boolean equals(Object o) {
		// Equality follows the token string.
		return o instanceof MessageToken && ((MessageToken) o).mTokenString.equals(this.mTokenString);
	}

	public String getMessageClass() {
		// Matches ':b:' anywhere, so "1:b:x" is bulk while "1:bx:y" or a trailing ":b" counts as
		// direct.
		return mTokenString.contains(":" + MESSAGE_CLASS_BULK + ":")
				? MESSAGE_CLASS_BULK : MESSAGE_CLASS_DIRECT;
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

	@Retention(RetentionPolicy.SOURCE)
	public @interface MessageClass {
	}

	/**
	 * Reads & writes Tokens to and from JSON.
	 */
	public static class TokenTypeAdapter extends TypeAdapter<Token> {
		@Override
		public Token read(JsonReader reader) throws IOException {
			return MessageToken.parse(reader.nextString());
		}

		@Override
		public void write(JsonWriter writer, Token value) throws IOException {
			writer.value(value.toString());
		}
	}
}
