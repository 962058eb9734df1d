/*
 * Feed player bar that widens to fill its parent while a track is active and shrinks to a fixed
 * collapsed width otherwise. setTrackInfo drives it. It posts the expand or collapse to the UI
 * queue, then fills the title, label, position and duration texts and picks the play, pause or
 * buffering icon from the shared PlayerController state. Child views and icons are looked up in
 * onFinishInflate, so setTrackInfo relies on inflation having finished. The expanded flag makes
 * repeated expand or collapse calls return early instead of restarting the width animation.
 */
package com.mivevex.android.home.widget;

import api.Controllers;

import android.animation.IntEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.mivevex.android.R;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.tellato.player.PlayerController;
import com.mivevex.tellato.player.PlayerTrackFactory;

public class FeedPlayerView extends LinearLayout {

    /**
     * Set as soon as a resize starts, before any animation ends, so it can be true while the width
     * is still growing.
     */
    public boolean expanded = false;
    public Drawable pauseIcon;
    public Drawable playIcon;
    public Drawable bufferingIcon;
    public ImageView playPauseButton;
    public TextView trackTitleView;
    public TextView favTrackLabel;
    public TextView durationView;
    public TextView positionView;

    public FeedPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The layout is inflated with this view as its attached root, so its children become this
        // view's own children.
        inflateView();
    }

    /**
     * Static entry points used by the posted runnables in setTrackInfo.
     */
    public static void collapseNow(FeedPlayerView view, boolean animate) {
        view.collapse(animate);
    }

    public static void expandNow(FeedPlayerView view, boolean animate) {
        view.expand(animate);
    }

    public final void collapse(boolean animate) {

        final Context context = getContext();
        // Returns early without changing the expanded flag when there is no context or view
        // utilities are not yet available.
        if (context == null || Controllers.getViewUtils() == null) {
            return;
        }

        if (!expanded) {
            return;
        }
        expanded = false;

        Resources res = context.getResources();
        final ViewGroup.MarginLayoutParams viewParams = (ViewGroup.MarginLayoutParams) getLayoutParams();
        final int targetWidth = res.getDimensionPixelSize(R.dimen.feed_player_view_width_collapsed);
        // If the view has no layout params yet, a new square params object of the collapsed width
        // is made, so the start width already equals the target.
        final ViewGroup.MarginLayoutParams toModify = viewParams != null ? viewParams : new ViewGroup.MarginLayoutParams(targetWidth, targetWidth);
        final int startWidth = toModify.width;
        if (animate) {

            // On each animation frame, the width computed by the IntEvaluator parent is written
            // into the current layout params, which are then re-applied to trigger a new layout.
            ValueAnimator animator = ValueAnimator.ofObject(new IntEvaluator() {

                @Override
                public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
                    Integer w = super.evaluate(fraction, startValue, endValue);
                    ViewGroup.MarginLayoutParams animParams = (ViewGroup.MarginLayoutParams) getLayoutParams();
                    animParams.width = w;
                    setLayoutParams(animParams);
                    return w;
                }
            }, startWidth, targetWidth);
            animator.setDuration(200L);
            animator.start();

        } else {

            toModify.width = targetWidth;
            setLayoutParams(toModify);

        }
    }

    public final void expand(boolean animate) {

        if (getContext() == null || Controllers.getViewUtils() == null) {
            return;
        }

        if (expanded) {
            return;
        }

        View parent = (View) getParent();
        ViewGroup.MarginLayoutParams viewParams = (ViewGroup.MarginLayoutParams) getLayoutParams();
        // Returning here, before expanded is set, lets a later call expand once the view has a
        // parent.
        if (parent == null) {
            return;
        }
        expanded = true;

        // Example: a parent 1080 px wide with 24 px padding on each side, and 16 px margins on
        // each side, gives 1080 - 48 - 32 = 1000 px.
        final int parentContentWidth = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        final int margins = viewParams.leftMargin + viewParams.rightMargin;
        final int targetWidth = parentContentWidth - margins;

        if (animate) {

            ValueAnimator animator = ValueAnimator.ofObject(new IntEvaluator() {

                @Override
                public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
                    ViewGroup.MarginLayoutParams animParams = (ViewGroup.MarginLayoutParams) getLayoutParams();
                    animParams.width = super.evaluate(fraction, startValue, endValue);
                    setLayoutParams(animParams);
                    return animParams.width;
                }
            }, viewParams.width, targetWidth);
            animator.setDuration(200L);
            animator.start();

        } else {

            viewParams.width = targetWidth;
            setLayoutParams(viewParams);

        }
    }

    public final void inflateView() {
        LayoutInflater.from(getContext()).inflate(R.layout.feed_player_view, this, true);
    }

    public void setTrackInfo(String trackTitle, float duration, boolean isCurrentFeatured, boolean isCurrentFromFavorites, final boolean isActive, final boolean animate) {

        // Inactive: a collapse is posted, the button shows the paused state and all four texts are
        // cleared.
        if (!isActive) {

            // Posting moves the width change to a later turn of the UI thread's message queue
            // instead of doing it inside this call.
            post(new Runnable() {

                @Override
                public void run() {
                    collapseNow(FeedPlayerView.this, animate);
                }
            });

            setPlayButtonState(PlayerTrackFactory.PlayerState.PAUSED);
            trackTitleView.setText(null);
            favTrackLabel.setText(null);
            positionView.setText(null);
            durationView.setText(null);
            return;

        }

        post(new Runnable() {

            @Override
            public void run() {
                expandNow(FeedPlayerView.this, animate);
            }
        });

        PlayerController player = PlayerController.getInstance();

        // Buffering takes priority over playing or paused.
        if (player.isBuffering()) {
            setPlayButtonState(PlayerTrackFactory.PlayerState.BUFFERING);
        } else {
            setPlayButtonState(player.isPlaying() ? PlayerTrackFactory.PlayerState.PLAYING : PlayerTrackFactory.PlayerState.PAUSED);
        }

        trackTitleView.setText(trackTitle);

        int label;

        // Featured from favourites uses the favourite title, other featured tracks use the
        // featured title, and non-featured tracks use the plain title whatever
        // isCurrentFromFavorites says.
        if (isCurrentFeatured) {
            label = isCurrentFromFavorites ? R.string.favorite_track_title : R.string.featured_track_title;
        } else {
            label = R.string.track_item_title;
        }

        favTrackLabel.setText(getContext().getString(label));

        // The position comes from the player while the duration comes from the argument; both use
        // the same formatter.
        float position = player.getCurrentPosition();
        positionView.setText(Utils.formatDuration(position));
        durationView.setText(Utils.formatDuration(duration));
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        // Each icon is loaded only if it is still null, so a drawable assigned before inflation
        // finishes is kept.
        if (pauseIcon == null) {
            pauseIcon = ContextCompat.getDrawable(getContext(), R.drawable.shared_ic_pause);
        }
        if (playIcon == null) {
            playIcon = ContextCompat.getDrawable(getContext(), R.drawable.shared_ic_play);
        }
        if (bufferingIcon == null) {
            bufferingIcon = ContextCompat.getDrawable(getContext(), R.drawable.shared_ic_play_buffering);
            if (pauseIcon != null) {
                // size the buffering drawable from the pause drawable's smaller side, shrunk by an inset
                int d = Math.min(pauseIcon.getIntrinsicHeight(), pauseIcon.getIntrinsicWidth());

                // Example: a 48x48 pause icon with an 8 px inset gives bounds from (8,8) to
                // (40,40), a 32 px square.
                Rect bufferingBounds = new Rect(0, 0, d, d);
                int inset = getContext().getResources().getDimensionPixelSize(R.dimen.shared_playpause_buffering_inset);
                bufferingBounds.inset(inset, inset);
                bufferingIcon.setBounds(bufferingBounds);
            }
        }

        // These lookups must succeed before setTrackInfo or setPlayButtonState run, since those
        // use the fields without null checks.
        playPauseButton = (ImageView) findViewById(R.id.player_play_pause);
        trackTitleView = (TextView) findViewById(R.id.player_track_title);
        favTrackLabel = (TextView) findViewById(R.id.player_fav_track_label);
        durationView = (TextView) findViewById(R.id.player_duration);
        positionView = (TextView) findViewById(R.id.player_position);
    }

    private void setPlayButtonState(PlayerTrackFactory.PlayerState state) {
        // States other than these three leave the icon and description as they were.
        switch (state) {

            case PAUSED:
                playPauseButton.setImageDrawable(playIcon);
                playPauseButton.setContentDescription(getContext().getString(R.string.player_play_paused_content_descr));
                break;

            case PLAYING:
                playPauseButton.setImageDrawable(pauseIcon);
                playPauseButton.setContentDescription(getContext().getString(R.string.player_play_playing_content_descr));
                break;

            case BUFFERING:
                playPauseButton.setImageDrawable(bufferingIcon);
                playPauseButton.setContentDescription(getContext().getString(R.string.player_play_buffering_content_descr));
                break;

        }

        // Whatever drawable the button now holds is started if it is an AnimationDrawable, so an
        // animated icon does not stay on its first frame.
        Drawable dr = playPauseButton.getDrawable();
        if (dr instanceof AnimationDrawable) {
            ((AnimationDrawable) dr).start();
        }
    }
}
