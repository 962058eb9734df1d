/*
 * Gives a span tag a name-to-value attribute map, filled once in the constructor by scanning the
 * raw tag text with ATTRIBUTE_PATTERN. Subclasses read single values through getAttribute during
 * apply, and findAttributes returns each entry whose whole name matches a pattern.
 */
package text.markup;

import android.util.ArrayMap;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.textspan.ColorParser.KeyValue;

/**
 * {@link SpanTag} with attributes.
 */
public abstract class AttributeTag extends SpanTag {
    /**
     * Each attribute needs leading whitespace, a name of letters, digits, underscores or dots,
     * then a value that is either backtick-quoted (group 4, may hold spaces) or runs to the next
     * whitespace or '}' (group 5), so " fg=red bg=`dark blue`" yields fg→red and bg→"dark blue".
     */
    public static final Pattern ATTRIBUTE_PATTERN = Pattern.compile(
            "\\s+(([a-zA-Z0-9_\\.]+)=(`((?:[^`]|\\s)*)`|([^\\s}]+)))");

    public final Map<String, String> attributes = new ArrayMap<>(3);

    public AttributeTag(String tag, int start) {
        super(tag, start);

        parseAttributes(tag, attributes);
    }

    public static void parseAttributes(String tag, Map<String, String> map) {
        Matcher matcher = ATTRIBUTE_PATTERN.matcher(tag);

        while (matcher.find()) {
            String key = matcher.group(2);
            String valueQuoted = matcher.group(4);
            String valueUnquoted = matcher.group(5);

            // A quoted empty value `` gives group 4 as "", which is non-null, so it is stored as
            // an empty string; a repeated key keeps the last value found.
            String value = (valueQuoted != null) ? valueQuoted : valueUnquoted;

            map.put(key, value);
        }
    }

    /**
     * The pattern must match the entire name, not just part of it, and pairs come out in the map's
     * iteration order.
     */
    public static List<KeyValue<String, String>> filterAttributes(
            Pattern pattern, Map<String, String> map) {
        List<KeyValue<String, String>> list = new LinkedList<>();

        for (Map.Entry<String, String> entry : map.entrySet()) {
            String name = entry.getKey();

            if (pattern.matcher(name).matches()) {
                KeyValue<String, String> pair = new KeyValue<>(name, entry.getValue());

                list.add(pair);
            }
        }

        return list;
    }

    public String getAttribute(String name) {
        return attributes.get(name);
    }

    public List<KeyValue<String, String>> findAttributes(Pattern pattern) {
        return filterAttributes(pattern, attributes);
    }
}
