/*
 * Lists the fans who follow a profile using FollowViewHolder rows. When the viewer owns the
 * profile and has no followers, the list holds exactly one placeholder row; otherwise each
 * follower is one row, and an empty list on another profile shows nothing. A follow counts as
 * recent when newer than sinceDate, and canFollow is passed to each bind and redraws the list when
 * it changes.
 */
package app.fan.collection;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.tellato.fan.data.FanFollow;
import com.mivevex.tellato.fan.data.FanFollowers;

public class FollowersAdapter extends RecyclerView.Adapter<FollowViewHolder> {
    private final TellaTo app;
    private final FanFollowers followers;
    /**
     * Null or a non-positive value turns recent marking off.
     */
    private final Long sinceDate;
    private final boolean isOwnProfile;
    private boolean canFollow;

    public FollowersAdapter(Context context, FanFollowers followers, boolean isOwnProfile, Long sinceDate, boolean canFollow) {
        app = (TellaTo) context.getApplicationContext();
        this.followers = followers;
        this.isOwnProfile = isOwnProfile;
        this.sinceDate = sinceDate;
        this.canFollow = canFollow;
    }

    @Override
    public void onBindViewHolder(@NonNull FollowViewHolder holder, int position) {
        // An empty list reaches binding only through the single own-profile placeholder row,
        // because the item count is 0 otherwise.
        if (!followers.getFollowedByFans().isEmpty()) {
            FanFollow fan = followers.getFollowedByFans().get(position);
            // E.g. sinceDate 1000 marks a follow dated 1001 as recent, and one dated exactly 1000
            // not.
            boolean recent = sinceDate != null && sinceDate > 0 && fan.getDateFollowed() > sinceDate;
            holder.bindFan(app, fan, isOwnProfile, recent, canFollow);
        } else {
            // Must be own-profile.
            holder.bindEmpty(app, isOwnProfile, canFollow);
        }
    }

    @NonNull
    @Override
    public FollowViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Any type other than the follow-holder id produces the placeholder holder.
        if (viewType != R.id.fan_artist_follow_holder) {
            return new NoFollowersHolder(inflater.inflate(R.layout.no_followers_holder, parent, false));
        } else {
            // true lets follower rows show the new badge.
            return new FollowViewHolder(inflater.inflate(R.layout.fan_artist_follow_holder, parent, false), true);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (isOwnProfile && followers.getFollowedByFans().isEmpty()) {
            return R.id.fan_profile_no_followers_holder;
        } else {
            return R.id.fan_artist_follow_holder;
        }
    }

    @Override
    public int getItemCount() {
        if (isOwnProfile && followers.getFollowedByFans().isEmpty()) {
            return 1;
        } else {
            return followers.getFollowedByFans().size();
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setCanFollow(boolean canFollow) {
        if (this.canFollow != canFollow) {
            this.canFollow = canFollow;
            notifyDataSetChanged();
        }
    }
}
