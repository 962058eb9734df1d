package com.mivevex.artistapp.data;

import android.support.annotation.Nullable;

import java.util.List;

/**
 * The signed-in artist-app user, as the artistapp sync returns it.
 */
public class User {

    /** The user that the last login sync returned; null while signed out. */
    private static User sLoggedInUser;

    /** The bands that a login sync listed for the user to choose from. */
    private transient List<Band> mLinkedBands;
    private transient Band mSelectedBand;

    @Nullable
    public static User getLoggedInUser() {
        return sLoggedInUser;
    }

    public static void setLoggedInUser(@Nullable User user) {
        sLoggedInUser = user;
    }

    /**
     * Takes the user of a later sync in place of the signed-in one; the band chosen before stays
     * selected. Does nothing while signed out.
     */
    public static void updateLoggedInUser(@Nullable User user) {
        User current = sLoggedInUser;
        if (current == null || user == null) {
            return;
        }
        user.mLinkedBands = current.mLinkedBands;
        user.mSelectedBand = current.mSelectedBand;
        sLoggedInUser = user;
    }

    /** The band selected by the signed-in user; null while signed out or before a band is chosen. */
    @Nullable
    public static Band getLoggedInSelectedBand() {
        User user = sLoggedInUser;
        return user == null ? null : user.getSelectedBand();
    }

    public void setLinkedBands(List<Band> bands) {
        mLinkedBands = bands;
    }

    @Nullable
    public Band getSelectedBand() {
        return mSelectedBand;
    }

    /**
     * Selects the band of a sync. The same band (by ID) keeps the data the earlier syncs filled in.
     *
     * @return whether another band (or none) was selected before
     */
    public boolean setSelectedBand(@Nullable Band band) {
        Band previous = mSelectedBand;
        boolean changed = previous == null || band == null || previous.getID() != band.getID();
        if (!changed) {
            band.mCache = previous.mCache;
        }
        mSelectedBand = band;
        return changed;
    }
}
