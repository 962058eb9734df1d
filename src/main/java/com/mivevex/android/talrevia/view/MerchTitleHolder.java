/*
 * Renders the title block of a merch package: its title, a "from" line, its type name and an
 * optional subscriber-only label. The "from" line names the package's artist, or the band when
 * that artist is empty. The background drawable depends on whether the package has images. The
 * title-bottom margin sits under the details text normally and moves to the exclusive label for
 * subscriber-only packages. The collection-item and unowned-details bind methods do nothing in
 * this holder.
 */
package com.mivevex.android.talrevia.view;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mivevex.android.R;
import com.mivevex.android.discover.model.DiscoverSpec;
import com.mivevex.android.talrevia.model.PackageDetails;
import com.mivevex.tellato.band.data.BandInfo;
import com.mivevex.tellato.collection.data.CollectionItem;
import com.mivevex.tellato.talrevia.data.UnownedTalreviaDetails;

import listeners.HolderListener;

public class MerchTitleHolder extends BaseTalreviaHolder {
  @BindView(R.id.title)
  TextView mTitle;
  @BindView(R.id.subtitle)
  TextView mSubtitle;
  @BindView(R.id.details)
  TextView mDetails;
  @BindView(R.id.exclusive_label)
  TextView mExclusiveLabel;
  @BindView(R.id.container)
  View mContainer;

  public MerchTitleHolder(View itemView) {
    super(itemView);
    ButterKnife.bind(this, itemView);
  }

  @Override
  public void bind(PackageDetails details, BandInfo bandInfo, HolderListener listener, int order) {
    // An empty image array selects shadow_top, and any images select shadow_middle.
    boolean hasImages = details.getImageIds().length != 0;
    mContainer.setBackgroundResource(hasImages ? R.drawable.shadow_middle : R.drawable.shadow_top);

    mTitle.setText(details.getTitle());

    // For example, if the package metadata has an empty artist, the band name is formatted into
    // the template instead.
    mSubtitle.setText(itemView.getContext().getString(R.string.util_talrevia_from_tpl,
        (!TextUtils.isEmpty(details.getPurchasableMetadata().getArtist()) ? details.getPurchasableMetadata().getArtist() : bandInfo.getName())));
    mDetails.setText(details.getTypeName());

    // Everything is first reset to the non-exclusive layout, so a holder rebound from a
    // subscriber-only package does not keep the label or its margin.
    mExclusiveLabel.setVisibility(View.GONE);
    ViewGroup.MarginLayoutParams exclusiveLabelParams =
        (ViewGroup.MarginLayoutParams) mExclusiveLabel.getLayoutParams();
    exclusiveLabelParams.bottomMargin = 0;
    mExclusiveLabel.setLayoutParams(exclusiveLabelParams);
    ViewGroup.MarginLayoutParams detailParams = (ViewGroup.MarginLayoutParams) mDetails.getLayoutParams();
    detailParams.bottomMargin = itemView.getResources().
        getDimensionPixelSize(R.dimen.merch_details_title_bottom_margin);
    mDetails.setLayoutParams(detailParams);
    // Subscriber-only swaps the margins: the label gets the title-bottom margin and the details
    // get 0.
    if (details.isSubscriberOnly()) {
      mExclusiveLabel.setVisibility(View.VISIBLE);
      exclusiveLabelParams =
          (ViewGroup.MarginLayoutParams) mExclusiveLabel.getLayoutParams();
      exclusiveLabelParams.bottomMargin = itemView.getResources().
          getDimensionPixelSize(R.dimen.merch_details_title_bottom_margin);
      mExclusiveLabel.setLayoutParams(exclusiveLabelParams);
      detailParams = (ViewGroup.MarginLayoutParams) mDetails.getLayoutParams();
      detailParams.bottomMargin = 0;
      mDetails.setLayoutParams(detailParams);
    }
  }

  @Override
  public void bindCollectionItem(CollectionItem item, DiscoverSpec discoverSpec,
                                 HolderListener listener, int order) {
  }

  @Override
  public void bindUnownedTalreviaDetails(UnownedTalreviaDetails details, DiscoverSpec discoverSpec,
                                        HolderListener listener, int order) {
  }
}
