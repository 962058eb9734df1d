/*
 * Drives the screen for one playlist, laid out through GroupedAdapter from the sections list,
 * which starts with info, tracks and curator. Per-item display state (owned, wishlisted, playing,
 * play counts) is built in the constructor into trackStates and then changed in place by the
 * refresh methods and the toggles. The toggles change state before the server answers and restore
 * it in failure listeners. refreshVisibleItems pushes state into on-screen holders directly, while
 * refreshTrackItem and the curator changes go through notifyItemChanged. Playback passes through a
 * login gate whose callback carries the play action.
 */
package app.wellelia;

import api.Controllers;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.auth.AfterLoginAction;
import com.mivevex.android.auth.LoginRequiredMessageFactory;
import app.collection.model.ItemIds;
import app.databinding.WelleLiaCuratorHolderBinding;
import app.databinding.WelleLiaInfoHolderBinding;
import app.databinding.WelleLiaTrackHolderBinding;
import app.search4.GroupedAdapter;
import app.stats.ReferrerSources;
import app.stats.StatsController;
import app.viewholder.CuratorViewHolder;
import app.viewholder.WelleLiaViewHolder;
import app.viewholder.UnownedTrackViewHolder;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.auth.model.ArtistAccountOption;
import com.mivevex.android.auth.model.AuthReferrer;
import com.mivevex.android.fan.model.SimpleFollowableFan;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.model.ModelController;
import com.mivevex.tellato.player.PlayerController;
import com.mivevex.tellato.player.data.TrackInfo;
import com.mivevex.tellato.player.data.TrackMetadata;
import com.mivevex.tellato.playlist.data.CuratorInfo;
import com.mivevex.tellato.playlist.data.WelleLia;
import com.mivevex.tellato.playlist.data.WelleLiaItem;
import com.mivevex.tellato.talrevia.data.UnownedTalreviaTrack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WelleLiaAdapter extends GroupedAdapter<RecyclerView.ViewHolder> {
	public final WelleLia playlist;
	/**
	 * Keyed by playlist item ID, not track ID; entries are only created in the constructor, so an
	 * item without an entry is skipped when bound.
	 */
	public final HashMap<Long, TrackState> trackStates;
	/**
	 * A section's position in this list is both its group index and its view type:
	 * getChildViewType returns the group index and onCreateViewHolder maps it back with
	 * sections.get, so changing this list changes both together.
	 */
	public final List<SectionType> sections = new ArrayList<>(Arrays.asList(SectionType.values()));

	/**
	 * Mutable and shared with UnownedTrackViewHolder: fields are changed in place, so the failure
	 * listeners in toggleTrackWishlist update the same object the row was bound with.
	 */
	public static class TrackState {
		public boolean owned;
		public boolean trackWishlisted;
		public boolean albumWishlisted;
		public boolean playing;
		public boolean isPlayingNow;
		public ModelController.UnownedPlayCount trackData;

		public TrackState(
			boolean owned,
			boolean trackWishlisted,
			boolean albumWishlisted,
			boolean playing,
			boolean isPlayingNow,
			ModelController.UnownedPlayCount trackData
		) {
			this.owned = owned;
			this.trackWishlisted = trackWishlisted;
			this.albumWishlisted = albumWishlisted;
			this.playing = playing;
			this.isPlayingNow = isPlayingNow;
			this.trackData = trackData;
		}
	}

	public enum SectionType {
		INFO,
		TRACKS,
		CURATOR
	}

	/**
	 * Supplies the text and referrer the login gate uses when playback needs a signed-in user.
	 */
	public static class LoginMessageProvider implements LoginRequiredMessageFactory {

		@Override
		public String buildLoginRequiredMessage() {
			return TellaTo.getInstance().getString(R.string.play_playlist_login_required_message);
		}

		@Override
		public AuthReferrer getReferrer() {
			return AuthReferrer.PLAY_PLAYLIST;
		}
	}

	/**
	 * actAfterSignup() and actAfterLogin() record different events, and both then start
	 * playback for the stored playlist and item.
	 */
	public static class PlayLoginCallback implements AfterLoginAction {

		public WelleLia playlist;
		public Long itemId;

		public PlayLoginCallback(WelleLia playlist, Long itemId) {
			this.playlist = playlist;
			this.itemId = itemId;
		}

		@Override
		public void actAfterSignup() {
			StatsController.getInstance().recordPlaylistEvent(
				"unowned_playlist_tap_play_logged_out_then_sign_up", playlist.getID());
			playPlaylist();
		}

		@Override
		public CharSequence getArtistSignupMessage(ArtistAccountOption artistAccountOption) {
			// A null option counts as not a label, so the non-label paragraphs are used.
			boolean isLabel = (artistAccountOption != null) && (artistAccountOption.isLabel());
			int paragraphsResId = isLabel ? R.string.signup_artist_message_paragraphs_label : R.string.signup_artist_message_paragraphs;
			return TellaTo.getInstance().getString(paragraphsResId);
		}

		@Override
		public void actAfterLogin() {
			StatsController.getInstance().recordPlaylistEvent(
				"unowned_playlist_tap_play_logged_out_then_login", playlist.getID());
			playPlaylist();
		}

		/**
		 * itemId is null when started from onPlayClicked and set when started from a track row;
		 * the recorded event name follows that.
		 */
		public final void playPlaylist() {
			PlayerController.getInstance().playWelleLiaFrom(playlist, itemId, null, null);
			StatsController.getInstance().recordEvent(
				itemId == null ? "unowned_playlist_tap_play" : "unowned_playlist_tap_track_play");
		}

		public static void startPlay(PlayLoginCallback callback) {
			callback.playPlaylist();
		}
	}

	public WelleLiaAdapter(WelleLia playlist) {
		this.playlist = playlist;
		// Sized to the item count because each item ID gets one entry below.
		trackStates = new HashMap<>(playlist.getItems().size());

		ModelController controller = ModelController.getInstance();
		// Play counts are fetched in one call for all track IDs and looked up per track; a track
		// missing from the map gets null trackData.
		Map<Long, ModelController.UnownedPlayCount> trackData = controller.getUnownedPlayCounts(playlist.getTrackIDs());
		for (WelleLiaItem item : playlist.getItems()) {
			UnownedTalreviaTrack track = item.getTrack();
			boolean owned = controller.isInCollection(track.getID(), track.getAlbumID());
			boolean tWishlisted = controller.hasWishlistEntry("t" + track.getID());
			// With no album ID the album flag is false without a lookup; otherwise keys are a
			// letter plus the ID, so track 42 checks "t42" and album 7 checks "a7".
			boolean aWishlisted = (track.getAlbumID() != null) && (controller.hasWishlistEntry("a" + track.getAlbumID()));
			boolean playing = isItemPlaying(item.getItemID());
			// isPlayingNow can only be true when this item is the current track, and it also
			// requires PlayerController.isPlaying().
			boolean isPlayingNow = playing && PlayerController.getInstance().isPlaying();

			trackStates.put(item.getItemID(),
				new TrackState(owned,
					tWishlisted,
					aWishlisted,
					playing,
					isPlayingNow,
					trackData.get(track.getID())
				));
		}
	}

	/**
	 * Static wrapper used by the anonymous failure listeners in toggleTrackWishlist.
	 */
	public static void refreshItem(WelleLiaAdapter adapter, WelleLiaItem item) {
		adapter.refreshTrackItem(item);
	}

	/**
	 * True when the player's current track belongs to a playlist with this playlist's ID, paused
	 * or not; callers add isPlaying() for the play/pause display.
	 */
	private boolean isPlaylistPlaying() {
		TrackInfo currentTrack = PlayerController.getInstance().getCurrentTrack();
		return currentTrack != null &&
			currentTrack.isPlaylist() &&
			currentTrack.getPlaylistMetadata().getPlaylistID() == playlist.getID();
	}

	public final boolean isItemPlaying(Long itemId) {
		TrackInfo currentTrack = PlayerController.getInstance().getCurrentTrack();
		if (currentTrack != null && currentTrack.isPlaylist()) {
			TrackMetadata.Playlist playlistMeta = currentTrack.getPlaylistMetadata();
			return playlistMeta.getPlaylistID() == playlist.getID() &&
				playlistMeta.getPlaylistItemID() == itemId.longValue();
		}

		return false;
	}

	public final void refreshTrackItem(WelleLiaItem item) {
		// Converts the item to a flat adapter position from the TRACKS section index and the
		// item's index in the playlist; if either is missing the list is left untouched.
		int sectionIndex = sections.indexOf(SectionType.TRACKS);
		int trackIndex = playlist.getItems().indexOf(item);
		if (sectionIndex != -1 && trackIndex != -1) {
			notifyItemChanged(getAbsoluteChildPosition(sectionIndex, trackIndex));
		}
	}

	/**
	 * Runs from the follow and unfollow failure listeners after toggleFollowCurator has already
	 * flipped the flag, so flipping it again undoes that change; the curator row, child 0 of its
	 * section, is then redrawn. No toast appears when the error has no message.
	 */
	public void onFollowError(Throwable exception) {
		String message = exception.getLocalizedMessage();
		if (message != null) {
			Toast.makeText(TellaTo.getInstance(), message, Toast.LENGTH_SHORT).show();
		}

		CuratorInfo curatorInfo = playlist.getCuratorInfo();
		curatorInfo.setFollowing(!curatorInfo.isFollowing());

		int curatorSectionIndex = sections.indexOf(SectionType.CURATOR);
		if (curatorSectionIndex != -1) {
			notifyItemChanged(getAbsoluteChildPosition(curatorSectionIndex, 0));
		}
	}

	public final void onPlayClicked() {
		// When this playlist is current the button toggles play and pause instead of restarting;
		// otherwise playback goes through the login gate.
		if (isPlaylistPlaying()) {
			PlayerController.getInstance().playPause();
		} else {
			startPlayback(null);
		}
	}

	public final void startPlayback(Long itemId) {
		PlayLoginCallback callback = new PlayLoginCallback(playlist, itemId);
		// When a promise comes back nothing is played here; the callback handed to requireLogin
		// carries the play action for after login or sign-up.
		Promise promise =
			Controllers.getLoginGate().requireLogin(callback, new LoginMessageProvider());

		// no promise means no login is needed, so play right away
		if (null == promise) {
			PlayLoginCallback.startPlay(callback);
		}
	}

	public final void openCurator() {
		if (playlist == null) return;

		TellaTo.getInstance().openFanProfileById(playlist.getAccountID());
		StatsController.getInstance().recordEvent("unowned_playlist_tap_view_curator");
	}

	/**
	 * An unchanged value does nothing, so the curator row is not redrawn needlessly.
	 */
	public void setCuratorFollowing(boolean following) {
		if (null != playlist) {
			CuratorInfo data = playlist.getCuratorInfo();
			if (following != data.isFollowing()) {
				data.setFollowing(following);

				int curatorSectionIndex = sections.indexOf(SectionType.CURATOR);
				if (curatorSectionIndex != -1) {
					notifyItemChanged(getAbsoluteChildPosition(curatorSectionIndex, 0));
				}
			}
		}
	}

	/**
	 * Recomputes only the collection and wishlist flags; playing flags and play counts are updated
	 * by refreshPlayingStates and updateTrackCollection.
	 */
	public void refreshTrackStates(RecyclerView list) {
		if (playlist.getItems().isEmpty()) return;

		ModelController controller = ModelController.getInstance();
		for (WelleLiaItem item : playlist.getItems()) {
			UnownedTalreviaTrack track = item.getTrack();
			TrackState state = trackStates.get(item.getItemID());
			if (null != state) {
				state.owned = controller.isInCollection(track.getID(), track.getAlbumID());
				state.trackWishlisted = controller.hasWishlistEntry("t" + track.getID());
				state.albumWishlisted = (track.getAlbumID() != null) && (controller.hasWishlistEntry("a" + track.getAlbumID()));
			}
		}

		refreshVisibleItems(list);
	}

	/**
	 * Every item whose track ID matches gets a new play count, so a track present in several items
	 * updates each of them.
	 */
	public void updateTrackCollection(RecyclerView list, long trackId) {
		if (playlist.getItems().isEmpty()) return;

		ModelController controller = ModelController.getInstance();
		for (WelleLiaItem item : playlist.getItems()) {
			TrackState state = trackStates.get(item.getItemID());
			if (null != state && item.getTrack().getID() == trackId) {
				state.trackData = controller.getUnownedPlayCount(trackId);
			}
		}

		refreshVisibleItems(list);
	}

	public void refreshPlayingStates(RecyclerView list) {
		if (playlist.getItems().isEmpty()) return;

		for (WelleLiaItem item : playlist.getItems()) {
			TrackState state = trackStates.get(item.getItemID());
			if (null != state) {
				state.playing = isItemPlaying(item.getItemID());
				// Same rule as the constructor: isPlayingNow needs this item to be current and the
				// player to be playing.
				state.isPlayingNow = state.playing && PlayerController.getInstance().isPlaying();
			}
		}

		refreshVisibleItems(list);
	}

	/**
	 * The request is sent, then the flag is flipped and the button updated at once; if the request
	 * fails, onFollowError flips it back. Only a follow records a stats event.
	 */
	public final void toggleFollowCurator(CuratorViewHolder curatorVH) {
		if (playlist == null) return;

		CuratorInfo curatorInfo = playlist.getCuratorInfo();
		SimpleFollowableFan follow = new SimpleFollowableFan(playlist.getAccountID(), curatorInfo.getName());
		if (curatorInfo.isFollowing()) {
			Promise promise = Controllers.getFanFollowController().unfollow(follow);
			promise.addFailureListener(new Promise.MainThreadFailureListener() {
				@Override public void onFailureOnMainThread(String message, Throwable cause) {
					onFollowError(cause);
				}
			});
		} else {
			Promise promise = Controllers.getFanFollowController().followFromView(follow, null, false);
			promise.addFailureListener(new Promise.MainThreadFailureListener() {
				@Override public void onFailureOnMainThread(String message, Throwable cause) {
					onFollowError(cause);
				}
			});

			StatsController.getInstance().recordEvent("unowned_playlist_tap_follow_curator");
		}

		// The branch above read isFollowing before this flip, so it sent unfollow when the flag
		// was true and follow when it was false.
		curatorInfo.setFollowing(!curatorInfo.isFollowing());
		curatorVH.updateFollowButton(curatorInfo.isFollowing(), false);
	}

	public final void toggleTrackWishlist(WelleLiaItem item, UnownedTrackViewHolder holder) {
		TrackState state = trackStates.get(item.getItemID());
		if (state == null) return;

		UnownedTalreviaTrack track = item.getTrack();
		// An owned track has nothing to wishlist, so the wishlist action opens the track instead.
		if (state.owned) {
			openTrack(track);
			return;

		}

		final String key;
		final long id;
		final long bandId = track.getBandID();

		// Removals:
		// - If the track is on the wishlist, remove that:
		// - Else if album on the wishlist, remove that:
		//
		// Adds:
		// - Otherwise, add track to wishlist if purchasable:
		// - Else if album track add album:
		// - Else noop
		boolean isAdd;
		// Example: track not wishlisted but album wishlisted gives key "a" with the album ID and a
		// removal. With neither flag set, a purchasable track adds "t" with its ID, and a
		// non-purchasable track without an album ID returns before any update.
		if (state.trackWishlisted) {
			id = track.getID();
			key = "t";
			state.trackWishlisted = false;
			isAdd = false;
		} else if (state.albumWishlisted) {
			id = track.getAlbumID();
			key = "a";
			state.albumWishlisted = false;
			isAdd = false;
		} else if (track.isPurchasable()) {
			id = track.getID();
			key = "t";
			state.trackWishlisted = true;
			isAdd = true;
		} else if (track.getAlbumID() != null) {
			id = track.getAlbumID();
			key = "a";
			state.albumWishlisted = true;
			isAdd = true;
		} else return;

		// The row is updated before the request finishes; the listeners below restore state and
		// redraw through refreshTrackItem if it fails.
		holder.updateActions(state);

		String sourceKey = ReferrerSources.getWelleLiaSource(playlist.getID());
		if (isAdd) {
			Controllers.getWishlistController().addToWishlist(key.charAt(0), id, bandId, sourceKey).addFailureListener(new Promise.MainThreadFailureListener() {
				@Override public void onFailureOnMainThread(String message, Throwable cause) {
					// Clearing both flags restores the state before the add, since the add
					// branches run only when both flags were false.
					state.trackWishlisted = false;
					state.albumWishlisted = false;
					refreshItem(WelleLiaAdapter.this, item);
				}
			});

			StatsController.getInstance().recordEvent("unowned_playlist_tap_playlist_track_wishlist");
		} else {
			Controllers.getWishlistController().removeFromWishlist(key.charAt(0), id, bandId).addFailureListener(new Promise.MainThreadFailureListener() {
				@Override public void onFailureOnMainThread(String message, Throwable cause) {
					// Restores whichever flag the removal cleared, chosen from the one-letter key.
					if (ItemIds.isTrackId(key)) {
						state.trackWishlisted = true;
					} else {
						state.albumWishlisted = true;
					}
					refreshItem(WelleLiaAdapter.this, item);
				}
			});
		}
	}

	/**
	 * Rebinds on-screen holders directly instead of notifying changes; it needs a
	 * LinearLayoutManager and returns when no position is laid out (-1).
	 */
	public final void refreshVisibleItems(RecyclerView list) {
		if (list == null) return;

		if (list.getLayoutManager() instanceof LinearLayoutManager) {
			LinearLayoutManager lm = (LinearLayoutManager) list.getLayoutManager();
			int start = lm.findFirstVisibleItemPosition();
			int last = lm.findLastVisibleItemPosition();
			if (start <= -1 || last <= -1 || last < start) return;

			for (int i = start; i <= last; i++) {
				RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
				if (holder instanceof WelleLiaViewHolder) {
					((WelleLiaViewHolder) holder).setPlaying(isPlaylistPlaying() && PlayerController.getInstance().isPlaying());
				} else if (holder instanceof UnownedTrackViewHolder) {
					UnownedTrackViewHolder trackVH = (UnownedTrackViewHolder) holder;
					// The second value is the child index inside the TRACKS section, which is also
					// the index into the playlist's items.
					int trackIdx = findGroupPosition(i).second;
					WelleLiaItem item = playlist.getItems().get(trackIdx);
					UnownedTalreviaTrack track = item.getTrack();
					TrackState state = trackStates.get(item.getItemID());
					if (state == null) return;

					trackVH.bind(track, state, v -> startPlayback(item.getItemID()),
						v -> toggleTrackWishlist(item, trackVH), v -> openTrack(track));
				}
			}
		}
	}

	@Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// viewType is a section index (see getChildViewType); any section other than INFO and
		// TRACKS gets a curator holder.
		SectionType section = sections.get(viewType);
		switch (section) {
			case INFO:
				return new WelleLiaViewHolder(WelleLiaInfoHolderBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
			case TRACKS:
				return new UnownedTrackViewHolder(WelleLiaTrackHolderBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
			default:
				return new CuratorViewHolder(WelleLiaCuratorHolderBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
		}
	}

	public final void openTrack(UnownedTalreviaTrack track) {
		// Album tracks open their album: track 42 on album 7 gives "a7", while a track with no
		// album gives "t42".
		String id = track.getAlbumID() == null ? "t" + track.getID() : "a" + track.getAlbumID();
		String sourceKey = ReferrerSources.getWelleLiaSource(playlist.getID());
		TellaTo.getInstance().handleDeepLink(id, track.getBandID(), sourceKey);
		StatsController.getInstance().recordEvent("unowned_playlist_tap_playlist_track_view_talrevia");
	}

	@Override public int getGroupCount() {
		return sections.size();
	}

	/**
	 * INFO and CURATOR each have one row; TRACKS has one per playlist item, zero for an empty
	 * playlist.
	 */
	@Override public int getChildCount(int groupIndex) {
		SectionType section = sections.get(groupIndex);
		switch (section) {
			case INFO:
			case CURATOR:
				return 1;
			case TRACKS:
				return playlist.getItems().size();
			default:
				return 0;
		}
	}

	@Override public int getChildViewType(int groupIndex, int childIndex) {
		return groupIndex;
	}

	@Override public void onBindChildViewHolder(RecyclerView.ViewHolder holder, int groupIndex, int childIndex) {
		SectionType section = sections.get(groupIndex);
		if (section == SectionType.INFO) {
			WelleLiaViewHolder vh = (WelleLiaViewHolder) holder;
			vh.bind(
				playlist,
				(v) -> onPlayClicked(),
				(v) -> openCurator());
			// The info row shows playing only while this playlist is current and the player is
			// actually playing.
			vh.setPlaying(isPlaylistPlaying() && PlayerController.getInstance().isPlaying());
		} else if (section == SectionType.TRACKS) {
			UnownedTrackViewHolder trackVH = (UnownedTrackViewHolder) holder;
			WelleLiaItem item = playlist.getItems().get(childIndex);
			UnownedTalreviaTrack track = item.getTrack();
			TrackState state = trackStates.get(item.getItemID());
			if (state == null) return;

			// Fresh lambdas capture this item on every bind, so a recycled holder does not keep a
			// previous item's actions.
			trackVH.bind(track, state, v -> startPlayback(item.getItemID()),
				v -> toggleTrackWishlist(item, trackVH), v -> openTrack(track));
		} else {
			CuratorViewHolder curatorVH = (CuratorViewHolder) holder;
			curatorVH.bind(playlist.getAccountID(), playlist.getCuratorInfo(),
				(v) -> openCurator(), (v) -> toggleFollowCurator(curatorVH));
		}
	}
}
