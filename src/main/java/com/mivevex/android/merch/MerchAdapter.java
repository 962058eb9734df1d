/*
 * Builds the rows of a merch package detail list, where each kind of row is a view type and its
 * position is worked out from the package data. setPackageDetails stores the package, recomputes
 * the row positions and invalidates the list. getItemViewType maps a position back to its kind,
 * and getView sends it to the matching render method. Render methods inflate a layout only when no
 * recycled view is given; some bind data only at that point and others rebind on every call.
 * Tapping an image opens a gallery dialog over all of the package's images.
 */
package com.mivevex.android.merch;

import android.content.Context;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.model.band.BandFull;
import com.mivevex.android.model.tralbuminfo.PackageDetails;
import com.mivevex.android.util.FeedUtils;
import com.mivevex.android.util.MerchUtils;
import com.mivevex.android.widget.CachedImageView;
import com.mivevex.android.widget.DisableableScroller;
import com.mivevex.android.widget.GalleryDialog;
import com.mivevex.android.widget.HorizontalListView;
import com.mivevex.android.widget.LegalListFooter;
import com.mivevex.android.widget.bands.ExtendedBandPreviewView;
import com.mivevex.android.widget.purchasing.BuyButton;

public class MerchAdapter extends BaseAdapter {
    private final Context mContext;
    private final LayoutInflater mInflater;
    private PackageDetails mDeets;

    /**
     * Number of rows; each index field below holds its row's position, or -1 when that row is
     * absent.
     */
    private int mCount;
    private int mBigImageIndex;
    private int mThumbnailsIndex;
    private int mTitleIndex;
    private int mButtonsIndex;
    private int mTalreviaInfoIndex;
    private int mDescriptionIndex;
    private int mFulfillmentIndex;
    private int mBandPreviewIndex;
    private int mLegalIndex;
    private final BandFull mBand;
    /**
     * Handed to the band preview and the thumbnail strip through setDisableableScroller.
     */
    private final DisableableScroller mScrollerToDisable;

    /**
     * Values 0 to 8 must stay distinct and below getViewTypeCount, because ListView recycles views
     * by type within that range.
     */
    private static final int VIEW_TYPE_BIG_IMG = 0;
    private static final int VIEW_TYPE_THUMBNAILS = 1;
    private static final int VIEW_TYPE_TITLE = 2;
    private static final int VIEW_TYPE_BUTTONS = 3;
    private static final int VIEW_TYPE_TALREVIA_INFO = 4;
    private static final int VIEW_TYPE_DESCRIPTION = 5;
    private static final int VIEW_TYPE_FULFILLMENT = 6;
    private static final int VIEW_TYPE_BAND_PREVIEW = 7;
    private static final int VIEW_TYPE_LEGAL = 8;


    /**
     * Goes through setPackageDetails, so deets must be non-null because updateIndexes reads its
     * images at once.
     */
    public MerchAdapter(Context context, final DisableableScroller scrollerToDisable, PackageDetails deets, BandFull band) {
        mContext = context;
        mScrollerToDisable = scrollerToDisable;
        mInflater = LayoutInflater.from(mContext);
        mBand = band;

        setPackageDetails(deets);
    }

    public void setPackageDetails(PackageDetails deets) {
        mDeets = deets;

        updateIndexes();
        // Invalidating makes the list drop its current rows, since their positions may have
        // shifted.
        notifyDataSetInvalidated();
    }

    /**
     * An index of -1 marks an absent row. With 3 images, a download, no description and a band:
     * big image 0, thumbnails 1, title 2, buttons 3, talrevia info 4, fulfillment 5, band preview
     * 6, legal 7, count 8. With no images, no download, no description and no band: title 0,
     * buttons 1, fulfillment 2, legal 3, count 4.
     */
    private void updateIndexes() {
        // ordering and existence of items depends on the data at hand
        mCount = 0;
        // Every index is reset so that a row the new data drops does not keep an old position.
        mBigImageIndex = -1;
        mThumbnailsIndex = -1;
        mTitleIndex = -1;
        mButtonsIndex = -1;
        mTalreviaInfoIndex = -1;
        mDescriptionIndex = -1;
        mFulfillmentIndex = -1;
        mBandPreviewIndex = -1;
        mLegalIndex = -1;

        // The big image needs at least one image and the thumbnails at least two, so a single
        // image gives only the big image row.
        if (mDeets.getImageIds().length > 0) {
            mBigImageIndex = mCount++;
        }

        if (mDeets.getImageIds().length > 1) {
            mThumbnailsIndex = mCount++;
        }

        // Title, buttons, fulfillment and legal rows always exist.
        mTitleIndex = mCount++;

        mButtonsIndex = mCount++;

        if (mDeets.hasDownload()) {
            mTalreviaInfoIndex = mCount++;
        }

        if (!TextUtils.isEmpty(mDeets.getDescription())) {
            mDescriptionIndex = mCount++;
        }

        mFulfillmentIndex = mCount++;
        
        if (mBand != null) {
            mBandPreviewIndex = mCount++;
        }

        mLegalIndex = mCount++;
    }

