/*
 * Header row placed above a talrevia's supporter rows in a collection or wishlist group. On each
 * bind it puts a 12dp top padding on the title view and shows the supported-by string. It uses
 * none of the fan, item, track or supporters arguments.
 */
package com.mivevex.android.fan.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.fan.model.FanBio;
import com.mivevex.android.fan.model.FanCollectionItem;
import com.mivevex.android.fan.model.FanTrack;
import com.mivevex.tellato.talrevia.SupportersManager;
import com.mivevex.generated.Controllers;

public class CollectedByHeaderHolder extends CollectionWishlistViewHolder {
  public static final int LAYOUT = R.layout.feed_collected_by_header;
  public static final int VIEW_TYPE = R.id.feed_story_collected_by_header;

  private final TextView mTitleView;

  public CollectedByHeaderHolder(View itemView) {
    super(itemView);
    mTitleView = (TextView) itemView.findViewById(R.id.title);
  }

  @Override
  public void bind(Context context, int pos, @NonNull FanBio fan, @NonNull FanCollectionItem item, @Nullable FanTrack track, SupportersManager supportersManager) {
    // dipToPixels scales the 12dp to the screen density, and the int cast drops any fraction.
    // Left, right and bottom padding are set to zero on every bind.
    int paddingTop = (int) Controllers.views().dipToPixels(12.0F);
    itemView.findViewById(R.id.title).setPadding(0, paddingTop, 0, 0);
    mTitleView.setText(R.string.supported_by);
  }
}
