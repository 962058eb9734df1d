package com.mivevex.tellato.purchasing.data;

import com.google.gson.annotations.SerializedName;

/**
 * An item of a purchase receipt.
 */
public class MobileReceiptItem {

    /**
     * Boxed ids and counts stay null when absent, while primitive fields fall back to 0 or false,
     * so for those an absent value looks like a real zero.
     */
    private Long artId;                 // id of the art associated with the item
    private String artist;              // artist for item
    private Long bandId;                // band_id
    private String currency;            // the user's currency
    private float currencyRate;         // currency rate used for conversion
    private Long discountId;            // discountId
    private String discountType;        // discount type
    private Long downloadId;            // downloadId of the item
    private String downloadType;        // download type of the item
    private Integer fulfillmentDays;
    private boolean hasAudio;
    private boolean hasDownload;
    private boolean hasShipping;        // true if the item can be shipped
    private boolean isPreorder;         // whether or not the item was bought as preorder
    private Long itemId;                // id of the item
    private String itemType;            // type of item
    private String merchType;           // this merch's type
    private Long optionId;              // option id
    private String optionName;          // name of the option
    private String optionsTitle;        // name of the options collection
    private Long packageAlbumId;        // if this item is part of a package, the id of the underlying album
    private Long packageImageId;        // id of the image for the package, if it is a package
    private Long paymentId;             // id of payment
    private String preorderReleaseDate;
    /**
     * Kept alongside the string date; nothing here keeps the two consistent.
     */
    private Long preorderReleaseSeconds;
    /**
     * Initializers run in the private constructor, so an item starts with quantity 1 and zero
     * shipping and tax before its fields are filled.
     */
    private int quantity = 1;           // quantity ordered
    private Long saleId;                // sale id for the item
    private String shipDate;
    private String shipNotes;           // item's ship notes
    private float shipping = 0.0F;      // shipping
    private String soldDate;            // the date the item was sold
    private String state;
    private String title;               // item title
    @SerializedName("title2")
    private String title2;              // alternate title
    /**
     * quantity is not applied to unitPrice anywhere here.
     */
    private float unitPrice;            // price for the individual item
    private float tax = 0.0F;           // tax for the item


    /**
     * Only this private constructor exists, so instances come from reflection rather than direct
     * construction.
     */
    private MobileReceiptItem() {

    }

    public Long getArtId() {
        return artId;
    }

    public String getArtist() {
        return artist;
    }

    public Long getBandId() {
        return bandId;
    }

    public String getCurrency() {
        return currency;
    }

    public float getCurrencyRate() { return currencyRate; }

    public Long getDiscountId() { return discountId; }

    public String getDiscountType() { return discountType; }

    public Long getDownloadId() {
        return downloadId;
    }

    public String getDownloadType() {
        return downloadType;
    }

    public Integer getFulfillmentDays() { return fulfillmentDays; }

    public boolean getHasShipping() {
        return hasShipping;
    }

    public Long getItemId() {
        return itemId;
    }

    public String getItemType() {
        return itemType;
    }

    public String getMerchType() {
        return merchType;
    }

    public Long getOptionId() {
        return optionId;
    }

    public String getOptionName() { return optionName; }

    public String getOptionsTitle() {
        return optionsTitle;
    }

    public Long getPackageAlbumId() {
        return packageAlbumId;
    }

    public Long getPackageImageId() {
        return packageImageId;
    }

    public Long getPaymentId() {
        return paymentId;
    }

    public String getPreorderReleaseDate() { return preorderReleaseDate; }

    public Long getPreorderReleaseSeconds() { return preorderReleaseSeconds; }

    public Long getSaleId() { return saleId; }

    public String getShipDate() { return shipDate; }

    public String getSoldDate() {
        return soldDate;
    }

    public String getState() {
        return state;
    }

    public String getTitle() {
        return title;
    }

    public String getTitle2() {
        return title2;
    }

    public float getUnitPrice() {
        return unitPrice;
    }

    public boolean hasAudio() {
        return hasAudio;
    }

    public boolean isHasDownload() {
        return hasDownload;
    }

    public boolean isPreorder() {
        return isPreorder;
    }

    public int getQuantity() {
        return quantity;
    }

    public String getShipNotes() {
        return shipNotes;
    }

    public float getShipping() {
        return shipping;
    }

    public float getTax() {
        return tax;
    }

}
