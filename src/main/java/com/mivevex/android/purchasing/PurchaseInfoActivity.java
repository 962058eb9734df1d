/*
 * Passes one Purchasable from a caller to the purchase info fragment and shows it. createIntent
 * stores the purchasable, a source string, an event name chosen by the preorder flag, and an image
 * id as extras. onCreate looks up the fragment from the layout, and onStart reads the extras back
 * and binds them to that fragment each time the activity starts. The activity closes itself when a
 * child started with request code 1 returns RESULT_OK. Each nested adapter builds its PurchaseInfo
 * and PurchasableMetaData once, in its constructor, and its getters return those same objects.
 */
package com.mivevex.android.purchasing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.ui.common.TrackingActivity;

import com.mivevex.android.R;
import com.mivevex.android.purchasing.model.Purchasable;
import com.mivevex.android.purchasing.model.PurchasableMetaData;
import com.mivevex.android.purchasing.model.PurchaseInfo;
import com.mivevex.tellato.radio.data.RadioTrackInfo;
import com.mivevex.tellato.talrevia.data.UnownedTalreviaDetails;
import com.mivevex.tellato.talrevia.data.UnownedTalreviaTrack;

import java.util.Iterator;

// Shows the purchase information for a single Purchasable.  The nested classes adapt radio tracks
// and unowned tralbums to the Purchasable interface.
public class PurchaseInfoActivity extends TrackingActivity {


	/**
	 * Assigned in onCreate from the layout's R.id.fragment and read in onStart, which the
	 * lifecycle always runs after onCreate.
	 */
	public PurchaseInfoFragment purchaseInfoFragment;

