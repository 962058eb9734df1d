/*
 * Follow/unfollow button bound to a feed story's fan model that redraws whenever the fan's
 * observable notifies it. setStory switches the model, moving the observer registration from the
 * old fan to the new one. Attaching and detaching add and remove the registration again, and
 * java.util.Observable ignores a duplicate add. updateDisplay picks the label, icon, colors and
 * target width from isFollowed and mExpanded, and puts an icon span before the label. It then
 * animates the width from the old layout width over 100 ms, or sets it directly when there was no
 * positive width.
 */
package com.mivevex.android.widget.feed;

import android.animation.IntEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.model.feed.FeedFan;
import com.mivevex.android.model.feed.FeedStory;
import com.mivevex.android.util.ViewUtils;

import java.util.Observable;
import java.util.Observer;
import java.util.regex.Matcher;

public class FollowButton extends Button implements Observer {
    private final PlayerApplication mApp;
    private boolean mExpanded;
    FeedFan model;
    private FeedStory story = null;

    public FollowButton(Context context, AttributeSet attributes) {
        super(context, attributes);
        // In the layout editor the application is not cast and stays null.
        if (!isInEditMode()) {
            mApp = (PlayerApplication) context.getApplicationContext();
        } else {
            mApp = null;
        }
    }

    public void setStory(FeedStory story) {
        // Compared by identity, so passing the same story again does nothing. The story's fan must
        // be non-null, since setModel registers on its observable.
        if (this.story != story) {
            this.story = story;
            setModel(story.fan);
        }
    }

    public FeedStory getStory() {
        return story;
    }

    private void setModel(FeedFan fan) {
        if (fan != model) {
            if (model != null) {
                model.observable.deleteObserver(this);
            }
            model = fan;
            model.observable.addObserver(this);
            updateDisplay();
        }
    }

    public FeedFan getModel() {
        return model;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (model != null) {
            model.observable.addObserver(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (model != null) {
            model.observable.deleteObserver(this);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Notifications from any other observable are ignored.
        if (observable == model.observable) {
            updateDisplay();
        }
    }

    public void setExpanded(boolean expanded) {
        mExpanded = expanded;
        updateDisplay();
    }

    private void updateDisplay() {
        int string;
        int drawable;
        int targetWidth;
        Resources res = getContext().getResources();
        ViewUtils views = ((PlayerApplication)getContext().getApplicationContext()).views();
        // The old width is read before anything changes, so the animation can start from it.
        int oldWidth = getLayoutParams().width;
        if (model.isFollowed) {
            string = R.string.unfollow;
            drawable = R.drawable.following_check;
            setTextColor(Color.WHITE);
            setBackgroundResource(R.drawable.button_bg_blue);

            // A followed fan gets a 205dp button; an unfollowed one gets 190dp.
            targetWidth = (int)views.dipToPixels(205);
        } else {
            if (mExpanded) {
                string = R.string.follow_template;
            } else {
                string = R.string.follow;
            }
            drawable = R.drawable.follow_plus;
            setTextColor(res.getColorStateList(R.color.button_text));
            setBackgroundResource(R.drawable.button_bg);
            targetWidth = (int)views.dipToPixels(190);
        }
        // When expanded and not followed, the button takes the parent's current width.
        // requestLayout asks for a new layout, but getWidth still returns the width from the last
        // layout.
        if (mExpanded && !model.isFollowed) {
            View parent = (View)getParent();
            parent.requestLayout();

            targetWidth = parent.getWidth();
        }
        // The name is inserted literally, so "$" or "\" in it are not treated as group references.
        String name = model.name != null ? Matcher.quoteReplacement(model.name) : "";
        // Any {{name}} in the resource string is replaced by the fan's name, or by nothing when
        // the name is null. The first of the two leading spaces is covered by the icon span set on
        // range 0..1, and the second leaves a gap before the text.
        Spannable text = new SpannableString("  " + res.getString(string).replaceAll("\\{\\{name\\}\\}", name));
        ImageSpan imageSpan = new ImageSpan(getContext(), drawable, ImageSpan.ALIGN_BASELINE);
        text.setSpan(imageSpan, 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        setText(text);
        // Only a concrete pixel width is animated. A width of 0, MATCH_PARENT (-1) or WRAP_CONTENT
        // (-2) is set straight to the target.
        if (oldWidth > 0) {
            ValueAnimator anim = new ValueAnimator();
            anim.setIntValues(oldWidth, targetWidth);
            anim.setEvaluator(new IntEvaluator() {
                @Override
                public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
                    int newWidth = super.evaluate(fraction, startValue, endValue);
                    // Modifies getLayoutParams in-place:
                    ViewGroup.LayoutParams params = getLayoutParams();
                    params.width = newWidth;
                    setLayoutParams(params);
                    return newWidth;
                }
            });
            anim.setDuration(100).start();
        } else {
            // Modifies getLayoutParams in-place:
            ViewGroup.LayoutParams params = getLayoutParams();
            params.width = targetWidth;
            setLayoutParams(params);
        }
    }

}
