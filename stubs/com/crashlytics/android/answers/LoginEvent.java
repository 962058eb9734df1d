// Stand-in for Fabric Answers' login event (com.crashlytics.android.answers), which no registry here serves.
package com.crashlytics.android.answers;

public class LoginEvent extends AnswersEvent<LoginEvent> {

    public LoginEvent putSuccess(boolean success) {
        attributes.put("success", success);
        return this;
    }
}
