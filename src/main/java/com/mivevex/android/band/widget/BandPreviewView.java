/*
 * Compound view that shows a band's name, bio, image, location, links and follow button, and below
 * them one of three layouts chosen from the band's content: a single-item layout, a paged
 * discography grid with a view-more button, or horizontal music and merch strips. initViews
 * inflates and wires the children once at construction. setBand stores the band and calls refresh,
 * which also reruns on every window visibility change and does nothing until a band is set.
 * Presses in the grid and the strips come back to onItemPressed or onMerchItemPressed. These hand
 * a press on the item named by setItemIdentity to the own-item handler when one is set; otherwise
 * they record a stats event and let the default handling run.
 */
package com.mivevex.android.band.widget;

import android.app.Activity;
import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import api.Controllers;
import app.ui.base.GalleryDialog;
import app.band.ui.BandSiteLinkSpan;
import app.stats.StatsController;

import com.mivevex.android.R;
import com.mivevex.android.controller.FollowController;
import com.mivevex.android.imager.model.Image;
import com.mivevex.android.monkey.widget.MonkeyLinearLayoutManager;
import com.mivevex.android.widget.FollowButton;
import com.mivevex.tellato.band.data.BandInfo;
import com.mivevex.tellato.band.data.DiscoItem;
import com.mivevex.tellato.band.data.MerchItem;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;

/**
 * a band preview that has the extended discography
 * along with the music/merch option
 */
public class BandPreviewView extends LinearLayout implements DiscoRowHolder.DiscoItemPressListener {

	/**
	 * Identity of the item this preview is shown for, compared against pressed items; set together
	 * with the back-button flag by setItemIdentity.
	 */
	public String itemType;
	public long itemId;
	public boolean backButtonEnabled;
	/**
	 * Set once the extended discography has been shown, so a later refresh expands the rebuilt
	 * grid again instead of leaving it collapsed.
	 */
	public boolean footerExpanded = false;

	public interface OwnTalreviaClickListener {
		void onOwnTalreviaClicked();
	}

	public BandPreviewView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public LayoutInflater inflater;
	public TextView nameText;
	public ImageView bandImage;
	public TextView bioText;
	public Button viewMusicButton;
	public Button backButton;
	public FollowButton followButton;
	public TextView locationText;
	public TextView linksText;
	public View headerView;
	public ViewGroup discographyContainer;
	public TextView discographyTitle;
	public Button viewMoreButton;

	public View footerView;
	public View combinedContainer;
	public TextView audioTitleText;
	public TextView merchTitleText;
	public RecyclerView audioRecycler;
	public RecyclerView merchRecycler;

	/**
	 * Network state captured at construction and at each refresh; the image click handler reads
	 * this stored value rather than checking the network again.
	 */
	public boolean online;

	public final void initViews() {
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);

		inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with this view as parent and attached, so the layout's children become children
		// of this view and the findViewById calls below can reach them.
		inflater.inflate(R.layout.extended_band_preview_view, BandPreviewView.this, true);

		nameText = (TextView) findViewById(R.id.band_preview_name);
		bandImage = (ImageView) findViewById(R.id.band_preview_image);
		bioText = (TextView) findViewById(R.id.band_preview_bio);
		viewMusicButton = (Button) findViewById(R.id.band_preview_button);
		backButton = (Button) findViewById(R.id.band_back_button);
		followButton = (FollowButton) findViewById(R.id.band_preview_follow);

		Controllers.getViewUtils().addChevron(viewMusicButton, "right");
		// The back button is optional in the layout, so every use of it is guarded against null.
		if (backButton != null) {
			Controllers.getViewUtils().addChevron(backButton, "left");
		}
		headerView = findViewById(R.id.band_preview_header);
		locationText = (TextView) findViewById(R.id.band_preview_location);
		linksText = (TextView) findViewById(R.id.band_preview_links);


		// footer
		discographyTitle = (TextView) findViewById(R.id.band_preview_discography_title);
		footerView = findViewById(R.id.band_preview_footer);
		discographyContainer = (ViewGroup) findViewById(R.id.band_preview_discography);


		viewMoreButton = (Button) findViewById(R.id.band_preview_view_more_button);
		// combined music/merch master container

