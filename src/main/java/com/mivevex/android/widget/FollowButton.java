/*
 * A toggle button that shows and changes whether the user follows an item: checked means
 * following. setFollowable binds the item and its controller, builds the on and off labels with a
 * leading icon span, and asks the controller for the current state. A user toggle calls follow or
 * unfollow, sometimes after a confirmation dialog, and the failure listeners put the toggle back.
 * ignoringCheckChange is raised around programmatic setChecked calls so onCheckedChanged only
 * recolors instead of sending a request. The button also observes FollowController.FOLLOW_EVENTS
 * and refreshes whenever a follow target is reported.
 */
package com.mivevex.android.widget;

import api.Controllers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.mivevex.android.R;
import com.mivevex.android.band.model.BandBasic;
import com.mivevex.android.controller.FollowController;
import com.mivevex.android.util.Promise;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;

import app.resources.StyleableIds;

import androidx.appcompat.app.AlertDialog;

import app.stats.StatsController;
import androidx.core.content.ContextCompat;

import java.util.Observable;
import java.util.Observer;

public class FollowButton extends ToggleButton implements CompoundButton.OnCheckedChangeListener, Observer {

    /**
     * True only while a programmatic setChecked runs. onCheckedChanged still sets the text color,
     * then returns before starting any follow or unfollow request.
     */
    public boolean ignoringCheckChange = false;
    /**
     * False until the first successful refresh reaches the styling code. After that, a refresh
     * whose result matches the current enabled, checked state skips re-styling.
     */
    public boolean applyingRemoteState;
    /**
     * readAttributes runs in the constructor while this is still false, so fallback templates
     * start out capitalized until enableLowercaseLabels is called.
     */
    public boolean lowercaseLabels = false;
    public boolean confirmUnfollow;

    /**
     * Label templates whose {{name}} placeholder is replaced with the followable's name.
     */
    public String followLabelTemplate;
    public String unfollowLabelTemplate;

    public int notFollowingTextColor;
    public int followingTextColor;

    public Drawable followIcon;
    public Drawable followingIcon;

    public FollowController.Followable followable;

    public String followTrackingUrl;
    public String unfollowTrackingUrl;

    /**
     * Cached by setFollowable and used only by refreshFollowState. follow and unfollow get the
     * controller from the followable again each time.
     */
    public FollowController<FollowController.Followable> followController;

    public FollowButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(context, attrs);

