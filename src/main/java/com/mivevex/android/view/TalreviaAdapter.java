/*
 * Drives a ListView that shows one talrevia's details from an OwnedTalreviaDeets. replace works
 * out a row position for each kind of row, using -1 for rows that don't apply, and
 * getItemViewType, getView, isEnabled and getItem map positions back to those kinds to pick a
 * render method. Rows carry a talrevia tag built from type, ID and sync date, so getView can keep
 * non-track rows until the deets change. Track rows carry their track ID, so cache, purge,
 * progress and player events can find them with findViewWithTag and patch them in place. Observers
 * are added in onResume and removed in onPause; a player that arrives after construction triggers
 * a fresh layout. Edits in the fan controls write supporter details back through the collection
 * controller, and a metadata sync either swaps in fresh deets or, when the item has left the
 * collection, ends the activity.
 */
package com.mivevex.android.view;

import com.mivevex.android.talrevia.model.OwnedTalreviaDeets;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.mivevex.android.Constants;
import com.mivevex.android.Player;
import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.band.NuBandActivity;
import com.mivevex.android.controller.CollectionController;
import com.mivevex.android.controller.ModelController;
import com.mivevex.android.discover.GenreColors;
import com.mivevex.android.model.Tag;
import com.mivevex.android.model.band.BandBasic;
import com.mivevex.android.model.band.BandFull;
import com.mivevex.android.model.discover.DiscoverSpec;
import com.mivevex.android.network.AudioCache;
import com.mivevex.android.network.ImageCache;
import com.mivevex.android.network.NetworkState;
import com.mivevex.android.util.BCLog;
import com.mivevex.android.util.BCLog2;
import com.mivevex.android.util.EventBuffer;
import com.mivevex.android.util.FeedUtils;
import com.mivevex.android.util.ObserverEvent;
import com.mivevex.android.util.Promise;
import com.mivevex.android.util.Utils;
import com.mivevex.android.util.ViewUtils;
import com.mivevex.android.util.WorkQueue;
import com.mivevex.android.widget.CachedImageView;
import com.mivevex.android.widget.CollectedByView;
import com.mivevex.android.widget.DisableableScroller;
import com.mivevex.android.widget.FollowButton;
import com.mivevex.android.widget.LegalListFooter;
import com.mivevex.android.widget.PlayerOverlay;
import com.mivevex.android.widget.PlayerView;
import com.mivevex.android.widget.ScrollingBackgroundListView;
import com.mivevex.android.widget.SupporterJustificationView;
import com.mivevex.android.widget.TagsLayout;
import com.mivevex.android.widget.bands.BandPreviewView;
import com.mivevex.android.widget.bands.DiscographyRowTag;
import com.mivevex.android.widget.bands.ExtendedBandPreviewView;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * Adapter for the talrevia detail list: cover, optional player or pre-order note, tracks, then the
 * about, collected-by, tags, bio, discover-follow and fan-control rows. It observes the player,
 * audio cache, collection and network between onResume and onPause.
 */
public class TalreviaAdapter extends BaseAdapter implements Observer
{
	private PlayerApplication mApp;
	private Resources mResources;
	private Activity mActivity;
	private ViewUtils views;
	/**
	 * Last known connection state. setNetworkConnected compares against it, so only a real change
	 * causes a redraw.
	 */
	private boolean networkConnected;
	private LayoutInflater mLayoutInflater;
	/**
	 * Render methods cast this list to DisableableScroller and ScrollingBackgroundListView, so the
	 * list passed in must be both or those casts throw ClassCastException.
	 */
	ListView listView;
	/**
	 * Kept from the latest render so getCollectedByView, getBioView and onResume can reach the
	 * live row views; each stays null until its row is first drawn.
	 */
	private CollectedByView mCollectedByView;
	private ExtendedBandPreviewView mBioView;
	private TagsLayout mTagsLayout;
	/**
	 * The single fan-controls row view, reused on every render so keyboardShown and keyboardHidden
	 * always pad the view that is on screen.
	 */
	private View mFanControlsView;
	/**
	 * Set only when the fan controls hold a justification editor; tryHidingSoftInput needs it.
	 */
	private SupporterJustificationView mJustificationEditor;
	/**
	 * Read once in the constructor. When true, the collected-by row becomes a warning in
	 * development builds and an empty view otherwise.
	 */
	private boolean mLimitedNavigation;
	/**
	 * Row count for the current deets, set by replaceInner; getCount returns it only once deets
	 * exist.
	 */
	private int mTotalRows;
	/**
	 * Footer added in the constructor; keyboardHidden and allowForNowPlaying change its bottom
	 * padding.
	 */
	private final LegalListFooter mLegalListFooter;
	/**
	 * Whether the footer keeps an extra 50 dp at the bottom; keyboardHidden reads it back when it
	 * restores the padding.
	 */
	private boolean mAllowForNowPlaying;
	/**
	 * Spec passed with the deets, or null. Only a followable spec adds the discover-follow row.
	 */
	private DiscoverSpec mDiscoverSpec;

	public TalreviaAdapter(PlayerApplication app, Activity activity, ListView listView)
	{
		mApp = app;
		mResources = app.getResources();
		mActivity = activity;
		views = app.views();
		// Seeds the connection state, so the first network event redraws only if the state has
		// actually changed.
		networkConnected = app.network().isConnected();
		mLayoutInflater = LayoutInflater.from(activity);
		this.listView = listView;
		// Taps on rows go to clickListener, which acts only on rows tagged with a track ID.
		listView.setOnItemClickListener(clickListener);
		mLimitedNavigation = BCActivity.shouldLimitForwardNavigation();
		mLegalListFooter = new LegalListFooter(activity);
		// The footer is added before setAdapter, which ListView requires on older platform
		// versions.
		listView.addFooterView(mLegalListFooter);
		listView.setAdapter(this);

		// player may not be ready yet
		Player oldP = app.player();
		app.getPlayer(new PlayerApplication.OnPlayerReady() {
			@Override
			public void onReady(Player player)
			{
				TalreviaAdapter.this.player = player;
				// Registering here covers a player that arrives while the adapter is already
				// resumed; onResume registers again after each pause.
				player.observable.addObserver(TalreviaAdapter.this);

				if (oldP == null) { // player arrived late: re-render with it
					// Nothing needs re-rendering until replace has supplied deets.
					if (mDeets != null) {
						replace(mDeets, mDiscoverSpec);
					}
				}
			}
		});
	}
	
	/**
	 * Null until getPlayer delivers it; every use below checks for null first.
	 */
	Player player;
	/**
	 * Set by renderPlayer and renderArt from their row layouts. replaceInner pushes new deets into
	 * them directly, because getView may keep those rows without re-rendering them.
	 */
	PlayerView playerView;
	PlayerOverlay overlayView;
	
	/**
	 * Current deets. Null until the first replace, and getCount then reports an empty list.
	 */
	OwnedTalreviaDeets mDeets;
	
	/**
	 * Written on rendered rows under R.id.item_tag_talrevia_id. getView redraws any recycled
	 * non-track row whose tag differs from this value.
	 */
	String talreviaTag;
	
	/**
	 * True between onResume and onPause.
	 */
	private boolean isResumed = false;
	/**
	 * Mirror of the track-cache-indicator setting, refreshed in onResume. When false, the
	 * per-track bars are hidden and progress and purge events leave them alone.
	 */
	private boolean cacheIndicators = false;
	
	private long lastTrackUpdateTime = -1;
	/**
	 * updateAudioProgress drops progress events whenever this buffer reports stalled().
	 */
	protected EventBuffer audioProgressBuffer = new EventBuffer(100);
	
	/**
	 * Lays out rows for new deets and also starts a metadata update.
	 */
	public void replace(OwnedTalreviaDeets deets, DiscoverSpec spec)
	{
		replaceInner(deets, spec, true);
	}

