/*
 * One line item in a checkout order. It identifies the item, its option, download and discount,
 * and holds quantity, unit price, an optional shipping address and package info. getSubTotal
 * derives the line total from unit price and quantity. It keeps two display and package-info
 * objects each: one pair is serialized (display, packageInfo) and the other is transient and set
 * in memory through the setters.
 */
package com.mivevex.shared.checkout.data;

import com.mivevex.shared.data.Money;

import java.io.Serializable;

public class SaleItem implements Serializable {
    private Long downloadId;
    private DownloadType downloadType;
    private Long itemId;
    private SaleItemType itemType;
    /**
     * Transient, so it is dropped on serialization. Unlike display, which comes from the server
     * and has no setter, it is set only in memory through setTransientItemDisplay.
     */
    private transient SaleItemDisplay transientDisplay;
    private Long optionId;
    private PackageInfo packageInfo;
    private int quantity;
    private ShippingAddress shippingAddress;
    /**
     * Transient counterpart of packageInfo, set only through setTransientPackageInfo and lost on
     * serialization.
     */
    private transient PackageInfo transientPackageInfo;
    private Money unitPrice;
    private Long discountId;
    private DiscountType discountType;
    private SaleItemDisplay display;

    public Long getDiscountId() {
        return discountId;
    }

    public DiscountType getDiscountType() {
        return discountType;
    }

    public Long getDownloadId() {
        return downloadId;
    }

    public DownloadType getDownloadType() {
        return downloadType;
    }

    public SaleItemDisplay getItemDisplay() { return display; }

    /**
     * Unboxes the Long field, so a null itemId throws NullPointerException here.
     */
    public long getItemId() {
        return itemId;
    }

    public SaleItemType getItemType() {
        return itemType;
    }

    public Long getOptionId() {
        return optionId;
    }

    public PackageInfo getPackageInfo() {
        return packageInfo;
    }

    public int getQuantity() {
        return quantity;
    }

    public ShippingAddress getShippingAddress() {
        return shippingAddress;
    }

    /**
     * Multiplies the unit amount by quantity and keeps the unit's currency. For example, amount 5
     * with quantity 3 gives 15. A null unitPrice throws NullPointerException. A quantity of 0
     * gives 0.
     */
    public Money getSubTotal() {
        return new Money(unitPrice.getAmount() * quantity, unitPrice.getCurrency());
    }

    public SaleItemDisplay getTransientItemDisplay() {
        return transientDisplay;
    }

    public PackageInfo getTransientPackageInfo() {
        return transientPackageInfo;
    }

    public Money getUnitPrice() {
        return unitPrice;
    }

    /**
     * True only for PACKAGE. BUNDLE and the other types give false.
     */
    public boolean isPackage() {
        return itemType == SaleItemType.PACKAGE;
    }

    public void setDiscountId(Long discountId) {
        this.discountId = discountId;
    }

    public void setDiscountType(DiscountType discountType) {
        this.discountType = discountType;
    }

    public void setDownloadId(Long downloadId) {
        this.downloadId = downloadId;
    }

    public void setDownloadType(DownloadType downloadType) {
        this.downloadType = downloadType;
    }

    public void setItemId(Long itemId) {
        this.itemId = itemId;
    }

    public void setItemType(SaleItemType itemType) {
        this.itemType = itemType;
    }

    public void setOptionId(Long optionId) {
        this.optionId = optionId;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setShippingAddress(ShippingAddress shippingAddress) {
        this.shippingAddress = shippingAddress;
    }

    public void setTransientItemDisplay(SaleItemDisplay display) {
        this.transientDisplay = display;
    }

    public void setTransientPackageInfo(PackageInfo packageInfo) {
        this.transientPackageInfo = packageInfo;
    }

    public void setUnitPrice(Money unitPrice) {
        this.unitPrice = unitPrice;
    }
}
