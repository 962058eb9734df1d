/*
 * Holds one purchasable item's fields and turns them into the JSON object sent for a sale. Each
 * setter stores its value, notifies every registered listener and returns the item so that calls
 * can be chained; setDiscountInfo stores its value without notifying anyone. Listeners sit in a
 * WeakHashMap, so a listener with no other reference can drop out without being removed
 * explicitly. toJSON reads the fields and, when a discount applies, replaces the unit price with
 * the discounted final price and adds the discount's id and type.
 */
package com.mivevex.android.purchasing.model;

import com.mivevex.tellato.purchasing.data.Discount;

import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SaleItem {

  public static interface Listener {
    public void onChanged(SaleItem pSender);
  }

  private char mItemType;
  private long mItemId;
  private long mBandId;
  private double mUnitPrice;
  private int mQuantity;
  private String mPurchaseNote;
  private boolean mNotifyMe;
  private boolean mNotifyMeLabel;
  private String mReferrer;
  private Long mOptionId;

  /**
   * Each key maps to itself, so only the weak key set matters; the map is created lazily on the
   * first addListener.
   */
  private WeakHashMap<Listener, Listener> mListeners;

  private Long mId;

  private Discount.DiscountedResult mDiscountInfo;

  public Long getId() {
    return mId;
  }

  public SaleItem setItemType(char pItemType) {
    mItemType = pItemType;
    triggerEvent();
    return this;
  }

  public char getItemType() {
    return mItemType;
  }

  public SaleItem setItemId(long pItemId) {
    mItemId = pItemId;
    triggerEvent();
    return this;
  }

  public long getItemId() {
    return mItemId;
  }

  public SaleItem setBandId(long pBandId) {
    mBandId = pBandId;
    triggerEvent();
    return this;
  }

  public long getBandId() {
    return mBandId;
  }

  public SaleItem setUnitPrice(double pUnitPrice) {
    mUnitPrice = pUnitPrice;
    triggerEvent();
    return this;
  }

  public double getUnitPrice() {
    return mUnitPrice;
  }

  public SaleItem setQuantity(int pQuantity) {
    mQuantity = pQuantity;
    triggerEvent();
    return this;
  }

  public int getQuantity() {
    return mQuantity;
  }

  public SaleItem setPurchaseNote(String pPurchaseNote) {
    mPurchaseNote = pPurchaseNote;
    triggerEvent();
    return this;
  }

  public String getPurchaseNote() {
    return mPurchaseNote;
  }

  public SaleItem setNotifyMe(boolean pNotifyMe) {
    mNotifyMe = pNotifyMe;
    triggerEvent();
    return this;
  }

  public boolean getNotifyMe() {
    return mNotifyMe;
  }

  public SaleItem setNotifyMeLabel(boolean pNotifyMeLabel) {
    mNotifyMeLabel = pNotifyMeLabel;
    triggerEvent();
    return this;
  }

  public boolean getNotifyMeLabel() {
    return mNotifyMeLabel;
  }

  public SaleItem setReferrer(String pReferrer) {
    mReferrer = pReferrer;
    triggerEvent();
    return this;
  }

  public String getReferrer() {
    return mReferrer;
  }

  public SaleItem setOptionId(Long pOptionId) {
    mOptionId = pOptionId;
    triggerEvent();
    return this;
  }

  public Long getOptionId() {
    return mOptionId;
  }

  public SaleItem setDiscountInfo(Discount.DiscountedResult price){
    mDiscountInfo = price;
    return this;
  }

  public Discount.DiscountedResult getDiscountInfo(){
    return mDiscountInfo;
  }

  public SaleItem addListener(Listener pListener) {
    if (mListeners == null) {
      mListeners = new WeakHashMap<Listener, Listener>();
    }

    // Adding the same listener twice replaces the entry, so that listener is still notified once
    // per change.
    mListeners.put(pListener, pListener);

    return this;
  }

  private void triggerEvent() {
    if (mListeners == null) {
      return;
    }
    // A listener must not add listeners from inside onChanged, because changing the map while its
    // key set is being iterated throws ConcurrentModificationException.
    for (Listener listener : mListeners.keySet()) {
      listener.onChanged(this);
    }
  }

  public JSONObject toJSON() {
    JSONObject json = new JSONObject();
    try {
      // The id is included only when one is set.
      if (getId() != null) {
        json.put("id", getId().longValue());
      }
      // The single type char is sent as a one-character string.
      json.put("item_type", ""+getItemType());
      json.put("item_id", getItemId());
      json.put("band_id", getBandId());
      double price = getUnitPrice();
      // For example, with a unit price of 10.0 and a discounted final price of 8.0, unit_price
      // becomes 8.0 and discount_id and discount_type are added. Without a discount, 10.0 is sent
      // and both keys are omitted.
      if (mDiscountInfo != null && mDiscountInfo.isDiscounted()) {
        price = mDiscountInfo.getFinalPrice();
        json.put("discount_id", mDiscountInfo.getAppliedDiscount().getId());
        json.put("discount_type", mDiscountInfo.getAppliedDiscount().getType());
      }
      json.put("unit_price", price);
      json.put("quantity", getQuantity());
      // With org.json, putting a null value removes the key, so a null note or referrer leaves
      // purchase_note or from_value out of the object.
      json.put("purchase_note", getPurchaseNote());
      json.put("notify_me", getNotifyMe());
      json.put("notify_me_label", getNotifyMeLabel());
      json.put("is_gift", false);
      json.put("from_value", getReferrer());
      json.put("user_agent", buildUserAgent());

      if (getOptionId() != null) {
        json.put("option_id", getOptionId().longValue());
      }
      return json;
    } catch (JSONException e) {
      // org.json rejects NaN and infinite doubles, so such a price ends up here as an unchecked
      // exception.
      throw new RuntimeException(e);
    }
  }

  // fixed user agent sent along with each sale item
  private static String buildUserAgent() {
    return "applewebkit; bandcamp mobile app; android 2.1.5; 122212";
  }

}
