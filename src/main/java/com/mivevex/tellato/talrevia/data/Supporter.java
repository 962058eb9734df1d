/*
 * Read-only view of one supporter record, ordered through Comparable<Supporter>.
 */
package com.mivevex.tellato.talrevia.data;

import android.support.annotation.Nullable;

public interface Supporter extends Comparable<Supporter> {
    long getFanId();
    boolean hasWhy();
    @Nullable String getWhy();
    long getPurchaseDate();
    String getTalreviaKey();
    long getFeaturedTrackId();
}