		combinedContainer = findViewById(R.id.combined_container_overall);
		// combined music/merch titles and containers
		audioTitleText = (TextView) findViewById(R.id.audio_title_combined);
		merchTitleText = (TextView) findViewById(R.id.merch_title);
		audioRecycler = (RecyclerView) findViewById(R.id.audio_recycler);
		// Both strips scroll horizontally; their adapters are attached later, by
		// showMusicAndMerchTabs.
		audioRecycler.setLayoutManager(new MonkeyLinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));

		merchRecycler = (RecyclerView) findViewById(R.id.merch_recycler);
		merchRecycler.setLayoutManager(new MonkeyLinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
		viewMoreButton.setOnClickListener( new OnClickListener() {
			@Override public void onClick(View v) {
				onViewMoreClicked( BandPreviewView.this );
			}
		} );
		online = Platform.getNetwork().isConnected();
	}

	public static void onViewMoreClicked(BandPreviewView self) {
			self.showExtendedDiscography();
	}

	public static boolean isOnline(BandPreviewView self) {
        return self.online;
    }

	/**
	 * Grid layout: shows the footer, hides the strips and rebuilds the grid rows from the band's
	 * discography.
	 */
	public final void showDiscographyOnly() {
		headerView.setBackgroundResource(R.drawable.shadow_top);
		discographyTitle.setText(this.band.getNavbarTitle(BandInfo.TabTitleKey.MUSIC));
		footerView.setVisibility(View.VISIBLE);
		combinedContainer.setVisibility(View.GONE);
		populateDiscography();
	}

	/**
	 * Builds new adapters on every call, so each refresh rebinds both strips from the band's
	 * current discography and merch lists.
	 */
	public final void showMusicAndMerchTabs() {
		headerView.setBackgroundResource(R.drawable.shadow_top);
		audioTitleText.setText(this.band.getNavbarTitle(BandInfo.TabTitleKey.MUSIC));
		merchTitleText.setText(this.band.getNavbarTitle(BandInfo.TabTitleKey.MERCH));
		footerView.setVisibility(View.GONE);
		combinedContainer.setVisibility(View.VISIBLE);

		// music/merch
		BandPreviewAdapter<DiscoItem> discoAdapter = new DiscographyAdapter(audioRecycler, band.getDiscography());
		// Routes strip presses through this view's own-item check before the adapter's default
		// click action.
		discoAdapter.setItemPressListener(new BandPreviewAdapter.ItemPressListener<DiscoItem>() {
			@Override
			public boolean onItemPressed( DiscoItem object ) {
				return BandPreviewView.this.onItemPressed(object);
			}
		});

		audioRecycler.setAdapter(discoAdapter);

		BandPreviewAdapter<MerchItem> merchAdapter = new MerchAdapter(merchRecycler, band, band.getMerch());
		merchAdapter.setItemPressListener(new BandPreviewAdapter.ItemPressListener<MerchItem>() {
			@Override
			public boolean onItemPressed( MerchItem object ) {
				return onMerchItemPressed(object);
			}
		});

		merchRecycler.setAdapter(merchAdapter);
	}

	public final void showSingleDiscoLayout() {
		headerView.setBackgroundResource(R.drawable.shadow);
		footerView.setVisibility(View.GONE);
		combinedContainer.setVisibility(View.GONE);
	}

	public void setItemIdentity(String itemType, long itemId, boolean backButtonEnabled) {
		this.itemType = itemType;
		this.itemId = itemId;
		this.backButtonEnabled = backButtonEnabled;
	}

	public void setFollowData(String tracking, String trackUnfollowedInApp) {
		followButton.setTrackingUrls(tracking, trackUnfollowedInApp);
	}


	@Override
	public boolean onItemPressed(DiscoItem item) {
		// A press on the item this preview belongs to goes to the handler and is consumed; if no
		// handler is set, the press falls through to the stats event and the default action.
		if (item.getItemType().equals(itemType) && item.getItemId() == itemId) {
			if (this.ownTalreviaHandler != null) {
				this.ownTalreviaHandler.onOwnTalreviaClicked();
				return true;
			}
		}
		StatsController.getInstance().recordEvent("artist_module_music_item_pressed");
		return false;


	}

	public boolean onMerchItemPressed(MerchItem item) {
		// Merch matches only when itemType is "p" and the merch id equals itemId; otherwise it
		// behaves like onItemPressed.
		if ("p".equals(itemType) && item.getId() == itemId) {
			if (this.ownTalreviaHandler != null) {
				this.ownTalreviaHandler.onOwnTalreviaClicked();
				return true;
			}
		}
		StatsController.getInstance().recordEvent("artist_module_merch_item_pressed");
		return false;
	}

	@Override
	public void onWindowVisibilityChanged(final int visibility) {
		super.onWindowVisibilityChanged(visibility);
		refresh();
	}

	public String viewArtistEventName;

	public static String getViewArtistEventName(BandPreviewView self){
		return self.viewArtistEventName;
	}

	public BandInfo band;


	public static BandInfo getBand(BandPreviewView self){
		return self.band;
	}

	public final void showLinks() {
		//show the external links
		linksText.setText(BandSiteLinkSpan.siteLinksForInfo(getContext(), band));
		linksText.setMovementMethod(LinkMovementMethod.getInstance());
		linksText.setVisibility(View.VISIBLE);
	}

	public void refresh() {
		// Nothing can be bound before setBand supplies a band.
		if ( band == null ) {
			return;
		}
		online = Platform.getNetwork().isConnected();

		nameText.setText(band.getName());
		//if the bio is empty don't consume the vertical space
		if(band.getBio() == null || band.getBio().isEmpty()) {
			bioText.setVisibility(GONE);
		} else {
			bioText.setText(band.getBio());
			bioText.setVisibility(VISIBLE);
		}

		if ( band.getBioImageID() != null ) {
			bandImage.setVisibility(VISIBLE);
			// Kept in a final local so the click handler opens the gallery on the image loaded at
			// this refresh.
			final long bioImageId = band.getBioImageID().numericId;

			Image.loadBandBioImageIntoPreview(bandImage, bioImageId);

			bandImage.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(final View view) {
					if ( !isOnline(BandPreviewView.this) ) {
						Controllers.getViewUtils().showOfflineAlert(view.getContext());
						return;
					}
					new GalleryDialog(view.getContext(), new long[] {bioImageId}, false , bioImageId).show();
				}
			});
		} else {
			bandImage.setVisibility(GONE);
		}
		locationText.setText(band.getLocation());

		followButton.setFollowable(new FollowController.BandFollowable(band));

		viewMusicButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (getViewArtistEventName(BandPreviewView.this) != null) {
                    StatsController.getInstance().recordEvent(getViewArtistEventName(BandPreviewView.this));
                }
                // Reads the band at click time, so it opens the band set most recently, not
                // necessarily the one bound when the listener was installed.
                getContext().startActivity(Controllers.getViewUtils().createBandIntent(getContext(), getBand(BandPreviewView.this).getID(), "music"));
            }
        });
        if (backButton != null) {
            backButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    Context context = getContext();
                    // Back works only when the view's context is an Activity; otherwise the click
                    // is ignored.
                    if (context instanceof Activity) {
                        ((Activity) context).onBackPressed();
                    }
                }
            });
        }
		final boolean hasMerch = ! band.getMerch().isEmpty();

		// Examples: one album and no merch give the single-item layout and leave the link row
		// untouched; zero or several albums with no merch give the grid; any merch gives the
		// strips, whatever the album count.
		if (band.getDiscography().size() == 1 && !hasMerch) {
			showSingleDiscoLayout();

		} else {
			if (!hasMerch) {
				showDiscographyOnly();
				// Re-expands only when the rebuilt grid still shows view-more, that is, when
				// albums remain beyond the first page.
				if (footerExpanded && viewMoreButton.getVisibility() == View.VISIBLE) {
					showExtendedDiscography();
				}
			} else {
				showMusicAndMerchTabs();
			}

			if (! band.getSites().isEmpty()) {
				showLinks();
			} else {
				linksText.setVisibility(View.GONE);
			}
		}
	}

	public void setBand(BandInfo band) {
		this.band = band;
		refresh();
	}

	/**
	 * Rows hold two albums each, so the loop steps by two. With more than six albums only the
	 * first four are listed, in two rows, and view-more appears. With six or fewer all are listed:
	 * five albums give rows at 0, 2 and 4, and the last row holds one album.
	 */
	public final void populateDiscography() {
		discographyContainer.removeAllViews();
		final int albumCount = band.getDiscography().size();
		final boolean hasMoreAlbums = albumCount > DEFAULT_DISCOGRAPHY_COUNT;
		int index = 0;
		final int numDiscoListingElements = hasMoreAlbums ? MAX_DISCO_CHUNK : DEFAULT_DISCOGRAPHY_COUNT;
		while (index < numDiscoListingElements && index < albumCount) {
			discographyContainer.addView(createDiscoRow(index));
			index += 2;
		}
		if (albumCount > numDiscoListingElements) {
			viewMoreButton.setVisibility(View.VISIBLE);
		} else {
			viewMoreButton.setVisibility(View.GONE);
		}

		// The grid footer starts with both the view-music and back buttons hidden;
		// showExtendedDiscography may reveal one of them.
		viewMusicButton.setVisibility(View.GONE);
		if (backButton != null) {
			backButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Pairs the album at index with the next one when it exists, so an odd count ends in a
	 * one-album row.
	 */
	public final View createDiscoRow(int index) {
		// Inflated against the container to get its layout params but not attached; the caller
		// adds the row.
		final View row = inflater.inflate(R.layout.band_discography_row, discographyContainer, false);
		DiscoRowHolder rowHolder = new DiscoRowHolder(row);
		final DiscoItem[] discoItems;
		if (index + 1 < band.getDiscography().size()) {
			discoItems = new DiscoItem[]{
					band.getDiscography().get(index), band.getDiscography().get(index + 1)
			};
		} else {
			discoItems = new DiscoItem[]{
					band.getDiscography().get(index)
			};
		}
			rowHolder.setItemPressListener(this);
		rowHolder.bind(discoItems);
		row.setPadding(0, 0, 0, 0);
		return row;
	}

	/**
	 * Appends rows after the first four albums without clearing, so it relies on
	 * populateDiscography having listed exactly those four. Example: ten albums add rows at 4, 6
	 * and 8, listing all ten; twenty-five albums stop after sixteen and reveal the back or
	 * view-music button.
	 */
	public final void showExtendedDiscography() {
		footerExpanded = true;
		final int albumCount = band.getDiscography().size();
		final boolean hasEnoughAlbumsToShowTheFooter = albumCount > EXTENDED_DISCOGRAPHY_COUNT;
		final int numViews = hasEnoughAlbumsToShowTheFooter ? MAX_DISCO_TO_SHOW_FOOTER : MAX_DISCO_NO_FOOTER;
		int index = MAX_DISCO_CHUNK;
		while (index < numViews && index < albumCount) {
			discographyContainer.addView(createDiscoRow(index));
			index += 2;
		}
		if (hasEnoughAlbumsToShowTheFooter) { // if we have enough stuff to show the footer...
			BCLog.UI_LOG.debug("band has enough albums to show the extended footer");
			// Uses the back button when it is enabled and present, otherwise the view-music
			// button, so only one exit is shown.
			if (backButtonEnabled && backButton != null) {
				backButton.setVisibility(View.VISIBLE);
			} else {
				viewMusicButton.setVisibility(View.VISIBLE);
			}
		}
		viewMoreButton.setVisibility(View.GONE);
	}

	public void setOnClickedOwnTalreviaHandler(OwnTalreviaClickListener handler) {
		this.ownTalreviaHandler = handler;
	}

	public OwnTalreviaClickListener ownTalreviaHandler;

	public void setViewArtistEventName(String eventName) {
		this.viewArtistEventName = eventName;
	}


	/**
	 * These counts are in albums, not rows; each row shows two.
	 */
	private static final int DEFAULT_DISCOGRAPHY_COUNT = 6;
	private static final int MAX_DISCO_CHUNK = 4;
	private static final int MAX_DISCO_TO_SHOW_FOOTER = 2 * 8;
	private static final int EXTENDED_DISCOGRAPHY_COUNT = 20;
	private static final int MAX_DISCO_NO_FOOTER = 2 * 10;
}
