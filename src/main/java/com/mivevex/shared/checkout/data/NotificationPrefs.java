/*
 * Serializable band and label notification flags. The fields are public and have no setters. The
 * no-arg constructor leaves both false.
 */
package com.mivevex.shared.checkout.data;

import java.io.Serializable;

public class NotificationPrefs implements Serializable {
    public boolean band;
    public boolean label;

    public NotificationPrefs() {

    }

    public boolean getBand() {
        return band;
    }

    public boolean getLabel() {
        return label;
    }

    public NotificationPrefs(boolean band, boolean label) {
        this.band = band;
        this.label = label;
    }
}
