package com.mivevex.android.talrevia.network;

import com.mivevex.android.TellaTo;
import com.mivevex.android.imager.Imager;
import com.mivevex.android.imager.model.Artwork;
import com.mivevex.android.imager.model.Image;
import com.mivevex.android.talrevia.model.TalreviaInfo;
import com.mivevex.android.util.WindowUtils;
import api.Controllers;

import java.util.LinkedList;
import java.util.List;

/**
 * Queues image precache requests for a talrevia page under the "limited-talrevia" key. The band
 * photo and thumbnail are only requested when the band has an image ID.
 */
public class LimitedTalreviaPrecacher{
    public void precacheImages(TalreviaInfo data){
        List<Imager.PrecacheItem> requests = new LinkedList<Imager.PrecacheItem>();
        double screenWidth = WindowUtils.getWindowWidth(TellaTo.getInstance());
        // The band photo is window width at a 4:3 ratio. For example, 1080 wide gives 810 tall.
        if(data.getBand().getImageId() != null){
            //Band photo
            requests.add(new Image.PrecacheRequest(data.getBand().getImageId(), 1, (int)screenWidth,(int) (screenWidth * 0.75)));
            //Band thumbnail
            requests.add(new Image.PrecacheRequest(data.getBand().getImageId(), 0, 58.0F, 58.0F));

        }
        // A bio image ID of zero or below means there is no image, so nothing is requested.
        if(Controllers.getBioController().getImageId() > 0){
            //bio thumbnail
            requests.add(new Image.PrecacheRequest(Controllers.getBioController().getImageId(), 0, 58.0F, 58.0F));
        }
        if(data.getArtId() != null){
            requests.add(new Artwork.PrecacheRequest(data.getArtId(), (int)screenWidth));
        }

        //actually make the requests.
        Controllers.getImager().precacheList("limited-talrevia", requests);
    }
}
