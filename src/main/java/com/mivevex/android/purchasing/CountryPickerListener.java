/*
 * Opens a single-choice country list for the fragment's email form, preselecting the buyer form's
 * country. A pick updates only buyerForm.country and the shown name, unlike showCountryPicker,
 * which saves prefs and refreshes prices.
 */
package com.mivevex.android.purchasing;

import android.app.AlertDialog;
import android.view.View;

import com.mivevex.android.purchasing.model.Country;

public class CountryPickerListener implements View.OnClickListener {
  private final BuyDialogFragment fragment;

  public CountryPickerListener(BuyDialogFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(View v) {
    AlertDialog.Builder b = new AlertDialog.Builder(v.getContext());
    BuyDialogFragment.CountryAdapter adapter = new BuyDialogFragment.CountryAdapter(fragment.getContext());
    // Reads fragment.buyerForm, which setupEmailForm must already have created.
    b.setSingleChoiceItems(adapter, adapter.getPosition(fragment.buyerForm.country), (dialog, which) -> {
      Country country = adapter.getItem(which);
      if (country != null) {
        fragment.buyerForm.country = country;
        fragment.nypCountry.setText(country.getCommonName());
      }
      dialog.dismiss();
    });
    b.show();
  }
}
