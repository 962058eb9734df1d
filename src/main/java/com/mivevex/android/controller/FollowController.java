/*
 * Defines how follow targets are followed, unfollowed and checked, with each result delivered as a
 * Promise<Boolean>, and the types those targets use. A Followable gives its name, id and the
 * controller that handles it, so code holding only a target, such as FollowActionListener, reaches
 * the right controller through the target itself. FollowTarget takes a snapshot of a target's
 * name, id and follow state. When a view is given, it also records that view's window position,
 * measured size and background color. FOLLOW_EVENTS is one observable named "follow-controllers"
 * that all users of the interface share.
 */
package com.mivevex.android.controller;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.view.View;

import api.Controllers;
import com.mivevex.android.auth.AfterLoginAction;
import com.mivevex.android.auth.model.ArtistAccountOption;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.band.data.BandInfo;
import com.mivevex.shared.util.WeakObservable;

public interface FollowController<T extends FollowController.Followable> {

    /**
     * Fields declared in an interface are implicitly public static final, so every implementation
     * and caller shares this one instance.
     */
    WeakObservable FOLLOW_EVENTS = new WeakObservable("follow-controllers");

    Promise<Boolean> follow(T target);

    Promise<Boolean> unfollow(T target);

    Promise<Boolean> isFollowing(T target);

    void promptFollow(Context context, T followTarget);

    CharSequence getFollowText(boolean clipLabel);

    /**
     * FollowActionListener calls this with a null view and hidePrompt set to true, so
     * implementations can receive a target with no view.
     */
    Promise<Boolean> followFromView(T target, View view, boolean hidePrompt);

    interface Followable {
        CharSequence getName();

        /**
         * The return type is FollowController<Followable> rather than one tied to the concrete
         * target type, so FollowActionListener can call followFromView and getFollowText on any
         * target without casts.
         */
        FollowController<Followable> getController();

        long getID();

        /**
         * Applies any changes to the follow text.
         */
        void postProcessFollowText(Spannable text);
    }

    /**
     * A follow target together with the position, size and background color of the view it came from.
     */
    class FollowTarget {

        public final String name;
        public final long id;
        public final boolean following;
        /**
         * When false, x, y, width, height and color all keep their default value of 0.
         */
        public final boolean hasView;
        public int x;
        public int y;
        public int width;
        public int height;
        public int color;

        /**
         * Builds a target with no view, so hasView is false and every geometry and color field
         * stays 0.
         */
        public FollowTarget(String title, long targetID, boolean following) {
            name = title;
            id = targetID;
            this.following = following;
            hasView = false;
        }

        /**
         * A null view gives the same result as the three-argument constructor. With a view,
         * position, color and size are read once here and are not updated if the view later moves.
         */
        public FollowTarget(String title, long targetID, boolean following, View view) {
            name = title;
            id = targetID;
            this.following = following;
            hasView = view != null;
            if (view != null) {
                // getLocationInWindow fills this two-element array with the view's left and top in
                // window coordinates, which become x and y below.
                int[] location = new int[2];
                view.getLocationInWindow(location);
                Drawable background = view.getBackground();
                if (background instanceof ColorDrawable) {
                    color = ((ColorDrawable) background).getColor();
                } else {
                    // Falls back to the parent's color when the parent is a View. If
                    // neither background is a ColorDrawable, color stays 0.
                    Object parent = view.getParent();
                    Drawable parentBackground = parent instanceof View ? ((View) parent).getBackground() : null;
                    if (parentBackground instanceof ColorDrawable) {
                        color = ((ColorDrawable) parentBackground).getColor();
                    }
                }
                x = location[0];
                y = location[1];
                // These are measured sizes, so they read 0 if the view has not been through a
                // measure pass yet.
                width = view.getMeasuredWidth();
                height = view.getMeasuredHeight();
            }
        }

        public int getHeight() {
            return height;
        }

        public int getWidth() {
            return width;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public int getColor() {
            return color;
        }

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public boolean hasView() {
            return hasView;
        }

        public boolean isFollowing() {
            return following;
        }
    }

    /**
     * Supplies an empty postProcessFollowText, so subclasses only need to provide name, controller
     * and id.
     */
    abstract class FollowableBase implements Followable {

        @Override
        public void postProcessFollowText(Spannable text) {
        }
    }


    /**
     * Wraps a BandInfo: the name and id come from the band, and the controller is always the band
     * follow controller from Controllers. Follow text is not changed.
     */
    class BandFollowable implements Followable {

        public final BandInfo band;

        public BandFollowable(BandInfo info) {
            band = info;
        }

        @Override
        public String getName() {
            return band.getName();
        }

        @Override
        public FollowController<Followable> getController() {
            return Controllers.getBandFollowController();
        }

        @Override
        public long getID() {
            return band.getID();
        }

        @Override
        public void postProcessFollowText(Spannable text) {

        }
    }

    /**
     * Stored as a login action. After either login or signup it follows the saved target through
     * that target's own controller.
     */
    class FollowActionListener implements AfterLoginAction {

        public final Followable target;

        public FollowActionListener(Followable target) {
            this.target = target;
        }

        private void followTarget() {
            // Passes no view and hides the prompt, because this runs after authentication rather
            // than from a tap on a view.
            target.getController().followFromView(target, null, true);
        }

        /**
         * Login and signup both follow the target, so either path ends in a follow.
         */
        @Override
        public void actAfterSignup() {
            followTarget();
        }

        @Override
        public CharSequence getArtistSignupMessage(ArtistAccountOption option) {
            // A null option falls back to clipLabel false. Otherwise option.isLabel() picks which
            // follow text the controller returns.
            if (option != null) {
                return target.getController().getFollowText(option.isLabel());
            } else {
                return target.getController().getFollowText(false);
            }
        }

        @Override
        public void actAfterLogin() {
            followTarget();
        }
    }

}
