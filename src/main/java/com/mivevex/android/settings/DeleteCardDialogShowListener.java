/*
 * Colors the buttons of the delete-card confirmation once it appears: the confirming (positive)
 * button in error red and the cancel (neutral) button in black.
 */
package com.mivevex.android.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.mivevex.android.R;

public class DeleteCardDialogShowListener implements DialogInterface.OnShowListener {
    public final SettingsFragment fragment;
    public final AlertDialog dialog;

    public DeleteCardDialogShowListener(SettingsFragment fragment, AlertDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // Uses the stored dialog rather than the parameter; an AlertDialog's buttons exist only
        // after it is shown, which is why the coloring waits for onShow.
        this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(fragment.getResources().getColor(R.color.error_red));
        this.dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(fragment.getResources().getColor(R.color.black));
    }
}
