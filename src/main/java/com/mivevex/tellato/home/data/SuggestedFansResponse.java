package com.mivevex.tellato.home.data;

import com.mivevex.shared.network.GsonResponse;
import com.mivevex.shared.util.BCGson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import com.google.gson.annotations.JsonAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * A response from a service that provides suggested fans.
 */
public class SuggestedFansResponse extends GsonResponse {
	/*
	    The interval between each suggestion, so for instance an interval of 3 will render something like
	    story1, story2, story3, suggestion, story4, story5, story6, suggestion, etc.
	 */
	private int mSuggestionInterval = 20;

	/*
	    The number of cards to show in each horizontal suggestions list.
	    Remaining fans are divided out into chunks by this size.
	 */
	private int mSuggestionChunkSize = 5;

	/**
	 * Parsed by SuggestionsTypeAdapter, which accepts a bare array, an object wrapping the list,
	 * or null.
	 */
	@JsonAdapter(value = SuggestionsTypeAdapter.class)
	private List<SuggestedFan>mSuggestions;

	/**
	 * Instances come only from parsing or empty(). When this constructor runs, the field
	 * initializers supply interval 20 and chunk size 5 for replies that omit them.
	 */
	private SuggestedFansResponse() {
		super();
	}

	/**
	 * The interval between each suggestion, so for instance an interval of 3 will render something like
	 * story1, story2, story3, suggestion, story4, story5, story6, suggestion, etc.
	 *
	 * @return An integer value indicating the interval between suggestions.
	 */
	public int getSuggestionInterval() {
		return mSuggestionInterval;
	}

	/**
	 * The number of cards to show in each horizontal suggestions list.
	 * Remaining fans are divided out into chunks by this size.
	 *
	 * @return An integer value indicating the suggestion chunk size.
	 */
	public int getSuggestionChunkSize() {
		return mSuggestionChunkSize;
	}

	/**
	 * The suggested fans in this response.
	 *
	 * @return A list of SuggestedFans from this response.
	 */
	public List<SuggestedFan> getSuggestions() {
		// Never returns null. With no list, a fresh empty ArrayList is returned each time and not
		// stored, so adding to it changes nothing here.
		if (mSuggestions == null) {
			return new ArrayList<SuggestedFan>();
		} else {
			return mSuggestions;
		}
	}

	/**
	 * Carries the default interval and chunk size and no suggestions.
	 */
	public static SuggestedFansResponse empty() {
		return new SuggestedFansResponse();
	}

	/**
	 * Type adapter to transform a collection of suggestions into a list.
	 * The collection may come as a nameless json array, as an object holding the list, or as a null value.
	 */
	public static class SuggestionsTypeAdapter extends TypeAdapter<List<SuggestedFan>> {

		@Override
		public void write(JsonWriter out, List<SuggestedFan> value) throws IOException {
			out.beginArray();
			TypeAdapter<SuggestedFan> fanAdapter = BCGson.getCustomGson().getDelegateAdapter(null, TypeToken.get(SuggestedFan.class));
			// The value must not be null. Each fan is written through the SuggestedFan adapter
			// from the shared custom Gson.
			for (SuggestedFan fan : value) {
				fanAdapter.write(out, fan);
			}
			out.endArray();
		}

		@Override
		public List<SuggestedFan> read(JsonReader in) throws IOException {
			TypeAdapter<SuggestedFan> fanAdapter = BCGson.getCustomGson().getDelegateAdapter(null, TypeToken.get(SuggestedFan.class));
			TypeAdapter<Suggestions> suggestionsAdapter = BCGson.getCustomGson().getDelegateAdapter(null, TypeToken.get(Suggestions.class));

			// Three shapes are accepted, and any other leading token raises an IOException.
			if (in.peek() == JsonToken.BEGIN_ARRAY) { // Handle the nameless json array.
				List<SuggestedFan> fans = new LinkedList<SuggestedFan>();
				in.beginArray();
				// Each pass reads one fan, and the loop stops at the array's END_ARRAY token.
				while (in.peek() != JsonToken.END_ARRAY) {
					fans.add(fanAdapter.read(in));
				}
				in.endArray();
				return fans;
			}
			else if (in.peek() == JsonToken.BEGIN_OBJECT) { // Handle the list inside a json object.
				// Suggestions starts with an empty list, so when that constructor is used an
				// object without the list yields an empty list.
				return suggestionsAdapter.read(in).getSuggestions();
			}
			else if (in.peek() != JsonToken.NULL) {
				throw new IOException("Invalid suggestions collection type.");
			}

			// Collections.emptyList() is immutable, so unlike the array case this result must not
			// be added to.
			return Collections.emptyList(); // Handle the null token case.
		}
	}

	/**
	 * Helper class for parsing the list when it comes wrapped in a json object.
	 */
	private static class Suggestions {
		List<SuggestedFan> mSuggestions;

		public List<SuggestedFan> getSuggestions() {
			return mSuggestions;
		}

		public Suggestions() {
			mSuggestions = new LinkedList<SuggestedFan>();
		}
	}
}
