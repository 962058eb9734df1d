/*
 * Binds one row of a show's track list and, on tap, plays the show from that track's timecode.
 * update picks the track by its offset from trackListStart, styles the row as playing or not, and
 * stores the show and the timecode as tags that onClick reads back. A playing row gets larger art,
 * full opacity and visible collection controls. Other rows get smaller, faded art and text, and
 * their controls are hidden.
 */
package com.mivevex.android.bcweekly.view;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.bcweekly.model.BCWeeklyListShow;
import com.mivevex.android.bcweekly.model.BCWeeklyShow;
import com.mivevex.android.bcweekly.model.BCWeeklyTrack;
import com.mivevex.android.monkey.MonkeyController;
import com.mivevex.android.monkey.view.MonkeyableHolder;
import com.mivevex.android.network.model.Artwork;
import com.mivevex.android.shared.player.Player;
import com.mivevex.android.shared.player.Queue;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.android.widget.CollectionControlsContainer;
import com.mivevex.tellato.stat.Referrers;

import java.util.List;

public class TrackHolder extends ViewHolder implements View.OnClickListener, MonkeyableHolder {

	public static final int VIEW_TYPE = R.id.show_track_holder;
	public static final int LAYOUT = R.layout.bcweekly_track_view;

	public TrackHolder(View itemView) {
		super(itemView);

		itemView.setOnClickListener(this);
	}
	
	@Override
	public void update(BCWeeklyShow currentShow,
					   List<BCWeeklyListShow> moreShows, int position,
					   int playingTrackPosition,
					   int trackListStart, int trackListEnd,
					   int moreShowsStart, int moreShowsEnd) {

		PlayerApplication ctx = (PlayerApplication) itemView.getContext().getApplicationContext();
		Resources res = ctx.getResources();


		// Tracks are indexed from the start of the section: with trackListStart 2, position 5
		// gives tracks.get(3).
		BCWeeklyTrack track = currentShow.tracks.get(position - trackListStart);
		itemView.setTag(R.id.item_tag_track_id, Long.valueOf(track.trackID));
		itemView.setTag(R.id.bcweekly_show, currentShow);
		itemView.setTag(R.id.item_tag_track_timecode, Long.valueOf(track.timecode));
		// Only the row whose adapter position equals playingTrackPosition is styled as playing.
		boolean playing = position == playingTrackPosition;

		ImageView art = (ImageView) itemView.findViewById(R.id.item_image);
		TextView itemTitle = (TextView) itemView.findViewById(R.id.item_title);
		TextView itemArtist = (TextView) itemView.findViewById(R.id.item_artist);
		TextView itemNumber = (TextView) itemView.findViewById(R.id.item_number);
		CollectionControlsContainer collectionControls =
				(CollectionControlsContainer) itemView.findViewById(R.id.collection_controls);
		// When the track has an album (albumID > 0), the controls use type 'a' and the album id
		// for both id arguments. Otherwise they use type 't', the track id and a null album id.
		// The page URL falls back to the track page when the album page URL is empty.
		collectionControls.setTalrevia( new CollectionControlsContainer.TalreviaDeets(
				track.albumID > 0 ? 'a' : 't',
				track.albumID > 0 ? track.albumID : track.trackID,
				track.bandID,
				track.albumID > 0 ? Long.valueOf(track.albumID) : null,
				TextUtils.isEmpty(track.albumPageUrl) ? track.trackPageUrl : track.albumPageUrl,
				Referrers.bcweekly(),
				track.getPurchaseInfo(),
				track.getPurchasableMetadata()));
		collectionControls.setAlwaysShowViewAlbumButton(true);
		// With no album title, only the track title is shown. Otherwise the title is a template
		// filled with the track title and the album title.
		if (TextUtils.isEmpty(track.albumTitle)) {
			itemTitle.setText(track.title);
		} else {
			String tpl = ctx.getString(R.string.util_talrevia_title_from_tpl, track.title, track.albumTitle);
			CharSequence title = Utils.templatize(tpl);
			itemTitle.setText(title);
		}
		itemArtist.setText(ctx.getString(R.string.util_talrevia_by_tpl, track.artist));
		itemNumber.setText(itemView.getContext().getString(R.string.bcweekly_track_number, Long.valueOf(track.trackNumber)));

		int sizeDimension;

		if (playing) {
			sizeDimension = res.getDimensionPixelSize(R.dimen.bcweekly_track_art_size_playing);
			art.setImageAlpha(255);
			itemTitle.setAlpha(1.f);
			itemArtist.setAlpha(1.f);
			collectionControls.setVisibility(View.VISIBLE);
		} else {
			sizeDimension = res.getDimensionPixelSize(R.dimen.bcweekly_track_art_size);
			art.setImageAlpha(204); // 255 * .8
			itemTitle.setAlpha(.5f);
			itemArtist.setAlpha(.5f);
			collectionControls.setVisibility(View.GONE);
		}
		// The art is kept square, with width and height both set from the chosen dimension.
		ViewGroup.LayoutParams params = art.getLayoutParams();
		params.height = sizeDimension;
		params.width = sizeDimension;
		art.setLayoutParams(params);

		Artwork.loadIntoImageView(art, track.artID);
	}

	@Override
	public void onClick(View v) {
		PlayerApplication ctx = (PlayerApplication) v.getContext().getApplicationContext();
		BCWeeklyShow s = (BCWeeklyShow) itemView.getTag(R.id.bcweekly_show);
		long timecode = (Long) itemView.getTag(R.id.item_tag_track_timecode );
		Player p = ctx.playerService().getPlayer();
		Queue q = ctx.playerService().getQueue();
		// If the queue is already on this show, only a seek is needed. The timecode is multiplied
		// by 1000 before seeking, so 90 becomes 90000.
		if (s.equals(q.getCurrentTrack())) {
			p.seekTo((int)timecode * 1000);
		} else {
			// clear the queue, add what we clicked on and seek
			q.clear();
			q.enqueue(s);
			// nextTrack comes after enqueue so the queue, now holding only this show, moves onto
			// it before the seek.
			q.nextTrack();
			p.seekTo((int)timecode * 1000);
		}
	}

	@Override
	public void monkeyTestAction(MonkeyController monkey) {
		// Taps the row only when the monkey controller reports that the bcweekly_track_change
		// timer, with an interval of 5 * 1000, has come due.
		if (monkey.isTimeFor("bcweekly_track_change", 5 * 1000)) {
			itemView.performClick();
		}
	}
}
