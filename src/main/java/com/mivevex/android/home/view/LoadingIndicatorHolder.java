/*
 * Binds the feed footer that shows a loading animation while more content loads. The constructor
 * requests the loading drawable asynchronously and installs it, or a framework fallback, when it
 * arrives. Each bind hides the indicator and schedules it to reappear after 500ms.
 */
package com.mivevex.android.home.view;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

import com.mivevex.android.R;
import com.mivevex.android.home.model.PlayablesSource;
import com.mivevex.android.util.Promise;
import com.mivevex.android.util.ViewUtils;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.generated.Controllers;

public class LoadingIndicatorHolder extends FeedViewHolder {

  public static final int VIEW_TYPE = R.id.feed_loading_indicator;
  public static final int LAYOUT = R.layout.feed_footer;

  private final View mLoadingMoreIndicator;

  // Delay the showing of the indicator in case we are holding it for barely any time
  private Runnable mShowCallback = new Runnable() {
    @Override
    public void run() {
      // A null window token means the view is detached, so the indicator is not made visible in
      // that case.
      if (mLoadingMoreIndicator.getWindowToken() != null) {
        mLoadingMoreIndicator.setVisibility(View.VISIBLE);
      }
    }
  };

  public LoadingIndicatorHolder(View container) {
    super(container);
    mLoadingMoreIndicator = container.findViewById(R.id.feed_load_more_progress);
    Controllers.views().loadMonimation().addSuccessListener(new Promise.MainThreadSuccessListener<Drawable>() {
      @Override
      public void onSuccessOnMainThread(Drawable data) {
        // A non-null drawable is cast to AnimationDrawable and started, so the loaded drawable
        // must be an AnimationDrawable. A null result falls back to the framework's horizontal
        // progress drawable, sized to 30dp by 30dp.
        if (data != null) {
          mLoadingMoreIndicator.setBackground(data);
          ((AnimationDrawable)mLoadingMoreIndicator.getBackground()).start();
        } else {
          mLoadingMoreIndicator.setBackgroundResource(android.R.drawable.progress_horizontal);
          ViewGroup.LayoutParams params = mLoadingMoreIndicator.getLayoutParams();
          ViewUtils views = Controllers.views();
          params.width = (int) views.dpToPx(30);
          params.height = (int) views.dpToPx(30);
          mLoadingMoreIndicator.setLayoutParams(params);
        }
      }
    });
  }

  @Override
  public void update(int row, int childPosition, int childCount, Story story, PlayablesSource playablesSource) {
    // The pending show is removed before posting a new one, so repeated binds keep a single 500ms
    // timer and do not queue several shows.
    mLoadingMoreIndicator.removeCallbacks(mShowCallback);
    mLoadingMoreIndicator.setVisibility(View.GONE);
    mLoadingMoreIndicator.postDelayed(mShowCallback, 500);
  }

  @Nullable
  @Override
  public Story getStory() {
    // The footer is not tied to any story.
    return null;
  }
}
