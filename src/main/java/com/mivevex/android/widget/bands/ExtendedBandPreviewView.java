/*
 * Extends the band preview with a location, a row of site links and a footer that shows either a
 * paged discography grid or two horizontal lists of music and merch. update() picks the footer: it
 * is hidden when the preview is not a BandFull or when there is a single release and no merch, the
 * grid is shown when there is no merch, and the combined lists are shown otherwise. Grid rows hold
 * two releases each through DiscographyRowTag, with this view acting as the click filter. The
 * filter compares clicks with the type and id given to setContainingTalreviaActivityInfo, passes
 * matches to the handler from setOnClickedOwnTalreviaHandler, and records other clicks in stats.
 */
package com.mivevex.android.widget.bands;

import android.app.Activity;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.model.band.BandFull;
import com.mivevex.android.model.band.BandSite;
import com.mivevex.android.model.band.DiscographyItem;
import com.mivevex.android.model.band.MerchographyItem;
import com.mivevex.android.util.BCLog;
import com.mivevex.android.util.BCLog2;
import com.mivevex.android.widget.HorizontalListView;

/**
 * extended view of band preview, with location, links and a discography/merch footer
 */


public class ExtendedBandPreviewView extends BandPreviewView implements DiscographyRowTag.OnItemClickFilter {

    /**
     * Set by expandDiscographyFooter and never cleared, so later updates rebuild the grid and then
     * expand it again.
     */
    private boolean mIsExpanded = false;
    private TextView mBandLocation;
    private TextView mLinksView;
    private View mHeader;
    private View mDiscographyFooter;
    private TextView mDiscographyTitle;
    private Button mViewMoreButton;
    private View mCombinedContainerOverall;
    private View mCombinedContainerInner;
    private TextView mCombinedAudioTitle;
    private TextView mCombinedMerchTitle;
    private HorizontalListView mAudioListView;
    private HorizontalListView mMerchListView;

    private ViewGroup mDiscographyContainer;

    private LayoutInflater mInflater;

    // our band info object, if applicable
    private BandFull mBandFull;

    private OnClickedOwnTalreviaHandler mContainingTalreviaClickHandler;

    private char mContainingTalreviaType; // if we are on a talrevia page, and our band returns this talrevia, treat it special!!
    /**
     * Stays 0 until setContainingTalreviaActivityInfo is called.
     */
    private long mContainingTalreviaId;

    public interface OnClickedOwnTalreviaHandler {
        void onClickedOwnTalrevia();
    }

	public ExtendedBandPreviewView(Context context) {
		super(context);
	}

	public ExtendedBandPreviewView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExtendedBandPreviewView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

    /**
     * Besides looking up the views, this wires the view-more button to expand the collapsed grid.
     */
    protected void init() {
        super.init();

        mInflater = LayoutInflater.from(getContext());

        mHeader = findViewById(R.id.band_preview_header);
        mBandLocation = (TextView) findViewById(R.id.band_preview_location);
        mLinksView = (TextView) findViewById(R.id.band_preview_links);
        mDiscographyTitle = (TextView) findViewById(R.id.band_preview_discography_title);
        mDiscographyFooter = findViewById(R.id.band_preview_footer);
        mDiscographyContainer = (ViewGroup) findViewById(R.id.band_preview_discography);
        mViewMoreButton = (Button) findViewById(R.id.band_preview_view_more_button);
        mCombinedContainerOverall = findViewById(R.id.combined_container_overall);
        mCombinedContainerInner = findViewById(R.id.combined_container_inner);
        mCombinedAudioTitle = (TextView) findViewById(R.id.audio_title_combined);
        mCombinedMerchTitle = (TextView) findViewById(R.id.merch_title);
        mAudioListView = (HorizontalListView) findViewById(R.id.audio_list_view);
        mMerchListView = (HorizontalListView) findViewById(R.id.merch_list_view);

        mViewMoreButton.setOnClickListener(new OnClickListener() {
            public void onClick(final View v) {
                expandDiscographyFooter();
            }
        });
    }

