/*
 * Story contract that adds a band id and band info.
 */
package com.mivevex.tellato.home.data.story;

import com.mivevex.tellato.home.data.DeprecatedFeedBandInfo;

public interface BandStory extends Story {

    long getBandId();
    DeprecatedFeedBandInfo getBandInfo();

}