	/**
	 * doUpdate is false only on the call back from a metadata sync, where updating again would
	 * start a new sync from inside the old one's callback.
	 */
	public void replaceInner(OwnedTalreviaDeets deets, DiscoverSpec spec, boolean doUpdate)
	{
		// Null deets leave the current deets, layout and views untouched.
		if (deets == null) {
			return;
		}

		// Kept only to decide near the end whether this replaces earlier deets and should scroll
		// back to the top.
		final OwnedTalreviaDeets oldDeets = mDeets;
		// Starts loading data for the collected-by row; no callback is passed here.
		mApp.collectedBy().getCollectedByDeetsAsync(deets.talreviaType, deets.talreviaID, null);
		
		mDeets = deets;
		mDiscoverSpec = spec;
		
		int trackCount = deets.tracks.size();
		// Example: type 'a', ID 123 and syncDate 456 give "a123_456". A new sync date alone is
		// enough to change the tag and make getView redraw the kept rows.
		talreviaTag = Character.toString(deets.talreviaType) + deets.talreviaID + "_" + deets.syncDate;
		// One lyrics-open flag per track, by track index. A new talrevia starts with every lyrics
		// block closed.
		lyricsStates = new ArrayList<Boolean>(trackCount);

		// if deets are for a pre-order, tracks will be unreleased
		boolean allAreNotPlayable = true;
		// An empty track list leaves allAreNotPlayable true, so there is no player row and no
		// track rows; without a pre-order, the about row then lands at 1, and trackRowIndexLast is
		// 0.
		for (ModelController.AlbumTrack trk : deets.tracks)
		{
			lyricsStates.add(false);
			if (trk.unreleased == false) {
				allAreNotPlayable = false;
			}
		}

		// Row layout is rebuilt for each talrevia; slots that don't apply are set to -1 so no
		// position ever matches them. Example: a 10-track album, not a pre-order, online, no
		// followable discover spec, no subscription: cover 0, player 1, tracks 2..11, about 12,
		// collected-by 13, tags 14, bio 15, fan controls 16, 17 rows in all.
		coverRowIndex = 0;
		// Every track is unreleased, or there are none, so the pre-order note, if any, takes row 1
		// right after the cover. Example: a pre-order with 3 unreleased tracks gives note 1,
		// tracks 2..4 and about 5.
		if (allAreNotPlayable) {
			playerRowIndex = -1;
			preorderNoteRowIndex = deets.is_preorder ? 1 : -1;
			trackRowIndexFirst = deets.is_preorder ? 2 : 1;
			trackRowIndexLast = trackRowIndexFirst + deets.tracks.size() - 1;
			aboutRowIndex = trackRowIndexLast + 1;
		} else {
			// At least one track is playable: player at 1, tracks from 2, and any pre-order note
			// after the last track. Example: 4 tracks as a pre-order give tracks 2..5, note 6 and
			// about 7.
			playerRowIndex = 1;
			trackRowIndexFirst = 2;
			trackRowIndexLast = trackRowIndexFirst + deets.tracks.size() - 1;
			preorderNoteRowIndex = deets.is_preorder ? trackRowIndexLast+1 : -1;
			aboutRowIndex = preorderNoteRowIndex > -1 ? preorderNoteRowIndex + 1 : trackRowIndexLast + 1;
		}
		collectedByRowIndex = aboutRowIndex + 1;
		// Offline, the tags row is dropped and bio moves up one slot. Connectivity is read only
		// here, so the layout keeps this choice until the next replace even if the network comes
		// back.
		if (mApp.network().isConnected()) {
			tagsRowIndex = collectedByRowIndex+1;
			bioRowIndex = tagsRowIndex + 1;
		} else {
			tagsRowIndex = -1;
			bioRowIndex = collectedByRowIndex + 1;
		}
		// When set, discoverFollowIndex is at least 4, so the > 0 tests below only tell it apart
		// from -1.
		if (mDiscoverSpec != null && mDiscoverSpec.isFollowable()) {
			discoverFollowIndex = bioRowIndex + 1;
		} else {
			discoverFollowIndex = -1;
		}
		// A band with a subscription gets no fan-controls row, so the list ends at the
		// discover-follow row, or at the bio row when there is none.
		boolean bandIsSubscription = mApp.subscriptions().isBandWithSubscription(deets.bandID);
		if (!bandIsSubscription) {
			fanControlsRowIndex = discoverFollowIndex > 0 ? discoverFollowIndex + 1 : bioRowIndex + 1;
			mTotalRows = fanControlsRowIndex+1;
		} else {
			fanControlsRowIndex = -1;
			mTotalRows = discoverFollowIndex > 0 ? discoverFollowIndex + 1 : bioRowIndex + 1;
		}

		// The list is always notified; only a replacement of earlier deets scrolls back to the top
		// (see below).
		notifyDataSetChanged();
		
		// The player and overlay rows may be kept by getView without re-rendering, so they get the
		// new deets here.
		if (playerView != null) {
			playerView.setTalrevia(deets);
		}
		
		if (overlayView != null) {
			overlayView.setTalrevia(deets);
		}

		// preload the band bio image
		ImageCache.getImageCachePromise("band_photos").addSuccessListener(new Promise.SuccessListener<ImageCache>() {
			@Override
			public void onSuccess(ImageCache cache)
			{
				// Only positive image IDs are preloaded; renderBio treats -1 as no image.
				if (deets.bioImageID > 0) {
					cache.getImage(deets.bioImageID, false, true);
				}
			}
		});

		if (doUpdate) {
			updateMetadata(false);
		}

		// With a playlist type set, playback starts through the playlist call with a start track
		// of -1; otherwise the talrevia plays by its own type and ID.
		if (deets.autoPlay && player != null) {
			if (deets.playlistType != Player.Playlist.TYPE_NONE) {
				player.playPlaylist(deets.playlistType, deets.playlistID, deets.talreviaType, deets.talreviaID, -1);
			} else {
				player.playPlaylist(deets.talreviaType, deets.talreviaID);
			}
		}
		deets.autoPlay = false; // so as not to resume if we come back afterward

		// The first deets leave the scroll position alone. A replacement, including the one that
		// follows a metadata sync, goes back to the top.
		if (oldDeets != null) {
			listView.setSelection(0);
		}

		// Starts the tag lookup that renderTags also asks for; the result is not used here.
		mApp.collection().getTags(deets.bandID, deets.talreviaType, deets.talreviaID);
	}

	public BandPreviewView getBioView()
	{
		return mBioView;
	}

	/**
	 * -1 when the band has a subscription and the row is absent.
	 */
	public int getFanControlsRowIndex()
	{
		return fanControlsRowIndex;
	}

	/**
	 * View type values run from 0 to 9, and BaseAdapter needs each value to be below the count
	 * returned here, which is 10.
	 */
	@Override
	public int getViewTypeCount()
	{
		return TOTAL_EXTRA_ROWS+1; // +1 b/c we're not interested in differentiating among track rows.
	}

	@Override
	public int getItemViewType(int position) {
		// Slots set to -1 never equal a real position, so absent rows drop out. Anything
		// unmatched, which is only the track range, is a track row.
		if (position == coverRowIndex) {
			return COVER_VIEW_TYPE;
		} else if (position == playerRowIndex) {
			return PLAYER_VIEW_TYPE;
		} else if (position == preorderNoteRowIndex) {
			return  PREORDER_NOTE_VIEW_TYPE;
		} else if (position == aboutRowIndex) {
			return ABOUT_VIEW_TYPE;
        } else if (position == tagsRowIndex) {
	            return TAGS_VIEW_TYPE;
		} else if (position == bioRowIndex) {
			return BIO_VIEW_TYPE;
		} else if (position == collectedByRowIndex) {
			return COLLECTED_BY_VIEW_TYPE;
		} else if (position == fanControlsRowIndex) {
			return FAN_CONTROLS_VIEW_TYPE;
		} else if (position == discoverFollowIndex) {
			return DISCOVER_FOLLOW_VIEW_TYPE;
		}
		return TRACK_VIEW_TYPE;
	}