    /**
     * An empty override, so the base class's background setup does not run for this view.
     */
    protected void setupBackground() {
        // no background setup here
    }


    public void update() {
        super.update();
        // band info object may have updated
        if (mBandPreview instanceof BandFull) {
            mBandFull = (BandFull) mBandPreview;
            mBandLocation.setText(mBandFull.getLocation());

            // The count uses the filtered merch list, the same list the merch adapter receives.
            int merchSize = MerchographyItem.filter(mBandFull.getMerchography()).size();

            // if we don't have merch items and only one album in the discog, we don't need that much footer
            if ((mBandFull.getDiscography().size() == 1) && (merchSize == 0)) {
                // The links view is left unchanged on this path, because the sites check runs only
                // in the else branch.
                hideFooter();
            } else {
                if (merchSize == 0) {
                    showDiscographyFooter();
                    // showDiscographyFooter just rebuilt the collapsed rows, so a previously
                    // expanded footer adds its extra rows again only when the view-more button
                    // came back visible.
                    if (mIsExpanded && (mViewMoreButton.getVisibility() == View.VISIBLE)) {
                        expandDiscographyFooter();
                    }
                } else {
                    showCombinedFooter();
                }
                if (mBandFull.getSites().size() > 0) {
                    showLinks();
                } else {
                    mLinksView.setVisibility(View.GONE);
                }
            }
        } else {
            hideFooter();
        }

    }

    private void hideFooter() {
        mHeader.setBackgroundResource(R.drawable.shadow);
        mDiscographyFooter.setVisibility(View.GONE);
        mCombinedContainerOverall.setVisibility(View.GONE);
    }

    private void showDiscographyFooter() {        
        mHeader.setBackgroundResource(R.drawable.shadow_top);
        mDiscographyTitle.setText(mBandFull.getNavTitle("m"));
        mDiscographyFooter.setVisibility(View.VISIBLE);
        mCombinedContainerOverall.setVisibility(View.GONE);

        buildCollapsedFooter();
    }

    private void showCombinedFooter() {
        mHeader.setBackgroundResource(R.drawable.shadow_top);
        mCombinedAudioTitle.setText(mBandFull.getNavTitle("m"));
        mCombinedMerchTitle.setText(mBandFull.getNavTitle("p"));
        mDiscographyFooter.setVisibility(View.GONE);
        mCombinedContainerOverall.setVisibility(View.VISIBLE);
        // build lists
        BandPreviewAudioAdapter audioAdapter = new BandPreviewAudioAdapter(mAudioListView, mBandFull.getDiscography());
        // Both adapters route clicks through this view's filters, so clicks on the containing
        // talrevia reach the handler and other clicks are counted in stats.
        audioAdapter.setOnItemClickFilter(new BandPreviewHorizontalAdapter.OnItemClickFilter<DiscographyItem>() {
            public boolean onItemClicked(final DiscographyItem clickedItem) {
                return ExtendedBandPreviewView.this.onItemClicked(clickedItem);
            }
        });
        mAudioListView.setAdapter(audioAdapter);
        mAudioListView.setDisableableScroller(getDisableableScroller());

        // The merch list is filtered again here, giving the same items that were counted in
        // update().
        BandPreviewMerchAdapter merchAdapter = new BandPreviewMerchAdapter(mMerchListView, mBandFull, MerchographyItem.filter(mBandFull.getMerchography()));
        merchAdapter.setOnItemClickFilter(new BandPreviewHorizontalAdapter.OnItemClickFilter<MerchographyItem>() {
            public boolean onItemClicked(final MerchographyItem clickedItem) {
                return ExtendedBandPreviewView.this.onItemClicked(clickedItem);
            }
        });
        mMerchListView.setAdapter(merchAdapter);
        mMerchListView.setDisableableScroller(getDisableableScroller());
    }

