package com.mivevex.android.talrevia.network;

import android.content.Context;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.network.Imager;
import com.mivevex.android.network.model.Image;
import com.mivevex.android.talrevia.model.OwnedTalreviaDeets;
import com.mivevex.android.util.WindowUtils;
import com.mivevex.generated.Controllers;

import java.util.LinkedList;
import java.util.List;

public class TalreviaPrecacher{
    private final PlayerApplication mApp;
    public TalreviaPrecacher(Context context){
        mApp = (PlayerApplication) context.getApplicationContext();
    }

    /**
     * Only the bio image is precached, at window width and 3:4 height, so 720 wide gives 540 tall.
     * An ID of zero or below means there is no image. Requests are made under the "talrevia" key.
     */
    public void precacheImages(OwnedTalreviaDeets data){
        List<Imager.PrecacheRequest> requests = new LinkedList<Imager.PrecacheRequest>();
        double screenWidth = WindowUtils.getWindowWidth(PlayerApplication.getInstance());
        if(data.bioImageID > 0){
            requests.add(new Image.PrecacheRequest(data.bioImageID, 1, (int)screenWidth, (int)(screenWidth * 0.75)));
        }

        //actually make the requests.
        Controllers.imager().precache("talrevia", requests);
    }
}
