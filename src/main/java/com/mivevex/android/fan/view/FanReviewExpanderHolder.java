/*
 * Row shown after a talrevia's justified reviews. Tapping its expansion button sets show-all on
 * the supporters manager that the group's rows share, and the monkey test hook clicks the same
 * button. Each bind replaces the click listener, so a recycled row acts on the manager of its
 * current group.
 */
package com.mivevex.android.fan.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.mivevex.android.R;
import com.mivevex.android.fan.model.FanBio;
import com.mivevex.android.fan.model.FanCollectionItem;
import com.mivevex.android.fan.model.FanTrack;
import com.mivevex.android.monkey.MonkeyController;
import com.mivevex.android.monkey.view.MonkeyableHolder;
import com.mivevex.tellato.talrevia.SupportersManager;

import java.lang.ref.WeakReference;

public class FanReviewExpanderHolder extends CollectionWishlistViewHolder implements MonkeyableHolder {
  public static final int LAYOUT = R.layout.feed_collected_by_expander;
  public static final int VIEW_TYPE = R.id.feed_story_collected_by_expander;

  public FanReviewExpanderHolder(View itemView) {
    super(itemView);
  }

  @Override public void bind(Context context, int pos, @NonNull FanBio fan, @NonNull FanCollectionItem item, @Nullable FanTrack track, SupportersManager supportersManager) {
    itemView.findViewById(R.id.expansion_button).setOnClickListener(new ExpandListener(supportersManager));
  }

  @Override public void monkeyTestAction(MonkeyController controller) {
    itemView.findViewById(R.id.expansion_button).performClick();
  }

  private static class ExpandListener implements View.OnClickListener {
    /**
     * Holds the manager weakly so the listener does not keep it alive.
     */
    private final WeakReference<SupportersManager> mManager;

    public ExpandListener(SupportersManager manager) {
      mManager = new WeakReference<>(manager);
    }

    @Override public void onClick(View view) {
      SupportersManager manager = mManager.get();
      // If the manager has already been collected, the tap does nothing.
      if (manager != null) {
        manager.setShowAll(true);
      }
    }
  }
}
