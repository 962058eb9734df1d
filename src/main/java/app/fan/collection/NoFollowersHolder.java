/*
 * Placeholder row for an empty follower list that never shows the new badge. Each bind method runs
 * the base binding first and then afterBind, whose body is empty.
 */
package app.fan.collection;

import android.content.Context;
import android.view.View;

import com.mivevex.tellato.fan.data.BandFollow;
import com.mivevex.tellato.fan.data.FanFollow;

public class NoFollowersHolder extends FollowViewHolder {
    public NoFollowersHolder(View v) {
        // false turns the badge off for this row.
        super(v, false);
    }

    @Override
    public void bindBand(Context context, BandFollow band, boolean isOwnProfile, boolean pushMonkey) {
        super.bindBand(context, band, isOwnProfile, pushMonkey);
        afterBind(context);
    }

    @Override
    public void bindFan(Context app, FanFollow follow, boolean isOwnProfile, boolean isRecent, boolean pushMonkey) {
        super.bindFan(app, follow, isOwnProfile, isRecent, pushMonkey);
        afterBind(app);
    }

    @Override
    public void bindEmpty(Context app, boolean isOwnProfile, boolean pushMonkey) {
        super.bindEmpty(app, isOwnProfile, pushMonkey);
        afterBind(app);
    }

    private void afterBind(Context app) {
    }
}
