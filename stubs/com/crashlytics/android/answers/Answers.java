// Stand-in for Fabric Answers (com.crashlytics.android.answers), an analytics service that no registry
// here serves and that is not rebuilt: it writes each event to the log.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {

    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logLogin(LoginEvent event) {
        Log.i("Answers", "login " + event);
    }

    public void logSignUp(SignUpEvent event) {
        Log.i("Answers", "signUp " + event);
    }

    public void logCustom(CustomEvent event) {
        Log.i("Answers", "custom " + event);
    }

    public void logPurchase(PurchaseEvent event) {
        Log.i("Answers", "purchase " + event);
    }
}
