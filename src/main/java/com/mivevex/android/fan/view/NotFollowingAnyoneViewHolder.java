/*
 * Empty-state row for FollowingAdapter. It reuses NoFollowersViewHolder's login call-to-action
 * setup with its own layout and view type.
 */
package com.mivevex.android.fan.view;

import android.view.View;

import com.mivevex.android.R;

public class NotFollowingAnyoneViewHolder extends NoFollowersViewHolder {
    public static final int LAYOUT = R.layout.not_following_anyone_holder;
    public static final int VIEW_TYPE = R.id.not_following_anyone_holder;

    public NotFollowingAnyoneViewHolder(View itemView) {
        super(itemView);
    }
}
