/*
 * Animates only the rows that appear in a RecyclerView; disappearance, persistence and change are
 * finished at once with no animation. Each row that is not a header or footer slides up and fades
 * in while its background stretches vertically, and its three art views rotate, rise, fade in and
 * grow into place. Start times are staggered by adapter position. Animations start directly inside
 * animateAppearance, so the pending-animation and end hooks are empty and isRunning always reports
 * false.
 */
package com.mivevex.android.discover.widget;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.core.view.ViewPropertyAnimatorListener;
import androidx.appcompat.view.ViewPropertyAnimatorCompatSet;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;

import com.mivevex.android.R;
import com.mivevex.android.discover.DiscoverContainer;
import com.mivevex.android.util.ViewUtils;
import com.mivevex.generated.Controllers;

public class ContainerGenresAnimator extends RecyclerView.ItemAnimator {
    @Override
    public boolean animateDisappearance(@NonNull final RecyclerView.ViewHolder viewHolder, @NonNull ItemHolderInfo preLayoutInfo, @Nullable ItemHolderInfo postLayoutInfo) {
        // Reports completion right away so RecyclerView does not wait on this holder.
        dispatchAnimationFinished(viewHolder);
        return false;
    }

    @Override
    public boolean animateAppearance(@NonNull final RecyclerView.ViewHolder viewHolder, @Nullable ItemHolderInfo preLayoutInfo, @NonNull ItemHolderInfo postLayoutInfo) {
        // if the viewholder is a header or footer, don't animate, and immediately mark it as done
        if (viewHolder instanceof DiscoverContainer.HeaderHolder
                || viewHolder instanceof DiscoverContainer.FooterHolder) {
            dispatchAnimationFinished(viewHolder);
            return false;
        }

        long duration = 300;
        // Staggers rows by position. Position 1 starts at once, and position 4 waits (4 - 1) * 50
        // = 150 ms. Position 0 or -1 gives a negative value.
        long startDelay = (viewHolder.getAdapterPosition() - 1) * 50;

        final ViewUtils viewUtils = Controllers.views();
        View bkg = viewHolder.itemView.findViewById(R.id.bg);
        View[] artViews = new View[]{
            viewHolder.itemView.findViewById(R.id.left_image),
            viewHolder.itemView.findViewById(R.id.middle_image),
            viewHolder.itemView.findViewById(R.id.right_image)
        };
        View itemView = viewHolder.itemView;

        ViewPropertyAnimatorCompatSet viewPropertyAnimatorCompatSet = new ViewPropertyAnimatorCompatSet();
        ViewPropertyAnimatorCompat bkgCompat = ViewCompat.animate(bkg).setDuration(duration).setStartDelay(startDelay);
        ViewPropertyAnimatorCompat itemCompat = ViewCompat.animate(itemView).setDuration(duration).setStartDelay(startDelay);

        // Start values are set directly on the views, so the animators below move them from these
        // offsets back to full scale, no offset and full alpha.
        bkg.setScaleY(.8f);
        itemView.setTranslationY(viewUtils.dpToPx(100));
        itemView.setAlpha(0.5f);

        bkgCompat.scaleY(1f);
        itemCompat.alpha(1f).translationY(0f);

        for (int i = 0, len = artViews.length; i < len; i ++) {
            View v = artViews[i];
            // The current rotation is read first so it can be restored as the end value; the view
            // starts 40 degrees past it.
            float origRot = v.getRotation();
            v.setRotation(origRot + 40);
            v.setTranslationY(viewUtils.dpToPx(50));
            v.setAlpha(0f);
            v.setScaleX(.6f);
            v.setScaleY(.6f);

            ViewPropertyAnimatorCompat compat =  ViewCompat.animate(v);
            // Each art view starts 50 ms after the previous one, so with a base delay of 100 ms
            // the three start at 100, 150 and 200 ms.
            compat.setDuration(duration).setStartDelay(startDelay + (50 * i)).translationY(0f).rotation(origRot).alpha(1f).scaleX(1f).scaleY(1f);
            viewPropertyAnimatorCompatSet.play(compat);
        }

        viewPropertyAnimatorCompatSet.play(bkgCompat);
        viewPropertyAnimatorCompatSet.play(itemCompat);

        // RecyclerView is told the holder is finished only from the set's onAnimationEnd; the
        // start and cancel callbacks do nothing.
        viewPropertyAnimatorCompatSet.setListener(new ViewPropertyAnimatorListener() {
            @Override
            public void onAnimationStart(View view) {}
            @Override
            public void onAnimationEnd(View view) { dispatchAnimationFinished(viewHolder);}
            @Override
            public void onAnimationCancel(View view) {}
        }).start();

        // Returning true asks RecyclerView to call runPendingAnimations, which does nothing here
        // because the set has already started.
        return true;
    }

    @Override
    public boolean animatePersistence(@NonNull RecyclerView.ViewHolder viewHolder, @NonNull ItemHolderInfo preLayoutInfo, @NonNull ItemHolderInfo postLayoutInfo) {
        dispatchAnimationFinished(viewHolder);
        return false;
    }

    @Override
    public boolean animateChange(@NonNull RecyclerView.ViewHolder oldHolder, @NonNull RecyclerView.ViewHolder newHolder, @NonNull ItemHolderInfo preLayoutInfo, @NonNull ItemHolderInfo postLayoutInfo) {
        dispatchAnimationFinished(oldHolder);
        dispatchAnimationFinished(newHolder);
        return false;
    }

    @Override
    public void runPendingAnimations() {

    }

    @Override
    public void endAnimation(RecyclerView.ViewHolder item) {

    }

    @Override
    public void endAnimations() {

    }

    @Override
    public boolean isRunning() {
        return false;
    }
}
