/*
 * Shows the download screen for a Purchasable. onCreate binds all views and then calls
 * loadFromIntent, which draws the item header and shows progress. It then asks the cart controller
 * for download info, passing email, country and postal code when the purchase info requires an
 * email. On the main thread, the result swaps the progress view for either the download details or
 * the error view. On success, showDownloadFormats picks an initial format and wires a picker
 * dialog built on DownloadFormatAdapter. selectedFormat is the state shared between the picker and
 * openDownloadLink, which stores the chosen format's name so the next visit preselects it.
 */
package com.mivevex.android.purchasing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import api.Controllers;
import app.ui.common.TrackingActivity;
import androidx.core.content.ContextCompat;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.imager.model.Artwork;
import com.mivevex.android.imager.model.Image;
import com.mivevex.android.purchasing.model.DownloadInfo;
import com.mivevex.android.purchasing.model.Purchasable;
import com.mivevex.android.purchasing.model.PurchasableMetaData;
import com.mivevex.android.util.Promise;
import com.mivevex.shared.platform.Platform;

import java.lang.ref.WeakReference;
import java.util.List;

public class ThanksForNothingActivity extends TrackingActivity {

	public TellaTo app;
	public Purchasable purchasable;

	/**
	 * Null until showDownloadFormats runs. Later set by the picker dialog and read by
	 * openDownloadLink.
	 */
	public DownloadInfo.Format selectedFormat;

	public ImageView itemImage;
	public TextView titleView;
	public TextView subtitleView;
	public TextView detailsView;

	public View formatContainer;
	public TextView formatText;

	public Button downloadButton;
	public View downloadHelp;

	public View preparingProgress;
	public View downloadDetails;
	public View errorContainer;

