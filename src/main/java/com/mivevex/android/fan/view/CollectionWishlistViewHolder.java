package com.mivevex.android.fan.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;

import com.mivevex.android.fan.model.FanBio;
import com.mivevex.android.fan.model.FanCollectionItem;
import com.mivevex.android.fan.model.FanTrack;
import com.mivevex.tellato.talrevia.SupportersManager;

/**
 * Base for every row type in a collection or wishlist group. bind runs on every rebind, so holders
 * must reset any view state they change. The supporters manager is shared by all rows of the same
 * talrevia.
 */
public abstract class CollectionWishlistViewHolder extends RecyclerView.ViewHolder {

  public CollectionWishlistViewHolder(View itemView) {
    super(itemView);
  }

  /**
   *
   * @param context - the context the holder is being bound in
   * @param position - the item's position inside the grouped collection of related items.
   * @param fan - the fan the adapter was created for.
   * @param item - info about the actual item we're binding.
   * @param track - the track looked up for the item's talrevia, if any.
   * @param supportersManager - States about the talrevia's supporters.
   */
  public abstract void bind(Context context, int position, @NonNull FanBio fan, @NonNull FanCollectionItem item, @Nullable FanTrack track, SupportersManager supportersManager);
}
