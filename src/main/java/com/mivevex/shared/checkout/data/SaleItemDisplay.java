/*
 * Serializable display values for one sale item: titles, artist, image id, preorder flag and money
 * amounts for subtotal, shipping, tax and total, plus a Totals value. Every field is plain storage
 * with a getter and setter.
 */
package com.mivevex.shared.checkout.data;

import com.mivevex.shared.data.Money;

import java.io.Serializable;

public class SaleItemDisplay implements Serializable {
    private String artistName;
    /**
     * Separate from the Money fields below; nothing here links the two.
     */
    private Totals convertedTotals;
    private String currency;
    /**
     * imageID is a boxed Long and may be null when there is no image, while itemID below is a
     * primitive that defaults to 0.
     */
    private Long imageID;
    private long itemID;
    private String itemTitle;
    private String itemTitle2;
    /**
     * The four Money values are stored as given, and nothing here checks that total equals
     * subTotal plus shipping plus tax.
     */
    private Money shipping;
    private Money subTotal;
    private Money tax;
    private Money total;
    private boolean preorder;

    public String getArtistName() {
        return artistName;
    }

    public Totals getConvertedTotals() {
        return convertedTotals;
    }

    public String getCurrency() {
        return currency;
    }

    public Long getImageID() {
        return imageID;
    }

    public long getItemID() {
        return itemID;
    }

    public String getItemTitle() {
        return itemTitle;
    }

    public String getItemTitle2() {
        return itemTitle2;
    }

    public Money getShipping() {
        return shipping;
    }

    public Money getSubTotal() {
        return subTotal;
    }

    public Money getTax() {
        return tax;
    }

    public Money getTotal() {
        return total;
    }

    public boolean isPreorder() {
        return preorder;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    public void setConvertedTotals(Totals convertedTotals) {
        this.convertedTotals = convertedTotals;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setImageID(Long imageID) {
        this.imageID = imageID;
    }

    public void setItemID(long itemID) {
        this.itemID = itemID;
    }

    public void setItemTitle(String itemTitle) {
        this.itemTitle = itemTitle;
    }

    public void setItemTitle2(String itemTitle2) {
        this.itemTitle2 = itemTitle2;
    }

    public void setPreorder(boolean preorder) {
        this.preorder = preorder;
    }

    public void setShipping(Money shipping) {
        this.shipping = shipping;
    }

    public void setSubTotal(Money subTotal) {
        this.subTotal = subTotal;
    }

    public void setTax(Money tax) {
        this.tax = tax;
    }

    public void setTotal(Money total) {
        this.total = total;
    }
}