    @Override
    public int getViewTypeCount() {
        // One type for each VIEW_TYPE constant.
        return 9;
    }

    @Override
    public int getItemViewType(int position) {
        // Indexes are distinct because each comes from mCount++, so at most one check matches. A
        // position matching no index gives -1.
        return position == mBigImageIndex ? VIEW_TYPE_BIG_IMG :
               position == mThumbnailsIndex ? VIEW_TYPE_THUMBNAILS :
               position == mTitleIndex ? VIEW_TYPE_TITLE :
               position == mButtonsIndex ? VIEW_TYPE_BUTTONS :
               position == mTalreviaInfoIndex ? VIEW_TYPE_TALREVIA_INFO :
               position == mDescriptionIndex ? VIEW_TYPE_DESCRIPTION :
               position == mFulfillmentIndex ? VIEW_TYPE_FULFILLMENT :
               position == mBandPreviewIndex ? VIEW_TYPE_BAND_PREVIEW :
               position == mLegalIndex ? VIEW_TYPE_LEGAL :
               -1;
    }

    @Override
    public int getCount() {
        return mCount;
    }

    @Override
    public Object getItem(int position) {
        // Rows carry no item objects; each one is rendered from mDeets by its position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // v stays null only for type -1, which positions 0 to mCount - 1 never produce.
        View v = null;
        int viewType = getItemViewType(position);
        
        switch (viewType) {
            case VIEW_TYPE_BIG_IMG:
                v = renderBigImage(convertView, parent);
                break;
            case VIEW_TYPE_THUMBNAILS:
                v = renderThumbnails(convertView, parent);
                break;
            case VIEW_TYPE_TITLE:
                v = renderTitle(convertView, parent);
                break;
            case VIEW_TYPE_BUTTONS:
                v = renderButtons(convertView, parent);
                break;
            case VIEW_TYPE_TALREVIA_INFO:
                v = renderTalreviaInfo(convertView, parent);
                break;
            case VIEW_TYPE_DESCRIPTION:
                v = renderDescription(convertView, parent);
                break;
            case VIEW_TYPE_FULFILLMENT:
                v = renderFulfillment(convertView, parent);
                break;
            case VIEW_TYPE_BAND_PREVIEW:
                v = renderBandPreview(convertView, parent);
                break;
            case VIEW_TYPE_LEGAL:
                v = renderLegal(convertView, parent);
                break;
        }

        return v;
    }

    private View renderBandPreview(View convertView, ViewGroup parent) {
        View view = convertView;
        // The band is bound only when the row is inflated; a recycled row keeps what it was given,
        // and mBand never changes.
        if (view == null) {
            view = mInflater.inflate(R.layout.merch_adapter_band_item, parent, false);

            // set up the band preview
            ExtendedBandPreviewView band = (ExtendedBandPreviewView) view.findViewById(R.id.band_preview);
            band.setDisableableScroller(mScrollerToDisable);
            band.setBand(mBand);
        }

        return view;
    }

    private View renderFulfillment(View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(R.layout.merch_adapter_fulfillment_item, parent, false);
        }

        TextView fulfillment = (TextView) view.findViewById(R.id.fulfillment_details);
        TextView stock = (TextView) view.findViewById(R.id.stock_details);

        // Visibility is reset first because a recycled row may have been hidden for a package that
        // had no such text.
        fulfillment.setVisibility(View.VISIBLE);
        CharSequence fulfillmentText = MerchUtils.buildFulfillmentMessage(mContext, mDeets);
        if (fulfillmentText != null) {
            fulfillment.setText(fulfillmentText);
        } else {
            fulfillment.setVisibility(View.GONE);
        }

        // Same reset for the stock line.
        stock.setVisibility(View.VISIBLE);
        CharSequence stockText = MerchUtils.buildStockMessage(mContext, mDeets);
        if (stockText != null) {
            stock.setText(stockText);
        } else {
            stock.setVisibility(View.GONE);
        }

