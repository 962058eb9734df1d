/*
 * Failure listener for a code redemption. It ignores the reason and the error and passes the code
 * still in the entry field to SettingsFragment, whose invalid-code dialog can reopen entry
 * pre-filled with that code.
 */
package com.mivevex.android.settings;

import android.content.Context;
import android.widget.EditText;

import com.mivevex.android.util.Promise;

/**
 * Callback for displaying a dialog for a failed redemption attempt.
 */
public class RedeemFailureCallback extends Promise.MainThreadFailureListener {
    public final SettingsFragment fragment;
    public final Context context;
    public final EditText text;

    public RedeemFailureCallback(SettingsFragment fragment, Context context, EditText text) {
        this.fragment = fragment;
        this.context = context;
        this.text = text;
    }

    @Override
    public void onFailureOnMainThread(String reason, Throwable e) {
        // The field is read when the failure arrives, so the retry dialog gets exactly the text
        // that was sent; this runs on the main thread, where a dialog can be shown.
        fragment.showRedeemCodeInvalidDialog(context, text.getText().toString());
    }
}
