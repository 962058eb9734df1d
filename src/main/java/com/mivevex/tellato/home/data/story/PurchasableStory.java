/*
 * Story contract for what a purchase flow reads: price and currency, item and artist titles, band
 * and label info, ids, images, related packages and purchase flags.
 */
package com.mivevex.tellato.home.data.story;

import com.mivevex.tellato.home.data.DeprecatedFeedBandInfo;

public interface PurchasableStory extends Story {

    boolean freeRequiresEmail();

    String getCurrency();

    String getItemTitle();

    DeprecatedFeedBandInfo getBandInfo();

    DeprecatedFeedBandInfo getLabelInfo();

    double getPrice();

    long getPurchasableBandId();

    long getPurchasableId();

    long[] getPurchasableImageIds();

    /**
     * A boxed Long, unlike the other ids, so it may be null.
     */
    Long getPurchasableLabelId();

    String getPurchasableType();

    String getPurchaseableArtist();

    long[] getRelatedPackageIds();

    boolean hasDigitalDownload();

    boolean isPreorder();

    boolean isPurchasable();

    boolean isSetPrice();

    boolean purchasableImagesAreArt();
}
