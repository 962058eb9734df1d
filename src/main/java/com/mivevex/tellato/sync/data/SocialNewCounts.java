package com.mivevex.tellato.sync.data;

import com.google.gson.annotations.SerializedName;

/**
 * The information returned about the new-ness of social sections on a given sync.
 * This includes the number of new followers.
 */
@SuppressWarnings("unused")
public class SocialNewCounts {

    /**
     * Read from the JSON key "followers".
     */
    @SerializedName("followers")
    private int newFollowers;
    private long sinceDate;

    public SocialNewCounts() {}

    public static SocialNewCounts empty() {
        // Zero followers, with sinceDate left at 0.
        return new SocialNewCounts(0);
    }

    public SocialNewCounts copy() {
        // Carries only the follower count, so the copy's sinceDate is 0.
        return new SocialNewCounts(newFollowers);
    }

    public int getNewFollowers() {
        return newFollowers;
    }

    public long getSinceDate() {
        return sinceDate;
    }

    public void setNewFollowers(int newFollowers) {
        this.newFollowers = newFollowers;
    }

    public void setSinceDate(long sinceDate) {
        this.sinceDate = sinceDate;
    }

    public SocialNewCounts(int followers) {
        newFollowers = followers;
    }
}
