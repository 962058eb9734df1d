/*
 * Reacts to a refreshed Firebase instance ID token by handing the push controller's token update
 * to the AppSettings executor instead of running it inside the callback.
 */
package com.mivevex.android.push;

import com.google.firebase.iid.FirebaseInstanceIdService;

import component.AppComponent;

import config.AppSettings;

public class IIDListenerService extends FirebaseInstanceIdService {

  @Override
  public void onTokenRefresh() {
    super.onTokenRefresh();
    AppSettings.getInstance().execute(new Runnable() {
      @Override
      public void run() {
        AppComponent.pushController().updatePushToken();
      }
    });
  }
}
