/*
 * Shows a login-controller banner at the top of its parent view and slides that parent to bring
 * the banner in and out. While its window is visible, the view observes the login controller's
 * observable and pulls the current banner at once. SiteEvent notifications then feed
 * update(Banner), which fills the text, picks the close or go indicator, wires both click
 * listeners, and opens or closes the banner. The parent is the animated content view, and the
 * visible flag keeps open and close from running twice.
 */
package com.mivevex.android.widget;

import android.animation.Animator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewPropertyAnimator;
import android.widget.RelativeLayout;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.controller.LoginController;
import com.mivevex.android.util.ViewUtils;

import java.util.Observable;
import java.util.Observer;

public class BannerView extends RelativeLayout implements Observer {

    protected static final boolean DISABLE_BANNERS = false;
    /**
     * Parent view that slides. It is found lazily on the first window-visibility change and stays
     * null if the parent is not a View.
     */
    View contentView;
    PlayerApplication app;
    LoginController.Banner banner;
    /**
     * True from the start of open() until close(); both methods check it, so a repeated call does
     * nothing.
     */
    boolean visible;

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        app = (PlayerApplication) context.getApplicationContext();
    }

    public BannerView(Context context) {
        super(context);
        app = (PlayerApplication) context.getApplicationContext();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        /*
         * The parent view is the content that slides when the banner
         * opens or closes.
         */
        if (contentView == null) {
            ViewParent p = getParent();
            if (p instanceof View) {
                contentView = (View) p;
            }
        }
        // Observing only while visible keeps a hidden view from receiving events; the immediate
        // update() picks up any banner change missed while unregistered.
        switch (visibility) {
        case View.VISIBLE:
            app.login().observable.addObserver(this);
            update(app.login().getBanner());
            break;
        case View.INVISIBLE:
        case View.GONE:
            app.login().observable.deleteObserver(this);
            break;
        }
        super.onWindowVisibilityChanged(visibility);
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof LoginController.SiteEvent) {
            update(((LoginController.SiteEvent) data).banner);
        }
    }

    public void update(LoginController.Banner banner) {
        // Identity check: the same banner object, or null after null, does nothing, so repeated
        // events don't replay the animation.
        if (this.banner != banner) {
            this.banner = banner;
            if (banner != null) {
                ViewUtils views = app.views();
                views.setText(this, R.id.banner_text, banner.text);
                if (banner.dismissible) {
                    views.setVisibility(this, R.id.banner_close_dingus,
                        View.VISIBLE);
                    views.setVisibility(this, R.id.banner_go_dingus,
                        View.GONE);
                } else {
                    views.setVisibility(this, R.id.banner_close_dingus,
                        View.GONE);
                    views.setVisibility(this, R.id.banner_go_dingus,
                        View.VISIBLE);
                }
                views.setClickListener(this, R.id.banner_close_dingus,
                    closeAction);
                this.setOnClickListener(bannerAction);

                // open() animates contentView, so it is skipped while there is no parent.
                if (contentView != null) {
                    open();
                }

            } else {
                close();
            }
        }
    }

    protected void open() {
        if (!visible) {
            // Height is read before the view is hidden. With a 48 px banner the content slides
            // down 48 px; at the end its translation returns to 0 just as the banner becomes
            // VISIBLE and takes those 48 px in the layout, so nothing jumps.
            int ht = getHeight();
            visible = true;
            /*
             * Hide the banner while the content slides down, then
             * show it and fade it in.
             */
            setAlpha(0.0f);
            setVisibility(View.GONE);
            ViewPropertyAnimator pa = contentView.animate();
            pa.translationY(ht).setListener(new Animator.AnimatorListener() {
                @Override public void onAnimationStart(Animator animation) {}
                @Override public void onAnimationRepeat(Animator animation) {}
                @Override public void onAnimationCancel(Animator animation) {}
                @Override public void onAnimationEnd(Animator animation) {
                    contentView.setTranslationY(0);
                    setVisibility(View.VISIBLE);
                    animate().alpha(1.0f);
                }
            });
        }
    }

    protected void close() {
        if (visible) {
            // Reverse of open(): the content slides up by the banner height over the INVISIBLE
            // banner, then GONE removes that height as the translation resets to 0.
            int ht = getHeight();
            visible = false;
            /*
             * Keep the banner's space while the content slides up over it,
             * then remove it from the layout.
             */
            setVisibility(View.INVISIBLE);
            ViewPropertyAnimator pa = contentView.animate();

            pa.translationY(-ht).setListener(new Animator.AnimatorListener() {
                @Override public void onAnimationStart(Animator animation) {}
                @Override public void onAnimationRepeat(Animator animation) {}
                @Override public void onAnimationCancel(Animator animation) {}
                @Override public void onAnimationEnd(Animator animation) {
                    contentView.setTranslationY(0);
                    setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Does nothing when no banner is set or it isn't dismissible; otherwise tells the login
     * controller, clears the field so later taps return early, and slides the banner away.
     */
    protected View.OnClickListener closeAction = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (banner == null)
                return;
            if (banner.dismissible) {
                app.login().dismissBanner(banner);
                banner = null;
                close();
            }
        }
    };

    /**
     * The stat name comes from the banner name: "rate" gives banner_tap_rateme, "update" gives
     * banner_tap_update, and anything else gives banner_tap_other. "rate" is tested first, so a
     * name containing both counts as rateme.
     */
    protected View.OnClickListener bannerAction = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (banner == null)
                return;
            app.views().openUrlIntoSameWindow(getContext(), banner.url);
            String bannerType = "other";
            if (banner.name.contains("rate")) {
                bannerType = "rateme";
            } else if (banner.name.contains("update")) {
                bannerType = "update";
            }
            app.stats().recordEvent("banner_tap_" + bannerType);
            if (banner == null)
                return;
            // Non-dismissible banners stay open after a tap; dismissible ones are dismissed the
            // same way as with the close control.
            if (banner.dismissible) {
                app.login().dismissBanner(banner);
                banner = null;
                close();
            }
        }
    };
}
