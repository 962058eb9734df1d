/*
 * Holds fan suggestions along with two tunable values, an interval and a chunk size. The
 * suggestions list passes through a custom Gson adapter. That adapter reads either a bare array of
 * fans or an object with a suggestions field, and hands each fan or the wrapper to BCGson's custom
 * Gson. When writing, it always produces a bare array.
 */
package com.mivevex.tellato.fan.data;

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

public class SuggestedFansResponse extends ErrorResponse {
    @JsonAdapter(SuggestionsTypeAdapter.class)
    private List<SuggestedFan> suggestions;

    /**
     * The defaults of 20 and 5 come from these initializers, which run when the private
     * constructor does, as in empty().
     */
    private int suggestionInterval = 20;

    private int suggestionChunkSize = 5;

    public static SuggestedFansResponse empty() {
        return new SuggestedFansResponse();
    }

    private SuggestedFansResponse() {
    }

    public List<SuggestedFan> getSuggestedFans() {
        // A null list yields a new empty list on each call.
        return suggestions == null ? new ArrayList<>() : suggestions;
    }

    public int getSuggestionChunkSize() {
        return suggestionChunkSize;
    }

    public int getSuggestionInterval() {
        return suggestionInterval;
    }

    public static class Suggestions {
        private List<SuggestedFan> suggestions;

        /**
         * Starts with an empty LinkedList, so a wrapper whose JSON leaves out the list still
         * returns a list.
         */
        private Suggestions() {
            suggestions = new LinkedList<>();
        }

        public List<SuggestedFan> getSuggestions() {
            return suggestions;
        }
    }

    // accepts either a plain array of fans or an object wrapping one
    public static class SuggestionsTypeAdapter extends TypeAdapter<List<SuggestedFan>> {
        @Override
        public List<SuggestedFan> read(JsonReader reader) throws IOException {
            TypeAdapter<SuggestedFan> suggestedFanAdapter = BCGson.getCustomGson().getDelegateAdapter(null,
                    TypeToken.get(SuggestedFan.class));
            TypeAdapter<Suggestions> suggestionsAdapter = BCGson.getCustomGson().getDelegateAdapter(null,
                    TypeToken.get(Suggestions.class));
            // The next token picks the form, which is array, object or null, and any other token
            // raises IOException.
            if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                List<SuggestedFan> result = new LinkedList<>();
                reader.beginArray();
                while (reader.peek() != JsonToken.END_ARRAY) {
                    result.add(suggestedFanAdapter.read(reader));
                }
                reader.endArray();
                return result;
            } else if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                // The object form is read as Suggestions and then unwrapped to its list.
                return suggestionsAdapter.read(reader).getSuggestions();
            } else if (reader.peek() == JsonToken.NULL) {
                // Collections.emptyList is immutable, so callers cannot add to this result.
                return Collections.emptyList();
            } else {
                throw new IOException("Invalid suggestions collection type.");
            }
        }

        @Override
        public void write(JsonWriter writer, List<SuggestedFan> value) throws IOException {
            // Writes the array form whichever form was read, so an object-wrapped input comes back
            // out as a bare array.
            writer.beginArray();
            TypeAdapter<SuggestedFan> suggestedFanAdapter = BCGson.getCustomGson().getDelegateAdapter(null,
                    TypeToken.get(SuggestedFan.class));
            for (SuggestedFan s : value) {
                suggestedFanAdapter.write(writer, s);
            }
            writer.endArray();
        }
    }
}
