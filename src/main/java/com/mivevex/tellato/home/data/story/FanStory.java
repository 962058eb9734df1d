/*
 * Story contract that adds a fan id and fan info.
 */
package com.mivevex.tellato.home.data.story;

import com.mivevex.tellato.home.data.DeprecatedFeedFanInfo;

public interface FanStory extends Story {

    long getFanId();
    DeprecatedFeedFanInfo getFanInfo();

}
