/*
 * Hosts ShippingAddressFragment, which loads an address form, and switches between the form
 * container and an offline message based on connectivity and load results. onCreate copies intent
 * extras into the fragment's arguments, but only when no fragment already exists in the container.
 * When the activity is recreated, the existing fragment is reused with its original arguments. The
 * addressFormActive flag is set when the reload prompt starts a load, and onFormReady or
 * onLoadFailed clears it. When the fragment reports an address, the activity returns it in its
 * result and finishes.
 */
package com.mivevex.android.purchasing;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import api.Controllers;
import app.ui.common.TrackingActivity;
import app.stats.StatsController;

import com.mivevex.android.R;
import com.mivevex.android.widget.OfflineMessageView;
import com.mivevex.shared.checkout.data.ShippingAddress;
import com.mivevex.shared.platform.Platform;

public class ShippingAddressFormActivity extends TrackingActivity implements ShippingAddressFragment.ShippingAddressListener {

	public FragmentManager fragmentManager;
	public ShippingAddressFragment addressFragment;

	/**
	 * Starts as true but is overwritten in onCreate with the current network state.
	 */
	public boolean online = true;
	public boolean addressFormActive = false;
	public boolean showingOffline = false;

	public View addressContainer;

	public View offlineMessageHolder;
	public TextView offlineReloadPrompt;

	/**
	 * Does nothing while a load started here is still pending, so repeated taps on the reload
	 * prompt do not reload the form again.
	 */
	private void showAddressForm() {
		if (!addressFormActive) {
			addressFormActive = true;
			online = true;
			showingOffline = false;
			addressContainer.setVisibility(View.VISIBLE);
			addressFragment.loadFormUrl();
			offlineMessageHolder.setVisibility(View.GONE);
		}
	}

	@Override
	public void onFormReady(ShippingAddressFragment fragment) {
		// Clearing the flag lets a later reload prompt tap start a new load.
		addressFormActive = false;
		online = true;
	}

	@Override
	public void onAddressReady(ShippingAddressFragment fragment, ShippingAddress address, boolean saveAddress) {
		Intent intent = new Intent();
		intent.putExtra("com.mivevex.android.purchasing.shippingAddress", address);
		intent.putExtra("com.mivevex.android.purchasing.savedAddress", saveAddress);
		// The result code is 1, which is Activity.RESULT_FIRST_USER and not RESULT_OK, so callers
		// must test for 1. The extras carry the address and whether to save it.
		setResult(1, intent);
		finish();
		// Called after finish so the closing uses the full-screen dialog exit animation with no
		// enter animation.
		overridePendingTransition(0, R.anim.fullscreen_dialog_out);
	}

	@Override
	public void onLoadFailed() {
		online = false;
		offlineMessageHolder.setVisibility(View.VISIBLE);
		addressContainer.setVisibility(View.GONE);

		// The snackbar appears only when the failed load was started through showAddressForm. A
		// failure while the flag is still false only shows the offline message.
		if (addressFormActive) {
			Controllers.getViewUtils().showOfflineSnackbar(this);
		}
		addressFormActive = false;
		showingOffline = true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(0, R.anim.fullscreen_dialog_out);
		Controllers.getViewUtils().hideKeyboard(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.shipping_address_activity);

		setupToolbar(R.id.toolbar, true);

		// These defaults apply when the intent has no extras. When extras exist without a
		// signature, the signature becomes "" instead of null.
		Long seedAddressId = 0L;
		String addressInfoParamsSig = null;

		boolean showSaveAddress = false;
		boolean alwaysSaveAddress = false;
		boolean fromSettings = false;

		Bundle args = getIntent().getExtras();
		if (args != null) {
			seedAddressId = args.getLong("com.mivevex.android.purchasing.seedAddressID", 0);
			addressInfoParamsSig = args.getString("com.mivevex.android.purchasing.seedAddressSig", "");
			showSaveAddress = args.getBoolean("com.mivevex.android.purchasing.showSaveAddress", false);
			alwaysSaveAddress = args.getBoolean("com.mivevex.android.purchasing.alwaysSaveAddress", false);
			fromSettings = args.getBoolean("com.mivevex.android.purchasing.addressFromSettings", false);
		}

		fragmentManager = getSupportFragmentManager();

		addressContainer = findViewById(R.id.shipping_address_container);

		Bundle fragArgs = new Bundle();
		fragArgs.putLong(ShippingAddressFragment.ARG_SEED_ADDRESS_ID, seedAddressId);
		fragArgs.putString(ShippingAddressFragment.ARG_ADDRESS_INFO_PARAMS_SIG, addressInfoParamsSig);
		fragArgs.putBoolean(ShippingAddressFragment.ARG_SHOW_SAVE_ADDRESS, showSaveAddress);
		fragArgs.putBoolean(ShippingAddressFragment.ARG_ALWAYS_SAVE_ADDRESS, alwaysSaveAddress);
		fragArgs.putBoolean(ShippingAddressFragment.ARG_FROM_SETTINGS, fromSettings);

		// After recreation the fragment manager has already restored the fragment, so the new
		// arguments are discarded. Only a fresh fragment receives them.
		addressFragment = (ShippingAddressFragment)fragmentManager.findFragmentById(R.id.shipping_address_container);
		if (addressFragment == null) {
			addressFragment = new ShippingAddressFragment();
			addressFragment.setArguments(fragArgs);

			// commitAllowingStateLoss does not throw if the activity's state has already been
			// saved.
			fragmentManager.beginTransaction().add(R.id.shipping_address_container, addressFragment).commitAllowingStateLoss();
		}

		offlineMessageHolder = findViewById(R.id.offline_message_holder);

		offlineReloadPrompt = (TextView)findViewById(R.id.offline_message_reload_prompt);
		// A tap retries loading the form and also shows the offline dialog.
		offlineReloadPrompt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddressForm();
				OfflineMessageView.showOfflineDialog();
			}
		});

		// The fragment is added even when offline. Only container visibility depends on this
		// check.
		online = Platform.getNetwork().isConnected();

		offlineMessageHolder.setVisibility(online ? View.GONE : View.VISIBLE);
		addressContainer.setVisibility(online ? View.VISIBLE : View.GONE);

		// The event name depends on whether the form was opened from settings or from the purchase
		// flow.
		StatsController.getInstance().recordEvent(fromSettings ? "settings_open_address_form" : "purchase_flow_open_address_form");
	}
}
