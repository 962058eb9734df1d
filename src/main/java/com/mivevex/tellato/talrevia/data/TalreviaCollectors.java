/*
 * Pairs a list of review collectors with a list of thumb collectors. empty() creates two new empty
 * ArrayLists, while the public constructor stores whatever lists it is given.
 */
package com.mivevex.tellato.talrevia.data;

import java.util.ArrayList;
import java.util.List;

public class TalreviaCollectors {
    private List<TalreviaCollector> reviews = new ArrayList<>();
    private List<TalreviaCollector> thumbs;

    public static TalreviaCollectors empty() { return new TalreviaCollectors(); }

    public List<TalreviaCollector> getReviews() {
        return reviews;
    }

    public List<TalreviaCollector> getThumbs() {
        return thumbs;
    }

    /**
     * reviews is already set by its field initializer, so only thumbs is created here.
     */
    private TalreviaCollectors() {
        thumbs = new ArrayList<>();
    }

    public TalreviaCollectors(List<TalreviaCollector> reviews, List<TalreviaCollector> thumbs) {
        this.reviews = reviews;
        this.thumbs = thumbs;
    }
}
