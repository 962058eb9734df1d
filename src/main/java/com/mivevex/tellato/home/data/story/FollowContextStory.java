/*
 * Story contract that exposes a FollowContext of follow details.
 */
package com.mivevex.tellato.home.data.story;

public interface FollowContextStory extends Story {

    FollowContext getFollowContext();
}
