/*
 * Holds one genre entry's display data. All fields are final and set once by the constructor, and
 * the getters return them as stored, including the same top-artwork array that was passed in.
 */
package com.mivevex.android.discover.model;

public class HomeGenreItem {

    private final boolean mIsCustom;
    private final long mId;
    private final String mName;
    private final String mDisplayName;
    private final String mEventName;
    private final int mColor;
    private final long[] mTopArtwork;

    /**
     * No argument is checked or copied, so a null name or array is kept as given.
     */
    public HomeGenreItem(boolean isCustom, long id, String name, String displayName,
        String eventName, int color, long[] topArtwork) {
        mIsCustom = isCustom;
        mId = id;
        mName = name;
        mDisplayName = displayName;
        mEventName = eventName;
        mColor = color;
        mTopArtwork = topArtwork;
    }

    public int getColor() {
        return mColor;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getEventName() {
        return mEventName;
    }

    public long getID() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public long[] getTopArtwork() {
        return mTopArtwork;
    }

    public boolean isCustom() {
        return mIsCustom;
    }
}
