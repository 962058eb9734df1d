/*
 * HashMap from string keys to any values with typed lookups: a value of the wrong class is logged
 * as a warning and returned as null, the same as a missing key.
 */
package app.support2;

import com.mivevex.shared.util.BCLog;

import java.util.HashMap;

public class ValueMap extends HashMap<String, Object> {
    public Integer getInteger(String key) {
        return (Integer)getValue(key, Integer.class);
    }

    public Object getValue(String key, Class cls) {
        Object result = get(key);

        if (result != null) {
            boolean instance = cls.isInstance(result);
            if (!instance) {
                BCLog.BANDCAMP_LOG.warn("ValueMap looked for", cls.toString(), "called \"", key, "\" but found a", result.getClass().toString(), "instead.");
                return null;
            }
        }

        return result;
    }
}
