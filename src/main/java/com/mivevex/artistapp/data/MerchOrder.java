package com.mivevex.artistapp.data;

/**
 * A merch order placed with the artist's band.
 */
public class MerchOrder {

    /**
     * The shipping address of an order, in the fields the fan app's checkout keeps for one
     * (com.mivevex.shared.checkout.data.ShippingAddress); the country is its code, e.g. "PT".
     */
    public static class Address {
        private String mName;
        private String mStreet;
        private String mStreet2;
        private String mCity;
        private String mState;
        private String mZip;
        private String mCountryCode;

        public Address(String name, String street, String street2, String city, String state, String zip, String countryCode) {
            mName = name;
            mStreet = street;
            mStreet2 = street2;
            mCity = city;
            mState = state;
            mZip = zip;
            mCountryCode = countryCode;
        }

        public String getName() {
            return mName;
        }

        public String getStreet() {
            return mStreet;
        }

        public String getStreet2() {
            return mStreet2;
        }

        public String getCity() {
            return mCity;
        }

        public String getState() {
            return mState;
        }

        public String getZip() {
            return mZip;
        }

        public String getCountryCode() {
            return mCountryCode;
        }
    }

    private long mPaymentId;
    private java.util.Date mSoldDate;
    /** The buyer's address, or the one the band set in its place. */
    private Address mAddress;
    /** The order's sale items, one per merch item bought; each is shipped on its own. */
    private SaleItem[] mItems;

    public long getPaymentID() {
        return mPaymentId;
    }

    public java.util.Date getSoldDate() {
        return mSoldDate;
    }

    public Address getAddress() {
        return mAddress;
    }

    /** The sale items that have a ship date. */
    public SaleItem[] getShippedItems() {
        return itemsShipped(true);
    }

    /** The sale items that have no ship date yet. */
    public SaleItem[] getUnshippedItems() {
        return itemsShipped(false);
    }

    private SaleItem[] itemsShipped(boolean shipped) {
        java.util.List<SaleItem> items = new java.util.ArrayList<>();
        if (mItems != null) {
            for (SaleItem item : mItems) {
                if ((item.mShipDate != null) == shipped) {
                    items.add(item);
                }
            }
        }
        return items.toArray(new SaleItem[0]);
    }

    /**
     * Sets the ship date of the named sale items; a null date marks them as not shipped.
     */
    public void updateShippedStatus(long[] saleItemIDs, java.util.Date shipDate) {
        if (mItems == null) {
            return;
        }
        for (SaleItem item : mItems) {
            for (long id : saleItemIDs) {
                if (item.mSaleItemId == id) {
                    item.mShipDate = shipDate;
                }
            }
        }
    }

    /**
     * One merch item of an order, with its ship date (null while not shipped).
     */
    public static class SaleItem {
        private long mSaleItemId;
        private java.util.Date mShipDate;

        public long getSaleItemID() {
            return mSaleItemId;
        }
    }
}
