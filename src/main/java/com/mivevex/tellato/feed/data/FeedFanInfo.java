/*
 * Holds one fan's profile details from a feed response. @SerializedName maps the JSON keys
 * collection_data, fav_genre_name and followed onto differently named fields. Identity is the fan
 * ID alone, and the follow flag is the only field that can change after parsing.
 */
package com.mivevex.tellato.feed.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import util.ObjectUtils;
import util.StringUtils;

public class FeedFanInfo {

    private int bannerAlign;
    private Long bannerImageID;
    private boolean bannerIsCustom;
    private String bio;
    @SerializedName("collection_data")
    private List<Long> collectionArtIDs;
    private long fanID;
    private int favGenreID;
    @SerializedName("fav_genre_name")
    private String favoriteGenreName;
    private int followsInCommon;
    private Long imageID;
    /**
     * Read by isFollowing and written by setFollowing, so a local follow change shows without
     * reparsing.
     */
    @SerializedName("followed")
    private boolean isFollowing;
    private boolean isMontageImage;
    private String location;
    private String name;
    private int numItemsInCommon;
    private String username;

    /**
     * Equal when fan IDs match, ignoring every other field; hashCode hashes the class with the
     * same ID.
     */
    @Override
    public boolean equals(Object object) {
        return (object instanceof FeedFanInfo) && getID() == ((FeedFanInfo) object).getID();
    }

    public int getBannerAlign() {
        return bannerAlign;
    }

    public Long getBannerImageID() {
        return bannerImageID;
    }

    public String getBio() {
        return bio;
    }

    public List<Long> getCollectionArtIDs() {
        return collectionArtIDs;
    }

    /**
     * @return the name field unless that is empty, in which case the username field.
     */
    public String getDisplayName() {
        return StringUtils.isEmpty(getName()) ? getUsername() : getName();
    }

    public int getFavGenreID() {
        return favGenreID;
    }

    public String getFavoriteGenreName() {
        return favoriteGenreName;
    }

    public int getFollowsInCommon() {
        return followsInCommon;
    }

    public long getID() {
        return fanID;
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
        return ObjectUtils.hashAll(FeedFanInfo.class, getID());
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

    /**
     * The only mutator; the change stays in this object and this class does not send it anywhere.
     */
    public void setFollowing(boolean value) {
        this.isFollowing = value;
    }
}
