/*
 * Shows a saved shipping address with update and delete buttons and a progress indicator. The
 * address and the listeners may be set before the view exists. They are stored, then applied when
 * onCreateView finds the views and replays them. showProgress and hideProgress assume onCreateView
 * has already run.
 */
package com.mivevex.android.settings.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.shared.checkout.data.ShippingAddress;

import java.util.Locale;

public class ShippingAddressPreference extends Preference {
    public ViewGroup container;
    public TextView nameView;
    public TextView street1View;
    public TextView street2View;
    public TextView cityRegionZipView;
    public TextView countryView;
    public View progressView;

    public Button updateButton;
    public Button deleteButton;

    public View.OnClickListener updateListener;
    public View.OnClickListener deleteListener;

    /**
     * Kept so that a recreated view is bound again in onCreateView.
     */
    public ShippingAddress address;

    public ShippingAddressPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Undoes showProgress by hiding the indicator, restoring full opacity and enabling both
     * buttons.
     */
    public void hideProgress() {
        progressView.setVisibility(View.GONE);
        container.setAlpha(1);

        updateButton.setEnabled(true);
        deleteButton.setEnabled(true);
    }

    public void setDeleteListener(View.OnClickListener listener) {
        deleteListener = listener;

        // Before onCreateView the button is null, so the listener is only stored and is attached
        // during the replay.
        if (deleteListener != null && deleteButton != null) {
            deleteButton.setOnClickListener(deleteListener);
        }
    }

    public void bindAddress(Context context, ShippingAddress address) {
        this.address = address;

        // A null address returns without touching the views, so whatever text was shown before
        // stays on screen.
        if (address == null || container == null) return;

        nameView.setText(address.getName());
        street1View.setText(address.getStreet());

        // A null or empty second street line is cleared and hidden, so no blank row is left.
        if (address.getStreet2() == null || address.getStreet2().length() == 0) {
            street2View.setText("");
            street2View.setVisibility(View.GONE);
        } else {
            street2View.setText(address.getStreet2());
            street2View.setVisibility(View.VISIBLE);
        }

        // For example "Springfield", "IL" and "62701" become "Springfield, IL 62701".
        cityRegionZipView.setText(String.format(Locale.US, "%s, %s %s", address.getCity(), address.getState(), address.getZip()));
        countryView.setText(address.getCountry());
    }

    public void setUpdateListener(View.OnClickListener listener) {
        updateListener = listener;

        if (updateListener != null && updateButton != null) {
            updateButton.setOnClickListener(updateListener);
        }
    }

    /**
     * Dims the block and disables both buttons while an operation runs.
     */
    public void showProgress() {
        container.setAlpha(.5f);

        updateButton.setEnabled(false);
        deleteButton.setEnabled(false);

        progressView.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);

        container = (ViewGroup) view.findViewById(R.id.settings_shipping_address_block);
        // The address fields are looked up inside the container, not across the whole row.
        nameView = (TextView) container.findViewById(R.id.name);
        street1View = (TextView) container.findViewById(R.id.street1);
        street2View = (TextView) container.findViewById(R.id.street2);
        cityRegionZipView = (TextView) container.findViewById(R.id.city_region_zip);
        countryView = (TextView) container.findViewById(R.id.country);

        progressView = view.findViewById(R.id.progress);

        updateButton = (Button) view.findViewById(R.id.settings_shipping_address_update);
        deleteButton = (Button) view.findViewById(R.id.settings_shipping_address_delete);

        // The address and listeners given before the view existed are applied here, after every
        // lookup.
        bindAddress(view.getContext(), address);
        setUpdateListener(updateListener);
        setDeleteListener(deleteListener);

        return view;
    }
}
