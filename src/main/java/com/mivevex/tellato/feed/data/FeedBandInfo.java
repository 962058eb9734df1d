/*
 * Holds one band's details from a feed response, filled by JSON deserialization and read through
 * getters; two instances are equal when their band IDs match.
 */
package com.mivevex.tellato.feed.data;

import util.ObjectUtils;

public class FeedBandInfo {

    private String URL;
    private Long imageID;
    private String location;
    private String name;
    private Long latestArtID;
    private long bandID;
    private boolean followed;
    private int genreID;
    private boolean noIndex;

    /**
     * Compares bandID only, so names and flags don't affect equality; hashCode uses the same ID to
     * stay consistent.
     */
    @Override
    public boolean equals(Object object) {
        return (object instanceof FeedBandInfo) && ((FeedBandInfo) object).getID() == this.getID();
    }

    public int getGenreID() {
        return genreID;
    }

    public long getID() {
        return bandID;
    }

    public Long getImageID() {
        return imageID;
    }

    public Long getLatestArtID() {
        return latestArtID;
    }

    public String getLocation() {
        return location;
    }

    public String getName() {
        return name;
    }

    public String getURL() {
        return URL;
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hashAll(FeedBandInfo.class, getID());
    }

    public boolean isFollowed() {
        return followed;
    }

    public boolean isNoIndex() {
        return noIndex;
    }
}