    private void showLinks() {
        StringBuilder sb = new StringBuilder();
        boolean first = true;

        for (BandSite site : mBandFull.getSites()) {
            if (!first) {
                sb.append("   ");
            }
            first = false;

            sb.append(site.getTitle().replaceAll(" ", "\u00a0"));
        }

        String raw = sb.toString();
        SpannableString spannedUrls = new SpannableString(raw);

        int color = getResources().getColor(R.color.bcLink);
        int searchFrom = 0;
        for (BandSite site : mBandFull.getSites()) {
            // Searches for the same no-break form, after the previous title, so equal or contained
            // titles each get their own text. The replacement keeps the length, so offset plus the
            // title length ends the span.
            int offset = raw.indexOf(site.getTitle().replaceAll(" ", "\u00a0"), searchFrom);
            searchFrom = offset + site.getTitle().length();
            spannedUrls.setSpan(new BandURLSpan(site.getUrl(), color), offset, offset + site.getTitle().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        mLinksView.setText(spannedUrls);
        mLinksView.setMovementMethod(LinkMovementMethod.getInstance());
        mLinksView.setVisibility(View.VISIBLE);
    }

    /**
     * position is the index of the row's first release, and the next index fills the second column
     * when it exists; with 5 releases, position 4 gives a single-item row.
     */
    private View buildDiscographyRow(final int position) {
        // if index+1 is outside range, make it single
        View v = mInflater.inflate(R.layout.band_discography_row, mDiscographyContainer, false);

        // Casts the view's context to Activity, so the view must be inflated with an Activity
        // context.
        DiscographyRowTag tag = new DiscographyRowTag(v, (Activity)getContext());
        DiscographyItem[] items;
        if (position+1 < mBandFull.getDiscography().size()) {
            DiscographyItem[] tmp = { mBandFull.getDiscography().get(position), mBandFull.getDiscography().get(position+1) };
            items = tmp;
        } else {
            DiscographyItem[] tmp = { mBandFull.getDiscography().get(position) };
            items = tmp;
        }
        tag.setOnItemClickFilter(this);
        tag.setItems(items, mApp, getContext());
        v.setPadding(0,0,0,0);
        return v;
    }

    /**
     * goBack is stored in the base field mGoBackToBand, which later decides whether the expanded
     * grid shows the back-to-band button or the band button.
     */
    public void setContainingTalreviaActivityInfo(final char talreviaType, final long talreviaId, final boolean goBack) {
        mContainingTalreviaType = talreviaType;
        mContainingTalreviaId = talreviaId;
        mGoBackToBand = goBack;
    }

    /**
     * Starts at index 4 because the collapsed grid shows four releases whenever the view-more
     * button is visible. With 10 releases the stop is 20, adding rows at 4, 6 and 8 for releases 4
     * to 9. With 25 releases the stop is 16, adding releases 4 to 15, and a band button appears
     * for the rest.
     */
    private void expandDiscographyFooter() {
        BCLog2.d();
        mIsExpanded = true;
        int discSize = mBandFull.getDiscography().size();
        boolean fourOnly = discSize <= 20;
        boolean showButton = discSize > 20;

        for (int i=4,stop=fourOnly?20:16; (i < stop) && (i < discSize); i+=2) {
            mDiscographyContainer.addView(buildDiscographyRow(i));
        }
        if (showButton) {
            BCLog2.d("band has enough albums to show the extended footer");
            // The back button is used only when going back was requested and the base class
            // supplied that button.
            if (mGoBackToBand && (mBandBackButton != null)) {
                mBandBackButton.setVisibility(View.VISIBLE);
            } else {
                mBandButton.setVisibility(View.VISIBLE);
            }
        }
        mViewMoreButton.setVisibility(View.GONE);
    }

    /**
     * Six or fewer releases are all shown with no button; with 6, rows start at 0, 2 and 4. With 7
     * releases only the rows at 0 and 2 are built, for releases 0 to 3, and the view-more button
     * appears. Both band buttons stay hidden until the grid is expanded.
     */
    private void buildCollapsedFooter() {
        mDiscographyContainer.removeAllViews();
        int discSize = mBandFull.getDiscography().size();
        boolean fourOnly = discSize <= 6;
        for (int i=0,stop=fourOnly?6:4; (i < stop) && (i < discSize); i+=2) {
            mDiscographyContainer.addView(buildDiscographyRow(i));
        }
        if (discSize > (fourOnly?6:4)) {
            mViewMoreButton.setVisibility(View.VISIBLE);
        } else {
            mViewMoreButton.setVisibility(View.GONE);
        }
        mBandButton.setVisibility(View.GONE);
        mBandBackButton.setVisibility(View.GONE);
    }

    protected int getLayoutResourceId() {
        return R.layout.extended_band_preview_view;
    }


    /**
     * Half the time this clicks the first visible button in the order view-more, band,
     * back-to-band; otherwise it clicks a discography item, since Math.random is always below 1.0.
     */
    public void monkeyClickRandomItem() {
        // poke at a variety of parts of the list...
        if (mBandFull != null) {
            double r = Math.random();
            if (r < 0.5) {
                if (mViewMoreButton.getVisibility() == View.VISIBLE) {
                    if (BCLog.on()) { BCLog.i("monkey click view more"); }
                    mViewMoreButton.performClick();
                } else if (mBandButton.getVisibility() == View.VISIBLE) {
                    if (BCLog.on()) { BCLog.i("monkey click view band"); }
                    mBandButton.performClick();
                } else if (mBandBackButton.getVisibility() == View.VISIBLE) {
                    if (BCLog.on()) { BCLog.i("monkey click view back-to-band"); }
                    mBandBackButton.performClick();
                }
            } else if (r < 1.0) {
                if (BCLog.on()) { BCLog.i("monkey click random discog item"); }
                monkeyClickRandomDiscographyItem();
            }
        }
    }

    public void monkeyClickRandomDiscographyItem() {
        // Picks a random row among the grid's children, then clicks a random direct child of that
        // row view.
        int row = (int) (Math.random() * (double) mDiscographyContainer.getChildCount());
        ViewGroup rowView = (ViewGroup) mDiscographyContainer.getChildAt(row);
        int item = (int) (Math.random() * (double) rowView.getChildCount());
        View itemView = rowView.getChildAt(item);
        itemView.performClick();
    }

    // click filter for discographyrowtag -- returns true if the click should not be processed as normal
    public boolean onItemClicked(final DiscographyItem clickedItem) {
        boolean handled = false;
        // A click is consumed only when type and id match the containing talrevia and a handler is
        // set. Otherwise the press is recorded and normal navigation follows.
        if ((clickedItem.getItemType() == mContainingTalreviaType) && (clickedItem.getItemId() == mContainingTalreviaId)
                && (mContainingTalreviaClickHandler != null)) {
            mContainingTalreviaClickHandler.onClickedOwnTalrevia();
            handled = true;
        } else {
            mApp.stats().recordEvent("artist_module_music_item_pressed");
        }
        return handled;
    }

    /**
     * Returns true when the click is consumed by the containing-talrevia handler, which stops
     * DiscographyRowTag-style normal handling.
     */
    public boolean onItemClicked(final MerchographyItem clickedItem) {
        boolean handled = false;
        // Merch matches only when the containing talrevia type is 'p'. The merch id is compared
        // with the containing talrevia id.
        if (('p' == mContainingTalreviaType) && (clickedItem.getId() == mContainingTalreviaId)
                && (mContainingTalreviaClickHandler != null)) {
            mContainingTalreviaClickHandler.onClickedOwnTalrevia();
            handled = true;
        } else {
            mApp.stats().recordEvent("artist_module_merch_item_pressed");
        }
        return handled;
    }

    /**
     * With no handler set, neither filter consumes any click, so every click navigates normally
     * and is recorded.
     */
    public void setOnClickedOwnTalreviaHandler(OnClickedOwnTalreviaHandler handler) {
        mContainingTalreviaClickHandler = handler;
    }
}
