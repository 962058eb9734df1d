/*
 * Models the suggested-fans response: the list of fans plus the interval and chunk size that
 * DeprecatedSuggestedFansInjector uses to place them in the feed. The list field goes through a
 * custom adapter that accepts a bare array of fans, an object wrapping the list, or JSON null, and
 * always writes a bare array. getSuggestions never returns null, so callers can test isEmpty
 * directly.
 */
package com.mivevex.tellato.home.data;

import com.mivevex.shared.util.BCGson;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import app.download.ErrorResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

@Deprecated
public class DeprecatedSuggestedFansResponse extends ErrorResponse {
    /**
     * Target for the object form of the list; Gson fills it reflectively despite the private
     * constructor, and a missing list key leaves the empty LinkedList.
     */
    public static class Suggestions {
        List<DeprecatedSuggestedFan> mSuggestions = new LinkedList<>();


        private Suggestions() {
        }

        public List<DeprecatedSuggestedFan> getSuggestions() {
            return mSuggestions;
        }
    }

    public static class SuggestionsTypeAdapter extends TypeAdapter<List<DeprecatedSuggestedFan>> {
        @Override
        public List<DeprecatedSuggestedFan> read(JsonReader in) throws IOException {
            // Both delegate adapters are fetched anew on every read, so each fan is parsed by the
            // custom Gson's own handling for the fan type.
            TypeAdapter<DeprecatedSuggestedFan> fanTypeAdapter = BCGson.getCustomGson().getDelegateAdapter(null, TypeToken.get(DeprecatedSuggestedFan.class));
            TypeAdapter<Suggestions> suggestionsTypeAdapter = BCGson.getCustomGson().getDelegateAdapter(null, TypeToken.get(Suggestions.class));

            // Picks the parse by the next token: "[" reads fans one by one, "{" reads the wrapper,
            // null gives an empty list.
            if(in.peek() == JsonToken.BEGIN_ARRAY) {
                List<DeprecatedSuggestedFan> fans = new LinkedList<>();
                in.beginArray();
                // Reads elements until the closing bracket, so an empty array "[]" returns an
                // empty list.
                while(in.peek() != JsonToken.END_ARRAY) {
                    fans.add(fanTypeAdapter.read(in));
                }
                in.endArray();
                return fans;
            } else if(in.peek() == JsonToken.BEGIN_OBJECT) {
                Suggestions suggestions = suggestionsTypeAdapter.read(in);

                return suggestions.getSuggestions();
            } else if(in.peek() == JsonToken.NULL) {
                // Collections.emptyList is immutable, so a caller that adds to the result of a
                // null list gets an exception.
                return Collections.emptyList();
            } else {
                // A string, number or boolean in place of the list fails the whole response parse.
                throw new IOException("Invalid suggestions collection type.");
            }
        }

        @Override
        public void write(JsonWriter out, List<DeprecatedSuggestedFan> value) throws IOException {
            // Always writes the bare-array form, which read accepts back unchanged.
            out.beginArray();
            TypeAdapter<DeprecatedSuggestedFan> fanTypeAdapter = BCGson.getCustomGson().getDelegateAdapter(null, TypeToken.get(DeprecatedSuggestedFan.class));
            for(DeprecatedSuggestedFan fan : value) {
                fanTypeAdapter.write(out, fan);
            }
            out.endArray();
        }
    }


    @JsonAdapter(SuggestionsTypeAdapter.class)
    private List<DeprecatedSuggestedFan> mSuggestions;
    // Number of stories between suggestion chunks.
    private int mSuggestionInterval = 20;
    // Number of suggestions per display round.
    private int mSuggestionChunkSize = 5;


    /**
     * When the JSON omits these keys, the defaults of 20 stories per interval and 5 fans per chunk
     * hold, because Gson uses this constructor.
     */
    private DeprecatedSuggestedFansResponse() {
    }

    /**
     * With no suggestions, the injector returns the feed unchanged.
     */
    public static DeprecatedSuggestedFansResponse empty() {
        return new DeprecatedSuggestedFansResponse();
    }

    /**
     * The injector puts at most this many unseen fans in each inserted suggestion story.
     */
    public int getSuggestionChunkSize() {
        return mSuggestionChunkSize;
    }

    /**
     * With the default 20, the injector puts a chunk before the stories at index 20, 40 and so on;
     * a value of zero or less turns injection off.
     */
    public int getSuggestionInterval() {
        return mSuggestionInterval;
    }

    /**
     * When the list is null, a new empty list is returned on each call, so anything added to it is
     * lost.
     */
    public List<DeprecatedSuggestedFan> getSuggestions() {
        return mSuggestions == null ? new ArrayList<>() : mSuggestions;
    }
}
