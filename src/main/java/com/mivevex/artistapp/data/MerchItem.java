package com.mivevex.artistapp.data;

/**
 * A merch item of the artist's band.
 */
public class MerchItem {
  private String mTitle;
  private com.mivevex.shared.image.ImageId mImageID;

  public com.mivevex.shared.image.ImageId getImageID() {
    return mImageID;
  }

  /**
   * Whether the item's title holds the search terms, which the caller has lowercased.
   */
  public boolean matchesSearchString(String searchTerms) {
    return mTitle != null && mTitle.toLowerCase().contains(searchTerms);
  }

  /**
   * How a merch type is shipped.
   */
  public enum ShippingType {
    NO_SHIPPING
  }

  /**
   * Whether fans can see a merch item.
   */
  public enum Visibility {
  }

  /**
   * The details of one merch item: the band and package it belongs to and the currency of its
   * prices.
   */
  public static class Deets {
    private long mBandId;
    private long mPackageId;
    private java.util.Currency mCurrency;

    public long getBandId() {
      return mBandId;
    }

    public long getPackageId() {
      return mPackageId;
    }

    public java.util.Currency getCurrency() {
      return mCurrency;
    }
  }

  /**
   * The stock of a merch item for one shipping origin.
   */
  public static class InventoryRegion {
    private int mQuantity;
    private String mOrigin;

    public int getQuantity() {
      return mQuantity;
    }

    public String getOrigin() {
      return mOrigin;
    }
  }
}
