package com.mivevex.shared.image;

import com.mivevex.shared.util.BCLog;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.google.gson.stream.MalformedJsonException;

import java.io.EOFException;
import java.io.IOException;
import java.util.Locale;

/**
 * Wrapper for a shared image id. Parses image id's in string or numeric format.
 */
@JsonAdapter(ImageId.GsonTypeAdapter.class)
public final class ImageId {
    /** True if id is "a" prefixed */
    public final boolean hasAPrefix;

    /** Numeric id component */
    public final long numericId;

    /**
     * Constructs an ImageId with no prefix.
     * @param id Numeric form image id
     */
    public ImageId(long id) {
        this(false, id);
    }

    /**
     * Constructs an ImageId.
     * @param hasAPrefix {@code true} if string form image id has "a" prefix
     * @param id Numeric form image id
     */
    public ImageId(boolean hasAPrefix, long id) {
        this.hasAPrefix = hasAPrefix;
        this.numericId = id;
    }

    /** Zero id without prefix. */
    private ImageId() {
        hasAPrefix = false;
        numericId = 0L;
    }

    /**
     * Converts an image id string representation to an ImageId.
     * @param id An image id of the form: ##########, or a##########
     * @return An image id, or {@code null} if passed a malformed image id or empty input.
     */
    public static ImageId parse(String id) {
        try {
            // Null, empty and the word "null" in any case all return null without logging.
            if (id != null
                    && !id.isEmpty()
                    && !id.equalsIgnoreCase("null")) {
                // Only a lowercase 'a' marks the prefix. "A123" goes to Long.parseLong, fails, and
                // returns null.
                if (id.charAt(0) == 'a') {
                    // A lone "a" leaves an empty string, which fails to parse and returns null.
                    return new ImageId(true, Long.parseLong(id.substring(1)));
                } else {
                    return new ImageId(false, Long.parseLong(id));
                }
            }
        } catch (NumberFormatException e) {
            BCLog.DATA_LOG.warn("Failed to parse image id:", id, e);
        }
        return null;
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof ImageId) {
            ImageId other = (ImageId)object;
            return this.hasAPrefix == other.hasAPrefix && this.numericId == other.numericId;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Negating folds the prefix into the hash, and the cast keeps only the low 32 bits. For
        // example, "a5" hashes to -5 and "5" to 5, while both zero ids hash to 0.
        return (int)(hasAPrefix ? -numericId : numericId);
    }

    /** Converts a ImageId to string. */
    @Override
    public String toString() {
        // Pads to ten digits: ImageId(true, 42) prints "a0000000042". parse reads that back to the
        // same value.
        return String.format(Locale.US,
                "%s%010d",
                hasAPrefix
                        ? "a"
                        : "",
                numericId);
    }

    /** Gson TypeAdapter */
    public static class GsonTypeAdapter extends TypeAdapter<ImageId> {

        @Override
        public ImageId read(JsonReader in) throws IOException {
            final JsonToken token = in.peek();
            switch (token) {
                // A JSON null gives a null ImageId, numbers give an unprefixed id, and strings go
                // through parse, so a malformed string yields null instead of throwing.
                case NULL:
                    in.nextNull();
                    return null;
                case NUMBER:
                    return new ImageId(in.nextLong());
                case STRING:
                    return ImageId.parse(in.nextString());
                default:
                    throw new IllegalStateException("Parsing ImageId expected null, number or string but found " + token);
            }
        }

        @Override
        public void write(JsonWriter out, ImageId value) throws IOException {
            // Always written as a string, so an id read from a JSON number is written back
            // zero-padded in string form.
            out.value(value.toString());
        }
    }
}
