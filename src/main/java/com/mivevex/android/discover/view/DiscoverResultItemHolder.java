/*
 * Binds a discover item and its spec into a grid cell, storing the values the click needs as view
 * tags rather than fields. On click, the listener reads those tags back and opens the full view
 * for items in the collection or the limited one otherwise. The constructor makes the thumbnail a
 * square half the screen wide minus padding.
 */
package com.mivevex.android.discover.view;

import android.app.Activity;
import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.discover.model.DiscoverItem;
import com.mivevex.android.discover.model.DiscoverSpec;
import com.mivevex.android.monkey.MonkeyController;
import com.mivevex.android.monkey.view.MonkeyableHolder;
import com.mivevex.android.network.model.Artwork;
import com.mivevex.generated.Controllers;
import com.mivevex.shared.util.BCLog;

/**
 * A view holder for a discover result.
 */
public class DiscoverResultItemHolder extends RecyclerView.ViewHolder implements MonkeyableHolder {
  public static final int LAYOUT = R.layout.discover_item_view;
  public static final int VIEW_TYPE = R.id.discover_item_holder;
  private static final float PADDING = 5f;

  public DiscoverResultItemHolder(View v) {
    super(v);
    // The listener keeps the application context and reads all its state from tags, so clicks
    // before setResultItem do nothing beyond logging.
    v.setOnClickListener(new ClickListener(v.getContext()));
    Context c = v.getContext();
    // Stays -1, which is ViewGroup.LayoutParams.MATCH_PARENT, when the context is not an Activity.
    int thumbMax = -1;
    if (c instanceof Activity) {
      // Get the width of the device screen and set the thumbnail width and
      // height based on a 0.5f multiplier.
      DisplayMetrics metrics = new DisplayMetrics();
      ((Activity)c).getWindowManager().getDefaultDisplay().getMetrics(metrics);
      int viewMax = (int)((metrics.widthPixels * 1f) / 2);
      // Example: 1080 px wide gives viewMax 540; if dpToPx(5) returns 10, thumbMax is 540 - 20 =
      // 520.
      thumbMax = viewMax - ((int)Controllers.views().dpToPx(PADDING) * 2);
    }

    ImageView image = (ImageView) v.findViewById(R.id.item_image);
    ViewGroup.LayoutParams params = image.getLayoutParams();
    // The size is applied only when the image already has layout params.
    if (params != null) {
      params.width = thumbMax;
      params.height = thumbMax;
      image.setLayoutParams(params);
    }
  }

  public void setResultItem(DiscoverSpec spec, DiscoverItem item) {
    Context context = this.itemView.getContext();
    ImageView image = (ImageView) this.itemView.findViewById(R.id.item_image);
    Artwork.loadIntoDiscover(image, item.artID);
    Controllers.views().setText(this.itemView, R.id.item_title, item.title);
    Controllers.views().setText(this.itemView, R.id.item_artist, item.artist);
    // A null spec counts as a null genre, which hides the label.
    String genre = (spec == null ? null : spec.mGenre);
    // The genre label shows only when the genre is exactly "all".
    if (genre == null || !genre.equals("all")) {
      Controllers.views().setVisibility(this.itemView, R.id.item_genre, View.GONE);
    } else {
      Controllers.views().setVisibility(this.itemView, R.id.item_genre, View.VISIBLE);
      Controllers.views().setText(this.itemView, R.id.item_genre, item.genreText);
    }
    // The onClick below reads these tags, so the keys here and there must match.
    this.itemView.setTag(R.id.item_tag_track_id, item.featuredTrackID);
    this.itemView.setTag(R.id.item_tag_talrevia_id, item.tag());
    this.itemView.setTag(R.id.item_tag, item);
    this.itemView.setTag(R.id.discover_spec, spec);
  }

  private static class ClickListener implements View.OnClickListener {
    private final PlayerApplication mApp;

    ClickListener(Context c) {
      mApp = (PlayerApplication) c.getApplicationContext();
    }

    @Override
    public void onClick(View v) {
      Object tag = v.getTag(R.id.item_tag_track_id);
      BCLog.defaultLog.i("DiscoverAdapter: item click", tag);
      // A tag other than a Long, including null on an unbound view, leads to the log line only.
      if (tag instanceof Long) {
        DiscoverItem item = (DiscoverItem) v.getTag(R.id.item_tag);
        DiscoverSpec spec = (DiscoverSpec) v.getTag(R.id.discover_spec);

        // Items in the collection open the full talrevia view. Others open the limited view, which
        // also needs bandID.
        boolean inCollection = Controllers.collection().isInCollection(item.itemType, item.itemID);

        // Membership is checked on each click, so an item added to the collection later opens the
        // full view.
        if (inCollection) {
          Controllers.views().showTalrevia(v.getContext(), item.itemType, item.itemID, spec);
        } else {
          Controllers.views().showLimitedTalrevia(v.getContext(), item.bandID, item.itemType, item.itemID, spec);

        }
      }
    }
  }

  @Override
  public void monkeyTestAction(MonkeyController monkey) {
    // Test clicks go through the real click listener.
    itemView.performClick();
  }
}
