/*
 * A named event that carries a type string, an optional target, and any key/value data inherited
 * from ValueMap. The static helpers return null for objects that are not events, so observers can
 * inspect any notified argument. The clone methods make a new event with the same entries,
 * replacing the type, the target or both.
 */
package com.mivevex.android.util;

public class ObserverEvent extends ValueMap {
    private String type;
    public String type() { return type; }

    private Object target;
    public Object target() { return target; }

    public static String type(Object o) {
        return (o instanceof ObserverEvent) ? ((ObserverEvent)o).type() : null;
    }

    public static ObserverEvent event(Object o) {
        return cast(o);
    }

    public static ObserverEvent cast(Object o) {
        return (o instanceof ObserverEvent) ? (ObserverEvent)o : null;
    }

    public ObserverEvent(String _type) {
        type = _type;
    }

    public ObserverEvent(String _type, Object _target) {
        type = _type;
        target = _target;
    }

    public ObserverEvent(String _type, Object _target, ObserverEvent copyFrom) {
        type = _type;
        target = _target;
        // HashMap.putAll copies entry references, so mutable values are shared between the two
        // events.
        putAll(copyFrom);
    }

    public ObserverEvent clone(String newType) {
        return new ObserverEvent(newType, target, this);
    }

    /**
     * A String argument binds to clone(String) instead, so use the two-argument form to set a
     * String target.
     */
    public ObserverEvent clone(Object newTarget) {
        return new ObserverEvent(type, newTarget, this);
    }

    public ObserverEvent clone(String newType, Object newTarget) {
        return new ObserverEvent(newType, newTarget, this);
    }
}
