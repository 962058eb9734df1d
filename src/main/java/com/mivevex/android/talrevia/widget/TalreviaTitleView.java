/*
 * Shows a toolbar title that swaps between a layout without artwork and one with artwork once an
 * attached RecyclerView scrolls past its first item. onFinishInflate inflates and binds the child
 * views. setTitle fills the texts and art and posts initLayout, which sets the starting
 * visibilities once and clears needsInit. After that, each scroll-state change calls
 * updateScrollState, which compares the first visible position with artShown and animates each
 * child through animateVisibility with a slide and fade. The scroll listener and a global layout
 * listener are added on attach and removed on detach.
 */
package com.mivevex.android.talrevia.widget;

import api.Controllers;

import android.content.Context;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.core.view.ViewPropertyAnimatorListener;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.R;
import com.mivevex.android.imager.model.Artwork;
import com.mivevex.android.shared.util.Utils;

public class TalreviaTitleView extends FrameLayout implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Converted from 50dp to pixels once, when the class loads.
     */
    public static final float SLIDE_DISTANCE = Controllers.getViewUtils().dpToPx(50.0F);

    public View leftLayout;
    public ImageView art;
    public TextView singleLineTitle;
    public View doubleLineLayout;
    public TextView doubleLineTitle;
    public TextView doubleLineArtist;

    public RecyclerView recyclerView;

    /**
     * Chooses the single-line title over the two-line title and artist layout.
     */
    public boolean singleLine = false;
    public boolean artShown = false;
    /**
     * Stays true until initLayout runs, and while it is true updateScrollState does nothing.
     */
    public boolean needsInit = true;

    public TalreviaTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The animation tag marks a running animation. A request arriving meanwhile cancels it and
     * starts its own; a listener must clear the tag when an animation ends or is cancelled.
     */
    public final void animateVisibility(final View view, final int visibility) {
        // The tag holds the animator itself, so a non-null tag means an animation started here has
        // not yet ended or been cancelled.
        if ((ViewPropertyAnimatorCompat) view.getTag(R.id.animation) != null) {
            ViewCompat.animate(view).cancel(); // the listener clears the tag
        }
        ViewPropertyAnimatorCompat animator = ViewCompat.animate(view);
        animator.setDuration(250L);
        // The target follows artShown, so callers update artShown before animating.
        animator.translationX(artShown ? SLIDE_DISTANCE
                : (view == art || visibility == View.GONE ? -SLIDE_DISTANCE : 0));
        // Showing starts from alpha 0 and fades in. Hiding fades out, and hideListener sets GONE
        // only when the fade ends. When visibility is unchanged, only the slide runs.
        if (view.getVisibility() != visibility) {
            if (visibility == View.VISIBLE) {
                view.setVisibility(View.VISIBLE);
                view.setAlpha(0);   // no alpha flashes
                animator.alpha(1);
                animator.setListener(showListener);
            } else if (visibility == View.GONE) {
                animator.alpha(0);
                animator.setListener(hideListener);
            }
        } else {
            animator.setListener(showListener); // stock listener handles animation cleanup
        }
        // Stored before start so that a later call can find and cancel this animation.
        view.setTag(R.id.animation, animator);
        animator.start();
    }

    public final ViewPropertyAnimatorListener showListener = new ViewPropertyAnimatorListener() {

        @Override
        public void onAnimationEnd(View view) {
            view.setTag(R.id.animation, null);
        }

        @Override
        public void onAnimationStart(View view) {
            // no-op
        }

        @Override
        public void onAnimationCancel(View view) {
            view.setTag(R.id.animation, null);
        }
    };

    /**
     * onAnimationEnd hides the view and clears the tag; onAnimationCancel only clears the tag.
     */
    public final ViewPropertyAnimatorListener hideListener = new ViewPropertyAnimatorListener() {

        @Override
        public void onAnimationEnd(View view) {
            view.setVisibility(View.GONE);
            view.setTag(R.id.animation, null);
        }

        @Override
        public void onAnimationStart(View view) {
            // no-op
        }

        @Override
        public void onAnimationCancel(View view) {
            view.setTag(R.id.animation, null);
        }
    };

    /**
     * Reacts only to scroll-state changes, such as a drag starting or the list settling, not to
     * every scrolled pixel.
     */
    public final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            updateScrollState();
        }

    };

    /**
     * Runs once. The unused title style and the art start gone and parked at -50dp, matching the
     * positions animateVisibility uses for hidden views.
     */
    public final void initLayout() {

        if (!needsInit) {
            return;
        }
        needsInit = false;
        if (singleLine) {
            doubleLineLayout.setVisibility(View.GONE);
            doubleLineLayout.setTranslationX(-SLIDE_DISTANCE);
            singleLineTitle.setVisibility(View.VISIBLE);
        } else {
            singleLineTitle.setVisibility(View.GONE);
            singleLineTitle.setTranslationX(-SLIDE_DISTANCE);
            doubleLineLayout.setVisibility(View.VISIBLE);
        }
        art.setVisibility(View.GONE);
        art.setTranslationX(-SLIDE_DISTANCE);
        leftLayout.setVisibility(View.VISIBLE);

        onLayoutSettled();
    }

    /**
     * Both title and artist are needed for any text; if either is null, all three fields are
     * blanked. A null art id is passed as 0. initLayout is posted rather than called directly, so
     * it runs from the message queue after this call returns.
     */
    public void setTitle(String title, String artist, Long artId) {
        if (title != null && artist != null) {
            Spanned singleLine = Utils.fromHtml(getContext().getString(R.string.talrevia_toolbar_title_and_artist, title, artist));
            singleLineTitle.setText(singleLine);
            doubleLineTitle.setText(title);
            doubleLineArtist.setText(getContext().getString(R.string.util_talrevia_by_tpl, artist));
        } else {
            singleLineTitle.setText("");
            doubleLineTitle.setText("");
            doubleLineArtist.setText("");
        }
        Artwork.loadIntoImageView(art, artId == null ? 0 : artId);
        post(() -> initLayout());
    }

    public final void onLayoutSettled() {
    }

    public final void updateScrollState() {
        if (needsInit) {
            return;
        }
        // For example, a first visible position of 3 gives true. Position 0, -1 for an empty list,
        // or a missing layout manager all give false. The layout manager is cast to
        // LinearLayoutManager.
        boolean art = false;
        if (recyclerView != null) {
            LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
            // show the art once the list has scrolled past its first item
            if (llm != null && llm.findFirstVisibleItemPosition() > 0) {
                art = true;
            }
        }
        // Animations start only when the state flips. Both branches set the same title
        // visibilities, but the titles are still animated because their slide target depends on
        // the new artShown, which is why artShown is set first.
        if (art != artShown) {
            artShown = art;
            if (artShown) {
                animateVisibility(this.art, View.VISIBLE);
                if (singleLine) {
                    animateVisibility(singleLineTitle, View.VISIBLE);
                    animateVisibility(doubleLineLayout, View.GONE);
                } else {
                    animateVisibility(singleLineTitle, View.GONE);
                    animateVisibility(doubleLineLayout, View.VISIBLE);
                }
            } else {
                animateVisibility(this.art, View.GONE);
                if (singleLine) {
                    animateVisibility(singleLineTitle, View.VISIBLE);
                    animateVisibility(doubleLineLayout, View.GONE);
                } else {
                    animateVisibility(singleLineTitle, View.GONE);
                    animateVisibility(doubleLineLayout, View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (recyclerView != null) {
            recyclerView.addOnScrollListener(scrollListener);
        }
        // Matched by removals in onDetachedFromWindow, so neither listener stays registered after
        // detaching.
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onDetachedFromWindow() {
        if (recyclerView != null) {
            recyclerView.removeOnScrollListener(scrollListener);
        }
        getViewTreeObserver().removeOnGlobalLayoutListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        // The children are inflated here, so the view fields stay null until this has run.
        LayoutInflater.from(getContext()).inflate(R.layout.talrevia_title_view_merge, this, true);
        this.leftLayout = findViewById(R.id.left_layout);
        this.art = (ImageView) findViewById(R.id.left_art);
        this.singleLineTitle = (TextView) findViewById(R.id.left_single_line);
        this.doubleLineLayout = findViewById(R.id.left_double_line);
        this.doubleLineTitle = (TextView) findViewById(R.id.left_double_line_title);
        this.doubleLineArtist = (TextView) findViewById(R.id.left_double_line_artist);
    }

    @Override
    public void onGlobalLayout() {
        post(() -> onLayoutSettled());
    }

    /**
     * When attached, the scroll listener moves from the old list to the new one. When detached,
     * the list is only stored and onAttachedToWindow registers it later, so the listener is never
     * added twice.
     */
    public void setRecyclerView(RecyclerView recyclerView) {
        if (getWindowToken() != null) {
            if (this.recyclerView != null) {
                this.recyclerView.removeOnScrollListener(scrollListener);
            }
            recyclerView.addOnScrollListener(scrollListener);
        }
        this.recyclerView = recyclerView;
    }

}
