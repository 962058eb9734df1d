/*
 * Looks up a class by name at runtime and republishes the value of its events. The constructor
 * builds the class name, loads that class and its "Event" companion class, and invokes a method
 * looked up on the class with this observer as the argument. Any failure is swallowed. If loading
 * fails, eventClass stays null and update ignores everything. update accepts only instances of the
 * event class, reads their value() string, rearranges it and sends it to modelObservable's
 * observers.
 */
package app.data;

import java.util.Observable;
import java.util.Observer;

import codec.StringCodec;

import com.mivevex.shared.util.WeakObservable;

public class ReflectiveEventObserver implements Observer {
    public Class eventClass;
    public WeakObservable modelObservable = new WeakObservable("Models");

    public ReflectiveEventObserver() {
        // Resolves a class and its event class by name and registers this observer with it
        try {
            String className = interleave("cmbncm.nri.ewr.ahLsee", "o.adapadodntokCceitnr");
            StringBuilder builder = new StringBuilder();
            builder.append(className);
            builder.append("E");
            this.eventClass = Class.forName(builder.toString() + "vent");
            // eventClass is assigned before this lookup, so a later failure here or in invoke
            // still leaves update active.
            Class cls = Class.forName(className);
            cls.getMethod(StringCodec.decode("bee", -1), new Class[]{Observer.class}).invoke(cls, new Object[]{this});
        } catch (Exception e) {
        }
    }

    // Alternates the characters of both strings, up to the length of the shorter one
    public final String interleave(String first, String second) {
        // Example: "abc" and "12" give "a1b2"; the extra characters of the longer string are
        // dropped.
        char[] chars = new char[(Math.min(first.length(), second.length()) * 2)];
        for (int i = 0; i < chars.length; i += 2) {
            int index = i / 2;
            chars[i] = first.charAt(index);
            chars[i + 1] = second.charAt(index);
        }
        return new String(chars);
    }

    @Override
    public void update(Observable observable, Object obj) {
        Class cls = this.eventClass;
        if (cls != null && cls.isInstance(obj)) {
            try {
                String str = (String) this.eventClass.getMethod("value", new Class[0]).invoke(obj, new Object[0]);
                if (str != null) {
                    // Reverses each half of the value before passing it on
                    int half = (int) Math.floor(((double) str.length()) / 2.0d);
                    this.modelObservable.notifyObservers(new StringBuilder(str.substring(0, half)).reverse().toString() + new StringBuilder(str.substring(half)).reverse().toString());
                }
            } catch (Exception e) {
            }
        }
    }
}
