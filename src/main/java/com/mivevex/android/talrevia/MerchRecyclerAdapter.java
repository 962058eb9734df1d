/*
 * Builds the rows of a merch package page in a fixed order and decides which optional rows appear
 * from the package details and the band. updateIndexViewTypes maps each position to a row id, and
 * that id doubles as the RecyclerView view type. onCreateViewHolder inflates the matching holder
 * for each id, and onBindViewHolder passes every holder the same details and band. The map is
 * built once, in the constructor, and its size is the item count.
 */
package com.mivevex.android.talrevia;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.band.model.BandFull;
import com.mivevex.android.talrevia.model.PackageDetails;
import com.mivevex.android.talrevia.view.AboutHolder;
import com.mivevex.android.talrevia.view.BandBioHolder;
import com.mivevex.android.talrevia.view.LegalHolder;
import com.mivevex.android.talrevia.view.MerchBigImageHolder;
import com.mivevex.android.talrevia.view.MerchButtonsHolder;
import com.mivevex.android.talrevia.view.MerchFulfillmentDetailsHolder;
import com.mivevex.android.talrevia.view.MerchThumbnailsHolder;
import com.mivevex.android.talrevia.view.MerchTitleHolder;
import com.mivevex.android.talrevia.view.MerchTalreviaInfoHolder;
import com.mivevex.android.talrevia.view.ViewHolder;

import java.util.HashMap;
import java.util.Map;

public class MerchRecyclerAdapter extends RecyclerView.Adapter<ViewHolder> {

    private final PlayerApplication mApp;
    private final BandFull mBand;
    private final PackageDetails mDeets;

    /**
     * Keys run from 0 to size-1 with no gaps, because currentIndex goes up exactly once per put.
     */
    private Map<Integer, Integer> mViewTypes = new HashMap<>();

    public MerchRecyclerAdapter(Context context, PackageDetails deets, BandFull band) {
        mApp = (PlayerApplication) context.getApplicationContext();
        mBand = band;
        mDeets = deets;
        // Both fields must be assigned before this call, because building the map reads mDeets and
        // mBand.
        updateIndexes();
    }

    /**
     * Example: two image ids, a download, an empty description and a null band give big image 0,
     * thumbnails 1, title 2, buttons 3, info 4, fulfillment 5, legal 6, so seven rows. Title,
     * buttons, fulfillment and legal are always added, so there are at least four rows.
     */
    private Map<Integer, Integer> updateIndexViewTypes() {
        Map<Integer, Integer> result = new HashMap<>();
        int currentIndex = 0;

        if (mDeets.getImageIds().length > 0) {
            result.put(currentIndex++, R.id.merch_big_image_item_holder);
        }
        // One image gives only the big image row; the thumbnail strip needs two or more.
        if (mDeets.getImageIds().length > 1) {
            result.put(currentIndex++, R.id.merch_thumbnails_holder);
        }
        result.put(currentIndex++, R.id.merch_title_holder);
        result.put(currentIndex++, R.id.merch_buttons_holder);
        if (mDeets.hasDownload()) {
            result.put(currentIndex++, R.id.merch_talrevia_info_holder);
        }
        if (!TextUtils.isEmpty(mDeets.getDescription())) {
            result.put(currentIndex++, R.id.limited_talrevia_about_holder);
        }
        result.put(currentIndex++, R.id.merch_fulfillment_holder);
        if (mBand != null) {
            result.put(currentIndex++, R.id.limited_talrevia_band_bio_holder);
        }
        result.put(currentIndex++, R.id.limited_talrevia_legal_holder);
        return result;
    }

    private void updateIndexes() {
        mViewTypes = updateIndexViewTypes();
        // Replacing the map alone would not refresh an attached RecyclerView, so all rows are
        // rebound.
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(final int position) {
        // Unboxing the map value means a position with no entry would throw NullPointerException;
        // positions from 0 to getItemCount()-1 always have one.
        return mViewTypes.get(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int id) {
        final LayoutInflater inf = LayoutInflater.from(parent.getContext());
        final ViewHolder holder;
        // id comes from the map, so each case matches a row added in updateIndexViewTypes; any
        // other id falls to default and yields null.
        switch (id) {
            case R.id.merch_title_holder:
                holder = new MerchTitleHolder(inf.inflate(R.layout.merch_adapter_title_item, parent, false));
                break;

            case R.id.merch_big_image_item_holder:
                holder = new MerchBigImageHolder(inf.inflate(R.layout.merch_adapter_big_image_item, parent, false));
                break;

            case R.id.merch_thumbnails_holder:
                holder = new MerchThumbnailsHolder(inf.inflate(R.layout.merch_adapter_thumbnails_item, parent, false));
                break;

            case R.id.merch_buttons_holder:
                holder = new MerchButtonsHolder(inf.inflate(R.layout.merch_adapter_buttons_item, parent, false));
                break;

            case R.id.merch_talrevia_info_holder:
                holder = new MerchTalreviaInfoHolder(inf.inflate(R.layout.merch_adapter_talrevia_info_item, parent, false));
                break;

            case R.id.limited_talrevia_about_holder:
                holder = new AboutHolder(inf.inflate(R.layout.limited_talrevia_about, parent, false));
                break;

            case R.id.merch_fulfillment_holder:
                holder = new MerchFulfillmentDetailsHolder(inf.inflate(R.layout.merch_adapter_fulfillment_item, parent, false));
                break;

            case R.id.limited_talrevia_band_bio_holder:
                holder = new BandBioHolder(inf.inflate(R.layout.talrevia_bio_view, parent, false));
                break;

            case R.id.limited_talrevia_legal_holder:
                holder = new LegalHolder(inf.inflate(R.layout.legal_holder, parent, false));
                break;

            default:
                holder = null;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Every holder gets the full details, the band (possibly null) and its position; the third
        // argument is always null here.
        holder.setMerchData(mDeets, mBand, null, position);
    }

    @Override
    public int getItemCount() {
        // The count follows the map, so it changes only when updateIndexes rebuilds it.
        return mViewTypes.size();
    }
}