	/**
	 * The intent must carry a non-null purchasable extra, because it is dereferenced right away.
	 */
	private void loadFromIntent(Intent intent) {
		purchasable = (Purchasable) intent.getSerializableExtra("purchasable");

		// Initialize display
		preparingProgress.setVisibility(View.VISIBLE);
		downloadDetails.setVisibility(View.GONE);
		errorContainer.setVisibility(View.GONE);
		bindPurchaseHeader();

		Promise<DownloadInfo> promise;
		if (purchasable.getPurchaseInfo().requiresEmail()) {
			// If the purchasable requires the email, pass it along with the country and postal code from the intent.
			String email = intent.getStringExtra("email");
			String country = intent.getStringExtra("country");
			String postalCode = intent.getStringExtra("postal_code");
			// Any of the three extras is null if the intent lacks it.
			promise = Controllers.getCartController().requestDownloadInfo(purchasable, email, country, postalCode);
		} else {
			// Otherwise, request the download links for the purchasable alone.
			promise = Controllers.getCartController().requestDownloadInfoWithoutEmail(purchasable);
		}
		// The main-thread listener variants make it safe to change view visibility inside the
		// callbacks.
		promise.addSuccessListener(new Promise.MainThreadSuccessListener<DownloadInfo>() {
			@Override
			public void onSuccessOnMainThread(DownloadInfo result) {
				// Downloads are ready for this user: show them.
				preparingProgress.setVisibility(View.GONE);
				downloadDetails.setVisibility(View.VISIBLE);
				errorContainer.setVisibility(View.GONE);
				showDownloadFormats(result);
			}
		}).addFailureListener(new Promise.MainThreadFailureListener() {
			@Override
			public void onFailureOnMainThread(String error, Throwable th) {
				// Loading the download info failed: show the error view.
				preparingProgress.setVisibility(View.GONE);
				downloadDetails.setVisibility(View.GONE);
				errorContainer.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * The format name is saved only when online, before the link opens. showDownloadFormats then
	 * tries that name first next time.
	 */
	public final void openDownloadLink(View buttonView) {
		if (Platform.getNetwork().isConnected()) {
			// Remember the chosen format and open its download link.
			Controllers.getClientPrefs().setLastDownloadFormat(selectedFormat.getName());
			Controllers.getViewUtils().openUrl(buttonView.getContext(), selectedFormat.getURL());
		} else {
			Controllers.getViewUtils().showOfflineSnackbar(this);
		}
	}

	public final void openDownloadHelp(View buttonView) {
		if (Platform.getNetwork().isConnected()) {
			// Opens a fixed help page in the same way as the download link.
			String url = "https://shop.example/faq_downloading";
			Controllers.getViewUtils().openUrl(buttonView.getContext(), url);
		} else {
			Controllers.getViewUtils().showOfflineSnackbar(this);
		}
	}

	/**
	 * Only the first image id is shown. imagesAreArt selects the artwork loader or the merch
	 * loader. With no ids, the border drawable is used instead. For example, an AlbumPurchasable
	 * built without an art id has an empty array and so gets the border.
	 */
	public final void bindPurchaseHeader() {
		PurchasableMetaData metaData = purchasable.getPurchasableMetadata();
		if (metaData.getImageIds().length > 0) {
			if (metaData.imagesAreArt()) {
				Artwork.loadIntoPurchasingImage(itemImage, metaData.getImageIds()[0]);
			} else {
				Image.loadMerchIntoPurchasingImage(itemImage, metaData.getImageIds()[0]);
			}
		} else {
			itemImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.image_border));
		}

		titleView.setText(metaData.getTitle());
		subtitleView.setText(getString(R.string.purchase_flow_by_artist, metaData.getArtist()));
		// isAlbum picks the digital album or digital track label.
		detailsView.setText(metaData.isAlbum() ? R.string.digital_album : R.string.digital_track);
	}

	/**
	 * The initial format is the last used one, falling back to the first entry of
	 * getFormats(false) and then of getFormats(true). For example, if the saved name is not among
	 * the offered formats, getFormat gives null and the first getFormats(false) entry is chosen.
	 */
	public final void showDownloadFormats(final DownloadInfo info) {
		DownloadInfo.Format selected = info.getFormat(Controllers.getClientPrefs().getLastDownloadFormat());
		if (selected == null && !info.getFormats(false).isEmpty()) {
			selected = info.getFormats(false).get(0);
		}
		if (selected == null && !info.getFormats(true).isEmpty()) {
			selected = info.getFormats(true).get(0);
		}
		selectedFormat = selected;
		formatText.setText(getString(R.string.nyp0_download_format, selected.getDescription(), selected.getSize()));

		// A new adapter is built on every tap, from the same DownloadInfo captured here.
		formatContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
				final DownloadFormatAdapter adapter = new DownloadFormatAdapter(info, v.getContext());
				builder.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is an adapter position, label rows included. getItem converts it
						// to the matching list entry.
						selectedFormat = adapter.getItem(which);
						formatText.setText(getString(R.string.nyp0_download_format, selectedFormat.getDescription(), selectedFormat.getSize()));
						dialog.dismiss();
					}
				});
				builder.show();
			}
		});
	}

	// Lists the formats in two sections, each preceded by a label row.
	public static class DownloadFormatAdapter extends BaseAdapter {
		/**
		 * With n entries here and m in otherFormats, the rows are: label at 0, these at 1..n, a
		 * second label at n+1, then otherFormats at n+2..n+m+1.
		 */
		public final List<DownloadInfo.Format> formats;
		public final List<DownloadInfo.Format> otherFormats;
		public final WeakReference<Context> contextRef;
		public final LayoutInflater inflater;

		public DownloadFormatAdapter(final DownloadInfo info, Context context) {
			formats = info.getFormats(false);
			otherFormats = info.getFormats(true);
			contextRef = new WeakReference<>(context);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public DownloadInfo.Format getItem(int position) {
			List<DownloadInfo.Format> list;
			int index;
			// Valid only for format rows. For example, with n=3 and m=2, position 5 maps to
			// otherFormats index 5-3-2=0 and position 2 maps to formats index 1. A label position
			// such as 4 would land past the end of formats, so callers must not pass one.
			if (position > formats.size()) {
				list = otherFormats;
				index = position - formats.size() - 2;
			} else {
				list = formats;
				index = position - 1;
			}
			return list.get(index);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getItemViewType(int position) {
			// Type 0 marks the two label rows, at 0 and n+1. Every other row is type 1.
			return position == 0 || position == formats.size() + 1 ? 0 : 1;
		}

		@Override
		public int getCount() {
			// The 2 counts the two label rows.
			return formats.size() + otherFormats.size() + 2;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public boolean isEnabled(int position) {
			// Label rows are disabled, so the dialog never reports a click on them and getItem is
			// never asked for one.
			return getItemViewType(position) != 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The context is held weakly. If it has been collected, a format row is returned
			// without new text.
			final Context context =  contextRef.get();

			if (getItemViewType(position) == 0) {
				if (convertView == null) {
					// Recycled views can be reused without checking their kind, because
					// getViewTypeCount and getItemViewType make the list recycle only rows of the
					// same type.
					convertView = inflater.inflate(R.layout.download_format_label_item, parent, false);
				}
				((TextView) convertView).setText(position == 0 ? R.string.download_format_label_jocks : R.string.download_format_label_nerds);
				return convertView;
			} else {
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.download_format_item, parent, false);
				}
				DownloadInfo.Format format = getItem(position);
				if (context == null) {
					return convertView;
				}
				((TextView) convertView).setText(context.getString(R.string.nyp0_download_format, format.getDescription(), format.getSize()));
				return convertView;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The application context must be a TellaTo, or this cast throws ClassCastException.
		app = (TellaTo) getApplicationContext();

		setContentView(R.layout.purchase_flow_activity_nyp0_download);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		Controllers.getViewUtils().setupActionBarRes(this, R.layout.action_bar_text, R.string.purchase_flow_title_download);

		itemImage = (ImageView) findViewById(R.id.item_image);
		titleView = (TextView)findViewById(R.id.title);
		subtitleView = (TextView)findViewById(R.id.subtitle);
		detailsView = (TextView)findViewById(R.id.details);

		formatContainer = findViewById(R.id.download_format_container);
		formatText = (TextView) findViewById(R.id.download_format_text);

		downloadButton = (Button) findViewById(R.id.download_button);
		downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openDownloadLink(v);
			}
		});

		downloadHelp = findViewById(R.id.download_help);
		downloadHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openDownloadHelp(v);
			}
		});

		// These three views must be found before loadFromIntent, which sets their visibility
		// immediately.
		preparingProgress = findViewById(R.id.download_preparing_progress);
		downloadDetails = findViewById(R.id.download_details);
		errorContainer = findViewById(R.id.error_container);

		Intent intent = getIntent();
		loadFromIntent(intent);
	}


}
