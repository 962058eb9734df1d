/*
 * Describes one collector by fan id, name and image id, with optional why and favourite-track
 * text. Equality and hashing rest on the fan id alone, so the two setters never change an object's
 * identity.
 */
package com.mivevex.tellato.talrevia.data;

import util.ObjectUtils;

public class TalreviaCollector {
    private long fanID;

    private String name;

    private long imageID;

    private String why;

    private String favTrackTitle;

    /**
     * Two collectors are equal when their fan ids match, whatever their other fields hold, so list
     * contains and remove treat them as the same entry.
     */
    @Override
    public boolean equals(Object object) {
        boolean result;
        if (object instanceof TalreviaCollector) {
            TalreviaCollector other = (TalreviaCollector) object;
            result = other.getFanId() == getFanId();
        } else {
            result = false;
        }
        return result;
    }

    public long getFanId() {
        return fanID;
    }

    public String getFavTrackTitle() {
        return favTrackTitle;
    }

    public long getImageId() {
        return imageID;
    }

    public String getName() {
        return name;
    }

    public String getWhy() {
        return why;
    }

    @Override
    public int hashCode() {
        // Hashes the class together with the fan id only, which keeps it consistent with equals.
        // Changing why or favTrackTitle leaves the hash unchanged.
        return ObjectUtils.hashAll(TalreviaCollector.class, getFanId());
    }

    public void setFavTrackTitle(String favTrackTitle) {
        this.favTrackTitle = favTrackTitle;
    }

    public void setWhy(String why) {
        this.why = why;
    }

    private TalreviaCollector() {}

    public TalreviaCollector(long fanId, String name, long imageId) {
        fanID = fanId;
        this.name = name;
        imageID = imageId;
    }

    public TalreviaCollector(long fanId) {
        fanID = fanId;
    }
}
