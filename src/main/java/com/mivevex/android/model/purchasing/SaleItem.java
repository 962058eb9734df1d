/*
 * Describes one line of a purchase as a mutable object whose setters each store a value, notify
 * registered listeners and return this for chaining. toJSON turns the current values into the
 * request object. Listeners are held weakly, so one with no other strong reference can be garbage
 * collected and stop receiving calls. The id and option id are boxed, and a null one is left out
 * of the JSON.
 */
package com.mivevex.android.model.purchasing;

import android.support.annotation.Nullable;

import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a single item the fan is purchasing.
 */
public class SaleItem {

    public static final int MAX_LENGTH_PURCHASE_NOTE = 300;

    private Long mId;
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

    public interface Listener {
        /**
         * Called when any of this simple-object's values change.
         * @param saleItem object
         */
        void onChanged(SaleItem saleItem);
    }
    /**
     * Created on the first addListener call. Keys and values are the same listener, so adding one
     * twice keeps a single entry.
     */
    private WeakHashMap<Listener,Listener> mListeners;


    public SaleItem setId(long id) {
        mId = id;
        triggerEvent();
      return this;
    }
    public Long getId() {
        return mId;
    }

    public SaleItem setItemType(char type) {
        mItemType = type;
        triggerEvent();
        return this;
    }
    public char getItemType() {
        return mItemType;
    }

    public SaleItem setItemId(long id) {
        mItemId = id;
        triggerEvent();
        return this;
    }
    public long getItemId() {
        return mItemId;
    }

    public SaleItem setBandId(long bandId) {
        mBandId = bandId;
        triggerEvent();
        return this;
    }
    public long getBandId() {
        return mBandId;
    }

    public SaleItem setUnitPrice(double unitPrice) {
        mUnitPrice = unitPrice;
        triggerEvent();
        return this;
    }
    public double getUnitPrice() {
        return mUnitPrice;
    }

    public SaleItem setQuantity(int quantity) {
        mQuantity = quantity;
        triggerEvent();
        return this;
    }
    public int getQuantity() {
        return mQuantity;
    }

    public SaleItem setPurchaseNote(String note) {
        mPurchaseNote = note;
        triggerEvent();
        return this;
    }
    /**
     * Returns the characters left under MAX_LENGTH_PURCHASE_NOTE. A 250-character note leaves 50
     * and no note leaves 300. setPurchaseNote does not cap length, so a 320-character note gives
     * -20.
     */
    public int getPurchaseNoteCharsRemaining() {
        return mPurchaseNote != null ? MAX_LENGTH_PURCHASE_NOTE - mPurchaseNote.length() :
                MAX_LENGTH_PURCHASE_NOTE;
    }
    public String getPurchaseNote() {
        return mPurchaseNote;
    }

    public SaleItem setNotifyMe(boolean notifyMe) {
        mNotifyMe = notifyMe;
        triggerEvent();
        return this;
    }
    public boolean getNotifyMe() {
        return mNotifyMe;
    }

    public SaleItem setNotifyMeLabel(boolean notifyMe) {
        mNotifyMeLabel = notifyMe;
        triggerEvent();
        return this;
    }
    public boolean getNotifyMeLabel() {
        return mNotifyMeLabel;
    }

    public SaleItem setReferrer(String referrer) {
        mReferrer = referrer;
        triggerEvent();
        return this;
    }
    public String getReferrer() {
        return mReferrer;
    }

    /**
     * Null clears the option, which toJSON then leaves out.
     */
    public SaleItem setOptionId(@Nullable Long id) {
        mOptionId = id;
        triggerEvent();
        return this;
    }
    public Long getOptionId() {
        return mOptionId;
    }

    public SaleItem addListener(Listener l) {
        if (mListeners == null) {
            mListeners = new WeakHashMap<Listener, Listener>();
          }
          mListeners.put(l, l);
          return this;
    }

    private void triggerEvent() {
        if (mListeners != null) {
            // Listeners are called in the map's iteration order, which is unspecified. Each
            // receives this object after the field has already changed.
            Set<Listener> listeners = mListeners.keySet();
            for (Listener l : listeners) {
                l.onChanged(this);
            }
        }
    }

    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        try {
            if (getId() != null) result.put("id", getId());
            // The char type is sent as a one-character string.
            result.put("item_type", getItemType() + "");
            result.put("item_id", getItemId());
            result.put("band_id", getBandId());
            result.put("unit_price", getUnitPrice());
            result.put("quantity", getQuantity());
            // A null purchase note or referrer removes its key, since JSONObject.put drops a
            // mapping whose value is null.
            result.put("purchase_note", getPurchaseNote());
            result.put("notify_me", getNotifyMe());
            result.put("notify_me_label", getNotifyMeLabel());
            // Always false, since no setter here covers gifting.
            result.put("is_gift", false);
            result.put("from_value", getReferrer());
            result.put("user_agent", buildUserAgent());
            if(getOptionId() != null){
                result.put("option_id", getOptionId());
            }
        } catch (JSONException e) {
            // put rejects NaN or infinite doubles, such as a NaN unit price, and that
            // JSONException surfaces unchecked here.
            throw new RuntimeException(e);
        }
        return result;
    }

    // Fixed user agent sent with every sale item.
    private static String buildUserAgent() {
        return "applewebkit; bandcamp mobile app; android 1.9.11; 72187";
    }
}
