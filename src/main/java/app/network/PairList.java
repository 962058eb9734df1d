/*
 * A list of string-keyed pairs with values of any type, which can be turned into string-valued
 * pairs.
 */
package app.network;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class PairList extends ArrayList<Pair<String, Object>> {

    public void addPair(String key, Object value) {
        add(new Pair<String, Object>(key, value));
    }

    public List<Pair<String, String>> toStringPairs() {
        List<Pair<String, String>> ret = new ArrayList<Pair<String, String>>(size());
        for (Pair<String, Object> p : this) {
            // Each value is converted with toString, so a null value throws here.
            ret.add(new Pair<String, String>(p.first, p.second.toString()));
        }
        return ret;
    }
}