        return view;
    }

    private View renderDescription(View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(R.layout.merch_adapter_text_item, parent, false);
        }

        ((TextView)view.findViewById(R.id.description)).setText(FeedUtils.linkifyText(mDeets.getDescription(), false));
        ((TextView)view.findViewById(R.id.description)).setMovementMethod(LinkMovementMethod.getInstance());

        return view;
    }

    private View renderTalreviaInfo(View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(R.layout.merch_adapter_talrevia_info_item, parent, false);
        }

        CachedImageView art = (CachedImageView) view.findViewById(R.id.art);
        TextView itemType = (TextView) view.findViewById(R.id.digital_item_type);
        TextView title = (TextView) view.findViewById(R.id.title);
        TextView subtitle = (TextView) view.findViewById(R.id.subtitle);

        art.setImageCache("ephemeral_art");
        art.setImageId(mDeets.getAlbumArtId());

        title.setText(mDeets.getAlbumTitle());
        // Falls back to the band's name when the album artist is empty.
        subtitle.setText(mContext.getString(R.string.util_talrevia_by_tpl, TextUtils.isEmpty(mDeets.getAlbumArtist()) ? mBand.getName() : mDeets.getAlbumArtist()));

        // Type 't' selects the track label, and any other value selects the album label.
        if (mDeets.getDownloadMetaData().getType() == 't') {
            itemType.setText(R.string.merch_includes_digital_track);
        } else {
            itemType.setText(R.string.merch_includes_digital_album);
        }

        return view;
    }

    private View renderButtons(View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(R.layout.merch_adapter_buttons_item, parent, false);
        }

        BuyButton bbutton = (BuyButton) view.findViewById(R.id.buy_button);
        bbutton.setPurchasable(mDeets, null);

        // The shadow depends on whether the talrevia info row follows the buttons.
        if (mTalreviaInfoIndex > -1) {
            view.findViewById(R.id.buy_button_container).setBackgroundResource(R.drawable.shadow_middle);
        } else {
            view.findViewById(R.id.buy_button_container).setBackgroundResource(R.drawable.shadow_bottom);
        }

        return view;
    }

    private View renderTitle(View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(R.layout.merch_adapter_title_item, parent, false);
        }

        View container = view.findViewById(R.id.container);
        TextView title = (TextView) view.findViewById(R.id.title);
        TextView subtitle = (TextView) view.findViewById(R.id.subtitle);
        TextView details = (TextView) view.findViewById(R.id.details);

        // With no images the title is the first row and gets the top shadow; otherwise it follows
        // the image rows and gets the middle one.
        if (mDeets.getImageIds().length == 0) {
            container.setBackgroundResource(R.drawable.shadow_top);
        } else {
            container.setBackgroundResource(R.drawable.shadow_middle);
        }

        title.setText(mDeets.getTitle());
        // Falls back to the band's name when the purchasable artist is empty.
        subtitle.setText(mContext.getString(R.string.util_talrevia_from_tpl, !TextUtils.isEmpty(mDeets.getPurchasableMetadata().getArtist()) ? mDeets.getPurchasableMetadata().getArtist() : mBand.getName() ));
        details.setText(mDeets.getTypeName());

        return view;
    }

    private View renderThumbnails(View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(R.layout.merch_adapter_thumbnails_item, parent, false);

            // The strip and its adapter are set up only when the row is inflated; a recycled row
            // keeps the adapter it was built with.
            HorizontalListView list = (HorizontalListView) view.findViewById(R.id.thumbnails);
            list.setDisableableScroller(mScrollerToDisable);
            list.setAdapter(new ThumbnailsAdapter(mContext, mDeets));
            list.setOnItemClickListener(mOnThumbnailClicked);
        }

        return view;
    }

    private View renderLegal(View convertView, ViewGroup parent) {
        // The footer is built in code rather than inflated.
        return convertView == null ? new LegalListFooter(mContext) : convertView;
    }

    private View renderBigImage(View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(R.layout.merch_adapter_big_image_item, parent, false);

            // click on the image to view in gallery:
            view.findViewById(R.id.art).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showGalleryDialog(mDeets.getImageIds()[0]);
                }
            });
        }

        CachedImageView img = (CachedImageView) view.findViewById(R.id.art);
        img.setImageCache("band_photos");
        // Index 0 exists because this row is only created when there is at least one image.
        img.setImageId(mDeets.getImageIds()[0]);

        return view;
    }

    private AdapterView.OnItemClickListener mOnThumbnailClicked = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row id from the thumbnail adapter is passed on as the image to open.
            showGalleryDialog(id);
        }
    };

    private void showGalleryDialog(long id) {
        long[] images = mDeets.getImageIds();
        GalleryDialog gd = new GalleryDialog(mContext, images, false, id);
        gd.show();
    }
}
