/*
 * Gives typed handles to the views of the owned_playlist_fragment layout: a toolbar with its
 * buttons and title, two guidelines, a divider and a RecyclerView of tracks. inflate builds the
 * tree detached and attaches it only when asked, then calls bind. bind casts the root and looks up
 * the twelve other views in a fixed order. The first absent id stops binding with a
 * NullPointerException that names it, so an instance from bind holds no null views.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.R;

import androidx.viewbinding.ViewBindings;

/**
 * Wrapper class for owned_playlist_fragment.xml layout file.
 */
public final class OwnedPlaylistFragmentBinding {
    public final CoordinatorLayout root;

    /**
     * Same object as root, because bind passes its one cast of rootView for both fields.
     */
    public final CoordinatorLayout container;

    /**
     * Typed only as View, so no cast is applied and a view of any class with this id is accepted.
     */
    public final View divider;

    public final Guideline guidelineLeft;

    public final Guideline guidelineRight;

    /**
     * Typed as ConstraintLayout, not a toolbar widget; the cast in bind fails if the view with
     * this id is of another class.
     */
    public final ConstraintLayout toolbar;

    public final ImageView toolbarBack;

    public final TextView toolbarCancel;

    public final TextView toolbarDone;

    public final LinearLayout toolbarLeftButtons;

    public final LinearLayout toolbarRightButtons;

    public final ImageView toolbarShare;

    public final TextView toolbarTitle;

    public final RecyclerView tracks;

    /**
     * Stores each argument as given; only bind checks that the views are non-null.
     */
    public OwnedPlaylistFragmentBinding(CoordinatorLayout rootView, CoordinatorLayout container,
            View divider, Guideline guidelineLeft, Guideline guidelineRight,
            ConstraintLayout toolbar, ImageView toolbarBack, TextView toolbarCancel,
            TextView toolbarDone, LinearLayout toolbarLeftButtons,
            LinearLayout toolbarRightButtons, ImageView toolbarShare, TextView toolbarTitle,
            RecyclerView tracks) {
        this.root = rootView;
        this.container = container;
        this.divider = divider;
        this.guidelineLeft = guidelineLeft;
        this.guidelineRight = guidelineRight;
        this.toolbar = toolbar;
        this.toolbarBack = toolbarBack;
        this.toolbarCancel = toolbarCancel;
        this.toolbarDone = toolbarDone;
        this.toolbarLeftButtons = toolbarLeftButtons;
        this.toolbarRightButtons = toolbarRightButtons;
        this.toolbarShare = toolbarShare;
        this.toolbarTitle = toolbarTitle;
        this.tracks = tracks;
    }

    public CoordinatorLayout getRoot() {
        return root;
    }

    /**
     * parent must be non-null when attachToParent is true, because addView is called on it after
     * inflation; the root is then attached before bind runs and stays attached if bind throws.
     */
    public static OwnedPlaylistFragmentBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.owned_playlist_fragment, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static OwnedPlaylistFragmentBinding bind(View rootView) {
        int id;
        missingId: {
            // The root is cast first, so a root of another type throws ClassCastException before
            // any id is looked up.
            CoordinatorLayout container = (CoordinatorLayout) rootView;

            id = R.id.divider;
            // Each lookup sets id first; a null result breaks out with id naming that view, for
            // example R.id.divider when the divider is absent, and no later id is checked.
            View divider = ViewBindings.findChildViewById(rootView, id);
            if (divider == null) {
                break missingId;
            }

            id = R.id.guideline_left;
            Guideline guidelineLeft = (Guideline) ViewBindings.findChildViewById(rootView, id);
            if (guidelineLeft == null) {
                break missingId;
            }

            id = R.id.guideline_right;
            Guideline guidelineRight = (Guideline) ViewBindings.findChildViewById(rootView, id);
            if (guidelineRight == null) {
                break missingId;
            }

            id = R.id.toolbar;
            ConstraintLayout toolbar = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            id = R.id.toolbar_back;
            ImageView toolbarBack = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (toolbarBack == null) {
                break missingId;
            }

            id = R.id.toolbar_cancel;
            TextView toolbarCancel = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (toolbarCancel == null) {
                break missingId;
            }

            id = R.id.toolbar_done;
            TextView toolbarDone = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (toolbarDone == null) {
                break missingId;
            }

            id = R.id.toolbar_left_buttons;
            LinearLayout toolbarLeftButtons = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (toolbarLeftButtons == null) {
                break missingId;
            }

            id = R.id.toolbar_right_buttons;
            LinearLayout toolbarRightButtons = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (toolbarRightButtons == null) {
                break missingId;
            }

            id = R.id.toolbar_share;
            ImageView toolbarShare = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (toolbarShare == null) {
                break missingId;
            }

            id = R.id.toolbar_title;
            TextView toolbarTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (toolbarTitle == null) {
                break missingId;
            }

            // tracks is looked up last, so its absence is reported only when every other id is
            // present.
            id = R.id.tracks;
            RecyclerView tracks = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
            if (tracks == null) {
                break missingId;
            }

            // container fills both the root and the container parameters.
            return new OwnedPlaylistFragmentBinding(container, container, divider,
                    guidelineLeft, guidelineRight, toolbar, toolbarBack, toolbarCancel, toolbarDone,
                    toolbarLeftButtons, toolbarRightButtons, toolbarShare, toolbarTitle, tracks);
        }
        // Reached only from a break; getResourceName turns the saved id into its resource name for
        // the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