        setupView();
    }

    public void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.FollowButton, 0, 0);
        // Attribute indices: 2 and 5 are the label templates, 0 and 3 the text colors, 1 and 4 the
        // icons. A missing entry falls back to a string, color or drawable resource.
        String defaultLabelFollowing = a.getString(2);
        this.followLabelTemplate = (defaultLabelFollowing != null) ? defaultLabelFollowing : getFollowTemplate();
        String defaultLabelNotFollowing = a.getString(5);
        this.unfollowLabelTemplate = (defaultLabelNotFollowing != null) ? defaultLabelNotFollowing : getUnfollowTemplate();

        this.notFollowingTextColor = a.getColor(0, ContextCompat.getColor(context, R.color.toggle_on));
        this.followingTextColor = a.getColor(3, ContextCompat.getColor(context, R.color.shared_white));

        this.followIcon = a.getDrawable(1);
        if (this.followIcon == null) {
            this.followIcon = ContextCompat.getDrawable(context, R.drawable.follow_plus);
        }
        this.followingIcon = a.getDrawable(4);
        if (this.followingIcon == null) {
            this.followingIcon = ContextCompat.getDrawable(context, R.drawable.following_check);
        }

        a.recycle();
        // From here on, update is called for every FOLLOW_EVENTS notification.
        FollowController.FOLLOW_EVENTS.addObserver(this);
    }

    public void setTrackingUrls(String followTrackingUrl, String unfollowTrackingUrl) {
        this.followTrackingUrl = followTrackingUrl;
        this.unfollowTrackingUrl = unfollowTrackingUrl;
    }

    private String getFollowTemplate() {
        return this.getResources().getString(lowercaseLabels ? R.string.follow_template_lowercase : R.string.follow_template);
    }

    private String getUnfollowTemplate() {
        return this.getResources().getString(lowercaseLabels ? R.string.unfollow_template_lowercase : R.string.unfollow_template);
    }

    /**
     * Makes the follow and unfollow labels lowercase.
     */
    public void enableLowercaseLabels() {
        lowercaseLabels = true;

        // This rebuilds only the templates and replaces any from XML. Labels already built by
        // setFollowable are not rebuilt, so call this before setFollowable.
        followLabelTemplate = getFollowTemplate();
        unfollowLabelTemplate = getUnfollowTemplate();
    }

    public void setFollowable(FollowController.Followable item) {
        followable = item;
        // item must be non-null. The controller is cached before the labels are built and before
        // refreshFollowState reads it.
        followController = item.getController();

        setTextOn(getTextOnContent());
        setTextOff(getTextOffContent());

        refreshFollowState();
    }

    public void setShouldConfirmUnfollow(boolean confirm) {
        confirmUnfollow = confirm;
    }

    public CharSequence getTextOnContent() {
        String textOnLabel = getResources().getString(lowercaseLabels ? R.string.unfollow_lowercase : R.string.unfollow);
        // pad with two leading spaces for use in the image span below
        Spannable content = new SpannableString("  " + textOnLabel);

        // A BandBasic the user is subscribed to shows the subscribed string instead of a
        // name-filled template. If the name is null, the plain unfollow string stays.
        if (followable instanceof BandBasic && Controllers.getSubscriptionsController().isSubscribed(followable.getID())) {
            if (Controllers.getSubscriptionsController().isSubscribed(followable.getID())) {
                textOnLabel = getResources().getString(R.string.subscribed);
                content = new SpannableString("  " + textOnLabel);
            }
        }
        else if (followable != null && followable.getName() != null) {
            content = new SpannableString("  " + unfollowLabelTemplate.replace("{{name}}", followable.getName()));
        }

        ImageSpan imgSpan;
        if (followingIcon instanceof BitmapDrawable) {
            // A BitmapDrawable is turned into a span from its bitmap. Any other drawable is drawn
            // using its bounds, so they are set first from its intrinsic width and minimum height.
            imgSpan = new ImageSpan(getContext(), ((BitmapDrawable) followingIcon).getBitmap(), ImageSpan.ALIGN_BASELINE);
        }
        else {
            followingIcon.setBounds(0, 0, followingIcon.getIntrinsicWidth(), followingIcon.getMinimumHeight());
            imgSpan = new ImageSpan(followingIcon, ImageSpan.ALIGN_BASELINE);
        }

        content.setSpan(imgSpan, 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        // The followable gets the finished text to modify. This call runs unconditionally, so a
        // followable must be set.
        followable.postProcessFollowText(content);
        return content;
    }

    public CharSequence getTextOffContent() {
        String textOffLabel = getResources().getString(lowercaseLabels ? R.string.follow_lowercase : R.string.follow);
        // pad with two leading spaces for use in the image span below
        Spannable content = new SpannableString("  " + textOffLabel);

        // Here an empty name also falls back to the plain follow string, whereas getTextOnContent
        // tests only for null.
        if (followable != null && !TextUtils.isEmpty(followable.getName())) {
            content = new SpannableString("  " + followLabelTemplate.replace("{{name}}", followable.getName()));
        }

        ImageSpan imgSpan;
        if (followIcon instanceof BitmapDrawable) {
            imgSpan = new ImageSpan(getContext(), ((BitmapDrawable) followIcon).getBitmap(), ImageSpan.ALIGN_BASELINE);
        }
        else {
            followIcon.setBounds(0, 0, followIcon.getIntrinsicWidth(), followIcon.getMinimumHeight());
            imgSpan = new ImageSpan(followIcon, ImageSpan.ALIGN_BASELINE);
        }
        content.setSpan(imgSpan, 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        followable.postProcessFollowText(content);
        return content;
    }

    public void setupView() {
        if (this.isInEditMode()) {
            setChecked(true);
        }

        // The button listens to its own check changes, so both user taps and programmatic
        // setChecked calls reach onCheckedChanged.
        setOnCheckedChangeListener(this);

        setElevation(0.0f);
    }

    public final void follow() {
        // On success, the controller's follow prompt is shown and the event is recorded if a
        // tracking URL is set. On failure, the toggle is unchecked under ignoringCheckChange so no
        // unfollow is sent.
        followable.getController().followFromView(followable, this, false).addSuccessListener(new Promise.MainThreadSuccessListener<Boolean>() {
            @Override
            public void onSuccessOnMainThread(Boolean result) {
                followable.getController().promptFollow(getContext(), followable);
                if (followTrackingUrl != null) {
                    StatsController.getInstance().recordEvent(followTrackingUrl);
                }
            }
        }).addFailureListener(new Promise.MainThreadFailureListener() {
            @Override
            public void onFailureOnMainThread(String reason, Throwable e) {
                ignoringCheckChange = true;
                setChecked(false);
                setTextColor(notFollowingTextColor);
                ignoringCheckChange = false;
            }
        });
    }

    public final void unfollow() {
        // The success listener here is not a main-thread listener and only records the tracking
        // event. On failure, the toggle is checked again under ignoringCheckChange.
        followable.getController().unfollow(followable).addSuccessListener(new Promise.SuccessListener<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                if (unfollowTrackingUrl != null) {
                    StatsController.getInstance().recordEvent(unfollowTrackingUrl);
                }
            }
        }).addFailureListener(new Promise.MainThreadFailureListener() {
            @Override
            public void onFailureOnMainThread(String reason, Throwable e) {
                ignoringCheckChange = true;
                setChecked(true);
                setTextColor(followingTextColor);
                ignoringCheckChange = false;
            }
        });
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // A disabled button does nothing here. refreshFollowState disables it for subscribed bands
        // and for an unknown state.
        if (!isEnabled()) {
            return;
        }

        // Only changes made while the button is pressed are checked for connectivity. When
        // offline, the alert is shown and the toggle is flipped back.
        if (button.isPressed() && !Platform.getNetwork().isConnected()) {
            Controllers.getViewUtils().showOfflineAlert(getContext());
            setChecked(!isChecked);
            return;
        }

        // The color is set before the ignoringCheckChange test, so programmatic changes still
        // recolor the text.
        setTextColor(!isChecked ? notFollowingTextColor : followingTextColor);

        if (ignoringCheckChange) {
            return;
        }

        if (followable == null) {
            return;
        }

        // In the layout preview the toggle is flipped back and no controller is contacted.
        if (isInEditMode()) {
            setChecked(!isChecked);
            return;
        }

        // Checked means follow. Unchecked either opens a confirmation dialog or unfollows at once.
        if (isChecked) {
            follow();
        }
        else if (confirmUnfollow) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setTitle(followable.getName())
                .setPositiveButton(R.string.unfollow_literal_caps, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        unfollow();
                    }
                }).setNegativeButton(R.string.cancel_capital, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Cancel restores the checked state under ignoringCheckChange, so no
                        // follow request is sent.
                        ignoringCheckChange = true;
                        setChecked(true);
                        ignoringCheckChange = false;
                    }
                });
            builder.show();
        }
        else {
            unfollow();
        }
    }

    public void refreshFollowState() {
        if (followIcon == null) {
            return;
        }

        // Both the followable and the cached controller must be set before any lookup runs.
        if (followable == null || followController == null) {
            return;
        }

        followController.isFollowing(followable).addSuccessListener(new Promise.MainThreadSuccessListener<Boolean>() {
            @Override
            public void onSuccessOnMainThread(Boolean following) {
                // Computed before setChecked changes the state. For example, on the first refresh
                // applyingRemoteState is false, so unchanged is false and styling always runs.
                boolean unchanged = following != null && isEnabled() && isChecked() == following && applyingRemoteState;

                ignoringCheckChange = true;
                // A null result shows as unchecked.
                setChecked(following != null && following);
                ignoringCheckChange = false;

                if (unchanged) {
                    return;
                }
                applyingRemoteState = true;

                // A subscribed band is disabled and forced to checked with the following color,
                // whatever the lookup returned.
                if (followable instanceof BandBasic && Controllers.getSubscriptionsController().isSubscribed(followable.getID())) {
                    setEnabled(false);
                    ignoringCheckChange = true;
                    setChecked(true);
                    ignoringCheckChange = false;
                    setTextColor(followingTextColor);
                }
                else if (following != null) {
                    setEnabled(true);
                    setTextColor(!following ? notFollowingTextColor : followingTextColor);
                }
                else {
                    // A null result leaves the button disabled until a later refresh gets a
                    // non-null answer.
                    setEnabled(false);
                }
            }
        }).addFailureListener(new Promise.MainThreadFailureListener() {
            @Override
            public void onFailureOnMainThread(String reason, Throwable e) {
                // A failed lookup is logged and shown as not following. The enabled state is left
                // as it was.
                BCLog.UI_LOG.errorException(e, reason);
                setTextColor(notFollowingTextColor);
                ignoringCheckChange = true;
                setChecked(false);
                ignoringCheckChange = false;
            }
        });
    }

    @Override
    public void update(Observable o, Object arg) {
        // Only notifications carrying a FollowTarget trigger a refresh. Off the main thread, the
        // refresh is posted to this view so the UI is touched on the main thread.
        if (arg instanceof FollowController.FollowTarget) {
            if (Looper.getMainLooper().equals(Looper.myLooper())) {
                refreshFollowState();
            }
            else {
                post(new Runnable() {
                    @Override
                    public void run() {
                        refreshFollowState();
                    }
                });
            }
        }
    }

}
