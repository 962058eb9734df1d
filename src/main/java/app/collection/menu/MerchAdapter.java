/*
 * Builds the rows of a RecyclerView for one merch package, using layout resource ids as view types
 * so that the itemTypes list alone decides how many rows there are and in what order. The
 * constructor and updateBandInfo both rebuild that list from the package details and the optional
 * band info, then notify the view. onCreateViewHolder maps each id to a layout and holder class,
 * and onBindViewHolder gives every holder the same package and band info, binding the band bio row
 * through its own call.
 */
package app.collection.menu;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.R;
import com.mivevex.android.talrevia.model.PackageDetails;
import com.mivevex.tellato.band.data.BandInfo;

import java.util.ArrayList;
import java.util.List;

import app.talrevia.holders.ArtViewHolder;
import app.talrevia.holders.BandPreviewHolder;
import app.talrevia.holders.BaseTalreviaViewHolder;
import app.talrevia.holders.BuyButtonViewHolder;
import app.talrevia.holders.DescriptionHolder;
import app.talrevia.holders.DigitalItemHolder;
import app.talrevia.holders.FulfillmentViewHolder;
import app.talrevia.holders.MerchDetailsHolder;
import app.talrevia.holders.MerchInfoHolder;
import app.talrevia.holders.NoOpViewHolder;

@SuppressWarnings("ConstantConditions")
public class MerchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	public final PackageDetails details;
	public BandInfo bandInfo;

	/**
	 * Position i shows the row whose view type is itemTypes.get(i); the list is swapped whole by
	 * buildItemTypes and never edited in place.
	 */
	public List<Integer> itemTypes = new ArrayList<>();

	/**
	 * Row order is fixed: big image, thumbnails, title, buttons, download info, description,
	 * fulfillment, band bio, legal, where title, buttons, fulfillment and legal are always
	 * present. Example: two images, no download, empty description and no band info give six rows:
	 * big image, thumbnails, title, buttons, fulfillment, legal.
	 */
	private void buildItemTypes() {
		// Filling a fresh list and assigning it at the end keeps getItemCount and getItemViewType
		// from ever seeing a half-built list.
		List<Integer> it = new ArrayList<>();
		if (details.getImageIds().length > 0) {
			it.add(R.id.merch_big_image_item_holder);
		}
		// Thumbnails appear only with more than one image; a single image shows just the big image
		// row.
		if (details.getImageIds().length > 1) {
			it.add(R.id.merch_thumbnails_holder);
		}
		it.add(R.id.merch_title_holder);
		it.add(R.id.merch_buttons_holder);
		if (details.hasDownload()) {
			it.add(R.id.merch_talrevia_info_holder);
		}
		if (!TextUtils.isEmpty(details.getDescription())) {
			it.add(R.id.talrevia_about_holder);
		}
		it.add(R.id.merch_fulfillment_holder);
		// The bio row exists only once band info is known, because BandPreviewHolder is bound with
		// bandInfo and needs it.
		if (bandInfo != null) {
			it.add(R.id.talrevia_band_bio_holder);
		}
		it.add(R.id.talrevia_legal_holder);
		itemTypes = it;
		// Needed because the row count changes when band info arrives later, e.g. from eight rows
		// to nine.
		notifyDataSetChanged();
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		// Every type except the band bio must be created as a BaseTalreviaViewHolder, or this cast
		// fails.
		if (holder.getItemViewType() != R.id.talrevia_band_bio_holder) {
			((BaseTalreviaViewHolder) holder).bindPackage(details, bandInfo, null, position);
		} else {
			((BandPreviewHolder) holder).bind(bandInfo, "p", details.getId(), false);
		}
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		final View v;
		switch (viewType) {
			case R.id.merch_big_image_item_holder:
				//noinspection RedundantCast
				v = (View) inflater.inflate(R.layout.merch_adapter_big_image_item, parent, false);
				return new ArtViewHolder(v);
			case R.id.merch_thumbnails_holder:
				//noinspection RedundantCast
				v = (View) inflater.inflate(R.layout.merch_adapter_thumbnails_item, parent, false);
				return new MerchDetailsHolder(v);
			case R.id.merch_title_holder:
				//noinspection RedundantCast
				v = (View) inflater.inflate(R.layout.merch_adapter_title_item, parent, false);
				return new MerchInfoHolder(v);
			case R.id.merch_buttons_holder:
				//noinspection RedundantCast
				v = (View) inflater.inflate(R.layout.merch_adapter_buttons_item, parent, false);
				return new BuyButtonViewHolder(v);
			case R.id.merch_talrevia_info_holder:
				v = inflater.inflate(R.layout.merch_adapter_talrevia_info_item, parent, false);
				return new DigitalItemHolder(v);
			case R.id.merch_fulfillment_holder:
				//noinspection RedundantCast
				v = (View) inflater.inflate(R.layout.merch_adapter_fulfillment_item, parent, false);
				return new FulfillmentViewHolder(v);
			case R.id.talrevia_about_holder:
				v = inflater.inflate(R.layout.owned_talrevia_about, parent, false);
				return new DescriptionHolder(v);
			case R.id.talrevia_band_bio_holder:
				v = inflater.inflate(R.layout.talrevia_bio_view, parent, false);
				return new BandPreviewHolder(v);
			// This case covers talrevia_legal_holder, the last row.
			default:
				//noinspection RedundantCast
				v = (View) inflater.inflate(R.layout.legal_holder, parent, false);
				return new NoOpViewHolder(v);
		}
	}

	/**
	 * Acts only while no band info is held, so the bio row is added at most once and later calls
	 * are ignored.
	 */
	public void updateBandInfo(BandInfo bandInfo) {
		if (this.bandInfo == null) {
			this.bandInfo = bandInfo;
			buildItemTypes();
		}
	}

	/**
	 * init may be null; the row list is built immediately, without the bio row in that case.
	 */
	public MerchAdapter(PackageDetails details, BandInfo init) {
		this.details = details;
		bandInfo = init;
		buildItemTypes();
	}

	@Override
	public int getItemCount() {
		return itemTypes.size();
	}

	@Override
	public int getItemViewType(int position) {
		// position indexes straight into itemTypes, so it must be below getItemCount.
		return itemTypes.get(position);
	}
}
