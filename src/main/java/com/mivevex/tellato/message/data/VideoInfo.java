/*
 * Describes a message's video: high and mobile playback URLs, original size and aspect, a poster
 * image id and the video id. The constructor is private, so instances come from deserialization or
 * from copy. Identity is the video id alone, for both equals and hashCode.
 */
package com.mivevex.tellato.message.data;

import util.ObjectUtils;

public class VideoInfo {

    private String highURL;
    private String mobileURL;
    private double originalAspect;
    private int originalHeight;
    private int originalWidth;
    private long posterImageID;
    private long videoID;

    private VideoInfo() {
    }

    @Override
    public boolean equals(Object obj) {
        // Equal whenever the video ids match, even if the URLs or sizes differ.
        return (obj instanceof VideoInfo) && ((VideoInfo)obj).getID() == getID();
    }

    public String getHighQualityURL() {
        return highURL;
    }

    public long getID() {
        return videoID;
    }

    public String getMobileQualityURL() {
        return mobileURL;
    }

    public double getOriginalAspect() {
        return originalAspect;
    }

    public int getOriginalHeight() {
        return originalHeight;
    }

    public int getOriginalWidth() {
        return originalWidth;
    }

    public long getPosterImageId() {
        return posterImageID;
    }

    /**
     * true selects the high quality URL and false the mobile one; the chosen URL may be null.
     */
    public String getURL(boolean requestHighQuality) {
        return requestHighQuality ? getHighQualityURL() : getMobileQualityURL();
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hashAll(getClass(), getID());
    }

    /**
     * Field-by-field copy; src must be non-null. The strings are immutable, so the copy shares
     * nothing mutable with src.
     */
    public static VideoInfo copy(VideoInfo src) {
        VideoInfo videoInfo = new VideoInfo();
        videoInfo.highURL = src.highURL;
        videoInfo.videoID = src.videoID;
        videoInfo.mobileURL = src.mobileURL;
        videoInfo.originalAspect = src.originalAspect;
        videoInfo.originalHeight = src.originalHeight;
        videoInfo.originalWidth = src.originalWidth;
        videoInfo.posterImageID = src.posterImageID;

        return videoInfo;
    }

}
