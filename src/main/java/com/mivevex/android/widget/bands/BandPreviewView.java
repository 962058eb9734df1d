/*
 * Vertical card that previews a band: name, optional bio and image, a follow button, a chevron
 * button that opens the band page, and an optional back button. init inflates the layout into the
 * view and caches its children, so a subclass that overrides getLayoutResourceId must keep the
 * same view ids. setBand stores the band and update copies it into the views. update also runs on
 * every window visibility change and does nothing until a band is set.
 */
package com.mivevex.android.widget.bands;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.model.band.BandBasic;
import com.mivevex.android.util.WorkQueue;
import com.mivevex.android.widget.CachedImageView;
import com.mivevex.android.widget.DisableableScroller;
import com.mivevex.android.widget.FollowButton;

public class BandPreviewView extends LinearLayout {
    protected FollowButton mBandFollowButton;
    protected TextView mBandNameView;

    protected TextView mBandBioView;

    protected CachedImageView mBandImageView;

    protected Button mBandButton;

    protected Button mBandBackButton;

    protected boolean mGoBackToBand;

    protected PlayerApplication mApp;
    protected BandBasic mBandPreview;

    protected String mViewArtistEventName;
    private DisableableScroller mDisableableScroller;

    public BandPreviewView(Context context) {
        super(context);
        init();
    }

    public BandPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BandPreviewView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        update();
    }

    protected void init() {
        // Runs from every constructor before any subclass fields are set, so an override of
        // getLayoutResourceId called here cannot rely on them.
        mApp = (PlayerApplication)getContext().getApplicationContext();
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        PlayerApplication app = (PlayerApplication)getContext().getApplicationContext();

        // inflate layout and wire up views
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view makes the inflated children its own, so findViewById below finds
        // them.
        inflater.inflate(getLayoutResourceId(), this, true);

        mBandNameView = (TextView)findViewById(R.id.band_preview_name);
        mBandImageView = (CachedImageView)findViewById(R.id.band_preview_image);
        mBandBioView = (TextView)findViewById(R.id.band_preview_bio);
        mBandButton = (Button)findViewById(R.id.band_preview_button);
        // The back button may be absent from the layout; its lookup then returns null, and it is
        // checked before each use.
        mBandBackButton = (Button)findViewById(R.id.band_back_button);
        mBandFollowButton = (FollowButton)findViewById(R.id.band_preview_follow);

        mBandImageView.setImageCache("band_photos");

        app.views().setupChevronButton(mBandButton, "right");
        if (mBandBackButton != null) {
            app.views().setupChevronButton(mBandBackButton, "left");
        }
    }

    protected void setupBackground() {
        setBackgroundResource(R.drawable.shadow);
    }

    protected int getLayoutResourceId() {
        return R.layout.band_preview_view;
    }

    public void setBand(BandBasic data) {
        mBandPreview = data;

        update();
    }

    public void setFollowUnfollowEventNames(String followEventName, String unfollowEventName) {
        mBandFollowButton.setEventNames(followEventName, unfollowEventName);
    }

    public void setViewArtistEventName(String eventName) {
        mViewArtistEventName = eventName;
    }

    public void update() {
        if (mBandPreview != null) {
            mBandNameView.setText(mBandPreview.getName());

            // A null or empty bio hides the bio view entirely rather than leaving a blank line.
            if (mBandPreview.getBio() != null && !mBandPreview.getBio().isEmpty()) {
                mBandBioView.setText(mBandPreview.getBio());
                mBandBioView.setVisibility(View.VISIBLE);
            } else {
                mBandBioView.setVisibility(View.GONE);
            }

            // A null image id hides the image view; otherwise the view is shown and the image is
            // loaded at high priority from band_photos.
            if (mBandPreview.getImageId() != null) {
                mBandImageView.setVisibility(View.VISIBLE);
                mBandImageView.setImageIdWithPriority(mBandPreview.getImageId(), WorkQueue.HIGH_PRIORITY);
                mBandImageView.setImageId(mBandPreview.getImageId());
            } else {
                mBandImageView.setVisibility(View.GONE);
            }

            mBandFollowButton.setFollowable(mBandPreview);

            // Listeners are rebuilt on each update and read mBandPreview at click time, so they
            // follow the latest band.
            mBandButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mViewArtistEventName != null) {
                        // The stats event is recorded only when a name was set through
                        // setViewArtistEventName.
                        mApp.stats().recordEvent(mViewArtistEventName);
                    }

                    // Opens the band page at its music section.
                    getContext().startActivity(mApp.views().getBandIntent(mBandPreview.getId(), "music"));
                }
            });

            if(mBandBackButton != null) {
                mBandBackButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Context activity = getContext();
                        // Back does nothing unless the view sits in an Activity context.
                        if(activity instanceof Activity) {
                            ((Activity)activity).onBackPressed();
                        }
                    }
                });
            }
        }
    }

    public void setDisableableScroller(DisableableScroller disableableScroller) {
        // The scroller is only stored here for callers to fetch back.
        mDisableableScroller = disableableScroller;
    }

    public DisableableScroller getDisableableScroller() {
        return mDisableableScroller;
    }
}
