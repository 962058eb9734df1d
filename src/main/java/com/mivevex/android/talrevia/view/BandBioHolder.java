/*
 * Fills a band preview for an item and tags its follow and view-artist analytics with owned or
 * limited event names. It also makes the preview's own-item click scroll the enclosing
 * RecyclerView back to its first position. Limited and owned binds fetch the band by id through
 * Controllers.bands() and fill the preview when the promise succeeds on the main thread. Merch
 * binds instead pass the BandFull they are handed straight to setBandAndTalrevia. Every bind sets
 * mIsOwnedTalrevia first, and setBandAndTalrevia reads it to choose the event names.
 */
package com.mivevex.android.talrevia.view;

import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.mivevex.android.R;
import com.mivevex.android.band.model.BandFull;
import com.mivevex.android.band.widget.ExtendedBandPreviewView;
import com.mivevex.android.discover.model.DiscoverSpec;
import com.mivevex.android.talrevia.model.OwnedTalreviaDeets;
import com.mivevex.android.talrevia.model.PackageDetails;
import com.mivevex.android.talrevia.model.TalreviaInfo;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.talrevia.SupportersManager;
import com.mivevex.generated.Controllers;

public class BandBioHolder extends ViewHolder {
    public static final int LAYOUT = R.layout.talrevia_bio_view;
    public static final int VIEW_TYPE = R.id.limited_talrevia_band_bio_holder;

    private boolean mIsOwnedTalrevia;
    /**
     * Id of the last band whose fetch failed, or -1 until a fetch fails. setDetails skips that id
     * afterwards, so a failed band is not requested again on each later bind.
     */
    private long mErrorBandId = -1;

    public BandBioHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void setLimitedTalreviaData(TalreviaInfo deets, DiscoverSpec spec, SupportersManager supportersManager, boolean[] showLyrics, int track, int position) {
        mIsOwnedTalrevia = false;
        setDetails(deets.getBandId(), deets.getTalreviaType(), deets.getTalreviaId());
    }

    @Override
    public void setOwnedTalreviaData(OwnedTalreviaDeets deets, DiscoverSpec spec, SupportersManager supportersManager, boolean[] showLyrics, int track, int position) {
        mIsOwnedTalrevia = true;
        setDetails(deets.bandID, deets.talreviaType, deets.talreviaID);
    }

    @Override
    public void setMerchData(PackageDetails deets, BandFull band, SupportersManager supportersManager, int size) {
        mIsOwnedTalrevia = false;
        // Merch passes 'p' as the talrevia type and the package id as the talrevia id.
        setBandAndTalrevia(band, 'p', deets.getId());
    }

    /**
     * Returns without touching the view when the id is 0 or matches the last failed fetch, so the
     * preview keeps whatever visibility it already had. Otherwise the preview is hidden until the
     * fetch succeeds. On failure it stays hidden and the id is remembered in mErrorBandId.
     */
    void setDetails(final long bandId, final char talreviaType, final long talreviaId) {
        if (bandId == 0 || mErrorBandId == bandId) {
            return;
        }

        itemView.findViewById(R.id.band_preview).setVisibility(View.GONE);

        // The success listener reads mIsOwnedTalrevia when it runs, not when the request starts. A
        // bind that happens before the fetch completes therefore decides which event names are
        // applied.
        Controllers.bands().getBand(bandId).addSuccessListener(new Promise.MainThreadSuccessListener<BandFull>() {
            @Override
            public void onSuccessOnMainThread(BandFull bandFull) {
                setBandAndTalrevia(bandFull, talreviaType, talreviaId);

                itemView.findViewById(R.id.band_preview).setVisibility(View.VISIBLE);
            }
        }).addFailureListener(new Promise.MainThreadFailureListener() {
            @Override
            public void onFailureOnMainThread(String message, Throwable error) {
                mErrorBandId = bandId;
            }
        });
    }

    /**
     * Merch binds call this directly, so on that path the preview's visibility is never changed.
     * Only the fetch path in setDetails hides the preview and shows it again.
     */
    private void setBandAndTalrevia(BandFull band, char talreviaType, long talreviaId) {
        ExtendedBandPreviewView bandPreview =
                ((ExtendedBandPreviewView) itemView.findViewById(R.id.band_preview));
        bandPreview.setOnClickedOwnTalreviaHandler(new ExtendedBandPreviewView.OnClickedOwnTalreviaHandler() {
            @Override
            public void onClickedOwnTalrevia() {
                ViewGroup parent = (ViewGroup)itemView.getParent();
                // Climbs ancestors one level at a time, casting each to ViewGroup, until it
                // reaches a RecyclerView. If itemView's direct parent is the RecyclerView, the
                // loop body never runs.
                while (!(parent instanceof RecyclerView)) {
                    parent = (ViewGroup)parent.getParent();
                }
                RecyclerView recyclerView = (RecyclerView)parent;
                recyclerView.scrollToPosition(0);
            }
        });
        bandPreview.setContainingTalreviaActivityInfo(talreviaType, talreviaId, false);
        bandPreview.setBand(band);

        // Analytics event names depend on mIsOwnedTalrevia, so every bind method sets it before the
        // preview is filled. Merch counts as not owned.
        if (!mIsOwnedTalrevia) {
            bandPreview.setFollowUnfollowEventNames("limited_talrevia_follow", "limited_talrevia_unfollow");
            bandPreview.setViewArtistEventName("limited_talrevia_view_artist");
        } else {
            bandPreview.setFollowUnfollowEventNames("talrevia_follow", "talrevia_unfollow");
            bandPreview.setViewArtistEventName("talrevia_view_artist");
        }
    }
}
