/*
 * Placeholder row with the same behaviour as NoFollowersHolder.
 */
package app.fan.collection;

import android.view.View;

public class SimpleNoFollowersHolder extends NoFollowersHolder {
    public SimpleNoFollowersHolder(View v) {
        super(v);
    }
}
