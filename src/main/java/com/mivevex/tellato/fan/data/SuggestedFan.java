/*
 * Describes a fan suggested to the user, with identity, images, favourite genre and what they
 * share with the user. Two suggestions are equal and hash alike when their fan IDs match. The
 * following flag is the only value that can change after creation.
 */
package com.mivevex.tellato.fan.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import util.ObjectUtils;
import util.StringUtils;

public class SuggestedFan {
    private long fanID;

    private String name;

    private String username;

    private Long imageID;

    @SerializedName(value = "banner_image_id", alternate = "banner_mobile_image_id")
    private Long bannerImageID;

    private boolean bannerIsCustom;

    private String location;

    @SerializedName("fav_genre_name")
    private String favoriteGenreName;

    private int followsInCommon;

    private int numItemsInCommon;

    private boolean isMontageImage;
    /**
     * Starts false and changes only through setFollowing.
     */
    private boolean isFollowing = false;

    private List<Long> collectionImages;

    /**
     * This constructor is private, so code outside the class builds instances through the ID
     * constructor.
     */
    private SuggestedFan() {
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof SuggestedFan)) {
            return false;
        }
        SuggestedFan fan = (SuggestedFan) other;
        return fan.getFanID() == getFanID();
    }

    public Long getBannerImageID() {
        return bannerImageID;
    }

    public List<Long> getCollectionImages() {
        return collectionImages;
    }

    public String getDisplayName() {
        // Uses the username when StringUtils.isEmpty rejects the name.
        if (StringUtils.isEmpty(getName())) {
            return getUsername();
        } else {
            return getName();
        }
    }

    public long getFanID() {
        return fanID;
    }

    public String getFavoriteGenreName() {
        return favoriteGenreName;
    }

    public int getFollowsInCommon() {
        return followsInCommon;
    }

    public Long getImageID() {
        return imageID;
    }

    public String getLocation() {
        return location;
    }

    public String getName() {
        return name;
    }

    public int getNumItemsInCommon() {
        return numItemsInCommon;
    }

    public String getUsername() {
        return username;
    }

    @Override
    public int hashCode() {
        // Hashes the class together with the fan ID, which keeps it consistent with equals, since
        // equals also compares only the fan ID.
        return ObjectUtils.hashAll(SuggestedFan.class, getFanID());
    }

    public boolean isBannerCustom() {
        return bannerIsCustom;
    }

    public boolean isFollowing() {
        return isFollowing;
    }

    public boolean isMontageImage() {
        return isMontageImage;
    }

    public void setFollowing(boolean isFollowing) {
        this.isFollowing = isFollowing;
    }

    /**
     * Builds a suggestion with only the ID set, which is enough for equals and hashCode to match a
     * full suggestion.
     */
    public SuggestedFan(long fanID) {
        this.fanID = fanID;
    }
}