	@Override
	public int getCount()
	{
		// Nothing is shown until replace has run.
		if (mDeets == null) {
			return 0;
		}
		return mTotalRows;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public Object getItem(int position)
	{
		// Fixed rows return their own position boxed. Track rows return the AlbumTrack at position
		// minus trackRowIndexFirst.
		if (   position == coverRowIndex
			|| position == playerRowIndex
			|| position == preorderNoteRowIndex
			|| position == aboutRowIndex
			|| position == bioRowIndex
			|| position == collectedByRowIndex
			|| position == fanControlsRowIndex
			|| position == discoverFollowIndex) {

			return Integer.valueOf(position);
		}
		// With no tracks, a plain placeholder object stands in for a track.
		if (mDeets.tracks.size() == 0)
		{
			return new Object();
		}
		
		return mDeets.tracks.get(position - trackRowIndexFirst);
	}

	public int getTrackCount()
	{
		return mDeets.tracks.size();
	}

	/**
	 * i indexes the track list, not a list position.
	 */
	public ModelController.AlbumTrack getTrack(int i)
	{ return mDeets.tracks.get(i); }
	
	private View.OnLayoutChangeListener mBadgeLayoutListener;
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A recycled view is reused only if it is not a track row, the deets are not a stub and
		// its talrevia tag matches; rows that never set the tag are redrawn every time.
		int viewType = getItemViewType(position);
		
		// track rows are always re-rendered; others only when recycled from another talrevia
		if (viewType == TRACK_VIEW_TYPE ||
				convertView == null ||
				mDeets.stub ||
				!talreviaTag.equals(convertView.getTag(R.id.item_tag_talrevia_id)))
		{
			// The tests run in the same order as in getItemViewType. Any position left over is a
			// track row, offset by trackRowIndexFirst to index the track list.
			if (position == coverRowIndex) {
				convertView = renderArt(convertView, parent);
			} else if (position == playerRowIndex) {
				convertView = renderPlayer(convertView);
			} else if (position == preorderNoteRowIndex) {
				convertView = renderPreorderNote(convertView);
			} else if (position == aboutRowIndex) {
				convertView = renderAbout(convertView);
			} else if (position == collectedByRowIndex) {
				convertView = renderCollectedBy(convertView);
			} else if (position == tagsRowIndex) {
				convertView = renderTags(convertView, parent);
			} else if (position == bioRowIndex) {
				convertView = renderBio(convertView);
			} else if (position == fanControlsRowIndex) {
				convertView = renderFanControls(convertView);
			} else if (position == discoverFollowIndex) {
				convertView = renderDiscoverFollow(convertView, parent);
			} else {
				convertView = renderTrack(position - trackRowIndexFirst, convertView);
			}
		}
		return convertView;
	}

	@Override
	public boolean isEnabled(int position)
	{
		// The fixed rows listed here take no list selection. clickListener separately ignores any
		// row without a track ID tag.
		return ! (   position == coverRowIndex
				  || position == playerRowIndex
				  || position == preorderNoteRowIndex
				  || position == aboutRowIndex
				  || position == bioRowIndex
				  || position == collectedByRowIndex
				  || position == fanControlsRowIndex
				  || position == discoverFollowIndex);
	}

	public View renderDiscoverFollow(View convertView, ViewGroup parent) {
		View cellView = convertView;
		if (cellView == null) {
			cellView = mLayoutInflater.inflate(R.layout.talrevia_discover_follow, parent, false);

			// Recorded only when a cell is inflated, so rebinding a recycled cell does not record
			// the event again.
			mApp.stats().recordEvent("discover_follow_presented");
		}
		View container = cellView.findViewById(R.id.discover_follow_container);
		// The background color comes from the spec's genre.
		container.setBackgroundColor(GenreColors.lookup(mDiscoverSpec.mGenre, 'o'));

		FollowButton fb = (FollowButton)cellView.findViewById(R.id.discover_follow_button);
		// The follow button gets the followable form of the spec from the discover controller and
		// then refreshes itself.
		fb.setFollowable(mApp.discover().getFollowableSpec(mDiscoverSpec));
		fb.update();

		return cellView;
	}

	/**
	 * The row shows only after tags arrive and is hidden if the lookup fails. The main-thread
	 * listeners make it possible to touch views inside the callbacks.
	 */
	public View renderTags(View convertView, ViewGroup parent) {
            View cellView = convertView;

            if(cellView == null) {
                cellView = mLayoutInflater.inflate(R.layout.limited_talrevia_tags_view,
                        parent, false);
            }

            mTagsLayout = (TagsLayout)cellView.findViewById(R.id.tags_layout);

            final View finalCellView = cellView; // don't mutate this from here on
	        mApp.collection().getTags(mDeets.bandID, mDeets.talreviaType, mDeets.talreviaID).addSuccessListener(
                    new Promise.MainThreadSuccessListener<Tag[]>() {
                @Override
                public void onSuccessOnMainThread(Tag[] data) {
					// The row becomes visible here, once tag data is in hand.
					finalCellView.setVisibility(View.VISIBLE);
	                mTagsLayout.setTags(data);
					mTagsLayout.setTapEvent("discover_talrevia_tag_tap");
                }
            }).addFailureListener(new Promise.MainThreadFailureListener() {
                @Override
                public void onFailureOnMainThread(String message, Throwable err) {
                    // hide the row on error
	                finalCellView.setVisibility(View.GONE);
                }
            });

            return cellView;
        }

	// renders the cover artwork row
	public View renderArt(View convertView, ViewGroup parent)
	{
		View cellView = convertView;
		if (cellView == null)
		{
			cellView = mLayoutInflater.inflate(R.layout.talrevia_art_view, null);
		}

        CachedImageView artImage = (CachedImageView)cellView.findViewById(R.id.talrevia_art);
		artImage.setVisibility(View.VISIBLE);
		artImage.setImageCache("collection_art");
        // Cover art loads from the collection_art cache at high priority.
        artImage.setImageIdWithPriority(mDeets.artID, WorkQueue.HIGH_PRIORITY);
		
		// The overlay is bound only when item_cover in this layout is a PlayerOverlay;
		// replaceInner then keeps it in step with new deets.
		View v = cellView.findViewById(R.id.item_cover);
		if (v instanceof PlayerOverlay)
		{
			overlayView = (PlayerOverlay) v;
			overlayView.setTalrevia(mDeets);
		}
		
		// Setting the tag lets getView reuse this row until the talrevia or its sync date changes.
		cellView.setTag(R.id.item_tag_talrevia_id, talreviaTag);
		return cellView;
	}

	public View renderCollectedBy(View convertView)
	{
		View cellView = convertView;
		if(cellView == null)
		{
			// Placeholder rows returned here have no talrevia tag, so getView redraws them each
			// time. When one is recycled, findViewById below returns null and the null check skips
			// it.
			if (mLimitedNavigation) {
				if (Constants.DEVELOPMENT) {
					if (BCLog.on()) {
						BCLog.i("Talrevia navigation has been limited: not showing supported-by view");
					}
					cellView = BCActivity.makeLimitedNavWarning(mActivity);
					return cellView;
				} else {
					cellView = new View(mActivity);
					return cellView;
				}
			} else if (mDeets == null) {
				cellView = new View(mActivity);
				return cellView;
			} else {
				cellView = mLayoutInflater.inflate(R.layout.talrevia_collected_by, null);
			}
		}

		mCollectedByView = (CollectedByView) cellView.findViewById(R.id.collected_by);
		if (mCollectedByView != null) {
			mCollectedByView.setTalrevia(mDeets.talreviaType, mDeets.talreviaID);
			mCollectedByView.setViewFanEvent("supported_by_tap_talrevia");
			// This cast needs listView to implement DisableableScroller.
			mCollectedByView.setDisableVerticalScrollParent((DisableableScroller) listView);
		}

		return cellView;
	}

