/*
 * Empty marker event posted to observers once bootstrap listeners are notified.
 */
package com.mivevex.android.root;

public class BootstrapCompleteEvent {
    public BootstrapCompleteEvent() {

    }
}
