/*
 * Shows a full-screen, non-cancelable prompt for a track, with its title, a line about supporting
 * the artist, a buy button and a no-thanks button. The constructor picks either the album or the
 * single track as the item. populateViews fills the views once the layout is ready and starts an
 * asynchronous fetch of the item's talrevia info, which the buy button needs. A static set of
 * shown tracks keeps show from displaying a track again until its dialog is dismissed. Back and
 * no-thanks run a 250 ms heart animation, then dim the views, break the heart and dismiss after
 * 2100 ms.
 */
package app.player;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import api.Controllers;

import app.billing.CountryCodeChecker;
import app.collection.model.ItemIds;
import app.stats.StatsController;
import app.ui.base.FullscreenDialog;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.imager.model.Artwork;
import com.mivevex.android.imager.model.Image;
import com.mivevex.android.talrevia.model.TalreviaInfo;
import com.mivevex.android.util.Promise;
import com.mivevex.android.widget.RoundedCornerImageView;
import com.mivevex.tellato.player.data.TrackInfo;

import java.util.HashSet;
import java.util.Locale;

import util.StringUtils;

public class PlayLimitsDialog extends FullscreenDialog {

    /**
     * No transformation is applied, so this Animation works as a 250 ms timer with an eased clock
     * that runs its callback on completion.
     */
    public static class RunOnEndAnimation extends Animation {
        public RunOnEndAnimation(final Runnable onEnd) {
            super();
            setInterpolator(new Interpolator() {
                @Override
                public float getInterpolation(float v) {
                    // quadratic ease-in
                    return v * v;
                }
            });
            setDuration(250);
            setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // With a null callback the animation only elapses.
                    if (onEnd == null) {
                        return;
                    }
                    onEnd.run();
                }

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }

    /**
     * Shared by every instance and matched through TrackInfo's equals and hashCode. show adds the
     * track and dismiss removes it.
     */
    public static final HashSet<TrackInfo> shownTracks = new HashSet<>();

    /**
     * "t" for a single track, "a" for a track on an album.
     */
    public final String itemType;
    /**
     * The album ID when the track belongs to an album, otherwise the track ID, matching itemType.
     */
    public final long itemId;
    public final TrackInfo track;
    /**
     * Stays null until the fetch succeeds with a non-null result.
     */
    public TalreviaInfo album;

    public LinearLayout textContainer;
    public RoundedCornerImageView fanImage;
    public RoundedCornerImageView bandImage;
    public ImageView heartImage;
    /**
     * Null when loading ran out of memory. The dismiss sequence then skips the heartbreak frames.
     */
    public AnimationDrawable heartbreakAnimation;

    public Button buyButton;
    public final View.OnClickListener onBuyClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The buy tap does nothing until the talrevia info request has produced a non-null
            // result.
            if (album == null) {
                return;
            }

            // Where purchase is allowed the item's page opens on the web. Otherwise the purchase
            // info screen opens.
            if (CountryCodeChecker.isPurchaseAllowed()) {
                TellaTo.getInstance().openDownloadUrl(album.getUrl());
                StatsController.getInstance().recordEvent("buy_on_web_play_limits");
            } else {
                TellaTo.getInstance().openPurchaseInfo(album, null, "aanagdialog", null);
                StatsController.getInstance().recordEvent("playlimits_tap_view_talrevia");
            }

