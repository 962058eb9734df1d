/*
 * Carries the followed bands and followed fans as one response body. With the no-argument
 * constructor both lists stay null unless deserialization sets them, and the other constructor
 * stores the given lists as they are.
 */
package com.mivevex.tellato.fan.data;

import com.mivevex.shared.network.GsonResponse;

import java.util.List;

public class FollowsResponse extends GsonResponse {
  private List<FollowedBand> mFollowingBands;
  private List<FollowedFollowingFan> mFollowingFans;

  public FollowsResponse() {}

  public FollowsResponse(List<FollowedBand> followingBands, List<FollowedFollowingFan> followingFans) {
    mFollowingBands = followingBands;
    mFollowingFans = followingFans;
  }

  // --- Accessors. ---
  public List<FollowedBand> getFollowingBands() {
    return mFollowingBands;
  }

  public List<FollowedFollowingFan> getFollowingFans() {
    return mFollowingFans;
  }
}