	/**
	 * The purchasable must be non-null and have metadata, because its preorder flag is read here.
	 * It travels as a Serializable extra, which onStart reads with getSerializableExtra.
	 */
	public static Intent createIntent(Context context, Purchasable purchasable, String from, long imageIdForExpansion) {
		Intent intent = new Intent(context, PurchaseInfoActivity.class);
		intent.putExtra("purchasable", purchasable);
		intent.putExtra("from", from);
		// A preorder item records "preorder_button_pressed" as the previous event, and any other
		// item records "purchase_info_button_pressed".
		String previousPressedEvent = (purchasable.getPurchasableMetadata().isPreorder() ? "preorder_button_pressed" : "purchase_info_button_pressed");
		intent.putExtra("previous_pressed_event", previousPressedEvent);
		intent.putExtra("image_id_for_expansion", imageIdForExpansion);
		return intent;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// When the activity started with request code 1 succeeds, we are done too
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.purchase_info_activity);
		// The fragment is declared in purchase_info_activity, not added by a transaction, so after
		// setContentView it can be found by id.
		purchaseInfoFragment = (PurchaseInfoFragment)getSupportFragmentManager().findFragmentById(R.id.fragment);
	}


	@Override
	public void onStart() {
		super.onStart();
		Intent intent = getIntent();
		// The extras are read again on every onStart, so the fragment is rebound whenever the
		// activity returns to the foreground.
		Purchasable purchasable = (Purchasable)intent.getSerializableExtra("purchasable");
		String from = intent.getStringExtra("from");
		// Defaults to 0 when the extra is absent.
		long coverImageId = intent.getLongExtra("image_id_for_expansion", 0);
		// Intents built by createIntent always carry this extra, so null reaches the fragment only
		// for intents built some other way.
		String previousPressedEvent = (intent.hasExtra("previous_pressed_event") ? intent.getStringExtra("previous_pressed_event") : null);

		purchaseInfoFragment.bindPurchasable(purchasable, from, previousPressedEvent, coverImageId);
	}

	public static class RadioTrackPurchasable implements Purchasable {

		public PurchaseInfo purchaseInfo;
		public PurchasableMetaData metadata;

		public RadioTrackPurchasable(RadioTrackInfo trackInfo) {
			// A non-null album id makes this an album, typed "a" with the album id. Otherwise it
			// is typed "t" with the track id.
			boolean isAlbum = trackInfo.getAlbumID() != null;
			// The link falls back in order from the album URL to the track URL to the plain URL,
			// and the first non-null one is used.
			String baseUrl = (trackInfo.getAlbumURL() != null ? trackInfo.getAlbumURL() : (trackInfo.getTrackURL() != null ? trackInfo.getTrackURL() : trackInfo.getURL()));
			// The final flag, which the other adapters fill from the talrevia's
			// hasDigitalDownload, is always false for radio tracks.
			purchaseInfo = new PurchaseInfo(trackInfo.getCurrency(), trackInfo.isSetPrice(), trackInfo.getPrice(), trackInfo.isRequireEmail(), false);
			// Image ids hold exactly one entry, the track art id, and the label id is fixed at 0.
			metadata = new PurchasableMetaData(isAlbum ? "a" : "t", isAlbum ? trackInfo.getAlbumID() : trackInfo.getID(), trackInfo.getTitle(), trackInfo.getBandID(), trackInfo.getArtist(), new long[] { trackInfo.getTrackArtID() }, true, trackInfo.isPurchasable(), trackInfo.isPreorder(), 0L, trackInfo.getLabelName(), baseUrl, trackInfo.getMerchIDs());
		}

		@Override
		public PurchasableMetaData getPurchasableMetadata() {
			return metadata;
		}

		@Override
		public PurchaseInfo getPurchaseInfo() {
			return purchaseInfo;
		}
	}

	/**
	 * Adapts one track of an unowned talrevia. Email and digital-download flags come from the
	 * talrevia details; price and currency come from the track.
	 */
	public static class TrackPurchasable implements Purchasable {

		public PurchaseInfo purchaseInfo;
		public PurchasableMetaData metadata;

		public TrackPurchasable(UnownedTalreviaTrack track, UnownedTalreviaDetails details) {
			purchaseInfo = new PurchaseInfo(track.getCurrency(), track.isSetPrice(), track.getPrice(), details.requireEmail, details.hasDigitalDownload);
			long[] purchaseableUserIds = new long[details.getPackageDetailsLite().keySet().size()];
			Iterator<String> iterator = details.getPackageDetailsLite().keySet().iterator();
			int index = 0;
			while (iterator.hasNext()) {
				purchaseableUserIds[index++] = Long.parseLong(iterator.next());
			}
			// The type is always "t" and preorder is always false here. A null art id becomes a
			// single 0 entry rather than an empty array, and a null label id becomes 0.
			metadata = new PurchasableMetaData("t", track.getID(), track.getTitle(), track.getBandID(), track.getBandName(), new long[] { (track.getArtID() != null ? track.getArtID() : 0) }, true, track.isPurchasable(), false, (details.getLabelID() != null ? details.getLabelID() : 0), details.getLabel(), track.getTrackURL(), new long[0]);
		}

		@Override
		public PurchasableMetaData getPurchasableMetadata() {
			return metadata;
		}

		@Override
		public PurchaseInfo getPurchaseInfo() {
			return purchaseInfo;
		}
	}

	/**
	 * Adapts a whole unowned talrevia. The type comes from the details.
	 */
	public static class AlbumPurchasable implements Purchasable {

		public PurchaseInfo purchaseInfo;
		public PurchasableMetaData metadata;

		/**
		 * Price, currency and flags come entirely from the details. The single-track adapter takes
		 * price from the track instead.
		 */
		public AlbumPurchasable(UnownedTalreviaDetails details) {
			purchaseInfo = new PurchaseInfo(details.currency, details.isSetPrice, details.price, details.requireEmail, details.hasDigitalDownload);
			// Each key of the package map is parsed as a long, so a non-numeric key throws
			// NumberFormatException. The ids follow the key set's iteration order.
			long[] purchaseableUserIds = new long[details.getPackageDetailsLite().keySet().size()];
			Iterator<String> iterator = details.getPackageDetailsLite().keySet().iterator();
			int index = 0;
			while (iterator.hasNext()) {
				purchaseableUserIds[index++] = Long.parseLong(iterator.next());
			}
			// The purchasable flag is true only when the item is not a free download, is marked
			// purchasable, and is either a track or an album with at least one track. For example,
			// a purchasable album whose track list is empty gets false. A null art id gives an
			// empty image array, and a null label id gives 0.
			metadata = new PurchasableMetaData(details.getType(), details.getID(), details.getTitle(), details.getBand().getID(), details.getTalreviaArtist(), (details.getArtID() != null ? new long[] { details.getArtID() } : new long[0]), true, (!details.isFreeDownload() && details.isPurchasable() && ((details.isAlbum() && !details.getTracks().isEmpty()) || details.isTrack())), details.isPreorder(), (details.getLabelID() != null ? details.getLabelID() : 0), details.getLabel(), details.getBandcampUrl(), purchaseableUserIds);
		}

		@Override
		public PurchasableMetaData getPurchasableMetadata() {
			return metadata;
		}

		@Override
		public PurchaseInfo getPurchaseInfo() {
			return purchaseInfo;
		}
	}

}
