/*
 * Holds a band's id, name and label flag as one entry in a login account's band list. Bands sort
 * by name, and toString returns the name, so a band prints as its name.
 */
package com.mivevex.tellato.user.data;

public class CheckLoginBand implements Comparable<CheckLoginBand> {
    private long bandID;
    private String bandName;
    private boolean isLabel;

    public CheckLoginBand() {
    }

    public long getId() {
        return bandID;
    }

    public String getName() {
        return bandName;
    }

    public boolean isLabel() {
        return isLabel;
    }

    @Override
    public String toString() {
        return getName();
    }

    public CheckLoginBand(long bandID, String bandName, boolean isLabel) {
        this.bandID = bandID;
        this.bandName = bandName;
        this.isLabel = isLabel;
    }

    /**
     * Uses String's natural ordering, which is case-sensitive, so "Zed" sorts before "abc".
     */
    @Override
    public int compareTo(CheckLoginBand other) {
        return bandName.compareTo(other.bandName);
    }
}
