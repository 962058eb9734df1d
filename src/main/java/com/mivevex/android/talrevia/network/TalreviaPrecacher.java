package com.mivevex.android.talrevia.network;

import android.content.Context;

import com.mivevex.android.TellaTo;
import com.mivevex.android.imager.Imager;
import com.mivevex.android.imager.model.Image;
import com.mivevex.android.talrevia.model.OwnedTalreviaDeets;
import com.mivevex.android.util.WindowUtils;
import api.Controllers;

import java.util.LinkedList;
import java.util.List;

public class TalreviaPrecacher{
    private final TellaTo mApp;
    public TalreviaPrecacher(Context context){
        mApp = (TellaTo) context.getApplicationContext();
    }

    /**
     * Only the bio image is precached, at window width and 3:4 height, so 720 wide gives 540 tall.
     * An ID of zero or below means there is no image. Requests are made under the "talrevia" key.
     */
    public void precacheImages(OwnedTalreviaDeets data){
        List<Imager.PrecacheItem> requests = new LinkedList<Imager.PrecacheItem>();
        double screenWidth = WindowUtils.getWindowWidth(TellaTo.getInstance());
        if(data.bioImageID > 0){
            requests.add(new Image.PrecacheRequest(data.bioImageID, 1, (int)screenWidth, (int)(screenWidth * 0.75)));
        }

        //actually make the requests.
        Controllers.getImager().precacheList("talrevia", requests);
    }
}
