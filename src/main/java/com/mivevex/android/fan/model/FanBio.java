/*
 * Makes the shared fan bio data followable: follow actions go to the fan follow controller, and
 * the follow text is left unchanged.
 */
package com.mivevex.android.fan.model;

import api.Controllers;

import android.text.Spannable;

import com.mivevex.android.controller.FollowController;

public class FanBio extends com.mivevex.tellato.fan.data.FanBio implements FollowController.Followable {

    private FanBio() {
    }

    @Override
    public FollowController<FollowController.Followable> getController() {
        return Controllers.getFanFollowController();
    }

    @Override
    public void postProcessFollowText(Spannable spannable) {

    }
}
