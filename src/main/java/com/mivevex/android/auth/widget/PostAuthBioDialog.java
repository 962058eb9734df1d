/*
 * Shows a yes/no dialog offering a suggested name for the user's bio. Yes writes the name into the
 * editable bio and saves it through the bio controller. No only invokes the caller's callback and
 * leaves the bio unchanged.
 */
package com.mivevex.android.auth.widget;

import android.content.Context;
import android.content.DialogInterface;
import androidx.appcompat.app.AlertDialog;

import com.mivevex.android.R;
import com.mivevex.android.settings.model.EditableBio;
import api.Controllers;
import com.mivevex.shared.util.TextUtils;

public class PostAuthBioDialog {
    public static void show(Context c, final String suggestedName, final Callback callback) {
        // Yes never calls the callback, so callers hear back only when No is pressed. Dismissing
        // the dialog notifies nobody.
        new AlertDialog.Builder(c, R.style.DialogTheme)
                .setMessage(c.getString(R.string.post_signup_bio_dialog_message, TextUtils.makeNonBreaking(suggestedName)))
                .setPositiveButton(R.string.dialog_string_yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Fetches the current editable bio and changes only its name
                                // before saving.
                                EditableBio bio = Controllers.getBioController().getEditableBio();
                                bio.setName(suggestedName);
                                Controllers.getBioController().saveEditableBio(bio);
                            }
                        })
                .setNegativeButton(R.string.dialog_string_no_use,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.onOptToLaunchBioEditor();
                            }
                        })
                .show();
    }

    public interface Callback {
        void onOptToLaunchBioEditor();
    }
}
