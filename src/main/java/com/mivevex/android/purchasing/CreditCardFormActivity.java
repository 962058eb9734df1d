/*
 * Hosts a credit card form fragment on a screen that switches between the form and an offline
 * message. onCreate reads three boolean extras and passes them to the fragment as arguments. It
 * picks the visible view from the current network state. The fragment reports back through the
 * listener methods: onFormReady clears the loading flag, and onFormClosed shows the offline
 * message and marks the load failed. onCardStored returns the card, buyer and saved flag to the
 * caller with result code 1. Tapping the reload prompt retries the load through showCardForm.
 */
package com.mivevex.android.purchasing;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import api.Controllers;
import app.stats.StatsController;
import app.ui.common.TrackingActivity;

import com.mivevex.android.R;
import com.mivevex.android.widget.OfflineMessageView;
import com.mivevex.shared.checkout.data.Buyer;
import com.mivevex.shared.checkout.data.CreditCard;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;

public class CreditCardFormActivity extends TrackingActivity implements CreditCardFormFragment.CreditCardFormListener {

	public FragmentManager fragmentManager;
	public CreditCardFormFragment cardFormFragment;

	public View formContainer;
	public View offlineMessageHolder;
	public TextView reloadPrompt;

	public boolean isOnline = true;
	/**
	 * Guards showCardForm against starting a second load while one is in flight; set there,
	 * cleared by onFormReady and onFormClosed.
	 */
	public boolean isLoadingForm = false;
	public boolean loadFailed = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.credit_card_form_activity);
		setupToolbar(R.id.toolbar, true);

		boolean showSaveCard = false;
		boolean alwaysStoreCard = false;
		boolean fromSettings = false;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			showSaveCard = extras.getBoolean("com.mivevex.android.purchasing.showSaveCard", false);
			alwaysStoreCard = extras.getBoolean("com.mivevex.android.purchasing.alwaysStoreCard", false);
			fromSettings = extras.getBoolean("com.mivevex.android.purchasing.cardFromSettings", false);
		}

		fragmentManager = getSupportFragmentManager();

		formContainer = findViewById(R.id.credit_card_form_container);

		Bundle fragArgs = new Bundle();
		fragArgs.putBoolean(CreditCardFormFragment.SHOW_SAVE_CARD_ARG, showSaveCard);
		fragArgs.putBoolean(CreditCardFormFragment.ALWAYS_STORE_CARD_ARG, alwaysStoreCard);
		fragArgs.putBoolean(CreditCardFormFragment.FROM_SETTINGS_ARG, fromSettings);
		// After recreation the fragment manager restores the existing fragment. A new one is only
		// built when the container is empty, so a restored fragment keeps its original arguments
		// and fragArgs is left unused.
		cardFormFragment = (CreditCardFormFragment) fragmentManager.findFragmentById(R.id.credit_card_form_container);
		if (cardFormFragment == null) {
			cardFormFragment = new CreditCardFormFragment();
			cardFormFragment.setArguments(fragArgs);
			fragmentManager.beginTransaction().add(R.id.credit_card_form_container, cardFormFragment).commitAllowingStateLoss();
		}

		offlineMessageHolder = findViewById(R.id.offline_message_holder);
		reloadPrompt = (TextView) findViewById(R.id.offline_message_reload_prompt);
		reloadPrompt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Starts a reload first and then shows the offline dialog; the dialog appears on
				// every tap, even when the load goes ahead.
				requestShowCardForm(CreditCardFormActivity.this);
				OfflineMessageView.showOfflineDialog();
			}
		});

		// The first view choice comes only from connectivity at creation time; later switches come
		// from the fragment callbacks and showCardForm.
		isOnline = Platform.getNetwork().isConnected();
		offlineMessageHolder.setVisibility(isOnline ? View.GONE : View.VISIBLE);
		formContainer.setVisibility(isOnline ? View.VISIBLE : View.GONE);

		StatsController.getInstance().recordEvent(fromSettings ? "settings_open_cc_form" : "purchase_flow_open_cc_form");
	}

	@Override
	public void onCardStored(CreditCard card, Buyer buyer, boolean cardWasSaved) {
		BCLog.BANDCAMP_LOG.debug("CreditCardFormActivity onCardEstablished");
		Intent data = new Intent();
		data.putExtra("com.mivevex.android.purchasing.creditCard", card);
		data.putExtra("com.mivevex.android.purchasing.buyer", buyer);
		data.putExtra("com.mivevex.android.purchasing.ccWasSaved", cardWasSaved);
		// PurchaseFlowActivity only acts on result code 1 for its card request and reads these
		// three extras under the same keys.
		setResult(1, data);
		finish();
		// Called after finish so this activity leaves with the exit animation and the screen
		// beneath gets no enter animation.
		overridePendingTransition(0, R.anim.fullscreen_dialog_out);
	}

	@Override
	public void onFormReady(CreditCardFormFragment formFragment) {
		isLoadingForm = false;
		isOnline = true;
	}

	@Override
	public void onFormClosed() {
		// Treats a closed form as offline: the message and reload prompt replace the form until
		// showCardForm runs again.
		isOnline = false;
		offlineMessageHolder.setVisibility(View.VISIBLE);
		formContainer.setVisibility(View.GONE);
		// The keyboard is dismissed only when a load was actually in flight.
		if (isLoadingForm) {
			Controllers.getViewUtils().hideKeyboard(CreditCardFormActivity.this);
		}
		isLoadingForm = false;
		loadFailed = true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(0, R.anim.fullscreen_dialog_out);
		Controllers.getViewUtils().hideKeyboard(CreditCardFormActivity.this);
	}

	public static void requestShowCardForm(CreditCardFormActivity requestShowCardForm) {
		requestShowCardForm.showCardForm();
	}

	private void showCardForm() {
		// While a load is in flight, repeated reload taps do nothing. Flags and views are reset
		// before loadForm so a quick callback sees a consistent state.
		if (!isLoadingForm) {
			isLoadingForm = true;
			isOnline = true;
			loadFailed = false;
			formContainer.setVisibility(View.VISIBLE);
			cardFormFragment.loadForm();
			offlineMessageHolder.setVisibility(View.GONE);
		}
	}
}