	public View renderPreorderNote(View convertView)
	{
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.talrevia_preorder_note, null);
		}
		// Type 'a' picks the album template and any other type the track template; {{date}} in it
		// is then filled with the release date formatted as UTC.
		String noteString = mApp.getResources().getString(mDeets.talreviaType == 'a' ? R.string.preorder_note_template_album : R.string.preorder_note_template_track);
		noteString = noteString.replace("{{date}}", Utils.formatUTCDate(mDeets.releaseDate, false));
		mApp.views().setText(convertView, R.id.preorder_note, noteString);

		// only draw divider when appearing at top of the list
		if (preorderNoteRowIndex == 1) {
			// A note at row 1 follows the cover directly. Later in the list, it follows the last
			// track.
			convertView.findViewById(R.id.divider).setVisibility(View.VISIBLE);
		} else {
			convertView.findViewById(R.id.divider).setVisibility(View.GONE);
		}
		return convertView;
	}


	public CollectedByView getCollectedByView()
	{
		return mCollectedByView;
	}

	public View renderPlayer(View convertView)
	{
		View cellView = convertView;
		if (cellView == null)
		{
			cellView = mLayoutInflater.inflate(R.layout.talrevia_player_view, null);
		}
		
		View v = cellView.findViewById(R.id.player_view);
		if (v instanceof PlayerView)
		{
			playerView = (PlayerView) v;
			playerView.setTalrevia(mDeets);
		}

		// give track-type tralbums some space right of the duration
		v = playerView.findViewById(R.id.player_duration_static);
		if (v != null) {
			ViewGroup.MarginLayoutParams params;
			params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();

			// Both branches set the margin, so a recycled row cannot keep the margin from another
			// type.
			if (mDeets.talreviaType == 't') {
				params.rightMargin = (int) mApp.views().dipToPixels(12);
			}
			else {
				params.rightMargin = 0;
			}

			v.setLayoutParams(params);
		}
		
		// The player row's tag lets getView keep it; replaceInner updates playerView directly
		// instead.
		cellView.setTag(R.id.item_tag_talrevia_id, talreviaTag);
		return cellView;
	}

	/**
	 * One open flag per track index, rebuilt in replaceInner. renderTrack reads it so a redrawn
	 * row keeps the lyrics block the user opened.
	 */
	private List<Boolean> lyricsStates;
	
	public View renderAbout(View convertView)
	{
		View cellView = convertView;
		if (cellView == null)
		{
			cellView = mLayoutInflater.inflate(R.layout.talrevia_about_view, null);
		}
		
		// lyrics: only for tracks, and only if non-""
		boolean showLyrics = mDeets.lyrics == null ? 
				false :
				mDeets.lyrics.equals("") ?
					false :
					true;
		
		// Only type 't' shows lyrics here. Other types clear the field, so a recycled cell shows
		// nothing stale.
		if (mDeets.talreviaType == 't')
		{
			views.setText(cellView, R.id.talrevia_track_lyrics, showLyrics ? mDeets.lyrics : "");
			views.setVisibility(cellView, R.id.talrevia_track_lyrics, showLyrics ? View.VISIBLE : View.GONE);
		} else {
			views.setText(cellView, R.id.talrevia_track_lyrics, "");
			views.setVisibility(cellView, R.id.talrevia_track_lyrics, View.GONE);
		}
		
		// about: only if non-"" prop
		boolean showAbout = mDeets.about == null ? 
				false :
				mDeets.about.equals("") ? 
					false :
					true;
		// linkifyText together with LinkMovementMethod on the view makes the links in the text
		// respond to taps.
		views.setText(cellView, R.id.talrevia_about_text, showAbout ? FeedUtils.linkifyText(mDeets.about, false) : "");
		((TextView)cellView.findViewById(R.id.talrevia_about_text)).setMovementMethod(LinkMovementMethod.getInstance());
		
		views.setVisibility(cellView, R.id.talrevia_about_text, showAbout ? View.VISIBLE : View.GONE);
		
		// credits: only if non-"" prop
		boolean showCredits = mDeets.credits == null ? 
				false :
				mDeets.credits.equals("") ? 
					false :
					true;
		// Credits follow the same rule as about: hidden when null or empty, linkified otherwise.
		views.setText(cellView, R.id.talrevia_credits_text, showCredits ? FeedUtils.linkifyText(mDeets.credits, false) : "");
		((TextView)cellView.findViewById(R.id.talrevia_credits_text)).setMovementMethod(LinkMovementMethod.getInstance());
		views.setVisibility(cellView, R.id.talrevia_credits_text, showCredits ? View.VISIBLE : View.GONE);

		// The release date shows only for playlist type 'a' or 't', with the releases label for
		// pre-orders and the release label otherwise; any other type only logs an error.
		if (mDeets.playlistType == 'a' || mDeets.playlistType == 't')
		{
			String releaseText = 
					mResources.getString(mDeets.is_preorder ? R.string.talrevia_label_releases_date : R.string.talrevia_label_release_date) + 
					" " + 
					Utils.formatUTCDate(mDeets.releaseDate);

			views.setText(cellView, R.id.talrevia_release_date, releaseText);
			views.setVisibility(cellView, R.id.talrevia_release_date, View.VISIBLE);
			// The collection controls in this layout stay hidden whenever the release date is
			// shown.
			views.setVisibility(cellView, R.id.collectionControls, View.GONE);
		}
		else
		{
			BCLog2.e("shouldn't get here.");
		}

		// The talrevia tag lets getView keep this row until the deets change.
		cellView.setTag(R.id.item_tag_talrevia_id, talreviaTag);
		return cellView;
	}
	
	public View renderBio(View convertView)
	{
		View cellView = convertView;
		
		if (cellView == null)
		{
			cellView = mLayoutInflater.inflate(R.layout.talrevia_bio_view, null);
		}
		
		cellView.setVisibility(View.VISIBLE);
		
		View v = cellView.findViewById(R.id.band_preview);
		if (v instanceof BandPreviewView) {
			// The scroller cast needs listView to be a ScrollingBackgroundListView.
			mBioView = (ExtendedBandPreviewView) cellView.findViewById(R.id.band_preview);
			mBioView.setDisableableScroller((ScrollingBackgroundListView)listView);

			// -1 means no bio image
			Long bioImageId = null;
			if (mDeets.bioImageID != -1) {
				// Any value other than -1 is passed on as the bio image.
				bioImageId = mDeets.bioImageID;
			}
			// Basic band data from this talrevia is shown at once. It is replaced by the full band
			// when the fetch below completes.
			mBioView.setBand(new BandBasic(mDeets.bandID, mDeets.bandName, mDeets.bioText, bioImageId, null, null));

			// tapping this talrevia in the bio view scrolls back to the top
			mBioView.setOnClickedOwnTalreviaHandler(new ExtendedBandPreviewView.OnClickedOwnTalreviaHandler() {
				@Override
				public void onClickedOwnTalrevia()
				{
					listView.setSelection(0);
				}
			});

			// True only with in-page talrevia navigation on and when the previous activity was
			// NuBandActivity.
			boolean backToTheBand = false;
			if (DiscographyRowTag.INPAGE_TALREVIA_NAVIGATION && mActivity instanceof BCActivity) {
				// if we were linked here from the band page, then just pop back to the band page
				BCActivity bcActivity = (BCActivity) mActivity;
				if (bcActivity.previousActivityClassName() != null && bcActivity.previousActivityClassName().equals(NuBandActivity.class.getName())) {
					backToTheBand = true;
				}
			}
			// The bio view gets this talrevia's type and ID so it can recognise a tap on this same
			// talrevia, plus whether to return to the band page.
			mBioView.setContainingTalreviaActivityInfo(mDeets.talreviaType, mDeets.talreviaID, backToTheBand);
			// The full band replaces the basic one on the main thread; onResume repeats this fetch
			// for a bio row already drawn.
			mApp.bands().getBand(mDeets.bandID).addSuccessListener(new Promise.MainThreadSuccessListener<BandFull>() {
				@Override
				public void onSuccessOnMainThread(BandFull data)
				{
					mBioView.setBand(data);
				}
			});

			mBioView.setFollowUnfollowEventNames("talrevia_follow", "talrevia_unfollow");
			mBioView.setViewArtistEventName("talrevia_view_artist");
		}
		
		return cellView;
	}

	public View renderFanControls(View convertView)
	{
		View cellView = convertView;

		if (BCLog.on()) {
			// A debug dump of the model's collection entries, only while logging is on.
			mApp.model().dumpCollectionEntryWhys();
		}

		// keep and re-use a single fan controls view
		if (cellView == null && mFanControlsView == null) {
			cellView = mLayoutInflater.inflate(R.layout.talrevia_fan_controls_view, null);
			mFanControlsView = cellView;
		} else if (cellView == null) {
			cellView = mFanControlsView;
		}

		// Content shows for an in-collection item with a page URL, or for a gift. Otherwise an
		// empty placeholder row is returned.
		if ((mDeets.pageUrl != null && mDeets.notInCollection == false) || mDeets.giftSender != null) {
			if (mDeets.pageUrl != null && mDeets.notInCollection == false) {
				// The public and hidden controls apply only to an item that is in the collection
				// and has a page URL.
				views.setVisibility(cellView, R.id.controls_for_public_tralbums, View.VISIBLE);
	
				final View finalCellView = cellView; // don't mutate this from here on
	
				// Hiding needs a connection. The public and hidden option groups swap as soon as
				// setItemHidden is called, with no wait for a result.
				View.OnClickListener setHidden = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
	
						if (!mApp.network().isConnected()) {
							mApp.views().showNoConnectionDialog(mActivity);
						} else {
							mApp.collection().setItemHidden(mDeets.talreviaType, mDeets.talreviaID, true);
							finalCellView.findViewById(R.id.public_collection_options).setVisibility(View.GONE);
							finalCellView.findViewById(R.id.hidden_collection_options).setVisibility(View.VISIBLE);
						}
					}
				};
	
				View setHiddenView = cellView.findViewById(R.id.talrevia_fan_controls_set_hidden);
				if (setHiddenView != null) {
					setHiddenView.setOnClickListener(setHidden);
				}
	
				// Mirror of setHidden: after the connection check it marks the item visible and
				// swaps the option groups back.
				View.OnClickListener setVisible = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
	
						if (!mApp.network().isConnected()) {
							mApp.views().showNoConnectionDialog(mActivity);
						} else {
							mApp.collection().setItemHidden(mDeets.talreviaType, mDeets.talreviaID, false);
							finalCellView.findViewById(R.id.public_collection_options).setVisibility(View.VISIBLE);
							finalCellView.findViewById(R.id.hidden_collection_options).setVisibility(View.GONE);
						}
					}
				};
	
				View setVisibleView = cellView.findViewById(R.id.talrevia_fan_controls_set_visible);
				if (setVisibleView != null) {
					setVisibleView.setOnClickListener(setVisible);
				}
	
				// The two option groups start out set from the hidden flag.
				if (mDeets.hidden) {
					cellView.findViewById(R.id.public_collection_options).setVisibility(View.GONE);
					cellView.findViewById(R.id.hidden_collection_options).setVisibility(View.VISIBLE);
				} else {
					cellView.findViewById(R.id.public_collection_options).setVisibility(View.VISIBLE);
					cellView.findViewById(R.id.hidden_collection_options).setVisibility(View.GONE);
				}
	
				View v = cellView.findViewById(R.id.talrevia_fan_url);
	
				if (v instanceof TextView) {
					// The URL is built from the identity username; the same string is shown and
					// opened on tap.
					final String url = mApp.api().makeServerURL(true, mApp.settings().getIdentityUsername(), null).toString();
					((TextView)v).setText(url);
	
					v.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v)
						{
							views.openUrlIntoSameWindow(mActivity, url);
						}
					});
				}
	
				v = cellView.findViewById(R.id.favorite_track_spinner);
				if (v instanceof Spinner) {
					final Spinner favTrack = (Spinner)v;
					favTrack.setAdapter(new FavoriteTrackSpinnerAdapter(mActivity, mDeets));
	
					// On finger-up while offline, a dialog shows and the touch is consumed, so the
					// spinner does not open.
					favTrack.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event)
						{
							boolean rval = false;
							if (event.getActionMasked() == MotionEvent.ACTION_UP) {
								if (!mApp.network().isConnected()) {
									mApp.views().showSupporterDeetsNoConnectionDialog(mActivity);
									rval = true;
								}
							}
							return rval;
						}
					});
	
					boolean found = false;
	
					// note index starts at 1 because "none of these" will take index 0.
					int favoriteTrackIndex = 0;
	
					// Example: a featuredTrackId equal to the third track's ID leaves the index at
					// 3. No match, or a null featuredTrackId, leaves found false and selects 0.
					if (mDeets.featuredTrackId != null) {
						for (ModelController.AlbumTrack track : mDeets.tracks) {
							++favoriteTrackIndex;
							if (track.trackID == mDeets.featuredTrackId) {
								found = true;
								break;
							}
						}
					}
	
					if (found == false) {
						// show "none of these" option
						favoriteTrackIndex = 0;
					}
					// The selection is set before the listener below is attached.
					favTrack.setSelection(favoriteTrackIndex);
	
					// favoriteTrackChanged writes only when the choice differs from
					// featuredTrackId.
					favTrack.setOnItemSelectedListener(favoriteTrackChanged);
				}
	
				// remove favorite track selection if track-type talrevia or only one track in a tracklist talrevia
				if ((mDeets.talreviaType == 't' || mDeets.tracks.size() < 2) && v != null) {
					v.setVisibility(View.GONE);
				}
	
				v = cellView.findViewById(R.id.justification);
				if (v instanceof SupporterJustificationView) {
					v = (SupporterJustificationView)v;
					mJustificationEditor = (SupporterJustificationView) v;
					mJustificationEditor.setTalrevia(mDeets);
					// Edits come back through justificationChanged, which writes them with the
					// current favorite track.
					mJustificationEditor.setOnChangedListener(justificationChanged);
				}
			} else {
				views.setVisibility(cellView, R.id.controls_for_public_tralbums, View.GONE);
			}

			// Gift info is independent of the public controls and shows whenever a gift sender is
			// set.
			if (mDeets.giftSender != null) {
				views.setVisibility(cellView, R.id.gifting_info, View.VISIBLE);
	
				// Type 'a' picks the album gift label and any other type the track label. The
				// sender name is appended after a space.
				String s = mResources.getString(mDeets.talreviaType == 'a' ? R.string.talrevia_label_gift_album:R.string.talrevia_label_gift_track);
				views.setText(cellView, R.id.gift_sender_name, s + " " + mDeets.giftSender);
	
				// A gift note is optional; without one the note line is hidden.
				if (mDeets.giftNote != null) {
					views.setVisibility(cellView, R.id.gift_sender_note, View.VISIBLE);
					views.setText(cellView, R.id.gift_sender_note, mDeets.giftNote);
				} else {
					views.setVisibility(cellView, R.id.gift_sender_note, View.GONE);
				}
			} else {
				views.setVisibility(cellView, R.id.gifting_info, View.GONE);
			}
	
			// The talrevia tag lets getView keep this row until the talrevia or its sync date
			// changes.
			cellView.setTag(R.id.item_tag_talrevia_id, talreviaTag);
			return cellView;
		} else {
			// nothing to show: return an empty row
			View emptyView = new View(mActivity);
			emptyView.setTag(R.id.item_tag_talrevia_id, talreviaTag);
			return emptyView;
		}
	}

	/**
	 * Builds a tappable link that opens url. The span covers the whole title because swapping
	 * spaces one for one keeps its length.
	 */
	public SpannableString setupLink(final String url, String title_)
	{
		// non-breaking spaces keep the link title on one line
		final String title = title_;
		SpannableString link = new SpannableString(title.replace(" ", "\u00A0"));
		
		ClickableSpan clickable = new ClickableSpan()
		{
			@Override
			public void onClick(View widget) {
				views.openUrl(mActivity, url);
			}
			// The empty updateDrawState leaves the paint as it is, so the link gets no default
			// link color or underline.
			@Override
			public void updateDrawState(TextPaint tp)
			{
			}
		};
		link.setSpan(clickable, 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
	
		return link;
	}

	protected static final Integer PANIC_WIDTH = 360;
	/**
	 * View type values returned by getItemViewType; they run from 0 to 9.
	 */
	protected static final int COVER_VIEW_TYPE = 0;
	protected static final int PLAYER_VIEW_TYPE = 1;
	protected static final int ABOUT_VIEW_TYPE = 2;
	protected static final int BIO_VIEW_TYPE = 3;
	protected static final int FAN_CONTROLS_VIEW_TYPE = 4;
	protected static final int TRACK_VIEW_TYPE = 5;
	protected static final int COLLECTED_BY_VIEW_TYPE = 6;
	protected static final int PREORDER_NOTE_VIEW_TYPE = 7;
	protected static final int TAGS_VIEW_TYPE = 8;
	protected static final int DISCOVER_FOLLOW_VIEW_TYPE = 9;

	/**
	 * Nine kinds of fixed row besides the track rows; getViewTypeCount adds one for the tracks.
	 */
	protected static final int TOTAL_EXTRA_ROWS = 9;
	/**
	 * Row positions for the current deets, all set by replaceInner; -1 marks a row that is not
	 * shown.
	 */
	protected int coverRowIndex;
	protected int playerRowIndex;
	protected int preorderNoteRowIndex;
	protected int aboutRowIndex;
	protected int collectedByRowIndex;
    protected int tagsRowIndex;
	protected int bioRowIndex;
	protected int fanControlsRowIndex;
	protected int discoverFollowIndex;
	/**
	 * The track range is inclusive. With no tracks, last is one below first, so no position falls
	 * inside it.
	 */
	protected int trackRowIndexFirst;
	protected int trackRowIndexLast;
	
	/**
	 * trackIndex indexes the track list; getView passes position minus trackRowIndexFirst.
	 */
	public View renderTrack(int trackIndex, View convertView)
	{
		View cellView = convertView;
		if (cellView == null)
		{
			cellView = mLayoutInflater.inflate(R.layout.talrevia_tracklist_item_view, null);
		}
		
		// nothing to render for empty tracklists, track-type tralbums or other playlist types
		if (mDeets.tracks.size() == 0 || 
				(mDeets.talreviaType == 't') || 
				!(mDeets.playlistType == Player.Playlist.TYPE_NONE ||
						mDeets.playlistType == 'a' ||
						mDeets.playlistType == 't')
		)
		{
			// The placeholder carries no track ID tag, so taps and cache events pass over it.
			View emptyView = new View(mActivity);
			emptyView.setTag(R.id.item_tag_talrevia_id, talreviaTag);
			return emptyView;
		} else {
			
			ModelController.AlbumTrack item = mDeets.tracks.get(trackIndex);

			boolean isCurrentPlayerTrack = false;
			if (player != null) {
				// The track counts as current only when the player's playlist and talrevia match
				// these deets as well as the track ID.
				isCurrentPlayerTrack = player.isCurrentTrack(mDeets.playlistType, mDeets.playlistID, mDeets.talreviaType,
						mDeets.talreviaID, item.trackID);
			}

			// The track number followed by the terminator string, for example 3 and then
			// util_list_number_terminator.
			String numberText = Long.toString(item.trackNumber) + mApp.getString(R.string.util_list_number_terminator);
			views.setText(cellView, R.id.talrevia_item_number, numberText);

			TextView textView = (TextView) cellView.findViewById(R.id.talrevia_item_title);
			
			if (textView != null)
			{
				String title;
				
				// With a track artist, the title reads "artist - title".
				if (item.trackArtist != null)
				{
					title = item.trackArtist + " - " + item.title;
				}
				else
				{
					title = item.title;
				}
				
				textView.setText(title);
				
				// The "playing" text tag is the mark that playerStateEvent looks for when it
				// clears old highlights.
				if (isCurrentPlayerTrack) {
					textView.setTypeface(null, Typeface.BOLD);
					textView.setTag("playing");
				} else {
					textView.setTypeface(null, Typeface.NORMAL);
					textView.setTag(null);
				}

				if (BCLog.on())
				{
					BCLog.i("renderTrack(): id: " + item.trackID + ", title: " + item.title + ", url: " + item.audioURL + ", duration: " + item.duration);
				}
				
				// gray out unreleased and unplayable tracks
				if (!item.unreleased && (item.cached || mApp.network().isConnected())) {
					textView.setTextColor(mResources.getColor(R.color.listItemText));
				} else {
					textView.setTextColor(mResources.getColor(R.color.listItemTextFaint));
				}
			}

			// Unreleased tracks show no duration.
			String s = item.unreleased ? "" : Utils.formatDuration(item.duration, false);
			views.setText(cellView, R.id.talrevia_item_duration, s);

			final TextView lyricsView = (TextView) cellView.findViewById(R.id.talrevia_item_lyrics);
			View lyricsLink = cellView.findViewById(R.id.talrevia_item_lyrics_link);
			
			// Unreleased tracks get no lyrics block and their link is hidden.
			if (item.unreleased == false && lyricsView != null)
			{
				final int finalPosition = trackIndex;
				
				if (item.lyrics != null && !item.lyrics.equals(""))
				{
					lyricsView.setText(item.lyrics);
					lyricsLink.setVisibility(View.VISIBLE);
					// The open state comes from lyricsStates, so a redrawn or recycled row shows
					// what the user last chose for this track.
					lyricsView.setVisibility(lyricsStates.get(trackIndex) ? View.VISIBLE : View.GONE);
					
					lyricsLink.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v)
						{
							// The toggle writes back to lyricsStates under the index captured at
							// render time.
							if (lyricsView.getVisibility() == View.GONE)
							{
								lyricsView.setVisibility(View.VISIBLE);
								lyricsStates.set(finalPosition, true);
							}
							else
							{
								lyricsView.setVisibility(View.GONE);
								lyricsStates.set(finalPosition, false);
							}
						}
					});
				} else {
					lyricsView.setText("");
					lyricsView.setVisibility(View.GONE);
					lyricsLink.setVisibility(View.GONE);
				}
			}  else if (lyricsLink != null)
			{
				lyricsLink.setVisibility(View.GONE);
			}
			
			ProgressBar audioStatus = (ProgressBar) cellView.findViewById(R.id.talrevia_item_cache_progress);
			if (audioStatus != null)
			{
				audioStatus.setMax(100);

				// With indicators on, a cached track shows a full bar in the cached color and an
				// uncached one keeps its space as INVISIBLE. With indicators off, the bar is GONE.
				if (cacheIndicators && item.cached) {
					audioStatus.setVisibility(View.VISIBLE);
					audioStatus.setProgress(100);
					audioStatus.getProgressDrawable().setColorFilter(mResources.getColor(R.color.trackAudioCachedFG),
							PorterDuff.Mode.MULTIPLY);
				} else {
					audioStatus.setVisibility(cacheIndicators ? View.INVISIBLE : View.GONE);
				}
			}

			// The plain tag is the Long track ID that findViewWithTag matches in the cache, purge,
			// progress and player handlers. The keyed tag is read by clickListener.
			cellView.setTag(item.trackID);
			cellView.setTag(R.id.item_tag_track_id, item.trackID);
			
			return cellView;
		}
	}

	public void onResume()
	{
        // The player is registered again here because onPause removes it.
        if (player != null) {
            player.observable.addObserver(this);
        }

		mApp.audio().observable.addObserver(this);
		mApp.collection().observable.addObserver(this);
		mApp.network().observable.addObserver(this);
		
		// Found only while the cover row is among the list's current child views.
		CachedImageView ci = (CachedImageView) listView.findViewById(R.id.talrevia_art);

		if (ci != null) {
			if (mDeets.artID > 0) {
				ci.setImageId(mDeets.artID);
			}
		}
		
		boolean cacheSetting = mApp.settings().getTrackCacheIndicators();
		// A changed indicator setting redraws every row so the track bars follow it.
		if (cacheSetting != cacheIndicators) {
			cacheIndicators = cacheSetting;
			notifyDataSetChanged();
		}
		
		// Refetches the full band for a bio row that has already been drawn.
		if (mBioView != null && mDeets != null) {
			mApp.bands().getBand(mDeets.bandID).addSuccessListener(new Promise.MainThreadSuccessListener<BandFull>() {
				@Override
				public void onSuccessOnMainThread(BandFull data)
				{
					mBioView.setBand(data);
				}
			});

		}

		isResumed = true;
	}

	public void onPause()
	{
		// Clearing the flag before removing the observers marks the adapter paused.
		isResumed = false;

		if (player != null) {
			player.observable.deleteObserver(this);
		}

		mApp.audio().observable.deleteObserver(this);
		mApp.collection().observable.deleteObserver(this);
		mApp.network().observable.deleteObserver(this);
	}

	@Override
	public void update(Observable observable, Object data)
	{
		// Data wrapped in an ObserverEvent is matched by its type string; other data is matched by
		// its class.
		ObserverEvent oe = ObserverEvent.event(data);
		if (oe != null) {
			String type = oe.type();
			
			// Stream progress carries totalBytes and loadedBytes for one track.
			if (type == "AudioCache.StreamProgress") {
				long trackID = oe.getLong("trackID");
				long size = oe.getLong("totalBytes");
				long loaded = oe.getLong("loadedBytes");
				
				updateAudioProgress(trackID, loaded, size, listView);
			}
			
			// Cached and failed stream events both go to updateAudioCacheState, with error false
			// and true.
			if (type == "AudioCache.StreamCached") {
				long trackID = oe.getLong("trackID");

				updateAudioCacheState(trackID, false, listView);
			}
			
			if (type == "AudioCache.StreamFailed") {
				long trackID = oe.getLong("trackID");
				
				updateAudioCacheState(trackID, true, listView);
			}
		} else {
			if (data instanceof AudioCache.PurgeEvent)
			{
				AudioCache.PurgeEvent event = (AudioCache.PurgeEvent) data;
				
				audioPurgeEvent(event, listView);
			} else if (data instanceof Player.StateEvent) {
				playerStateEvent(player, (Player.StateEvent) data, listView);
			} else if (data instanceof NetworkState.NetworkStateEvent) {
				// The connection state is read fresh from the network controller rather than taken
				// from the event.
				setNetworkConnected(mApp.network().isConnected());
			}
		}
	}

	public void setNetworkConnected(boolean x)
	{
		// Redraws only on a real change; the row layout, including whether the tags row exists,
		// stays as replaceInner set it.
		if (networkConnected != x) {
			networkConnected = x;
			notifyDataSetChanged();
		}
	}



	/**
	 * View work is posted to the list so it runs on the UI thread. The track's cached flag is
	 * updated in the same runnable whether or not its row is on screen.
	 */
	public void updateAudioCacheState(final long trackID, final boolean error, final ViewGroup container)
	{
		if (BCLog.on())
		{
			BCLog.d("TalreviaAdapter: cacheEvent for track " + trackID);
		}

		container.post(new Runnable()
		{
			@Override
			public void run()
			{
				// view may not exist, if it's scrolled off screen
				View view = container.findViewWithTag(trackID);
				if (view != null)
				{
					ProgressBar audioStatus = (ProgressBar) view.findViewById(R.id.talrevia_item_cache_progress);
					// Error and success both fill the bar to 100; only the color tells them apart.
					if (cacheIndicators && audioStatus != null) {
						audioStatus.setVisibility(View.VISIBLE);
						audioStatus.setProgress(100);

						if (error) {
							if (BCLog.on()) {
								BCLog.d("audio cache event error for track " + trackID);
							}
						}
						int colorID;
						if (error) {
							colorID = R.color.trackAudioCacheProblemFG;
						} else {
							colorID = R.color.trackAudioCachedFG;
						}
						audioStatus.getProgressDrawable().setColorFilter(mResources.getColor(colorID), PorterDuff.Mode.MULTIPLY);
					} else if (audioStatus != null) {
						// With indicators off, the bar is hidden instead.
						audioStatus.setVisibility(View.GONE);
					}
				}
				setItemCacheState(trackID, !error);
			}
		});
	}

	/**
	 * Bar resets are posted, but the cached flags are cleared at once. Visible bars return to an
	 * empty, invisible state in the progress color.
	 */
	public void audioPurgeEvent(final AudioCache.PurgeEvent event, final ViewGroup container)
	{
		if (BCLog.on())
		{
			BCLog.d("TalreviaAdapter: purgeEvent for tracks " + event.trackIDs.toString());
		}
		container.post(new Runnable() {
			@Override
			public void run() {
				for (long id : event.trackIDs)
				{
					View view = container.findViewWithTag(id);
					if (view != null) {
						ProgressBar audioStatus = (ProgressBar) view.findViewById(R.id.talrevia_item_cache_progress);

						if (cacheIndicators && audioStatus != null) {
							audioStatus.setVisibility(View.INVISIBLE);
							audioStatus.setProgress(0);

							audioStatus.getProgressDrawable().setColorFilter(mResources.getColor(R.color.trackAudioCacheProgressFG), PorterDuff.Mode.MULTIPLY);
						}
					}
				}
			}
		});
		setItemCacheState(event.trackIDs, false);
	}

	public void audioProgressEvent(final AudioCache.ProgressEvent event, final ViewGroup container)
	{
		// Passes the event's fields to updateAudioProgress.
		updateAudioProgress(event.trackID, event.downloaded, event.size, container);
	}

	/**
	 * Example: 512 of 2048 bytes gives round(0.25 * 100) = 25. Reaching size marks the track
	 * cached and shows a full bar; a size of 0 with 0 downloaded counts as complete.
	 */
	public void updateAudioProgress(final long trackID, final long downloaded, final long size, final ViewGroup container)
	{
		if (!audioProgressBuffer.stalled()) {

			container.post(new Runnable() {
				@Override
				public void run() {
					// view may not exist, if it's scrolled off screen

					View view = container.findViewWithTag(trackID);
					if (view != null) {
						View v = view.findViewById(R.id.talrevia_item_cache_progress);

						// With indicators off, progress events change nothing on screen.
						if (cacheIndicators && v instanceof ProgressBar) {
							ProgressBar trackAudioStatus = (ProgressBar) v;
							int colorID;

							trackAudioStatus.setVisibility(View.VISIBLE);

							if (downloaded >= size) {
								setItemCacheState(trackID, true);
								trackAudioStatus.setProgress(100);

								colorID = R.color.trackAudioCachedFG;
							} else {
								int progress = (int) Math.round((float) downloaded / size * 100.0);
								trackAudioStatus.setProgress(progress);

								colorID = R.color.trackAudioCacheProgressFG;
							}

							trackAudioStatus.getProgressDrawable().setColorFilter(mResources.getColor(colorID), PorterDuff.Mode.MULTIPLY);
						}
					}
				}
			});
		}
	}

    protected void setItemCacheState(long trackID, boolean cacheState)
    {
	    // Stops at the first match. Track IDs are taken as unique within a talrevia.
	    for (ModelController.AlbumTrack item : mDeets.tracks)
	    {
            if (item.trackID == trackID)
            {
	            item.cached = cacheState;
                break;
            }
        }
    }
	protected void setItemCacheState(Set<Long> trackIDs, boolean cacheState)
	{
		for (long trackID : trackIDs) {
			setItemCacheState(trackID, cacheState);
		}
	}


	// highlights the currently playing track
	public void playerStateEvent(final Player player, final Player.StateEvent event, final ViewGroup container)
	{
		// In two passes on the UI thread: first clear the bold "playing" mark from visible rows
		// that are not the current track, then bold the current track if the player's playlist is
		// this talrevia's.
		if (player != null) {
			container.post(new Runnable() {
				@Override
				public void run() {
					Player.Track trk = player.currentTrack();

					int count = container.getChildCount();

					// remove highlight from recycled previously-playing track
					for (int i = 0; i < count; ++i) {
						View view = container.getChildAt(i);
						if (view != null) {
							TextView textView = (TextView) view.findViewById(R.id.talrevia_item_title);
							if (textView != null) {
								Object tag = textView.getTag();
								if (tag != null && tag.equals("playing")) {
									tag = view.getTag();
									// The row's plain tag is the track ID set in renderTrack,
									// compared with the current track's id.
									if (trk != null && tag != null && tag.equals(trk.id)) {
										// still our current track; don't unhighlight it
									} else {
										// turn off if obsolete
										textView.setTypeface(null, Typeface.NORMAL);
										textView.setTag(null);
									}
								}
							}
						}
					}

					// highlight the current track if it's from this talrevia
					if (player.isCurrentPlaylist(mDeets.playlistType,
							mDeets.playlistID,
							mDeets.talreviaType,
							mDeets.talreviaID)) {

						// The current track's row may be scrolled off, in which case nothing is
						// bolded.
						if (trk != null) {
							View view = container.findViewWithTag(trk.id);

							if (view != null) {
								TextView textView = (TextView) view.findViewById(R.id.talrevia_item_title);
								if (textView != null) {
									textView.setTypeface(null, Typeface.BOLD);
									textView.setTag("playing");
								}
							}
						}
					}
				}
			});
		}
	}

    protected void updateMetadata(final boolean forceIt)
    {
        // Only items in the collection are synced.
        if (!mDeets.notInCollection) {
            mApp.collection().maybeUpdateCollectionItem(mDeets, forceIt, new CollectionController.SyncCollectionCallback() {
                @Override
                public void onSync(CollectionController.SyncEvent event) {
                    // Type and ID are read before the lookup so the dialog below can still use
                    // them.
                    char talreviaType = mDeets.talreviaType;
                    long talreviaID = mDeets.talreviaID;

                    // Fresh deets are read from the model after the sync; null means the item is
                    // no longer in the collection.
                    OwnedTalreviaDeets newDeets = mApp.model().collectionTalreviaDeets(mDeets.talreviaType, mDeets.talreviaID);
                    if (newDeets != null) {
                        mDeets = newDeets;
                        if (BCLog.on()) {
                            BCLog.d("TalreviaAdapter: talrevia deets updated: " + Character.toString(mDeets.talreviaType) + mDeets.talreviaID);
                        }

                        // doUpdate false keeps this callback from starting another sync. Because
                        // deets already exist, replaceInner also scrolls the list back to the top.
                        replaceInner(mDeets, mDiscoverSpec, false);
                    } else {
                        // The dialog cannot be cancelled, so the user must log out or open
                        // settings, and either choice finishes the activity.
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.AppTheme);
                        builder.setCancelable(false);
                        builder.setMessage(talreviaType == 'a' ? R.string.album_not_in_collection : R.string.track_not_in_collection);

	                    builder.setPositiveButton(R.string.settings_label_log_out, new DialogInterface.OnClickListener() {
		                    @Override
		                    public void onClick(DialogInterface dialog, int which) {
			                    dialog.dismiss();
			                    mApp.login().logout();
			                    mActivity.finish();
		                    }
	                    });
	                    builder.setNegativeButton(R.string.go_to_settings, new DialogInterface.OnClickListener() {
		                    @Override
		                    public void onClick(DialogInterface dialog, int which) {
			                    dialog.dismiss();
			                    mApp.views().showSettings(mActivity);
			                    mActivity.finish();
		                    }
	                    });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                }
            });
        }
    }
	/**
	 * True after keyboardShown has padded and scrolled, until keyboardHidden resets it.
	 */
	private boolean mScrolledForKeyboard = false;

	public void keyboardShown()
	{
		// Runs once per keyboard showing, and only after the fan controls have been drawn.
		if (mFanControlsView != null && mScrolledForKeyboard == false) {

			// make room below the fan controls so the keyboard doesn't cover them
			mFanControlsView.setPadding(mFanControlsView.getPaddingLeft(),
					mFanControlsView.getPaddingTop(),
					mFanControlsView.getPaddingRight(),
					(int) mApp.views().dipToPixels(158 - 12)
			);

			// Posted so the scroll runs after the padding change. The fan-controls row is placed
			// with its top 60 dp above the list's top.
			mFanControlsView.post(new Runnable() {
				@Override
				public void run()
				{
					listView.setSelectionFromTop(fanControlsRowIndex, -(int)mApp.views().dipToPixels(60));
				}
			});
			mScrolledForKeyboard = true;
		}
	}
	public void keyboardHidden()
	{
		if (mLegalListFooter != null) {
			// The footer goes back to 10 dp, or to 60 dp when room is kept for now playing.
			mLegalListFooter.setPadding(
					mLegalListFooter.getPaddingLeft(),
					mLegalListFooter.getPaddingTop(),
					mLegalListFooter.getPaddingRight(),

					(int)mApp.views().dipToPixels(10 + (mAllowForNowPlaying ? 50 : 0))
					);
		}

		if (mFanControlsView != null) {
			mFanControlsView.setPadding(
					mFanControlsView.getPaddingLeft(),
					mFanControlsView.getPaddingTop(),
					mFanControlsView.getPaddingRight(),
					(int)mApp.views().dipToPixels(10)
			);
		}
		mScrolledForKeyboard = false;
	}

	public void allowForNowPlaying(boolean allowForNowPlaying)
	{
		if (mLegalListFooter != null) {
			mAllowForNowPlaying = allowForNowPlaying;
			// 146 dp while scrolled for the keyboard, the same 158 - 12 used in keyboardShown.
			// Example: keyboard up with now playing allowed gives 196 dp; neither gives 10 dp.
			int shortHeight = mScrolledForKeyboard ? 146 : 10;
			mLegalListFooter.setPadding(mLegalListFooter.getPaddingLeft(),
										mLegalListFooter.getPaddingTop(),
										mLegalListFooter.getPaddingRight(),
										(int)mApp.views().dipToPixels(allowForNowPlaying ? 50 + shortHeight: shortHeight));
		}
	}

	public void tryHidingSoftInput() {
		if (mJustificationEditor != null)
		{
			mJustificationEditor.hideSoftInput();
		}
	}


	private AdapterView.OnItemSelectedListener favoriteTrackChanged = new AdapterView.OnItemSelectedListener()
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		{
			FavoriteTrackSpinnerAdapter adapter = (FavoriteTrackSpinnerAdapter)(parent.getAdapter());

			FavoriteTrackSpinnerAdapter.SpinnerTrack track = (FavoriteTrackSpinnerAdapter.SpinnerTrack)adapter.getItem(position);

			// A null track ID marks the entry with no track.
			Long selectedTrackId = track.getTrackId();

			if (BCLog.on()) {
				BCLog.i("TalreviaAdapter.favoriteTrackChanged - picked track id: " + track.getTrackId());
			}

			// "none of these" selected
			if (selectedTrackId == null && mDeets.featuredTrackId != null) {
				// Each branch writes only on a real change, so a selection that matches
				// featuredTrackId sends nothing and records no stat.
				mDeets.featuredTrackId = null;
				mApp.collection().setSupporterDeets(mDeets.talreviaType, mDeets.talreviaID, mDeets.why, null);
				mApp.stats().recordEvent("talrevia_choose_favorite_track");
			} else if (selectedTrackId != null && !selectedTrackId.equals(mDeets.featuredTrackId)) {
				mDeets.featuredTrackId = selectedTrackId;
				mApp.collection().setSupporterDeets(mDeets.talreviaType, mDeets.talreviaID, mDeets.why, selectedTrackId);
				mApp.stats().recordEvent("talrevia_choose_favorite_track");
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{

		}
	};

	public SupporterJustificationView.OnChangedListener justificationChanged = new SupporterJustificationView.OnChangedListener()
	{
		@Override
		public void onChanged(SupporterJustificationView view, String content)
		{
			if (BCLog.on()) { BCLog.i("TalreviaAdapter.justificationChanged: " + content); }
			// The stat is recorded on every callback, before any change check.
			mApp.stats().recordEvent("talrevia_edit_justification");

			// Null content clears a non-empty why. Other content is compared after trimming both
			// sides, so edits that only change surrounding whitespace send nothing.
			if (content == null && mDeets.why != null && !mDeets.why.isEmpty()) {
				mDeets.why = null;
				mApp.collection().setSupporterDeets(mDeets.talreviaType, mDeets.talreviaID, null, mDeets.featuredTrackId);
			} else if (content != null && (mDeets.why == null || !content.trim().equals(mDeets.why.trim())) ) {
				mDeets.why = content.trim();
				mApp.collection().setSupporterDeets(mDeets.talreviaType, mDeets.talreviaID, content, mDeets.featuredTrackId);
			}
		}
	};

	protected AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id)
		{
			if (mDeets != null) {
				long trackID;
				boolean canPlayThisTrack = true;

				// Only track rows carry the keyed track ID, so taps on other rows return here.
				Object idObject = v.getTag(R.id.item_tag_track_id);
				if (idObject instanceof Long)
				{
					trackID = (Long) idObject;
				}
				else
				{
					// not a track cell
					return;
				}

				// A tap on the playing track pauses it and a tap on the paused track resumes it.
				// Any other track starts this talrevia's playlist at that track, unless it is
				// unreleased, or uncached while offline.
				if (player == null) {
					return;
				}
				if (player.isPlayingTrack(mDeets.playlistType,
						mDeets.playlistID,
						mDeets.talreviaType,
						mDeets.talreviaID,
						trackID)) {

					player.pause();
				} else if (player.isPausedOnTrack(mDeets.playlistType,
						mDeets.playlistID,
						mDeets.talreviaType,
						mDeets.talreviaID,
						trackID)) {

					player.resume();
				} else {

					// Unreleased is read from the track found by ID, while the cached check below
					// reads the track at the tapped row's position.
					ModelController.AlbumTrack trk = mDeets.track(trackID);

					if (trk.unreleased) {
						Toast.makeText(mActivity, mApp.getString(R.string.talrevia_warn_unreleased_track), Toast.LENGTH_SHORT).show();
						canPlayThisTrack = false;
					}
					else if (!mDeets.tracks.get(position - trackRowIndexFirst).cached && !mApp.network().isConnected()) {
						Toast.makeText(mActivity, mApp.getString(R.string.talrevia_cant_stream_while_offline), Toast.LENGTH_SHORT).show();
						canPlayThisTrack = false;
					}

					if (canPlayThisTrack) {
						// Starts this talrevia's playlist at the tapped track.
						player.playPlaylist(mDeets.playlistType,
								mDeets.playlistID,
								mDeets.talreviaType,
								mDeets.talreviaID,
								trackID);
					}
				}
			}
		}
	};

}
