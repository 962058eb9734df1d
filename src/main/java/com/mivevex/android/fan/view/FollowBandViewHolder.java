package com.mivevex.android.fan.view;

import android.content.Context;
import android.view.View;

import com.mivevex.tellato.fan.data.FollowedBand;
import com.mivevex.tellato.fan.data.FollowedFollowingFan;

public class FollowBandViewHolder extends FollowViewHolder implements View.OnClickListener {

  /**
   * The holder itself is registered as the click handler for the whole row.
   */
  public FollowBandViewHolder(View itemView) {
    super(itemView, false);
    itemView.setOnClickListener(this);
  }
  @Override
  public void onClick(View v) {
  }

  @Override
  public void bind(Context context, FollowedFollowingFan fan, boolean isFollowedFansRoute, boolean showSeperator) {
    //do nothing, this holder is intended for use with bands.
  }

  @Override
  public void bind(Context context, FollowedBand band, boolean isFollowedFansRoute) {
  }
}
