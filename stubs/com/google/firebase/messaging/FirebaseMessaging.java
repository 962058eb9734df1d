// Stand-in for Firebase Cloud Messaging's entry class (com.google.firebase.messaging), in place of the
// served library class: push tokens come from Google's service for the build's Firebase project, whose
// google-services values the project does not hold, and the real class throws until a FirebaseApp is set
// up from them. It keeps the called members; getToken and deleteToken answer a failed task, as the real
// ones do when the service can't be reached, so callers go on without a push token.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
    }

    public Task<Void> deleteToken() {
        return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
    }
}
