/*
 * Colors the footer background from GenreColors.lookup with the spec's genre and 'o'. It then
 * binds the follow button to the spec and gives it the tracking names for follow and unfollow.
 */
package com.mivevex.android.discover.view;

import androidx.recyclerview.widget.RecyclerView;
import android.view.View;

import com.mivevex.android.R;
import com.mivevex.android.discover.model.DiscoverSpec;
import com.mivevex.tellato.discover.data.GenreColors;
import com.mivevex.android.widget.FollowButton;

/**
 * A view holder that holds a follow button for a discover spec.
 */
public class FollowButtonHolder extends RecyclerView.ViewHolder {
  public static final int LAYOUT = R.layout.discover_follow_footer;
  public static final int VIEW_TYPE = R.id.discover_follow_button;

  public FollowButtonHolder(View v) {
    super(v);
  }

  public void setSpec(DiscoverSpec mDiscoverSpec) {
    View c = this.itemView.findViewById(R.id.discover_follow_container);
    // The spec must not be null, because its genre is read directly.
    c.setBackgroundColor(GenreColors.lookup(mDiscoverSpec.mGenre, 'o'));
    FollowButton f = (FollowButton) this.itemView.findViewById(R.id.discover_follow_button);
    f.setFollowable(mDiscoverSpec);
    f.setTrackingUrls("discover_follow", "discover_unfollow");
  }
}
