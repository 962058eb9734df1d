/*
 * Immutable basic profile of a fan (id, username, display name, optional image id, bio) used as a
 * Followable. Follow state lives in the parent and is set through setIsFollowed, and both
 * getController overloads hand back the same fan follow controller from Controllers.
 */
package com.mivevex.android.model.fan;

import android.content.Context;

import com.mivevex.android.controller.FollowController;
import com.mivevex.android.model.Followable;

import org.json.JSONObject;

import api.Controllers;

/**
 * Basic fan data
 */
public class FanBasic extends Followable {

	private final long mId;
	private final String mUsername;
	private final String mName;
	private final Long mImageId;
	private final String mBio;

	/**
	 * Make a fan
	 */
	public FanBasic(long id, String username, String name, Long imageId, String bio, boolean following) {
		mId = id;
		mUsername = username;
		mName = name;
		mImageId = imageId;
		mBio = bio;
		// Follow state is kept by the parent class, not in a field here.
		setIsFollowed(following, true);
	}

	/**
	 * Builds a placeholder with id -1 and every other field null; rawData is not read.
	 */
	public FanBasic(JSONObject rawData) {
		mId = -1;
		mUsername = null;
		mName = null;
		mImageId = null;
		mBio = null;
	}

	@Override
	public long getId() {
		return mId;
	}

	@Override
	public FollowController<FollowController.Followable> getController(Context context) {
		// The context plays no part; this gives the same controller as the no-argument overload.
		return getController();
	}

	@Override
	public FollowController<FollowController.Followable> getController() {
		return Controllers.getFanFollowController();
	}

	@Override
	public String getName() {
		return mName;
	}

	public String getUsername() {
		return mUsername;
	}

	public Long getImageId() {
		return mImageId;
	}

	public String getBio() {
		return mBio;
	}

	public boolean isFull() {
		return false;
	}
}
