/*
 * Runs a purchase as a chain of steps in one screen: price entry, confirm order, an optional
 * PayPal page in its own container, and the receipt, with an offline fragment shown on failure.
 * currentFragment records the step on screen, and onBackPressed compares it by identity with the
 * step fields to decide where to go. Shipping address and card entry are separate activities
 * started with request codes 100 and 200, and their results go to confirmOrderFragment. One
 * PleaseWaitDialog is shared through showLoadingDialog and dismissLoadingDialog, and back from the
 * confirm and PayPal steps is ignored while it is up. One CvvVerificationDialog is created per
 * activity and reused.
 */
package com.mivevex.android.purchasing;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import api.Controllers;
import app.checkout.CvvListener;
import app.checkout.CvvVerificationDialog;
import app.ui.dialog.PleaseWaitDialog;
import app.stats.StatsController;
import app.ui.common.TrackingActivity;

import com.mivevex.android.R;
import com.mivevex.android.purchasing.model.Purchasable;
import com.mivevex.android.purchasing.view.ConfirmOrderEditPaymentView;
import com.mivevex.android.purchasing.widget.BuyButton;
import com.mivevex.shared.checkout.CheckoutClientException;
import com.mivevex.shared.checkout.data.Buyer;
import com.mivevex.shared.checkout.data.CreditCard;
import com.mivevex.shared.checkout.data.PayPalPaymentDetail;
import com.mivevex.shared.checkout.data.ShippingAddress;
import com.mivevex.shared.checkout.data.StartPaypalResponse;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.util.BCLog;

