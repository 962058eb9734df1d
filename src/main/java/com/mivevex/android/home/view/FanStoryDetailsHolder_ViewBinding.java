/*
 * Binds a FanStoryDetailsHolder to its item view. The constructor finds each of the eleven typed
 * views by id, throwing if one is absent or of the wrong class, and stores it in the holder's
 * fields. The bio container is looked up only for its click, which is debounced and forwarded to
 * onClicked, so the holder has no field for it. unbind nulls the fields, detaches that listener
 * and clears the target, so a second call throws.
 */
package com.mivevex.android.home.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mivevex.android.R;
import com.mivevex.android.widget.FollowButton;

public class FanStoryDetailsHolder_ViewBinding implements Unbinder {
  private FanStoryDetailsHolder target;

  /**
   * The only reference to the bio container, held so that unbind can remove its listener.
   */
  private View bioContainerView;

  public FanStoryDetailsHolder_ViewBinding(final FanStoryDetailsHolder target, View source) {
    this.target = target;

    target.mFollowButton = Utils.findRequiredViewAsType(source, R.id.follow_button, "field 'mFollowButton'", FollowButton.class);
    target.mBanner = Utils.findRequiredViewAsType(source, R.id.banner, "field 'mBanner'", ImageView.class);
    target.mBioImage = Utils.findRequiredViewAsType(source, R.id.bio_image, "field 'mBioImage'", ImageView.class);
    target.mName = Utils.findRequiredViewAsType(source, R.id.name, "field 'mName'", TextView.class);
    target.mDescription = Utils.findRequiredViewAsType(source, R.id.description, "field 'mDescription'", TextView.class);
    target.mSmallArtsContainer = Utils.findRequiredViewAsType(source, R.id.small_arts_container, "field 'mSmallArtsContainer'", LinearLayout.class);
    target.mArt1 = Utils.findRequiredViewAsType(source, R.id.album_1, "field 'mArt1'", ImageView.class);
    target.mArt2 = Utils.findRequiredViewAsType(source, R.id.album_2, "field 'mArt2'", ImageView.class);
    target.mArt3 = Utils.findRequiredViewAsType(source, R.id.album_3, "field 'mArt3'", ImageView.class);
    target.mArt4 = Utils.findRequiredViewAsType(source, R.id.album_4, "field 'mArt4'", ImageView.class);
    target.mLargeArt = Utils.findRequiredViewAsType(source, R.id.large_art, "field 'mLargeArt'", ImageView.class);
    // The description mentions only the method, because no field receives this view.
    View view = Utils.findRequiredView(source, R.id.bio_container, "method 'onClicked'");
    bioContainerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClicked();
      }
    });
  }

  @Override
  public void unbind() {
    FanStoryDetailsHolder target = this.target;
    // target doubles as the cleared flag: it is null after the first unbind.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mFollowButton = null;
    target.mBanner = null;
    target.mBioImage = null;
    target.mName = null;
    target.mDescription = null;
    target.mSmallArtsContainer = null;
    target.mArt1 = null;
    target.mArt2 = null;
    target.mArt3 = null;
    target.mArt4 = null;
    target.mLargeArt = null;

    bioContainerView.setOnClickListener(null);
    bioContainerView = null;
  }
}
