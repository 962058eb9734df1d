/*
 * Represents a band entry of a check-login account; Gson fills its name from the "band_name" key.
 */
package com.mivevex.tellato.auth.data;

import com.google.gson.annotations.SerializedName;

public class CheckLoginBand implements Comparable<CheckLoginBand> {

    @SerializedName("band_name")
    private String mName;
    private boolean mIsLabel;

    public String getName() {
        return mName;
    }

    public boolean isLabel() {
        return mIsLabel;
    }

    @Override
    public int compareTo(CheckLoginBand another) {
        // String.compareTo compares UTF-16 code units, so uppercase names sort before lowercase
        // ones.
        return mName.compareTo(another.mName);
    }

}
