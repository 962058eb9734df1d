/*
 * A Button that starts a purchase when pressed and records analytics event names along the way.
 * Its mode, read from the BuyButton styleable attribute or set with setMode, and the Purchasable
 * given to setPurchasable decide both the label chosen in update and the path taken on click. In
 * track mode with a purchasable parent, a click opens a dialog offering the track or the whole
 * parent. Otherwise the click records a pressed event and calls startPurchaseFlow, which opens
 * PurchaseInfoActivity or PurchaseFlowActivity with referrer and pressed-event extras. The static
 * helpers map a pressed event name to its checkout and thank-you names.
 */
package com.mivevex.android.widget.purchasing;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.model.purchasing.Purchasable;
import com.mivevex.android.model.purchasing.PurchaseInfo;
import com.mivevex.android.model.tralbuminfo.PackageDetails;
import com.mivevex.android.purchasing.PurchaseFlowActivity;
import com.mivevex.android.purchasing.PurchaseInfoActivity;
import com.mivevex.android.util.BCLog2;
import com.mivevex.android.util.CurrencyUtils;
import com.mivevex.android.view.BCActivity;

public class BuyButton extends Button {

	/**
	 * These mode values choose the label text in update, the events recorded on click, and which
	 * activity startPurchaseFlow opens.
	 */
	public static final int MODE_COLLECTION_CONTROL = 1;
	public static final int MODE_TRACK = 2;
	public static final int MODE_PACKAGE_DETAILS = 3;
	public static final int MODE_NAG_DIALOG = 4;
	public static final int MODE_PURCHASE_INFO = 5;

	/**
	 * Runs before the button's own click handling. The button's own listener is installed with
	 * setOnClickListener in init, so callers add behaviour through setAlsoDoThisOnClickListener.
	 */
	private OnClickListener mAlsoDoThisOnClick;

	private Purchasable mDeets;
	/**
	 * Sent as the "parent" extra to PurchaseFlowActivity. In track mode, a non-null parent also
	 * enables the track-or-album choice.
	 */
	private Purchasable mParentPurchasable; // Parent for track-specific purchase
	private int mMode;
	private PlayerApplication mApp;

	/**
	 * mReferrer holds the fromValue passed to setPurchasable. mActivityReferrer comes from a
	 * hosting BCActivity, and startPurchaseFlow prefers it when it is non-null.
	 */
	private String mReferrer;
	private String mActivityReferrer;
	/**
	 * When set, this replaces the computed pressed event, but only in the PurchaseFlowActivity
	 * intent.
	 */
	private String mPreviousPressedEvent;

