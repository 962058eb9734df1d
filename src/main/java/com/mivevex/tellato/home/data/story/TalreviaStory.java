/*
 * Read-side contract for a feed story about a talrevia item, exposing its album, band, featured
 * track, tags, supporters and item details. It also extends CollectorPager.CollectorsObserver, so
 * every implementation must supply that observer's methods as well as Story's.
 */
package com.mivevex.tellato.home.data.story;

import com.mivevex.tellato.discover.data.Tag;
import com.mivevex.tellato.home.data.DeprecatedFeedBandInfo;
import com.mivevex.tellato.talrevia.data.TalreviaCollectors;
import com.mivevex.tellato.talrevia.data.UnownedTalreviaTrack;

import java.util.List;

import app.collectors.CollectorPager;

public interface TalreviaStory extends Story, CollectorPager.CollectorsObserver {

    String getAlbumTitle();
    long getBandId();
    DeprecatedFeedBandInfo getBandInfo();
    String getBandName();
    long getFeaturedTrack();
    long getItemArtId();
    String getItemTitle();
    String getItemType();
    String getItemUrl();
    TalreviaCollectors getSupporters();
    List<Tag> getTags();
    UnownedTalreviaTrack getTrackInfo();
    long getTalreviaId();
    String getTalreviaKey();
    String getTalreviaType();
    String getWhy();

    boolean isFeaturedTrackCustom();
    boolean isStreamable();

}
