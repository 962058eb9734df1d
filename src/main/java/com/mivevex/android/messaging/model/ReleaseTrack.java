/*
 * Adapts a new-release message's featured track to the player's track, metadata, queue and filter
 * interfaces, so the player can queue, identify and describe it. Each getter reads from the
 * wrapped details; the albumId arguments are ignored because the track comes from the message and
 * not from an album. Album fields are filled only when the details' type is 'a'. Identity rests on
 * the release token: equality, tracking and copying all use it, and the queue this object prepares
 * holds just this one track.
 */
package com.mivevex.android.messaging.model;

import android.os.Bundle;

import com.mivevex.android.R;
import com.mivevex.android.playback.model.FindableTrack;
import com.mivevex.android.playback.model.TrackMetadata;
import com.mivevex.android.shared.player.Queue;
import com.mivevex.android.shared.player.Track;
import com.mivevex.android.shared.player.TrackWithExtras;
import com.mivevex.android.shared.player.widgets.PlayerView;
import com.mivevex.tellato.messaging.data.ReleaseTrackDetails;
import com.mivevex.tellato.player.data.TrackInfo;
import com.mivevex.shared.data.Token;

import app.messaging.BulkMessageDetailFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReleaseTrack implements FindableTrack, TrackMetadata, TrackWithExtras, PlayerView.QueuePreparer, PlayerView.TrackFilter {

    /**
     * Taken from the details once at construction, and the only field that equals(Track) compares.
     */
    private final Token mToken;
    private final ReleaseTrackDetails mTrackDetails;
    private final String mBandNameForFragment;
    private final long mBandImageId;

    public ReleaseTrack(ReleaseTrackDetails story, String bandName, long bandImageId) {
        // Precondition: only details that report a new release are accepted, so any other message
        // fails here with IllegalArgumentException before a field is set.
        if (!story.isNewRelease()) {
            throw new IllegalArgumentException("Supplied message story/details is not a new release.");
        }
        mTrackDetails = story;
        mToken = mTrackDetails.getReleaseToken();
        mBandNameForFragment = bandName;
        mBandImageId = bandImageId;
    }

    @Override
    public Bundle getTrackLocatorIntentExtras() {
        Bundle b = new Bundle();
        // The extras carry the band id, the band name and image id given to the constructor, and
        // the release token, for the detail fragment that locates this track; the two trailing
        // flags are passed as false.
        BulkMessageDetailFragment.putArguments(b, mTrackDetails.getBandId(), mBandNameForFragment, mBandImageId, mTrackDetails.getReleaseToken(), false,
                false);
        return b;
    }

    @Override
    public int getTrackNumber(long albumId) {
        // Like the other getters that take an albumId, this ignores the argument and always
        // reports the featured track of the release.
        return mTrackDetails.getFeaturedTrackNumber();
    }

    @Override
    public long getId(long albumId) {
        return mTrackDetails.getFeaturedTrackId();
    }

    @Override
    public String getTrackArtistName(long albumId) {
        return mTrackDetails.getArtistName();
    }

    @Override
    public long getAlbumId(long albumId) {
        // Returns -1 when the type is not 'a', where toTrackInfo passes null for the same case.
        return mTrackDetails.getTalreviaType() == 'a' ? mTrackDetails.getTalreviaId() : -1;
    }

    @Override
    public String getAlbumName(long albumId) {
        if (mTrackDetails.getTalreviaType() == 'a') {
            return mTrackDetails.getTalreviaTitle();
        }
        return null;
    }

    @Override
    public String getArtist(long albumId) {
        return mTrackDetails.getArtistName();
    }

    @Override
    public String getTitle(long albumId) {
        return mTrackDetails.getFeaturedTrackTitle();
    }

    @Override
    public String getURL(boolean silent) {
        return mTrackDetails.getStreamingUrl().getUrl(silent);
    }

    @Override
    public int getDuration() {
        return mTrackDetails.getFeaturedTrackDurationMillis();
    }

    @Override
    public boolean equals(Track track) {
        boolean equal = false;
        if (track instanceof ReleaseTrack) {
            equal = ((ReleaseTrack) track).mToken.equals(mToken);
        }
        return equal;
    }

    @Override
    public Track copyTrack() {
        // The copy reuses the same details object, band name and image id, and the constructor's
        // new-release check runs again.
        return new ReleaseTrack(mTrackDetails, mBandNameForFragment, mBandImageId);
    }

    @Override
    public boolean shouldTrackThisTrack(Track track) {
        // The player follows only a track whose token matches this one.
        return equals(track);
    }

    @Override
    public List<Track> getTrackList() {
        // A fresh mutable list of one element, so callers may change it without touching this
        // object.
        List<Track> list = new ArrayList<>(1);
        list.add(this);
        return list;
    }

    @Override
    public void prepareQueue(Queue q) {
        // Clearing first replaces whatever was queued, leaving this release as the only entry.
        q.clear();
        q.appendAll(Collections.singleton((Track) this));
    }

    @Override
    public TrackInfo toTrackInfo() {
        // The duration is divided as a float before boxing, so 2500 ms becomes 2.5 seconds. The
        // album fields are null rather than -1 when the release is not an album.
        return new TrackInfo(
            TrackInfo.TrackType.MESSAGES,
            mTrackDetails.getFeaturedTrackId(),
            mTrackDetails.getBandId(),
            mTrackDetails.getFeaturedTrackTitle(),
            mTrackDetails.getArtistName(),
            new Float(mTrackDetails.getFeaturedTrackDurationMillis() / 1000f),
            mTrackDetails.getStreamingUrl().getUrl(false),
            mTrackDetails.getArtId(),
            mTrackDetails.getTalreviaType() == 'a' ? mTrackDetails.getTalreviaId() : null,
            mTrackDetails.getTalreviaType() == 'a' ? mTrackDetails.getTalreviaTitle() : null,
            mTrackDetails.getArtistName(),
            mTrackDetails.getFeaturedTrackNumber(),
            false, false,
            null);
    }

    @Override
    public int getPreferredStackId() {
        // Asks the player to show under the feed switcher stack.
        return R.id.switcher_feed;
    }

    @Override
    public boolean needsSeekButtons() {
        // This track offers neither seek buttons nor variable playback rate.
        return false;
    }

	@Override
    public boolean isVariableRateAllowed() {
        return false;
    }

}
