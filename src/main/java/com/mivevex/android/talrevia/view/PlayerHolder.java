package com.mivevex.android.talrevia.view;

import android.view.View;
import android.view.ViewGroup;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.band.model.BandFull;
import com.mivevex.android.discover.model.DiscoverSpec;
import com.mivevex.android.model.ContextTrackResume;
import com.mivevex.android.monkey.MonkeyController;
import com.mivevex.android.monkey.view.MonkeyableHolder;
import com.mivevex.android.shared.player.PlaybackRate;
import com.mivevex.android.shared.player.Track;
import com.mivevex.android.shared.player.widgets.PlaybackRateCycler;
import com.mivevex.android.shared.player.widgets.PlayerView;
import com.mivevex.android.talrevia.model.OwnedTalreviaDeets;
import com.mivevex.android.talrevia.model.OwnedTalreviaTrack;
import com.mivevex.android.talrevia.model.PackageDetails;
import com.mivevex.android.talrevia.model.TalreviaInfo;
import com.mivevex.tellato.talrevia.SupportersManager;
import com.mivevex.generated.Controllers;
import com.mivevex.shared.data.Genre;

import java.util.ArrayList;

public class PlayerHolder extends ViewHolder implements MonkeyableHolder {

    /**
     * Stays null until the first owned bind, then lives as long as the holder.
     */
    private RateChangedListener mRateChangedListener;

    public static final int VIEW_TYPE = R.id.talrevia_player_holder;
    public static final int LAYOUT = R.layout.talrevia_player_view;

    public PlayerHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void setLimitedTalreviaData(TalreviaInfo talrevia, DiscoverSpec spec, SupportersManager supporters, boolean[] isLyricsVisibleByTrackId, int selectedTrack, int trackListTopMargin) {
        // Not used.
    }

    @Override
    public void setOwnedTalreviaData(OwnedTalreviaDeets talrevia, DiscoverSpec spec, SupportersManager supporters, boolean[] isLyricsVisibleByTrackId, int selectedTrack, int trackListTopMargin) {
        PlayerApplication app = (PlayerApplication) itemView.getContext().getApplicationContext();
        PlayerView playerView = itemView.findViewById(R.id.player_view);
        // Hidden seek buttons become INVISIBLE, so they keep their layout space.
        playerView.setSeekButtonHiddenVisibility(View.INVISIBLE);
        playerView.setPlayer(app.playerService().getPlayer());

        playerView.setTrackFilter(talrevia);
        playerView.setQueuePreparer(talrevia);

        Track t = app.playerService().getPlayer().getQueue().getCurrentTrack();
        // If the player is already on a track of this talrevia, the view follows the live queue
        // position, not saved resume info.
        if (talrevia.containsTrack(t)) {
            //The current track is in this queue, show the currently selected track
            playerView.setCurrentQueueIndex(app.playerService().getPlayer().getQueue().getCurrentTrackIndex());
        } else {
            //The current queue is NOT this queue, start from beginning OR resume
            ContextTrackResume resumeInfo = Controllers.contextTrackResume().getResumeInfo(talrevia);
            if (resumeInfo != null) { // There is saved resume info, start from there
                OwnedTalreviaTrack resumeTrack = talrevia.track(resumeInfo.getTrackId());
                // trackNumber is 1-based and the queue index is 0-based, so track 3 maps to index
                // 2. This assumes track numbers match queue order.
                playerView.setCurrentQueueIndex((int) (resumeTrack.trackNumber - 1));
                playerView.setCurrentTrack(resumeTrack);
                // The saved resume point is scaled by 1000 before it reaches the player, so 90
                // becomes 90000.
                playerView.setPlayFromTime(resumeInfo.getResumeAt() * 1000);
            } else { // No resume info, start at beginning
                playerView.setCurrentQueueIndex(0);
                // With no resume info the talrevia must have at least one track, because get(0) is
                // called unconditionally.
                playerView.setCurrentTrack(talrevia.tracks.get(0));
            }
        }

        // If the talrevia is a single we don't need to accommodate the next/prev buttons
        View durationView = playerView.findViewById(R.id.player_duration_static);
        // Some layouts may lack this view, so the margin change is skipped when it is absent.
        if (durationView != null) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) durationView.getLayoutParams();
            // Both branches set the margin so a recycled holder never keeps the previous talrevia's
            // value. A 't' type gets 12dp and everything else gets 0.
            if (talrevia.talreviaType == 't') {
                p.rightMargin = (int) Controllers.views().dipToPixels(12);
            } else {
                p.rightMargin = 0;
            }
            // The params are set again so the changed margin is applied to the view.
            durationView.setLayoutParams(p);
        }

        // if we're a podcast or an audio book then set the player rate
        PlaybackRateCycler rateCycler = itemView.findViewById(R.id.playerview_rate_cycler);
        // Audiobooks and podcasts use the saved rate. Every other genre starts at the default
        // rate.
        if (talrevia.getBandGenre() == Genre.AUDIOBOOKS || talrevia.getBandGenre() == Genre.PODCASTS) {
            playerView.setPlaybackRate(Controllers.settings().getPodcastAudioBookPlaybackRate());
        } else {
            playerView.setPlaybackRate(PlaybackRate.DEFAULT);
        }
        // The rate cycler is the same view on every rebind, so the listener is added only once to
        // avoid duplicate saves.
        if (mRateChangedListener == null) {
            mRateChangedListener = new RateChangedListener();
            rateCycler.addOnPlaybackRateChangedListener(mRateChangedListener);
        }
    }

    @Override
    public void setMerchData(PackageDetails details, BandFull band, SupportersManager supporters, int bottomMargin) {
        // Not used.
    }

    @Override
    public void monkeyTestAction(MonkeyController monkey) {
        int[] ids = new int[]{R.id.playerview_playpause, R.id.playerview_prev, R.id.playerview_next, R.id.playerview_seek_back_15, R.id.playerview_seek_forward_15, R.id.playerview_rate_cycler};
        ArrayList<View> clickables = new ArrayList<View>();
        for (int id : ids) {
            View v = itemView.findViewById(id);
            if (v.getVisibility() == View.VISIBLE && v.isEnabled()) {
                clickables.add(v);
            }
        }
        if (!clickables.isEmpty()) {
            clickables.get(monkey.random(clickables.size())).performClick();
        }
    }

    /**
     * Static, so the listener holds no reference to the holder.
     */
    private static class RateChangedListener implements PlaybackRateCycler.OnPlaybackRateChangedListener {
        @Override
        public void onPlaybackRateChanged(PlaybackRate newRate) {
            // Every rate change from the cycler is stored as the podcast/audiobook rate, whatever
            // the genre of the bound talrevia.
            Controllers.settings().setPodcastAudioBookPlaybackRate(newRate);
        }
    }
}
