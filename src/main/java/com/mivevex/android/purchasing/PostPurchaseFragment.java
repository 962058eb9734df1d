/*
 * Shows a post-purchase thank-you screen built from a receipt fetched from PurchaseRepository.
 * onAttach keeps the host as a weak listener, onCreate reads the cart id and signature from the
 * arguments, and onCreateView binds the views and then requests the receipt with this fragment as
 * the callback. onMobileReceiptLoaded either shows an error dialog or fills the views through
 * populateReceipt, and in all three outcomes it tells the host that loading ended. populateReceipt
 * stores the receipt and its first item, which the click listeners read later, and picks one of
 * three layouts by login and account state.
 */
package com.mivevex.android.purchasing;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import api.Apis;
import api.Controllers;

import app.auth.LoginController;
import app.checkout.Refreshable;
import app.collection.model.ItemIds;
import app.collection.state.CollectionSyncController;
import app.ui.common.BaseFragment;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.auth.AuthActivity;
import com.mivevex.android.imager.model.Artwork;
import com.mivevex.android.imager.model.Image;
import com.mivevex.android.purchasing.model.Country;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.tellato.player.PlayerController;
import com.mivevex.tellato.purchasing.data.MobileReceipt;
import com.mivevex.tellato.purchasing.data.MobileReceiptItem;
import com.mivevex.tellato.purchasing.data.MobileReceiptResponse;
import tellato.purchasing.PurchaseRepository;
import com.mivevex.shared.util.BCLog;

import java.lang.ref.WeakReference;

public class PostPurchaseFragment extends BaseFragment implements PurchaseRepository.MobileReceiptCallback {

	/**
	 * Argument keys read in onCreate; callers must put the cart id as a long and the signature as
	 * a string under these keys.
	 */
	public static String CART_ID_ARG = "com.mivevex.postPurchase.args.cartID";
	public static String SIGNATURE_ARG = "com.mivevex.postPurchase.args.signature";

	/**
	 * View fields are bound in onCreateView and stay null until then, which is why populateReceipt
	 * checks rootView before touching any of them.
	 */
	public View rootView;
	public View containerView;
	public TextView emailMessage;
	public TextView loginSignupMessage;
	public LinearLayout loggedOutSection;
	public View digitalItem;
	public ImageView digitalItemImage;
	public TextView digitalTitle;
	public TextView digitalSubtitle;
	public TextView digitalDetails;
	public TextView talreviaDownloadNote;
	public TextView shippingNote;
	public View merchItem;
	public ImageView merchItemImage;
	public TextView merchTitle;
	public TextView merchSubtitle;
	public TextView merchDetails;
	public Button listenNowButton;
	public Button createAccountButton;
	public TextView loginButton;
	public TextView purchaseHistoryNote;
	public LinearLayout viewCollectionOuter;
	public LinearLayout continueBrowsingOuter;

	/**
	 * Set in onAttach only when the host context implements ReceiptLoadListener; otherwise it
	 * stays null, and notifyReceiptLoadFinished handles both a null reference and a cleared
	 * referent.
	 */
	public WeakReference<ReceiptLoadListener> listener;

	/**
	 * Stays null when there are no arguments; with arguments but no cart key, Bundle.getLong
	 * yields 0.
	 */
	public Long cartId;
	public String signature;

	/**
	 * Both are set by populateReceipt; receiptItem is always the first receipt item, and the click
	 * listeners and auth handlers read these fields when clicked.
	 */
	public MobileReceipt receipt;
	public MobileReceiptItem receiptItem;

