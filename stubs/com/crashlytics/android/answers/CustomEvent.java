// Stand-in for Fabric Answers' custom event (com.crashlytics.android.answers), which no registry here serves.
package com.crashlytics.android.answers;

public class CustomEvent extends AnswersEvent<CustomEvent> {

    private final String eventName;

    public CustomEvent(String eventName) {
        this.eventName = eventName;
    }

    @Override
    public String toString() {
        return eventName + " " + super.toString();
    }
}
