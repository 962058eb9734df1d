package com.mivevex.tellato.band.data;

/**
 * One merch package of a band, as the band_details endpoints return it. Gson fills the fields.
 */
public class MerchItem {
    private long id;
    private long bandID;
    private String title;
    private Long imageID;
    private String typeName;
    private long downloadID;
    private String downloadType;
    private String downloadTitle;
    private boolean inStock;
    private boolean subscriberOnly;

    public MerchItem() {
    }

    public long getId() {
        return id;
    }

    public long getBandId() {
        return bandID;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Null when the package has no image of its own.
     */
    public Long getImageID() {
        return imageID;
    }

    public String getTypeName() {
        return typeName;
    }

    public long getDownloadId() {
        return downloadID;
    }

    public String getDownloadType() {
        return downloadType;
    }

    public String getDownloadTitle() {
        return downloadTitle;
    }

    public boolean isInStock() {
        return inStock;
    }

    public boolean isSubscriberOnly() {
        return subscriberOnly;
    }
}