	/**
	 * Host callback fired once per receipt load, whether it succeeded or failed.
	 */
	public interface ReceiptLoadListener extends Refreshable {
		void onReceiptLoadDone();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof ReceiptLoadListener) {
			listener = new WeakReference<>((ReceiptLoadListener) context);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			// Read once at creation; each onCreateView reuses these values for a new fetch.
			cartId = args.getLong(CART_ID_ARG);
			signature = args.getString(SIGNATURE_ARG);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Setup action bar
		Controllers.getViewUtils().setupActionBarRes(getBaseActivityOrNull(), R.layout.action_bar_text, R.string.purchase_flow_title_thank_you);

		// Setup layout
		rootView = inflater.inflate(R.layout.purchase_flow_fragment_post_purchase, container, false);
		containerView = rootView.findViewById(R.id.container);
		emailMessage = rootView.findViewById(R.id.email_message);
		loginSignupMessage = rootView.findViewById(R.id.login_signup_message);
		loggedOutSection = rootView.findViewById(R.id.ppp_logged_out_section);
		digitalItem = rootView.findViewById(R.id.digital_item);
		digitalItemImage = rootView.findViewById(R.id.digital_item_image);
		digitalTitle = rootView.findViewById(R.id.digital_title);
		digitalSubtitle = rootView.findViewById(R.id.digital_subtitle);
		digitalDetails = rootView.findViewById(R.id.digital_details);
		talreviaDownloadNote = rootView.findViewById(R.id.talrevia_download_note);
		shippingNote = rootView.findViewById(R.id.shipping_note);
		merchItem = rootView.findViewById(R.id.merch_item);
		merchItemImage = rootView.findViewById(R.id.merch_item_image);
		merchTitle = rootView.findViewById(R.id.merch_title);
		merchSubtitle = rootView.findViewById(R.id.merch_subtitle);
		merchDetails = rootView.findViewById(R.id.merch_details);
		listenNowButton = rootView.findViewById(R.id.listen_now_button);
		createAccountButton = rootView.findViewById(R.id.create_account_button);
		loginButton = rootView.findViewById(R.id.login_button);
		purchaseHistoryNote = rootView.findViewById(R.id.purchase_history_note);
		viewCollectionOuter = rootView.findViewById(R.id.ppp_view_collection_outer);
		// The fetch starts only after every view field is bound, so a result delivered at any
		// point after this call finds the views ready.
		continueBrowsingOuter = rootView.findViewById(R.id.ppp_continue_browsing_outer);

		// Fetch receipt
		PurchaseRepository.getInstance().fetchMobileReceipt(cartId, signature, this);

		return rootView;
	}

	/**
	 * Handles three outcomes in order: a thrown error, an empty response or receipt, and success.
	 * On failure the host is notified before the dialog opens; on success only after the views are
	 * filled.
	 */
	@Override
	public void onMobileReceiptLoaded(MobileReceiptResponse fetchedReceipt, Throwable t) {
		if (t != null) {
			LOG.error("There was an error loading the receipt: " + t.getLocalizedMessage());
			notifyReceiptLoadFinished();
			showError(t);
		} else if (fetchedReceipt == null || fetchedReceipt.getReceipt() == null) {
			LOG.error("There was a problem loading the receipt, the response or receipt was empty");
			notifyReceiptLoadFinished();
			// This Throwable only carries the user-facing text, since showError displays
			// getLocalizedMessage.
			showError(new Throwable("There was an error loading your receipt. To check the status of your order or to get help, please check your receipt email."));
		} else {
			LOG.debug("Receipt loaded successfully.");
			populateReceipt(fetchedReceipt.getReceipt());
			notifyReceiptLoadFinished();
		}
	}

	/**
	 * Shows a dialog titled "Error" with the throwable's localized message and one OK button that
	 * only dismisses it; it does nothing when the fragment has no context.
	 */
	public void showError(Throwable t) {
		// If the fragment is detached, don't do anything
		if (getContext() == null) return;

		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext());
		alertBuilder.setTitle("Error").setMessage(t.getLocalizedMessage()).setPositiveButton(R.string.shared_ok_capital,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

		alertBuilder.create().show();
	}

