/*
 * Carries the list of fans following someone as a response body; with the no-argument constructor
 * the list stays null until deserialization sets it.
 */
package com.mivevex.tellato.fan.data;

import com.mivevex.shared.network.GsonResponse;

import java.util.List;

public class FollowedByResponse extends GsonResponse {
  private List<FollowedFollowingFan> mFollowedBy;

  public FollowedByResponse() {}

  public FollowedByResponse(List<FollowedFollowingFan> followedBy) {
    mFollowedBy = followedBy;
  }

  // --- Accessors. ---
  public List<FollowedFollowingFan> getFollowedByFans() {
    return mFollowedBy;
  }
}
