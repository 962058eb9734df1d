/*
 * Follow-list row that registers itself as its own click listener but leaves onClick, bindFan and
 * bindBand empty. Clicks and binds therefore change nothing in its views, and the constructor
 * passes false as FollowViewHolder's second argument.
 */
package com.mivevex.android.fan.view;

import android.content.Context;
import android.view.View;

import com.mivevex.tellato.fan.data.BandFollow;
import com.mivevex.tellato.fan.data.FanFollow;

import app.fan.collection.FollowViewHolder;

public class FollowBandViewHolder extends FollowViewHolder implements View.OnClickListener {

  public FollowBandViewHolder(View itemView) {
    super(itemView, false);
    itemView.setOnClickListener(this);
  }
  @Override
  public void onClick(View v) {
  }

  @Override
  public void bindFan(Context context, FanFollow fan, boolean isFollowedFansRoute, boolean showSeperator, boolean pushMonkey) {
    //do nothing, this holder is intended for use with bands.
  }

  @Override
  public void bindBand(Context context, BandFollow band, boolean isFollowedFansRoute, boolean pushMonkey) {
  }
}
