package com.mivevex.tellato.fan.data;

import com.mivevex.tellato.talrevia.data.CollectedByMap;
import com.mivevex.tellato.talrevia.data.UnownedTalreviaTrack;

import app.download.ErrorResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tellato.purchasing.PurchaseRepository;
import util.StringUtils;

public class FanItems extends ErrorResponse {
    private List<FanCollectionItem> items;

    private CollectedByMap collectedBy;

    private List<UnownedTalreviaTrack> trackList;

    public CollectedByMap getCollectedBy() {
        return collectedBy;
    }

    public List<FanCollectionItem> getItems() {
        return items == null ? new ArrayList<>() : items;
    }

    public List<UnownedTalreviaTrack> getTrackList() {
        return trackList;
    }

    /**
     * Keys each track by "t" plus its track ID and, when it has an album, also by "a" plus the
     * album ID, matching getTalreviaKey. A later track from the same album replaces the earlier one
     * under the "a" key.
     */
    public Map<String, UnownedTalreviaTrack> getTracksAsMap() {
        Map<String, UnownedTalreviaTrack> tracksMap = new HashMap<>();
        for (int i = 0; i < trackList.size(); i++) {
            UnownedTalreviaTrack track = trackList.get(i);
            if (track.getAlbumID() != null) {
                tracksMap.put("a" + track.getAlbumID(), track);
            }
            tracksMap.put("t" + track.getID(), track);
        }
        return tracksMap;
    }

    /**
     * Items without a currency code are left with no currency info.
     */
    public void postProcess() {
        // wire the collection items up to the relevant currency info from the currencies on the purchase repository
        for (FanCollectionItem item : getItems()) {
            if (!StringUtils.isEmpty(item.getCurrency())) {
                item.setCurrencyInfo(PurchaseRepository.getInstance().getCurrencyInfo(item.getCurrency()));
            }
        }
    }
}