	private OnClickListener mClickListener = new OnClickListener() {

		@Override
		public void onClick(final View v) {

			final Context c = v.getContext();

			// This runs before the null check, so the extra listener is called on every click,
			// even when there is nothing to buy.
			if (mAlsoDoThisOnClick != null) {
				mAlsoDoThisOnClick.onClick(v);
			}

			if (mDeets == null) {
				BCLog2.e("mDeets is null", c);
			} else if (mMode == MODE_TRACK && mParentPurchasable != null) {

				mApp.stats().recordEvent("tracklist_buy_track_pressed");

				// A parent that cannot be purchased leaves nothing to choose between, so the track
				// purchase starts at once with the parent attached.
				if (!mParentPurchasable.getPurchasableMetadata().isPurchasable()) {
					startPurchaseFlow(c, mDeets, mParentPurchasable);
				} else {

					// The default album label uses the parent's collection-control text. The
					// checks below replace it in order: preorder first, then additional packages
					// without name-your-price, then name-your-price.
					CharSequence fullAlbumOption = c.getString(R.string.buy_button_dialog_option_album,
							CurrencyUtils.getCollectionControlBuyText(c.getResources(), mParentPurchasable));

					if (mParentPurchasable.getPurchasableMetadata().isPreorder()) {
						fullAlbumOption = c.getString(R.string.buy_button_dialog_option_album_preorder);
					} else if (mParentPurchasable.getPurchasableMetadata().hasAdditionalPackages() && !mParentPurchasable.getPurchaseInfo().isNameYourPrice()) {

						fullAlbumOption = c.getString(R.string.buy_button_dialog_option_album_with_packages,
								CurrencyUtils.getCurrencyString(mParentPurchasable.getPurchaseInfo().getCurrency(), mParentPurchasable.getPurchaseInfo().getPrice()));
					} else if (mParentPurchasable.getPurchaseInfo().isNameYourPrice()) {

						fullAlbumOption = c.getString(R.string.buy_button_dialog_option_album, c.getString(R.string.collection_control_buy_text_nyp));
					}

					CharSequence[] options = new CharSequence[] {
							c.getString(R.string.buy_button_dialog_option_track, CurrencyUtils.getCollectionControlBuyText(c.getResources(), mDeets)),
							fullAlbumOption
					};

					Context cw = new ContextThemeWrapper(c, R.style.TrackAlbumDialogTheme);
					new AlertDialog.Builder(cw).setItems(options, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							// Index 0 is the track option, which comes first in the options array.
							// Any other index is taken as the album option.
							if (which == 0) {
								mApp.stats().recordEvent("tracklist_buy_track_confirmed");
								startPurchaseFlow(c, mDeets, mParentPurchasable);
							} else {
								mApp.stats().recordEvent("tracklist_buy_album_instead");
								// The two-argument overload passes a null parent, because the
								// album is bought on its own.
								startPurchaseFlow(c, mParentPurchasable);
							}
							dialog.dismiss();
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(final DialogInterface dialog) {
							mApp.stats().recordEvent("tracklist_dismiss_dialog");
						}
					}).show();
				}

			} else {
				// getPressedEvent can return null, for example for type 't' or in
				// MODE_PURCHASE_INFO.
				mApp.stats().recordEvent(getPressedEvent(mDeets, mMode));

				if (mMode == MODE_NAG_DIALOG) {
					// In nag-dialog mode, both the pressed event and the nag-specific buy event
					// are recorded.
					mApp.stats().recordEvent(getNagDialogBuyNowEvent());
				}

				startPurchaseFlow(c, mDeets, mParentPurchasable);
			}
		}
	};

	public BuyButton(final Context context) {
		super(context);
		init(null);
	}

	public BuyButton(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public BuyButton(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	@TargetApi(21)
	public BuyButton(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(attrs);
	}

	private void init(final AttributeSet attrs) {

		// When the attribute is absent, as with the one-argument constructor's null attrs, getInt
		// returns the MODE_COLLECTION_CONTROL default.
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.BuyButton);
		try {
			mMode = a.getInt(0, MODE_COLLECTION_CONTROL); // get(0) should be the 1st attr in the sorted alpha order
		} finally {
			a.recycle();
		}

		setOnClickListener(mClickListener);

		// In the layout editor mApp stays null. update then returns early only because mDeets is
		// still null.
		if (!isInEditMode()) {
			mApp = (PlayerApplication) getContext().getApplicationContext();
		}
	}

	public void setMode(final int mode) {
		mMode = mode;
		update();
	}

	public int getMode() {
		return mMode;
	}

	/**
	 * Set the content of the button.
	 * @param deets the data-object we will be making purchase(s) on
	 * @param fromValue a value for the 'from' field on purchase
	 */
	public void setPurchasable(final Purchasable deets, final String fromValue) {

		// The presented event is logged only when the reference changes, so binding the same
		// object again does not log it twice. It is never logged in purchase-info mode.
		if (mDeets != deets && mMode != MODE_PURCHASE_INFO) {
			mApp.stats().recordEvent(getPresentedEvent(deets, mMode));
		}

		mDeets = deets;
		mReferrer = fromValue;
		// The activity referrer is cleared first and refilled only when the context is a
		// BCActivity. Otherwise startPurchaseFlow falls back to mReferrer.
		mActivityReferrer = null;

		if (getContext() instanceof BCActivity) {
			BCActivity activity = (BCActivity) getContext();
			mActivityReferrer = activity.getReferrerValue();
		}

		update();
	}

	public Purchasable getPurchasable() {
		return mDeets;
	}

	/**
	 * Set the parent release-object
	 * @param parent
	 */
	public void setParentPurchasable(final Purchasable parent) {
		mParentPurchasable = parent;
	}

	public void setPreviousPressedEvent(final String event) {
		mPreviousPressedEvent = event;
	}

	private void update() {
		if (mDeets != null) {
			final Resources r = getContext().getResources();

			// A non-null server override string wins over every other case, including out of
			// stock. This branch leaves the enabled state as it was.
			if (mApp.serverInfo().hasFlag("buy_button_override") && mApp.serverInfo().getFlagString("buy_button_override") != null) {
				setText(mApp.serverInfo().getFlagString("buy_button_override"));
			} else if (mDeets instanceof PackageDetails && !((PackageDetails)mDeets).isInStock()) {
				setEnabled(false);
				setText(R.string.merch_out_of_stock);
			} else {
				setEnabled(true); // in case we're reusing this button for an in-stock item after a not-in-stock item
				switch (mMode) {
				case MODE_COLLECTION_CONTROL:
					setText(CurrencyUtils.getCollectionControlBuyText(r, mDeets));
					break;
				case MODE_TRACK:
					setText(CurrencyUtils.getTrackListBuyText(r, mDeets));
					break;
				// Purchase-info mode has no break, so it falls through and shows the
				// package-details text. Any other mode value leaves the text unchanged.
				case MODE_PURCHASE_INFO:

				case MODE_PACKAGE_DETAILS:
					setText(CurrencyUtils.getPackageDetailsBuyText(r, mDeets));
					break;
				}
			}
		}
	}

	private void startPurchaseFlow(final Context c, final Purchasable p) {
		startPurchaseFlow(c, p, null);
	}

	private void startPurchaseFlow(final Context c, final Purchasable p, final Purchasable parent) {
		// The hosting activity's referrer, when known, takes precedence over the passed-in value.

		String from = mActivityReferrer != null ? mActivityReferrer : mReferrer;

		Intent i;

		// Purchasables with additional packages go to PurchaseInfoActivity first, without a
		// parent. If the button is already in package-details or purchase-info mode, they skip
		// that step and go straight to PurchaseFlowActivity.
		if (p.getPurchasableMetadata().hasAdditionalPackages() && mMode != MODE_PACKAGE_DETAILS && mMode != MODE_PURCHASE_INFO) {
			i = new Intent(c, PurchaseInfoActivity.class);

			i.putExtra("purchasable", p);
			i.putExtra("from", from);
			i.putExtra("previous_pressed_event", getPressedEvent(p, mMode));
		} else {
			i = new Intent(c, PurchaseFlowActivity.class);

			i.putExtra("purchasable", p);
			i.putExtra("parent", parent);
			i.putExtra("from", from);
			// The pressed event from an earlier screen, if one was set, replaces this button's own
			// event.
			i.putExtra("previous_pressed_event",
					mPreviousPressedEvent == null ? getPressedEvent(p, mMode) : mPreviousPressedEvent);
		}

		c.startActivity(i);
	}

	private static String getPresentedEvent(final Purchasable deets, final int mode) {

		String s = null;

		// The result is null for a null deets, for type 't', or in purchase-info mode. Price-based
		// names apply only to type 'a'. For example, type 'a', not a preorder, with no packages
		// and a fixed price gives "fixed_price_button_presented_album". Other types without a
		// preorder or packages also give null.
		if (deets != null && deets.getPurchasableMetadata().getType() != 't' && mode != MODE_PURCHASE_INFO) {
			final PurchaseInfo pi = deets.getPurchaseInfo();

			if (deets.getPurchasableMetadata().isPreorder()) {
				s = "preorder_button_presented";
			} else if (deets.getPurchasableMetadata().hasAdditionalPackages()) {
				s = "purchase_info_button_presented";
			} else if (deets.getPurchasableMetadata().getType() == 'a') {
				if (pi.isFixedPrice()) {
					s = "fixed_price_button_presented_album";
				} else if (pi.isNameYourPrice()) {
					s = "nyp_button_presented_album";
				} else if (pi.isFlexiblePrice()) {
					s = "nyp_with_min_button_presented_album";
				}
			}
		}

		return s;
	}

	/**
	 * Follows the same branches as getPresentedEvent but returns "pressed" names. Those names are
	 * the keys that getCheckoutStartedEvent and getThankYouEvent accept.
	 */
	private static String getPressedEvent(final Purchasable deets, final int mode) {

		String s = null;

		if (deets != null && deets.getPurchasableMetadata().getType() != 't' && mode != MODE_PURCHASE_INFO) {
			final PurchaseInfo pi = deets.getPurchaseInfo();

			if (deets.getPurchasableMetadata().isPreorder()) {
				s = "preorder_button_pressed";
			} else if (deets.getPurchasableMetadata().hasAdditionalPackages()) {
				s = "purchase_info_button_pressed";
			} else {
				if (deets.getPurchasableMetadata().getType() == 'a') {
					if (pi.isFixedPrice()) {
						s = "fixed_price_button_pressed_album";
					} else if (pi.isNameYourPrice()) {
						s = "nyp_button_pressed_album";
					} else if (pi.isFlexiblePrice()) {
						s = "nyp_with_min_button_pressed_album";
					}
				}
			}
		}

		return s;
	}

	/**
	 * Matches names without regard to case. For example, "nyp_button_pressed_album" gives
	 * "nyp_check_out_album". Null or unknown names give null.
	 */
	public static String getCheckoutStartedEvent(final String pressedEvent) {

		String s = null;

		if (pressedEvent != null) {
			if (pressedEvent.equalsIgnoreCase("fixed_price_button_pressed_album")) {
				s = "fixed_price_check_out_album";
			} else if (pressedEvent.equalsIgnoreCase("nyp_button_pressed_album")) {
				s = "nyp_check_out_album";
			} else if (pressedEvent.equalsIgnoreCase("nyp_with_min_button_pressed_album")) {
				s = "nyp_with_min_check_out_album";
			} else if (pressedEvent.equalsIgnoreCase("purchase_info_button_pressed")) {
				s = "purchase_info_check_out";
			} else if (pressedEvent.equalsIgnoreCase("preorder_button_pressed")) {
				s = "preorder_check_out";
			}
		}

		return s;
	}

	/**
	 * Uses the same matching as getCheckoutStartedEvent. For example, "preorder_button_pressed"
	 * gives "preorder_thank_you".
	 */
	public static String getThankYouEvent(final String pressedEvent) {

		String s = null;

		if (pressedEvent != null) {
			if (pressedEvent.equalsIgnoreCase("fixed_price_button_pressed_album")) {
				s = "fixed_price_thank_you_album";
			} else if (pressedEvent.equalsIgnoreCase("nyp_button_pressed_album")) {
				s = "nyp_thank_you_album";
			} else if (pressedEvent.equalsIgnoreCase("nyp_with_min_button_pressed_album")) {
				s = "nyp_with_min_thank_you_album";
			} else if (pressedEvent.equalsIgnoreCase("purchase_info_button_pressed")) {
				s = "purchase_info_thank_you";
			} else if (pressedEvent.equalsIgnoreCase("preorder_button_pressed")) {
				s = "preorder_thank_you";
			}
		}

		return s;
	}

	private String getNagDialogBuyNowEvent() {
		String s;

		// The logged-out check comes first. An identity image ID of zero or less counts as having
		// no image.
		if (!mApp.api().loggedIn()) {
			s = "limited_talrevia_nag_buy_logged_out";
		} else if (mApp.settings().getIdentityImageID() <= 0) {
			s = "limited_talrevia_nag_buy_sans_image";
		} else {
			s = "limited_talrevia_nag_buy";
		}

		return s;
	}

	/**
	 * Add another OnClickListener, which we'll call out manually in our private click implementation
	 * @param listener the listener
	 */
	public void setAlsoDoThisOnClickListener(final OnClickListener listener) {
		// Only one extra listener is kept; setting a new one replaces the previous one.
		mAlsoDoThisOnClick = listener;
	}
}
