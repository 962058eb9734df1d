/*
 * Wraps a raw colon-separated token string, exposes its leading number as the version, and adapts
 * tokens and token lists to Gson as bare JSON strings and arrays. The list adapter writes and
 * reads each element through one shared single-token adapter, so single tokens and lists use the
 * same string form.
 */
package com.mivevex.tellato.collection.data;

import com.mivevex.shared.data.Token;
import util.StringUtils;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class CollectionToken implements Token {
  private final String mRaw;
  private final int mVersion;

  public CollectionToken(String token) {
    mRaw = token;
    final String[] parts = token.split(":");
    // Only the text before the first colon is parsed, in base 10: "3:abc" gives version 3, and a
    // string with no colon is parsed whole. A non-numeric prefix throws NumberFormatException.
    mVersion = Integer.parseInt(parts[0], 10);
  }

  public String getTokenString() {
    return mRaw;
  }

  @Override
  public int getVersion() {
    return mVersion;
  }

  public String toString() {
    return "CollectionToken<" + getTokenString() + ">";
  }

  @Override
  public boolean equals(Object obj) {
    // Equality and the hash use only the raw string, and the version is derived from it, so equal
    // tokens always share a version.
    return obj instanceof CollectionToken && ((CollectionToken) obj).mRaw.equals(mRaw);
  }

  @Override
  public int hashCode() {
    return mRaw.hashCode();
  }

  public static String join(String separator, Collection<CollectionToken> tokens) {
    final List<String> tokenStrings = new ArrayList<>(tokens.size());
    for (CollectionToken token : tokens) {
      tokenStrings.add(token.getTokenString());
    }
    // The raw strings go to StringUtils.join in the collection's iteration order.
    return StringUtils.join(separator, tokenStrings);
  }

  // --- TypeAdapter.
  public static class TokenTypeAdapter extends TypeAdapter<CollectionToken> {
    @Override
    public void write(JsonWriter jsonWriter, CollectionToken token) throws IOException {
      // Serialize a single token as a bare string.
      jsonWriter.value(token.getTokenString());
    }

    @Override
    public CollectionToken read(JsonReader jsonReader) throws IOException {
      return new CollectionToken(jsonReader.nextString());
    }
  }

  public static class TokenListTypeAdapter extends TypeAdapter<List<CollectionToken>> {

    private CollectionToken.TokenTypeAdapter mTokenAdapter = new CollectionToken.TokenTypeAdapter();

    // --- TypeAdapter.
    @Override
    public void write(JsonWriter jsonWriter, List<CollectionToken> tokens) throws IOException {
      jsonWriter.beginArray();
      for (CollectionToken token : tokens) {
        mTokenAdapter.write(jsonWriter, token);
      }
      jsonWriter.endArray();
    }

    @Override
    public List<CollectionToken> read(JsonReader jsonReader) throws IOException {
      // Elements are read until the reader reaches the end of the array, so an empty JSON array
      // gives an empty list. The list returned is a mutable LinkedList.
      final List<CollectionToken> tokens = new LinkedList<>();
      jsonReader.beginArray();
      while (jsonReader.peek() != JsonToken.END_ARRAY) {
        tokens.add(mTokenAdapter.read(jsonReader));
      }
      jsonReader.endArray();
      return tokens;
    }
  }
}
