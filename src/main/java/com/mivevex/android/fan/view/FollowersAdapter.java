/*
 * Lists the fans who follow a given fan, with one FollowViewHolder row per fan, each built with
 * isFollower set to true so it can show a "new" badge. New followers sit at the front of the data,
 * so the first mNewFollowersCount positions get that badge. When there are no followers on the
 * logged-in user's own page, the list shows a single NoFollowersViewHolder row. On anyone else's
 * page the list is simply empty.
 */
package com.mivevex.android.fan.view;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.tellato.fan.data.FollowedByResponse;

/**
 * The adapter provides views for the fans following a fan.
 */
public class FollowersAdapter extends RecyclerView.Adapter<FollowViewHolder> {

  /**
   * Keep track of the following information:
   * - The followers data (used to vend into the rows)
   * - Is this is the logged in user's page
   */
  private final PlayerApplication mApp;
  private final FollowedByResponse mData;
  private final boolean mIsForLoggedInUser;
  /**
   * For example, a count of 3 badges positions 0, 1 and 2.
   */
  private final int mNewFollowersCount;

  public FollowersAdapter(Context context, FollowedByResponse data, boolean isForLoggedInUser,
                          int newFollowersCount) {
    mApp = (PlayerApplication) context.getApplicationContext();
    mData = data;
    mIsForLoggedInUser = isForLoggedInUser;
    // new followers come first on the list
    mNewFollowersCount = newFollowersCount;
  }

  @Override
  public FollowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    FollowViewHolder holder = null;

    // Any view type other than the follow row, which in practice is the no-followers type, gets
    // the placeholder holder.
    switch (viewType) {
      case R.id.fan_artist_follow_holder:
        holder = new FollowViewHolder(inflater.inflate(FollowViewHolder.LAYOUT, parent, false), true);
        break;
      default:
        holder = new NoFollowersViewHolder(inflater.inflate(NoFollowersViewHolder.LAYOUT, parent, false));
        break;
    }

    return holder;
  }

  @Override
  public void onBindViewHolder(FollowViewHolder holder, int position) {
    // When the list is empty, the only possible row is the placeholder, which is bound without a
    // fan.
    if (!mData.getFollowedByFans().isEmpty()) {
      holder.bind(mApp, mData.getFollowedByFans().get(position), mIsForLoggedInUser, position < mNewFollowersCount);
    } else {
      holder.bind(mApp, mIsForLoggedInUser);
    }
  }

  @Override
  public int getItemCount() {
    // For example, no fans on your own page gives 1 row, no fans on another page gives 0 rows, and
    // 5 fans give 5 rows.
    return mData.getFollowedByFans().isEmpty() && mIsForLoggedInUser ? 1 : mData.getFollowedByFans().size();
  }

  @Override
  public int getItemViewType(int position) {
    return mData.getFollowedByFans().isEmpty() && mIsForLoggedInUser ? R.id.no_followers_holder :
        FollowViewHolder.VIEW_TYPE;
  }


}