            // Buying dismisses at once, without the heartbreak sequence.
            dismiss();
        }
    };

    public Button noThanksButton;
    public final View.OnClickListener onNoThanksClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            playDismissAnimation();
            StatsController.getInstance().recordEvent("playlimits_tap_no_thanks");
        }
    };

    /**
     * Makes repeated back presses or no-thanks taps start only one dismiss sequence.
     */
    public boolean isDismissing = false;

    public PlayLimitsDialog(Context context, TrackInfo track) {
        super(context);

        Window window = getWindow();
        if (window != null) {
            window.setWindowAnimations(R.style.FullscreenDialog_Animation);
        }

        // Back is handled by the key listener below, so it runs the animation instead of an
        // immediate cancel.
        setCancelable(false);

        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    playDismissAnimation();
                    // Returning true consumes the back key.
                    return true;
                }

                return false;
            }
        });

        this.track = track;
        // A null album ID marks a single track, for example track 42 gives itemType "t" and itemId
        // 42.
        if (track.getAlbumID() == null) {
            itemType = "t";
            itemId = track.getTrackID();
        } else {
            itemType = "a";
            itemId = track.getAlbumID();
        }

        // This returns early unless the content is already ready, and onContentReady runs it again
        // later.
        populateViews();
    }

    @Override
    public int getLayoutId() {
        return R.layout.play_limits_dialog;
    }

    @Override
    public void dismiss() {
        // A null window counts as already dismissed, the same test the fetch callback uses, so a
        // repeat call does nothing.
        if (getWindow() == null) {
            return;
        }
        super.dismiss();

        // Releases the heart drawables and detaches the button listeners. Removing the track from
        // the shared set lets a later dialog show it again.
        heartImage.setImageDrawable(null);
        heartbreakAnimation = null;
        shownTracks.remove(track);
        buyButton.setOnClickListener(null);
        noThanksButton.setOnClickListener(null);
    }

    @Override
    public boolean canDismissOnFling() {
        // Flinging cannot close the dialog, leaving only the buttons and back.
        return false;
    }

    @Override
    public void onContentReady() {
        populateViews();
    }

    public void playDismissAnimation() {
        if (isDismissing) {
            return;
        }

        // Any running heart animation is stopped before the timer animation starts on the same
        // view.
        heartImage.clearAnimation();

        isDismissing = true;
        Animation anim = new RunOnEndAnimation(new Runnable() {
            @Override
            public void run() {
                // dim all but heart
                textContainer.animate().alpha(0.4f).setDuration(100).start();
                // populateViews shows or hides both images together, so they slide apart only when
                // both are shown.
                if (fanImage.getVisibility() == View.VISIBLE && bandImage.getVisibility() == View.VISIBLE) {
                    fanImage.animate().translationX(-60).alpha(0.0f).setDuration(200).start();
                    bandImage.animate().translationX(60).alpha(0.0f).setDuration(200).start();
                }
                buyButton.animate().alpha(0.4f).setDuration(100).start();
                noThanksButton.animate().alpha(0.4f).setDuration(100).start();

                // break the heart!
                if (heartbreakAnimation != null) {
                    heartImage.setImageDrawable(heartbreakAnimation);
                    heartbreakAnimation.start();
                }

                // dismiss dialog
                heartImage.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isShowing()) {
                            dismiss();
                        }
                    }
                }, 2100);
            }
        });

        heartImage.startAnimation(anim);
    }

    public final void populateViews() {
        // View lookups need the inflated layout, which isContentReady reports.
        if (!isContentReady() || track == null) {
            return;
        }

        heartImage = (ImageView) findViewById(R.id.heart);

        fanImage = (RoundedCornerImageView) findViewById(R.id.fan_image);
        bandImage = (RoundedCornerImageView) findViewById(R.id.band_image);
        // Fan and band images appear only for a bio ID above zero. Otherwise both are hidden.
        if (Controllers.getBioController().getId() > 0) {
            // An unowned talrevia with a band image pairs the fan image with that band image.
            // Otherwise the track's artwork is used if present, and with neither both images are
            // hidden.
            if (track.isUnownedTalrevia() && track.getUnownedMetadata().getBandImageID() != null) {
                Image.loadFanImageInto(fanImage, Controllers.getBioController().getId());
                Image.loadBandImageInto(bandImage, track.getUnownedMetadata().getBandImageID().numericId);
            } else if (track.getArtID() != null) {
                Image.loadFanImageInto(fanImage, Controllers.getBioController().getId());
                Artwork.loadIntoImageView(bandImage, track.getArtID());
            } else {
                fanImage.setVisibility(View.GONE);
                bandImage.setVisibility(View.GONE);
            }
        } else {
            fanImage.setVisibility(View.GONE);
            bandImage.setVisibility(View.GONE);
        }

        textContainer = (LinearLayout) findViewById(R.id.text_container);

        TextView trackName = (TextView) findViewById(R.id.track_title);
        trackName.setText(String.format(Locale.US, getContext().getString(R.string.play_limit_dialog_track_title), track.getTitle()));

        TextView supportArtist = (TextView) findViewById(R.id.support_artist);
        supportArtist.setText(String.format(Locale.US, getContext().getString(R.string.play_limit_dialog_bullet_1), StringUtils.toNonBreaking(track.getArtistDisplay())));

        buyButton = (Button) findViewById(R.id.buy_button);
        buyButton.setOnClickListener(onBuyClick);

        String buttonText;
        if (ItemIds.isAlbumId(itemType)) {
            buttonText = getContext().getString(R.string.play_limit_dialog_buy_album);
        } else {
            buttonText = getContext().getString(R.string.play_limit_dialog_buy_track);
        }

        if (CountryCodeChecker.isPurchaseAllowed()) {
            Drawable externalIcon = ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.external_link_dark, getContext().getTheme());
            // Width comes from the intrinsic width and height from the minimum height, so the span
            // sizes the icon by these.
            externalIcon.setBounds(0, 0, externalIcon.getIntrinsicWidth(), externalIcon.getMinimumHeight());
            // Three spaces are appended and the ImageSpan covers only the last one. Example: "Buy"
            // becomes "Buy   " of length 6, so the icon spans 5 to 6, after two spaces.
            String completeButtonText = buttonText + "   ";

            SpannableString buttonSpanned = new SpannableString(completeButtonText);

            ImageSpan externalIconSpan = new ImageSpan(externalIcon, ImageSpan.ALIGN_CENTER);

            buttonSpanned.setSpan(externalIconSpan, buttonSpanned.length() - 1, buttonSpanned.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            buyButton.setText(buttonSpanned);
        } else {
            buyButton.setText(buttonText);
        }

        noThanksButton = (Button) findViewById(R.id.no_thanks_button);
        SpannableString text = new SpannableString(getContext().getString(R.string.play_limit_dialog_no_thanks));
        // The underline covers the whole no-thanks label.
        text.setSpan(new UnderlineSpan(), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        noThanksButton.setText(text);
        noThanksButton.setOnClickListener(onNoThanksClick);

        // The result is kept only while the window exists and the info is non-null. Until then a
        // buy tap does nothing.
        Controllers.getTalreviaCache().fetchTalrevia(track.getBandID(), itemType, itemId)
                .addSuccessListener(new Promise.MainThreadSuccessListener<TalreviaInfo>() {
                    @Override
                    public void onSuccessOnMainThread(TalreviaInfo talreviaInfo) {
                        if (getWindow() == null) {
                            // dialog was dismissed
                            return;
                        }

                        if (talreviaInfo != null) {
                            album = talreviaInfo;
                        }
                    }
                });

        // An out-of-memory error leaves the animation null instead of failing the dialog.
        try {
            heartbreakAnimation = (AnimationDrawable) ContextCompat.getDrawable(
                    getContext(), R.drawable.heartbreak_neue);
        } catch (OutOfMemoryError oom) {
            heartbreakAnimation = null;
        }
    }

    @Override
    public void show() {
        // A null track skips both the repeat check and the stat.
        if (track != null) {
            if (shownTracks.contains(track)) {
                // The same track is already in a dialog that has not been dismissed, so this one
                // is not shown and records nothing.
                return;
            } else {
                shownTracks.add(track);
            }
            StatsController.getInstance().recordEvent("playlimits_shown");
        }

        super.show();
    }
}
