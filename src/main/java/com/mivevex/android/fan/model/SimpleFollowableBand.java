/*
 * Wraps a band's id and name, both fixed at construction, as a lightweight followable. Follow
 * actions for it go to the band follow controller, and its follow text is left unchanged.
 */
package com.mivevex.android.fan.model;

import api.Controllers;

import android.text.Spannable;

import com.mivevex.android.controller.FollowController;

public class SimpleFollowableBand implements FollowController.Followable {

    private final long mId;
    private final String mName;

    public SimpleFollowableBand(long id, String name) {
        mId = id;
        mName = name;
    }

    @Override
    public CharSequence getName() {
        return mName;
    }

    @Override
    public long getID() {
        return mId;
    }

    /**
     * Does nothing, so the follow text is shown exactly as the caller built it.
     */
    @Override
    public void postProcessFollowText(Spannable spannable) {
    }

    /**
     * Follow actions for this band go through the band follow controller.
     */
    @Override
    public FollowController<FollowController.Followable> getController() {
        return Controllers.getBandFollowController();
    }

}
