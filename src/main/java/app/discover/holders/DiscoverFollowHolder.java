/*
 * Holds a discover row with a follow button. bind tints the container from the spec's genre and
 * hands the spec to the follow button, along with its follow and unfollow tracking names.
 */
package app.discover.holders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.R;
import com.mivevex.android.discover.model.DiscoverSpec;
import com.mivevex.android.widget.FollowButton;
import com.mivevex.tellato.discover.data.GenreColors;

public class DiscoverFollowHolder extends RecyclerView.ViewHolder {

    public DiscoverFollowHolder(View itemView) {
        super(itemView);
    }

    public void bind(DiscoverSpec spec) {
        View container = itemView.findViewById(R.id.discover_follow_container);
        container.setBackgroundColor(GenreColors.lookup(spec.mGenre, 'o'));

        FollowButton followButton = itemView.findViewById(R.id.discover_follow_button);
        followButton.setFollowable(spec);
        // These names are set again on every bind, so a recycled holder's button always carries
        // them.
        followButton.setTrackingUrls("discover_follow", "discover_unfollow");
    }
}
