package app.discover.animation;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ViewPropertyAnimatorCompatSet;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.core.view.ViewPropertyAnimatorListener;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.R;
import com.mivevex.android.discover.DiscoverFragment;
import com.mivevex.android.util.ViewUtils;
import api.Controllers;

/*
 * Simple item animator which is mostly a no-op for the Discover page.
 * For all discover items, other than headers or footers, we animate the item in.
 */
public class DiscoverItemAnimator extends RecyclerView.ItemAnimator {

  /**
   * Headers and footers are reported finished at once and return false, so RecyclerView expects no
   * pending animation for them. Every other holder animates in.
   */
  @Override
  public boolean animateAppearance(@NonNull final RecyclerView.ViewHolder holder, @Nullable RecyclerView.ItemAnimator.ItemHolderInfo preLayoutInfo, @NonNull RecyclerView.ItemAnimator.ItemHolderInfo postLayoutInfo) {
    // we only want to animate actual sections, so ignore the header and footer.
    if ((holder instanceof DiscoverFragment.HeaderViewHolder) || (holder instanceof DiscoverFragment.FooterViewHolder)) {
      dispatchAnimationFinished(holder);
      return false;
    } else {
      // Each row waits 50 ms per step of holder.getAdapterPosition() past 1. A value of 1 starts at once, and 3
      // waits 100 ms.
      final long delay = 50 * (holder.getAdapterPosition() - 1);
      final ViewUtils viewUtils = Controllers.getViewUtils();
      final View background = holder.itemView.findViewById(R.id.bg);
      final View[] rowImgs = {holder.itemView.findViewById(R.id.left_image),
          holder.itemView.findViewById(R.id.middle_image),
          holder.itemView.findViewById(R.id.right_image)};
      // Original rotations are kept so each image turns back to its layout rotation, starting 40
      // degrees past it.
      final float[] imgRotations = new float[3];
      final View itemView = holder.itemView;
      // the background, the item and each image animate independently but are played together.
      final ViewPropertyAnimatorCompatSet set = new ViewPropertyAnimatorCompatSet();

      // background animation of the discover item.
      final ViewPropertyAnimatorCompat bgAnim =
          ViewCompat.animate(background).setDuration(300)
              .setStartDelay(delay);
      // entire item translation/alpha animation
      final ViewPropertyAnimatorCompat headerAnim =
          ViewCompat.animate(itemView).setDuration(300)
              .setStartDelay(delay);

      // set initial view states
      background.setScaleY(.8f);
      // Start states are set before start() so the first frame is offset and faded rather than
      // already in place.
      itemView.setTranslationY(viewUtils.dpToPx(100f));
      itemView.setAlpha(.5f);

      bgAnim.scaleY(1f);
      headerAnim.alpha(1f)
          .translationY(0);
      // Grab the rotation values of the images before we start.
      for (int i = 0; i < 3; i++) {
        imgRotations[i] = rowImgs[i].getRotation();
        rowImgs[i].setRotation(imgRotations[i] + 40f);
        rowImgs[i].setTranslationY(viewUtils.dpToPx(50f));
        rowImgs[i].setAlpha(0f);
        rowImgs[i].setScaleX(.6f);
        rowImgs[i].setScaleY(.6f);
        // Image i waits a further i * 50 ms. With a 100 ms row delay the images start at 100, 150
        // and 200 ms.
        final ViewPropertyAnimatorCompat visible = ViewCompat.animate(rowImgs[i]);
        // set the delay to play the items one after the other.
        visible.setDuration(300).setStartDelay(i * 50 + delay).translationY(0)
            .rotation(imgRotations[i]).alpha(1f).scaleX(1f).scaleY(1f);
        set.play(visible);
      }
      set.play(bgAnim);
      set.play(headerAnim);
      // The set calls onAnimationEnd once, after all of its animators have ended, so the holder is
      // reported finished a single time. Cancel does not report it.
      set.setListener(new ViewPropertyAnimatorListener() {
        @Override
        public void onAnimationStart(View view) {
          // no-op
        }

        @Override
        public void onAnimationEnd(View view) {
          dispatchAnimationFinished(holder);
        }

        @Override
        public void onAnimationCancel(View view) {
          // no-op
        }
      }).start();

      // True makes RecyclerView call runPendingAnimations, which does nothing here because the set
      // is already started.
      return true;
    }
  }

  /**
   * Disappearance, persistence and change are reported finished immediately, so those updates jump
   * without animating.
   */
  @Override
  public boolean animateDisappearance(@NonNull RecyclerView.ViewHolder holder, @NonNull RecyclerView.ItemAnimator.ItemHolderInfo preLayoutInfo, @Nullable RecyclerView.ItemAnimator.ItemHolderInfo postLayoutInfo) {
    dispatchAnimationFinished(holder);
    return false;
  }

  @Override
  public boolean animatePersistence(@NonNull RecyclerView.ViewHolder holder, @NonNull RecyclerView.ItemAnimator.ItemHolderInfo preLayoutInfo, @NonNull RecyclerView.ItemAnimator.ItemHolderInfo postLayoutInfo) {
    dispatchAnimationFinished(holder);
    return false;
  }

  @Override
  public boolean animateChange(@NonNull RecyclerView.ViewHolder oldHolder, @NonNull RecyclerView.ViewHolder newHolder, @NonNull RecyclerView.ItemAnimator.ItemHolderInfo preLayoutInfo, @NonNull RecyclerView.ItemAnimator.ItemHolderInfo postLayoutInfo) {
    dispatchAnimationFinished(oldHolder);
    dispatchAnimationFinished(newHolder);
    return false;
  }

  @Override
  public void runPendingAnimations() {
    // no-op
  }

  @Override
  public void endAnimation(RecyclerView.ViewHolder item) {
    // no-op
  }

  @Override
  public void endAnimations() {
    // no-op
  }

  @Override
  public boolean isRunning() {
    // Always false. Appearance animations are not tracked here.
    return false;
  }
}