public class PurchaseFlowActivity extends TrackingActivity implements BuyDialogFragment.BuyDialogHost, ConfirmOrderFragment.ConfirmOrderListener,
		PaypalPaymentFragment.PaypalFlowListener, PostPurchaseFragment.ReceiptLoadListener, ConfirmOrderEditPaymentView.PaymentListener {

	public static final BCLog LOG2 = BCLog.UI_LOG;

	public FragmentManager fragmentManager;
	/**
	 * Step on screen, compared against priceEntryFragment, confirmOrderFragment, payPalFragment
	 * and receiptFragment; null when no main container existed.
	 */
	public Fragment currentFragment;
	public Toolbar toolbar;

	public BuyDialogFragment priceEntryFragment;
	public ConfirmOrderFragment confirmOrderFragment;
	public PaypalPaymentFragment payPalFragment;
	public PostPurchaseFragment receiptFragment;
	public PurchaseFlowOfflineFragment offlineFragment;
	public CvvVerificationDialog cvvDialog;
	/**
	 * Referrer from the launching intent, or null; forwarded to price entry and to any purchasable
	 * opened from here.
	 */
	public String fromSource;
	/**
	 * Event name from the caller; startPurchase turns it into the order's payment type and token
	 * through BuyButton.
	 */
	public String previousPressedEvent;

	/**
	 * Set once the PayPal page has been shown; onPaymentError passes it to the offline fragment.
	 */
	public boolean paypalLoaded;
	/**
	 * Once set by onPaymentError or reset, back from the PayPal step finishes the activity instead
	 * of returning to confirm order.
	 */
	public boolean resultFailed = false;
	/**
	 * Set in onDestroy; the PayPal callbacks check it through isActivityDestroyed and return
	 * early.
	 */
	public boolean destroyed = false;

	/**
	 * Non-null exactly while a loading dialog is shown.
	 */
	public PleaseWaitDialog loadingDialog = null;

	@Override
	@SuppressLint("SourceLockedOrientationActivity")
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.purchase_flow_activity);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// Default result; back navigation and failures overwrite it with RESULT_CANCELED, and the
		// receipt step sets it again on back.
		setResult(RESULT_OK);

		Intent receivedIntent = getIntent();
		fromSource = receivedIntent.hasExtra("from") ? receivedIntent.getStringExtra("from") : null;

		Purchasable purchasable = (Purchasable) receivedIntent.getSerializableExtra("purchasable");
		Purchasable parent = (Purchasable) receivedIntent.getSerializableExtra("parent");
		previousPressedEvent = receivedIntent.hasExtra("previous_pressed_event") ? receivedIntent.getStringExtra("previous_pressed_event") : null;

		fragmentManager = getSupportFragmentManager();

		// Only when the layout has the main container is price entry added. Otherwise
		// currentFragment stays null and back goes straight to the default behaviour.
		if (findViewById(R.id.main_fragment) != null) {
			Bundle fragArgs = new Bundle();
			fragArgs.putSerializable(BuyDialogFragment.ARG_PURCHASABLE, purchasable);
			fragArgs.putSerializable(BuyDialogFragment.ARG_PARENT_PURCHASABLE, parent);
			fragArgs.putString(BuyDialogFragment.ARG_REFERRER, fromSource);
			priceEntryFragment = new BuyDialogFragment();
			priceEntryFragment.setArguments(fragArgs);
			currentFragment = priceEntryFragment;
			fragmentManager.beginTransaction().add(R.id.main_fragment, currentFragment).commit();
		}

		// A single instance serves every CVV prompt; showCvvVerification swaps in each new
		// listener.
		cvvDialog = new CvvVerificationDialog();
	}

	@Override
	public void showCheckoutProgress() {
		LOG2.debug("Starting checkout.");
		showLoadingDialog();
	}

	@Override
	public void showPaymentLoading() {
		showLoadingDialog();
	}

	@Override
	public void showSubmitError(Throwable e) {
		LOG2.error("There was an error during checkout, showing the error via confirm-order");
		// A security code mismatch is reported inside the CVV dialog and stops here, leaving the
		// current step as is. Any other error goes through cvvDialog.dismissAllowingStateLoss() and
		// then the generic alert.
		if (cvvDialog.isVisible()) {
			if (CheckoutClientException.isSecurityCodeMismatch(e)) {
				showErrorMessage(e.getLocalizedMessage());
				return;
			} else {
				cvvDialog.dismissAllowingStateLoss();
			}
		}

		// An error raised from another step, such as the PayPal page, removes that step and
		// re-adds confirm order. The main container is made visible again in place of the PayPal
		// one.
		if (currentFragment != confirmOrderFragment) {
			fragmentManager.beginTransaction().remove(currentFragment).add(R.id.main_fragment, confirmOrderFragment).commit();
			findViewById(R.id.paypal_fragment).setVisibility(View.GONE);
			findViewById(R.id.main_fragment).setVisibility(View.VISIBLE);
		}

		// The spinner is dismissed before the alert, so the alert is not left under a dialog that
		// cannot be cancelled.
		dismissLoadingDialog();
		final AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setTitle("Error")
				.setMessage(e.getLocalizedMessage())
				.setPositiveButton(R.string.shared_ok_capital, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create();

		alertDialog.show();

	}

	@Override
	public void startPurchase(ConfirmOrderFragment.OrderInfo orderInfo) {
		hideKeyboard();
		LOG2.debug("Price entry is done, onward to confirm order");

		// Show the confirm order panel
		orderInfo.setPaymentType(BuyButton.checkoutEventFor(previousPressedEvent));
		// Both values derive from the same previousPressedEvent, so a null event from the intent
		// reaches both BuyButton helpers.
		orderInfo.setPaymentToken(BuyButton.thankYouEventFor(previousPressedEvent));
		Bundle fragArgs = new Bundle();
		fragArgs.putSerializable(ConfirmOrderFragment.ORDER_INFO_ARG, orderInfo);
		// A new confirm-order fragment is built on every pass, so returning to price entry and
		// continuing again starts it from fresh arguments.
		confirmOrderFragment = new ConfirmOrderFragment();
		confirmOrderFragment.setArguments(fragArgs);
		fragmentManager.beginTransaction().remove(priceEntryFragment).add(R.id.main_fragment, confirmOrderFragment).commit();
		currentFragment = confirmOrderFragment;
		StatsController.getInstance().recordEvent("confirm_order_view_presented");
	}

	@Override
	public void onDismissed() {
		hideKeyboard();
	}

	@Override
	public void onRegroupFinished() {
		LOG2.debug("Confirm-order is done re-grouping orders.");
		// Only swaps when confirm order exists and is not already shown. commitAllowingStateLoss
		// lets this run even after the activity state has been saved.
		if (confirmOrderFragment != null && currentFragment != confirmOrderFragment) {
			fragmentManager.beginTransaction().remove(currentFragment).add(R.id.main_fragment, confirmOrderFragment).commitAllowingStateLoss();
			currentFragment = confirmOrderFragment;
		}
	}

	@Override
	public void openShippingEditor(ShippingAddress existingAddress) {
		LOG2.debug("Shipping address was tapped, showing the address form");
		// The save option is offered only to a logged-in user whom the login gate allows to save
		// details.
		boolean showSaveAddress = Login.getInstance().isLoggedIn() && Controllers.getLoginGate().canSaveDetails();
		Intent intent = new Intent(getApplicationContext(), ShippingAddressFormActivity.class);
		if (existingAddress != null) {
			// Seeds the form with the existing address's ID and signature only when one was
			// tapped; a null address opens an empty form.
			intent.putExtra("com.mivevex.android.purchasing.seedAddressID", existingAddress.getAddressID());
			intent.putExtra("com.mivevex.android.purchasing.seedAddressSig", existingAddress.getSignature());
		}
		intent.putExtra("com.mivevex.android.purchasing.showSaveAddress", showSaveAddress);
		// Request code 100 is matched in onActivityResult.
		startActivityForResult(intent, 100);
		overridePendingTransition(R.anim.fullscreen_dialog_in, 0);
	}

	@Override
	public void showPaymentChooser() {
		LOG2.debug("Add-credit-card was tapped, showing the new card form");
		boolean showSaveCard = Login.getInstance().isLoggedIn() && Controllers.getLoginGate().canSaveDetails();
		Intent intent = new Intent(getApplicationContext(), CreditCardFormActivity.class);
		intent.putExtra("com.mivevex.android.purchasing.showSaveCard", showSaveCard);
		// Request code 200 is matched in onActivityResult.
		startActivityForResult(intent, 200);
		overridePendingTransition(R.anim.fullscreen_dialog_in, 0);
	}

	@Override
	public void onCardSelected() {
		hideEditPayment();
		confirmOrderFragment.submitPaypal();
	}

	@Override
	public void onReceiptLoadDone() {
		LOG2.debug("The receipt finished loading, show the receipt view");
		findViewById(R.id.paypal_fragment).setVisibility(View.GONE);
		findViewById(R.id.main_fragment).setVisibility(View.VISIBLE);
		dismissLoadingDialog();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 1 is acted on, which is what the card form sets on success;
		// RESULT_CANCELED (0) from backing out is ignored.
		if (requestCode == 100) { // Shipping Address
			if (resultCode == 1) {
				LOG2.debug("New shipping address established, reloading the confirm order view");

				ShippingAddress address = (ShippingAddress) data.getSerializableExtra("com.mivevex.android.purchasing.shippingAddress");
				confirmOrderFragment.updateAddress(address);
				StatsController.getInstance().recordEvent("purchase_flow_save_address");
			}
		} else if (requestCode == 200) { // Credit card form
			if (resultCode == 1) {
				LOG2.debug("New credit card established, reloading the confirm order view");

				CreditCard creditCard = (CreditCard) data.getSerializableExtra("com.mivevex.android.purchasing.creditCard");
				Buyer buyer = (Buyer) data.getSerializableExtra("com.mivevex.android.purchasing.buyer");
				// Unboxes the Boolean the card form stored with putExtra.
				boolean ccWasSaved = (Boolean) data.getSerializableExtra("com.mivevex.android.purchasing.ccWasSaved");

				confirmOrderFragment.submitCard(creditCard, buyer, ccWasSaved);
				StatsController.getInstance().recordEvent("purchase_flow_save_cc");
			}
		}
	}

	@Override
	public void openPurchasable(Purchasable purchasable) {
		StatsController.getInstance().recordEvent("checkout_cancelled");
		// A purchasable with additional packages opens PurchaseInfoActivity, any other a new
		// purchase flow. This activity stays open beneath it.
		Intent intent = purchasable.getPurchasableMetadata().hasAdditionalPackages() ? new Intent(this, PurchaseInfoActivity.class) : new Intent(this, PurchaseFlowActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.putExtra("purchasable", purchasable);
		intent.putExtra("from", fromSource);
		startActivity(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		destroyed = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		hideKeyboard();
	}

	@Override
	public void onBackPressed() {
		hideKeyboard();
		setResult(RESULT_CANCELED);
		// No step means no main container; leave as cancelled.
		if (currentFragment == null) {
			StatsController.getInstance().recordEvent("checkout_cancelled");
			super.onBackPressed();
		} else if (currentFragment == confirmOrderFragment) {
			// Back is ignored while the loading dialog is up. Otherwise an open payment modal is
			// closed first, and only a second back returns to price entry.
			if (loadingDialog == null) {
				ConfirmOrderEditPaymentView EditPayment = (ConfirmOrderEditPaymentView) findViewById(R.id.edit_payment_view);
				if (EditPayment != null && EditPayment.isModalShowing()) {
					EditPayment.hideChangePaymentModal();
				} else {
					fragmentManager.beginTransaction().remove(currentFragment).add(R.id.main_fragment, priceEntryFragment).commit();
					currentFragment = priceEntryFragment;
					StatsController.getInstance().recordEvent("checkout_cancelled");
				}
			}
		} else if (currentFragment == payPalFragment) {
			// After a PayPal failure the offline fragment is current, not the PayPal one, so this
			// branch is reached only if the failure left currentFragment unchanged.
			if (resultFailed) {
				finish();
			} else if (loadingDialog == null) {
				// confirmOrderFragment was removed in onPaymentPageReady but kept in its field, so
				// it can be reloaded and re-added here.
				confirmOrderFragment.reload();
				findViewById(R.id.paypal_fragment).setVisibility(View.GONE);
				findViewById(R.id.main_fragment).setVisibility(View.VISIBLE);
				fragmentManager.beginTransaction().remove(currentFragment).add(R.id.main_fragment, confirmOrderFragment).commit();
				currentFragment = confirmOrderFragment;
			}
		} else if (currentFragment == receiptFragment) {
			// Leaving the receipt counts as a completed purchase, undoing the RESULT_CANCELED set
			// above.
			setResult(RESULT_OK);
			finish();
		} else {
			StatsController.getInstance().recordEvent("checkout_cancelled");
			super.onBackPressed();
		}
	}

	@Override
	public void onOrderSubmitted(Long cartWithA2P, String signature) {
		LOG2.debug("Checkout completed, preloading the receipt");
		// The order went through, so any CVV prompt still open is closed before the receipt
		// replaces the step.
		if (cvvDialog.isVisible()) {
			cvvDialog.dismissAllowingStateLoss();
		}
		hideKeyboard();

		Bundle fragArgs = new Bundle();
		fragArgs.putLong(PostPurchaseFragment.CART_ID_ARG, cartWithA2P);
		fragArgs.putString(PostPurchaseFragment.SIGNATURE_ARG, signature);
		receiptFragment = new PostPurchaseFragment();
		receiptFragment.setArguments(fragArgs);

		fragmentManager.beginTransaction().remove(currentFragment).add(R.id.main_fragment, receiptFragment).commitAllowingStateLoss();
		currentFragment = receiptFragment;
		if (toolbar != null) {
			// Removes the toolbar's navigation icon while the receipt is shown.
			toolbar.setNavigationIcon(null);
		}
	}

	@Override
	public void hideCheckoutProgress() {
		LOG2.debug("Error trying to start paypal checkout.");
		dismissLoadingDialog();
	}

	@Override
	public void startPaypalCheckout(StartPaypalResponse response) {
		LOG2.debug("Paypal url ready, preload the webview");
		Bundle fragArgs = new Bundle();
		fragArgs.putSerializable(PaypalPaymentFragment.PAYPAL_RESPONSE_ARG, response);
		payPalFragment = new PaypalPaymentFragment();
		payPalFragment.setArguments(fragArgs);
		// The PayPal fragment goes into its own container while confirm order stays visible;
		// currentFragment is unchanged until onPaymentPageReady swaps the containers.
		fragmentManager.beginTransaction().add(R.id.paypal_fragment, payPalFragment).commitAllowingStateLoss();

	}

	@Override
	public void onPaymentPageReady() {
		// PayPal callbacks can arrive after onDestroy, when touching views and fragments would
		// fail.
		if (isActivityDestroyed()) {
			return;
		}
		LOG2.debug("Paypal loading complete, show the view");
		dismissLoadingDialog();
		paypalLoaded = true;
		findViewById(R.id.main_fragment).setVisibility(View.GONE);
		findViewById(R.id.paypal_fragment).setVisibility(View.VISIBLE);
		if (confirmOrderFragment != null) {
			// Removed from the manager but not cleared, so back can restore it.
			fragmentManager.beginTransaction().remove(confirmOrderFragment).commitAllowingStateLoss();
		}
		currentFragment = payPalFragment;
	}

	@Override
	public void onPaymentError() {
		if (isActivityDestroyed()) {
			return;
		}
		LOG2.debug("Paypal failed to load while offline, showing the offline message");

		// Trace: a failure after the page was shown passes true, so the offline fragment reports a
		// failed transaction. A failure during the first load passes false.
		resultFailed = true;
		setResult(RESULT_CANCELED);
		offlineFragment = new PurchaseFlowOfflineFragment();
		offlineFragment.setTransactionFailed(paypalLoaded);
		fragmentManager.beginTransaction().remove(payPalFragment).add(R.id.main_fragment, offlineFragment).commit();
		currentFragment = offlineFragment;
		findViewById(R.id.paypal_fragment).setVisibility(View.GONE);
		findViewById(R.id.main_fragment).setVisibility(View.VISIBLE);

		// Dismiss the loading dialog after a short delay
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

			@Override
			public void run() {
				dismissDialogFromActivity(PurchaseFlowActivity.this);
			}
		}, 500L);
	}

	@Override
	public void onPaymentDetail(PayPalPaymentDetail paymentDetail) {
		LOG2.debug("Paypal checkout complete, wrapping up the order.");
		confirmOrderFragment.setPaypalDetail(paymentDetail);
	}

	@Override
	public void showCvvVerification(CvvListener listener) {
		cvvDialog.setListener(listener);
		cvvDialog.show(getSupportFragmentManager(), null);
	}

	public static void dismissDialogFromActivity(PurchaseFlowActivity purchaseFlowActivity) {
		purchaseFlowActivity.dismissLoadingDialog();

	}

	public final boolean isActivityDestroyed() {
		return destroyed;
	}

	public final void hideEditPayment() {
		ConfirmOrderEditPaymentView EditPayment = (ConfirmOrderEditPaymentView) findViewById(R.id.edit_payment_view);
		if (EditPayment != null) {
			EditPayment.hideChangePaymentModal();
		}
	}

	@Override
	public void onChangeCardClicked() {
		hideEditPayment();
		showPaymentChooser();
	}

	@Override
	public void showCreditCard(CreditCard cardStored, boolean wasPersisted) {
		showEditPayment(cardStored, wasPersisted);
	}

	/**
	 * Fills the modal with the card and registers this activity as its PaymentListener before
	 * showing it.
	 */
	public final void showEditPayment(CreditCard cardStored, boolean wasPersisted) {
		final ConfirmOrderEditPaymentView EditPayment = (ConfirmOrderEditPaymentView) findViewById(R.id.edit_payment_view);
		if (EditPayment != null) {
			EditPayment.showCard(cardStored, wasPersisted, this);
			EditPayment.showChangePaymentModal();
		}
	}

	@Override
	public void onPaypalSelected() {
		hideEditPayment();
		confirmOrderFragment.submitSavedCard();
	}

	public final void showLoadingDialog() {
		// At most one dialog exists; a second call while one is showing does nothing. Not
		// cancelable, so back cannot dismiss it.
		if (loadingDialog != null) {
			return;
		}
		loadingDialog = new PleaseWaitDialog(this);
		loadingDialog.setActivity(this);
		loadingDialog.setCancelable(false);
		loadingDialog.show();
	}

	public final void dismissLoadingDialog() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		// Cleared even when already null, so the next showLoadingDialog always builds a new
		// dialog.
		loadingDialog = null;
	}

	@Override
	public void reset() {
		dismissLoadingDialog();
		hideKeyboard();
		// Same failed state as onPaymentError, but the offline fragment is added over
		// main_fragment without removing the current step, and it is told no transaction failed.
		resultFailed = true;
		setResult(RESULT_CANCELED);
		offlineFragment = new PurchaseFlowOfflineFragment();
		offlineFragment.setTransactionFailed(false);
		fragmentManager.beginTransaction().add(R.id.main_fragment, offlineFragment).commit();
		currentFragment = offlineFragment;
	}

	public void showErrorMessage(String message) {
		// Messages go into the CVV dialog, so they are only seen while that dialog is showing.
		cvvDialog.showCvvError(message);
	}
}
