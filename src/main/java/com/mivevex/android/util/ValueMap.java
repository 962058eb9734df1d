/*
 * A String-keyed HashMap with typed getters and setters. Every getter goes through getTypedObject,
 * which returns null both for an absent key and for a value of another type, and logs a warning in
 * the second case. No conversion is done: a key written with setInt holds an Integer, so getLong
 * on that key returns null.
 */
package com.mivevex.android.util;

import com.mivevex.shared.util.BCLog;

import java.util.Date;
import java.util.HashMap;

public class ValueMap extends HashMap<String,Object> {
    public Integer getInt(String name) {
        return (Integer)getTypedObject(name, Integer.class);
    }
    public void setInt(String name, int value) {
        put(name, value);
    }
    public Long getLong(String name) {
        return (Long)getTypedObject(name, Long.class);
    }
    public void setLong(String name, long value) {
        put(name, value);
    }
    public String getString(String name) {
        return (String)getTypedObject(name, String.class);
    }
    public void setString(String name, String string) {
        put(name, string);
    }
    public Double getDouble(String name) {
        return (Double)getTypedObject(name, Double.class);
    }
    public void setDouble(String name, Double value) {
        put(name, value);
    }
    public Boolean getBoolean(String name) {
        return (Boolean)getTypedObject(name, Boolean.class);
    }
    public void setBoolean(String name, Boolean value) {
        put(name, value);
    }
    public Date getDate(String name) {
        return (Date)getTypedObject(name, Date.class);
    }
    public void setDate(String name, Date value) {
        put(name, value);
    }

    public Object getTypedObject(String name, Class clazz) {
        Object obj = get(name);
        // Absent keys and stored nulls both end here and cannot be told apart.
        if (obj == null) {
            return null;
        }
        // isInstance also accepts subclasses of the requested type.
        if (!clazz.isInstance(obj)) {
            BCLog.BANDCAMP_LOG.warn("ValueMap looked for", clazz.toString(), "called \"", name, "\" but found a", obj.getClass().toString(), "instead.");
            return null;
        }
        return obj;
    }
}
