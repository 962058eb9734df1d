/*
 * Gson reader that turns a JSON object of named groups into FeedNewCounts. Each member whose value
 * is a non-empty object becomes a StoryGroup built from the member name, holding story_count and
 * commented_story_count in either order. Null or missing counts read as zero. Members whose value
 * is not an object, and objects whose first key is neither count, add no entry. Writing is not
 * supported and throws.
 */
package com.mivevex.tellato.polling.data;

import com.mivevex.tellato.home.data.StoryGroup;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FeedNewCounts$GsonTypeAdapter extends TypeAdapter<FeedNewCounts> {

	@Override
	public void write(JsonWriter out, FeedNewCounts value) {
		throw new UnsupportedOperationException("Serialization of FeedNewCounts is not supported...");
	}

	@Override
	public FeedNewCounts read(JsonReader in) throws IOException {
		Map<StoryGroup,FeedNewCounts.Counts> countsMap = new HashMap<>();
		in.beginObject();
		while (in.hasNext()) {
			String name = in.nextName();
			if (in.peek() == JsonToken.BEGIN_OBJECT) {
				in.beginObject();
				// An empty object has no NAME token, so it is closed here to keep the reader
				// aligned, and no entry is added.
				if (in.peek() != JsonToken.NAME) {
					// Empty object: move along
					in.endObject();
					continue;
				}

				// Parse out all known response keys.
				String innerName = in.nextName();
				if ("story_count".equals(innerName)) {
					int storyCount = 0;
					if (in.peek() != JsonToken.NULL) {
						storyCount = in.nextInt();
					} else {
						in.nextNull();
					}
					int commentedCount = 0;
					// nextName consumes the second key even when it is not commented_story_count,
					// and the trailing loop then skips that key's value. For example,
					// {"story_count":3,"commented_story_count":null} gives Counts(3, 0).
					if (in.peek() == JsonToken.NAME && "commented_story_count".equals(in.nextName())) {
						if (in.peek() != JsonToken.NULL) {
							commentedCount = in.nextInt();
						} else {
							in.nextNull();
						}
					}
					countsMap.put(new StoryGroup(name,null), new FeedNewCounts.Counts(storyCount, commentedCount));
				} else if ("commented_story_count".equals(innerName)) {
					int commentedCount = 0;
					if (in.peek() != JsonToken.NULL) {
						commentedCount = in.nextInt();
					} else {
						in.nextNull();
					}
					int storyCount = 0;
					if (in.peek() == JsonToken.NAME && "story_count".equals(in.nextName())) {
						if (in.peek() != JsonToken.NULL) {
							storyCount = in.nextInt();
						} else {
							in.nextNull();
						}
					}
					countsMap.put(new StoryGroup(name,null), new FeedNewCounts.Counts(storyCount, commentedCount));
				}

				// Drains any remaining keys so that endObject can close the inner object without
				// error.
				while (in.hasNext()) {
					in.skipValue();
				}
				in.endObject();
			} else {
				in.skipValue();
			}
		}
		in.endObject();
		return new FeedNewCounts(countsMap);
	}
}
