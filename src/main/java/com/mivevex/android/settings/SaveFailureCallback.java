/*
 * Main-thread failure listener that the bio edit fragment attaches to the save promise. It reports
 * the failure through that fragment's static logger and, when it can, in a long toast.
 */
package com.mivevex.android.settings;

import android.content.Context;
import android.widget.Toast;

import com.mivevex.android.R;
import com.mivevex.android.util.Promise;

/**
 * The failure is always logged. The toast is shown only when getContext() returns a context.
 */
public class SaveFailureCallback extends Promise.MainThreadFailureListener {

    public final BioEditFragment fragment;

    public SaveFailureCallback(BioEditFragment bioEditFragment) {
        this.fragment = bioEditFragment;
    }

    @Override
    public void onFailureOnMainThread(String message, Throwable throwable) {
        // The message passed from the promise becomes the log text next to the throwable.
        BioEditFragment.getLog().errorException(throwable, message);
        Context context = fragment.getContext();
        if (context == null) {
            return;
        }

        Toast.makeText(context, R.string.bio_save_failed, Toast.LENGTH_LONG).show();
    }
}
