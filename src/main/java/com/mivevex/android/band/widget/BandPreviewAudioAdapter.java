/*
 * Horizontal preview strip of discography items built on BandPreviewHorizontalAdapter. Each
 * AudioHolder sizes its art as a square of the width the base adapter computed, then fills in the
 * title and release month and year. On a tap, the base adapter asks onItemClicked for an Intent.
 * Collected items get the full view, other items get the limited view when the network is up, and
 * otherwise a toast is shown and null is returned, so nothing is started.
 */
package com.mivevex.android.band.widget;

import android.content.Context;
import android.content.Intent;
import androidx.recyclerview.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.band.model.DiscographyItem;
import com.mivevex.android.network.model.Artwork;
import com.mivevex.generated.Controllers;

import java.util.List;

public class BandPreviewAudioAdapter extends BandPreviewHorizontalAdapter<DiscographyItem> {
  public BandPreviewAudioAdapter(RecyclerView l, List<DiscographyItem> items) {
    super(l, items);
  }

  @Override
  public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    LayoutInflater inf = LayoutInflater.from(parent.getContext());

    // The holder gets the width computed by the base adapter from screen width and item count.
    return new AudioHolder(inf.inflate(R.layout.band_preview_audio_item, parent, false), getItemWidth());
  }

  /**
   * Called by the base class's two-argument onBindViewHolder before it applies padding and
   * measures the item.
   */
  @Override
  public void onBindViewHolder(ItemHolder holder, int position, List<DiscographyItem> items) {
    ((AudioHolder) holder).update(items.get(position));
  }

  @Override
  public Intent onItemClicked(DiscographyItem item) {
    // Returning null tells the base adapter not to start any activity.
    Intent result = null;

    Context context = getContext();

    // The context is weakly held and may already be gone, in which case the click yields no
    // intent.
    if (context != null) {
      PlayerApplication applicationContext = (PlayerApplication) context.getApplicationContext();

      if (Controllers.collection().isInCollection(item.getItemType(), item.getItemId())) {
        result = Controllers.views().buildTalreviaIntent(context, item.getItemType(), item.getItemId(), null);
      } else {
        // Only the limited view needs the network; with no connection the user gets a toast and
        // null is returned.
        if (!Controllers.network().isConnected()) {
          Toast.makeText(context, R.string.item_toast_nonetwork, Toast.LENGTH_LONG).show();
        } else {
          result = Controllers.views().buildLimitedTalreviaIntent(context, item.getBandId(), item.getItemType(), item.getItemId());
        }
      }
    }

    return result;
  }

  public static class AudioHolder extends ItemHolder {
    private final int mItemWidth;

    public AudioHolder(View itemView, int itemWidth) {
      super(itemView);

      mItemWidth = itemWidth;
    }

    public void update(DiscographyItem item) {
      ImageView img = (ImageView) itemView.findViewById(R.id.art);
      TextView title = (TextView) itemView.findViewById(R.id.title);
      TextView subtitle = (TextView) itemView.findViewById(R.id.subtitle);

      ViewGroup.LayoutParams params = img.getLayoutParams();
      // Width and height are both set to the computed item width, so the art is square.
      params.width = mItemWidth;
      params.height = mItemWidth;

      img.setLayoutParams(params);

      // A null item only resizes the image and leaves the texts unchanged.
      if (item != null) {
        // A missing art id is passed as 0.
        Artwork.loadIntoImageView(img, item.getArtId() == null ? 0L : item.getArtId().longValue());

        title.setText(item.getTitle());
        // The seconds value is converted to milliseconds. The flags give an abbreviated month and
        // the year, without the day.
        subtitle.setText(DateUtils.formatDateTime(itemView.getContext(), item.getReleaseDate() * 1000L, DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_ABBREV_MONTH));
      }
    }
  }
}
