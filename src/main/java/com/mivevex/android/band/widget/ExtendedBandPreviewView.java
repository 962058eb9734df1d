/*
 * Custom view for a band preview that shows the band's location and links plus its releases. Each
 * updateViews picks one of three layouts from the discography size and the filtered merch count: a
 * plain header, a two-column discography grid that the user can expand in place, or horizontal
 * audio and merch carousels. Item clicks are checked against the type and id set through
 * setOwnTalreviaIdentity. A matching item goes to the registered handler; any other item is logged
 * to analytics and left to the adapter's default handling. extendedShown carries the expanded
 * state across rebinds.
 */
package com.mivevex.android.band.widget;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.R;
import com.mivevex.android.band.model.BandFull;
import com.mivevex.android.band.model.DiscographyItem;
import com.mivevex.android.band.model.MerchographyItem;
import com.mivevex.android.monkey.widget.MonkeyLinearLayoutManager;
import com.mivevex.shared.util.BCLog;

public class ExtendedBandPreviewView extends BaseViewHolder implements DiscographyRowHolder.ItemClickListener {

    private RecyclerView audioRecycler;
    private RecyclerView merchRecycler;
    /**
     * Type and id of the item this preview is shown for; clicks on that same item go to
     * ownTalreviaHandler.
     */
    private char itemType;
    private long itemId;
    private TextView audioTitleView;
    private View combinedContainerOverall;
    private View combinedContainerInner;
    private TextView merchTitleView;
    private View headerView;
    private TextView discographyTitleView;
    private TextView locationView;
    private TextView linksView;
    private ViewGroup discographyContainer;
    private View footerView;
    private Button viewMoreButton;

    private LayoutInflater inflater;
    private BandFull band;
    private OwnTalreviaClickedHandler ownTalreviaHandler;

    /**
     * Set by expandDiscography and never set back to false here, so after one expansion every
     * later updateViews that shows the grid expands it again.
     */
    private boolean extendedShown = false;


