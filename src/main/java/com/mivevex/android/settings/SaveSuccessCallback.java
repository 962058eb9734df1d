/*
 * Main-thread success listener for the bio save promise. While the fragment still has a context,
 * it warns in a toast when the save was deferred, then leaves the screen through the host
 * activity's back handling.
 */
package com.mivevex.android.settings;

import android.content.Context;
import android.widget.Toast;

import com.mivevex.android.R;
import com.mivevex.android.util.Promise;

public class SaveSuccessCallback extends Promise.MainThreadSuccessListener<Boolean> {

    public final BioEditFragment fragment;

    public SaveSuccessCallback(BioEditFragment bioEditFragment) {
        this.fragment = bioEditFragment;
    }

    @Override
    public void onSuccessOnMainThread(Boolean saveComplete) {
        Context context = fragment.getContext();
        if (context == null) {
            return;
        }

        // false mean the account has to be created first
        if (saveComplete == Boolean.FALSE) {
            Toast.makeText(context, R.string.bio_will_save_after_account_creation, Toast.LENGTH_LONG).show();
        }

        // Runs for both true and false results, so the screen closes whether the save finished or
        // was only deferred.
        fragment.getBaseActivityOrNull().onBackPressed();
    }
}