	/**
	 * Returns silently when detached or before the view exists, so a receipt arriving at those
	 * times is not stored and nothing is shown.
	 */
	public final void populateReceipt(MobileReceipt fetchedReceipt) {
		// If the fragment is detached from the activity, don't do anything
		if (getContext() == null) return;
		// If the view hasn't been created, don't do anything
		if (rootView == null) return;

		receipt = fetchedReceipt;
		// Only the first item drives the page; the items list is expected to hold at least one
		// entry.
		receiptItem = receipt.getItems().get(0);
		String artist = receiptItem.getArtist();

		// Digital item
		if (receiptItem.getDownloadId() == null || receiptItem.getDownloadId() <= 0L) {
			// No positive download id means no digital part, so the digital card, the
			// view-collection row and the download note are all hidden.
			digitalItem.setVisibility(View.GONE);
			viewCollectionOuter.setVisibility(View.GONE);
			talreviaDownloadNote.setVisibility(View.GONE);
		} else {
			// Digital image priority is artwork id first, then package image; if neither is
			// positive, the image view is left as the layout set it.
			Long artId = receiptItem.getArtId();
			if (artId != null && artId > 0L) {
				Artwork.loadIntoPurchasingImage(digitalItemImage, artId);
			} else {
				Long packageImageId = receiptItem.getPackageImageId();
				if (packageImageId != null && packageImageId > 0L) {
					Image.loadMerchIntoPurchasingImage(digitalItemImage, packageImageId);
				}
			}
			// Prefers title2 whenever it is non-null, even when it is empty.
			String downloadTitle = receiptItem.getTitle2() != null ? receiptItem.getTitle2() : receiptItem.getTitle();
			digitalTitle.setText(downloadTitle);
			digitalSubtitle.setText(getString(R.string.purchase_flow_by_artist, artist));
			int downloadDetailsResId = ItemIds.isAlbumId(receiptItem.getDownloadType())
				? R.string.digital_album
				: R.string.digital_track;
			digitalDetails.setText(downloadDetailsResId);
		}

		// Merch item
		String receiptItemType = receiptItem.getItemType();
		// Item type "p" marks merch. Here the image priority is reversed (package image, then
		// artwork), and INVISIBLE keeps the image's space in the layout where GONE would not.
		if (receiptItemType.equals("p")) {
			Long packageImageId = receiptItem.getPackageImageId();
			if (packageImageId != null && packageImageId > 0L) {
				Image.loadMerchIntoPurchasingImage(merchItemImage, packageImageId);
			} else {
				Long artId = receiptItem.getArtId();
				if (artId != null && artId > 0L) {
					Artwork.loadIntoPurchasingImage(merchItemImage, artId);
				} else {
					merchItemImage.setVisibility(View.INVISIBLE);
				}
			}
			merchTitle.setText(receiptItem.getTitle());
			merchSubtitle.setText(getString(R.string.util_talrevia_from_tpl, artist));
			merchDetails.setText(receiptItem.getMerchType());
			// Fulfillment days pick the shipping text: null hides the note, 1 uses the singular
			// string, and any other value, including 0, goes into the plural string (for example 5
			// gives the plural text with 5).
			Integer days = receiptItem.getFulfillmentDays();

			if (days == null) {
				shippingNote.setVisibility(View.GONE);
			} else if (days == 1) {
				shippingNote.setText(R.string.ppp_shipping_estimate_singular);
			} else {
				shippingNote.setText(getString(R.string.ppp_shipping_estimate_plural, days));
			}
		} else {
			merchItem.setVisibility(View.GONE);
		}

		// Setup button behaviors
		digitalItem.setOnClickListener(itemClickListener);
		listenNowButton.setOnClickListener(itemClickListener);

		// Setup state based content
		if (LoginController.isLoggedIn()) {
			emailMessage.setText(getString(R.string.ppp_email_note, receipt.getPaypalEmail()));
			loggedOutSection.setVisibility(View.GONE);
			createAccountButton.setVisibility(View.GONE);

			PlayerController playerController = PlayerController.getInstance();
			// The label switches to view album or view track when the player is busy or the item
			// has no audio and a download type is known; type "a" picks album. Otherwise the
			// layout's own label stays.
			if ((playerController.isPlaying() || !receiptItem.hasAudio()) && receiptItem.getDownloadType() != null) {
				listenNowButton.setText(receiptItem.getDownloadType().equals("a")
					? R.string.view_album
					: R.string.view_track);
			}
			listenNowButton.setVisibility(View.VISIBLE);
			// The button starts disabled, and the digital item's click is cleared just below; both
			// are restored in the collection sync callback.
			listenNowButton.setEnabled(false);

			digitalItem.setOnClickListener(null);

			loginButton.setVisibility(View.GONE);

			if (receiptItem.getDownloadId() == null || receiptItem.getDownloadId() <= 0L) {
				listenNowButton.setVisibility(View.GONE);
			} else {

				// Update the collection and enable the listen now button
				CollectionSyncController.getInstance().startUpdate(new CollectionSyncController.UpdateCallback() {
					@Override
					public void onError(Throwable t) {
						BCLog.DATA_LOG.debug("PPPFragment: collection sync finished");
						listenNowButton.setEnabled(true);
						digitalItem.setOnClickListener(itemClickListener);
					}
				});

				// Finishes the host activity before opening the collection.
				viewCollectionOuter.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						getBaseActivityOrNull().finish();
						TellaTo.getInstance().openCollection();
					}
				});
			}
		} else if (receipt.getHasFanAccount()) {
			// Existing account: the shared button is relabelled as login, and a non-null tag makes
			// its click handler start login instead of signup.
			emailMessage.setText(getString(R.string.ppp_email_note, receipt.getPaypalEmail()));
			loginSignupMessage.setText(Utils.fromHtml(getString(R.string.ppp_login)));
			loggedOutSection.setVisibility(View.VISIBLE);
			createAccountButton.setVisibility(View.VISIBLE);
			createAccountButton.setText(R.string.login);
			createAccountButton.setTag(R.id.post_purchase_segue_login, true);

			loginButton.setVisibility(View.GONE);
			listenNowButton.setVisibility(View.GONE);
			digitalItem.setOnClickListener(itemClickListener);
			viewCollectionOuter.setVisibility(View.GONE);
		} else {
			// No account: the email note carries an HTML link, and clearing the tag to null makes
			// the shared button start signup.
			emailMessage.setText(Utils.fromHtml(getString(R.string.ppp_email_note_link, receipt.getPaypalEmail())));
			loginSignupMessage.setText(Utils.fromHtml(getString(R.string.ppp_signup)));
			loggedOutSection.setVisibility(View.VISIBLE);
			createAccountButton.setVisibility(View.VISIBLE);
			createAccountButton.setTag(R.id.post_purchase_segue_login, null);

			// Builds the separate "log in" text as a link-coloured span for loginButton.
			CharSequence loginMessage = Utils.formatLinkText(getString(R.string.purchase_flow_receipt_log_in), null, ContextCompat.getColor(getContext(), R.color.bcLink));
			loginButton.setText(loginMessage);

			loginButton.setVisibility(View.VISIBLE);
			listenNowButton.setVisibility(View.GONE);
			digitalItem.setOnClickListener(null);
			viewCollectionOuter.setVisibility(View.GONE);
		}

		if (receiptItem.isPreorder()) {
			talreviaDownloadNote.setText(R.string.ppp_preorder_note);
			// For a merch preorder with a release time, the shipping text is replaced by the
			// release date, which overrides any fulfillment-day text set above. The seconds are
			// multiplied to milliseconds, for example 86400 becomes 86,400,000, and formatted in
			// UTC with date and year. setText does not unhide a note already GONE.
			if (receiptItemType.equals("p") && receiptItem.getPreorderReleaseSeconds() != null) {
				long millis = receiptItem.getPreorderReleaseSeconds() * 1000L;
				CharSequence dateText = DateUtils.formatDateTime(getActivity(), millis, DateUtils.FORMAT_UTC | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE);
				shippingNote.setText(getString(R.string.ppp_shipping_estimate_preorder, dateText));
			}
		} else {
			talreviaDownloadNote.setText(R.string.ppp_download_note);
		}

		// Receipt
		View infoContainer = rootView.findViewById(R.id.receipt_data_container);
		TextView shippingAddress = rootView.findViewById(R.id.shipping_address);
		// Without shipping on the item or an address on the receipt, the receipt data block and
		// the shipping note are hidden, whatever text they were given earlier.
		if (!receiptItem.getHasShipping() || receipt.getShippingAddress() == null) {
			infoContainer.setVisibility(View.GONE);
			shippingNote.setVisibility(View.GONE);
		} else {
			shippingAddress.setText(Country.constructAddress(getResources(), receipt.getShippingAddress()));
		}

		final String baseUrl = Controllers.getBioController().getBaseUrl();

		// Purchase history
		if (baseUrl == null || baseUrl.equals("")) {
			// With a null or empty base URL only the plain help note is shown, with no click
			// handler.
			purchaseHistoryNote.setText(R.string.ppp_status_help_note);
		} else {
			CharSequence purchaseMessage = Utils.formatLinkText(getString(R.string.ppp_purchase_history_link), null, ContextCompat.getColor(getContext(), R.color.bcLink));
			purchaseHistoryNote.setText(purchaseMessage);
			purchaseHistoryNote.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Appends "/purchases" to the base URL and passes it through the session API's
					// buildUrl before opening it.
					String url = baseUrl + "/purchases";
					url = Apis.getSessionApi().buildUrl(url, null).toString();
					LOG.debug(url);
					Controllers.getViewUtils().openUrl(v.getContext(), url);
				}
			});
		}

		// Continue browsing
		continueBrowsingOuter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishes the host activity and then opens browse.
				getBaseActivityOrNull().finish();
				TellaTo.getInstance().openBrowse();
			}
		});
		createAccountButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The tag set in the account-state branches chooses between login (non-null) and
				// signup (null), and the activity finishes after either one.
				if (view.getTag(R.id.post_purchase_segue_login) != null) {
					AuthActivity.startLogin(view.getContext(), receipt);
				} else {
					AuthActivity.startSignup(view.getContext(), receipt);
				}
				getActivity().finish();
			}
		});
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts login with the receipt and finishes the activity.
				AuthActivity.startLogin(v.getContext(), receipt);
				getActivity().finish();
			}
		});

		// The container is shown only after every section has been filled.
		containerView.setVisibility(View.VISIBLE);
	}

	private void notifyReceiptLoadFinished() {
		// Notify the host that loading has finished
		ReceiptLoadListener receiptLoadListener = listener != null ? listener.get() : null;
		if (receiptLoadListener != null) {
			receiptLoadListener.onReceiptLoadDone();
		}
	}

	/**
	 * Shared by the digital item and the listen button. When logged in and the item has a
	 * download, it opens the download view with the item's type and id plus the fixed -1 and false
	 * arguments, and marks the collection switcher as the root stack. When logged out it starts
	 * auth with the receipt. Every path finishes the host activity.
	 */
	public View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (LoginController.isLoggedIn()) {
				if (receiptItem.isHasDownload() == true) {
					Intent intent = Controllers.getViewUtils().createTalreviaIntent(view.getContext(),
							receiptItem.getDownloadType(), receiptItem.getDownloadId(), -1L, false);
					intent.putExtra("RootActivityStackID", R.id.switcher_collection);
					startActivity(intent);
				}
			} else {
				AuthActivity.startAuth(view.getContext(), receipt, true);
			}
			getBaseActivityOrNull().finish();
		}
	};
}
