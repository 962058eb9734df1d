/*
 * Lets a story group pass through Android parcels. writeToParcel stores the name and the token as
 * two strings, in that order. The parcel constructor, reached through CREATOR, reads them back in
 * the same order and rebuilds the token with FeedToken.parse.
 */
package com.mivevex.android.home.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.mivevex.tellato.home.data.FeedToken;
import com.mivevex.tellato.home.data.StoryGroup;

public class ParcelableStoryGroup extends StoryGroup implements Parcelable {

    public static final Parcelable.Creator<ParcelableStoryGroup> CREATOR = new Parcelable.Creator<ParcelableStoryGroup>() {

        @Override
        public ParcelableStoryGroup createFromParcel(Parcel in) {
            return new ParcelableStoryGroup(in);
        }

        @Override
        public ParcelableStoryGroup[] newArray(int size) {
            return new ParcelableStoryGroup[size];
        }
    };

    public ParcelableStoryGroup(StoryGroup group) {
        super(group);
    }

    public ParcelableStoryGroup(String name, FeedToken token) {
        super(name, token);
    }

    public ParcelableStoryGroup(Parcel in) {
        // The read order must match writeToParcel: name first, then the token string handed to
        // FeedToken.parse.
        super(in.readString(), FeedToken.parse(in.readString()));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static ParcelableStoryGroup[] createArray(StoryGroup[] groups) {
        // A null input array gives an empty result array instead of throwing.
        int length = groups == null ? 0 : groups.length;
        ParcelableStoryGroup[] parcels = new ParcelableStoryGroup[length];
        for (int i = 0; i < length; i++) {
            StoryGroup group = groups[i];
            parcels[i] = new ParcelableStoryGroup(group);
        }
        return parcels;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(getName());
        // A null token is written as the literal text "null", so the reading side always finds a
        // second string to pass to FeedToken.parse.
        out.writeString(getToken() == null ? "null" : getToken().toString());
    }
}