    public ExtendedBandPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initViews() {
        super.initViews();

        this.inflater = LayoutInflater.from(getContext());

        headerView = findViewById(R.id.band_preview_header);
        locationView = findViewById(R.id.band_preview_location);
        linksView = findViewById(R.id.band_preview_links);
        discographyTitleView = findViewById(R.id.band_preview_discography_title);
        footerView = findViewById(R.id.band_preview_footer);
        discographyContainer = findViewById(R.id.band_preview_discography);
        viewMoreButton = findViewById(R.id.band_preview_view_more_button);
        combinedContainerOverall = findViewById(R.id.combined_container_overall);
        combinedContainerInner = findViewById(R.id.combined_container_inner);
        audioTitleView = findViewById(R.id.audio_title_combined);
        merchTitleView = findViewById(R.id.merch_title);

        audioRecycler = findViewById(R.id.audio_recycler);
        // Both recyclers scroll horizontally and are not reversed; their adapters are created on
        // each showCombinedSection.
        audioRecycler.setLayoutManager(new MonkeyLinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        merchRecycler = findViewById(R.id.merch_recycler);
        merchRecycler.setLayoutManager(new MonkeyLinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        viewMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expandDiscography();
            }
        });
    }

    @Override
    public void updateViews() {
        super.updateViews();

        if (data instanceof BandFull) {
            band = (BandFull) data;
            locationView.setText(band.getLocation());
            // Counts the same filtered list that the merch adapter receives, so the layout choice
            // and the carousel agree.
            int merchSize = MerchographyItem.filter(band.getMerchography()).size();

            // Example: one release and no merch gives the plain layout, and linksView visibility
            // is left as it was. Five releases and no merch gives the grid. Any filtered merch
            // gives the carousels.
            if (band.getDiscography().size() == 1 && merchSize == 0) {
                applyPlainShadow();
            } else {
                if (merchSize == 0) {
                    showDiscographySection();
                    if (extendedShown) {
                        expandDiscography();
                    }
                } else {
                    showCombinedSection();
                }
                if (!band.getSites().isEmpty()) {
                    showLinks();
                } else {
                    linksView.setVisibility(View.GONE);
                }
            }
        } else {
            applyPlainShadow();
        }
    }

    /**
     * Full shadow on the header; the grid footer and the carousel block are both hidden.
     */
    private void applyPlainShadow() {
        headerView.setBackgroundResource(R.drawable.shadow);
        footerView.setVisibility(View.GONE);
        combinedContainerOverall.setVisibility(View.GONE);
    }

    private void showDiscographySection() {
        headerView.setBackgroundResource(R.drawable.shadow_top);
        discographyTitleView.setText(band.getNavTitle("m"));
        footerView.setVisibility(View.VISIBLE);
        combinedContainerOverall.setVisibility(View.GONE);
        // Always resets the grid to its collapsed rows; updateViews expands it again afterwards
        // when extendedShown is set.
        collapseDiscography();
    }

    private void showCombinedSection() {
        headerView.setBackgroundResource(R.drawable.shadow_top);
        audioTitleView.setText(band.getNavTitle("m"));
        merchTitleView.setText(band.getNavTitle("p"));

        footerView.setVisibility(View.GONE);
        combinedContainerOverall.setVisibility(View.VISIBLE);

        BandPreviewAudioAdapter discographyAdapter = new BandPreviewAudioAdapter(audioRecycler, band.getDiscography());
        // A filter returning true consumes the click; that happens only when the own-item handler
        // ran.
        discographyAdapter.setOnItemClickFilter(new BandPreviewHorizontalAdapter.OnItemClickFilter<DiscographyItem>(){
            @Override
            public boolean onItemClicked(DiscographyItem item) {
                return ExtendedBandPreviewView.this.onDiscographyItemClicked(item);
            }
        });
        audioRecycler.setAdapter(discographyAdapter);

        BandPreviewMerchAdapter merchAdapter = new BandPreviewMerchAdapter(merchRecycler, band, MerchographyItem.filter(band.getMerchography()));
        merchAdapter.setOnItemClickFilter(new BandPreviewHorizontalAdapter.OnItemClickFilter<MerchographyItem>(){
            @Override
            public boolean onItemClicked(MerchographyItem item) {
                return ExtendedBandPreviewView.this.handleMerchItemClick(item);
            }
        });
        merchRecycler.setAdapter(merchAdapter);
    }

    private void showLinks() {
        linksView.setText(BandLinksFormatter.format(getContext(), band));
        linksView.setMovementMethod(LinkMovementMethod.getInstance());
        linksView.setVisibility(View.VISIBLE);
    }

    /**
     * A row holds item i and item i+1 when it exists. Example: five releases, i = 4 gives a
     * single-item row.
     */
    private View createDiscographyRow(int i) {
        View view = inflater.inflate(R.layout.band_discography_row, discographyContainer, false);
        DiscographyRowHolder holder = new DiscographyRowHolder(view, null);

        DiscographyItem columnLeft;
        DiscographyItem columnRight;
        DiscographyItem[] rowItems;

        if (i+1 < band.getDiscography().size()) {
            columnLeft = band.getDiscography().get(i);
            columnRight = band.getDiscography().get(i+1);
            rowItems = new DiscographyItem[]{columnLeft, columnRight};
        } else {
            columnLeft = band.getDiscography().get(i);
            rowItems = new DiscographyItem[]{columnLeft};
        }

        holder.setItemClickListener(this);
        holder.bind(rowItems, rowListener, getContext());
        // Zeroes any padding the row layout defines so that rows sit flush inside the container.
        view.setPadding(0, 0, 0, 0);
        return view;
    }

    public void setOwnTalreviaIdentity(char itemType, long itemId, boolean ownTalrevia) {
        this.itemType = itemType;
        this.itemId = itemId;
        this.ownTalrevia = ownTalrevia;
    }

    /**
     * Appends rows without clearing the grid, starting at index 4, after the four items the
     * collapsed grid shows when there are more than six releases. Example: ten releases gives rows
     * at 4, 6 and 8 (items 4–9). With 25 releases the cap drops to 16, so items 4–15 are added and
     * the extended footer is shown.
     */
    private void expandDiscography() {
        extendedShown = true;
        int numShown = 4;
        int maxNum = band.getDiscography().size() > 20 ? 16 : 20;
        boolean showExtendedFooter = band.getDiscography().size() > 20;

        for (int i=numShown; i<maxNum && i<band.getDiscography().size(); i+=2) {
            discographyContainer.addView(createDiscographyRow(i));
        }

        if (showExtendedFooter) {
            BCLog.UI.i("band has enough albums to show the extended footer");

            // The extended footer is chosen only when ownTalrevia is set and that view exists;
            // otherwise the default footer appears.
            if (ownTalrevia && extendedFooterView != null) {
                extendedFooterView.setVisibility(View.VISIBLE);
            } else {
                defaultFooterView.setVisibility(View.VISIBLE);
            }
        }
        viewMoreButton.setVisibility(View.GONE);
    }

    private void collapseDiscography() {
        discographyContainer.removeAllViews();
        // More than six releases shows two rows (four items) plus the view-more button. Six or
        // fewer shows all of them in up to three rows with no button. Example: seven releases
        // shows four; six releases shows six.
        int maxNum = band.getDiscography().size() > 6 ? 4 : 6;
        for (int i=0; i<maxNum && i<band.getDiscography().size(); i+=2) {
            discographyContainer.addView(createDiscographyRow(i));
        }

        if (band.getDiscography().size() > maxNum) {
            viewMoreButton.setVisibility(View.VISIBLE);
        } else {
            viewMoreButton.setVisibility(View.GONE);
        }

        defaultFooterView.setVisibility(View.GONE);
        extendedFooterView.setVisibility(View.GONE);
    }

    @Override
    public boolean onDiscographyItemClicked(DiscographyItem item) {
        // A match needs both type and id. With a handler set it returns true and skips analytics;
        // without one the click is logged and treated like any other item.
        if (item.getItemType() == itemType && item.getItemId() == itemId) {
            if (ownTalreviaHandler != null) {
                ownTalreviaHandler.onOwnTalreviaClicked();
                return true;
            }
        }
        analytics.Analytics.get().logEvent("artist_module_music_item_pressed");
        return false;
    }

    public boolean handleMerchItemClick(MerchographyItem item) {
        // Merch items can match only when the identity's type is 'p', and their id is compared
        // with itemId.
        if ('p' == itemType && item.getId() == itemId) {
            if (ownTalreviaHandler != null) {
                ownTalreviaHandler.onOwnTalreviaClicked();
                return true;
            }
        }
        analytics.Analytics.get().logEvent("artist_module_merch_item_pressed");
        return false;
    }

    /**
     * May be null; own-item clicks then fall through to analytics and default handling.
     */
    public void setOnClickedOwnTalreviaHandler(OwnTalreviaClickedHandler handler) {
        this.ownTalreviaHandler = handler;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.extended_band_preview_view;
    }

    /**
     * Called when the user taps the item this preview is shown for.
     */
    public interface OwnTalreviaClickedHandler {
        void onOwnTalreviaClicked();
    }


}
