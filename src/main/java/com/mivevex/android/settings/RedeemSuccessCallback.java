/*
 * Success listener for a code redemption: on the main thread it passes the response and the
 * original dialog context to SettingsFragment, which shows the success dialog with a button that
 * opens the redeemed item.
 */
package com.mivevex.android.settings;

import android.content.Context;

import com.mivevex.android.model.YumResponse;
import com.mivevex.android.util.Promise;

public class RedeemSuccessCallback extends Promise.MainThreadSuccessListener<YumResponse> {
    public final SettingsFragment fragment;
    public final Context context;

    public RedeemSuccessCallback(SettingsFragment fragment, Context context) {
        this.fragment = fragment;
        this.context = context;
    }

    @Override
    public void onSuccessOnMainThread(YumResponse yumResponse) {
        fragment.showRedeemSuccessDialog(context, yumResponse);
    }
}
