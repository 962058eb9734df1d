package com.mivevex.tellato.purchasing.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

import util.JsonUtils;

import org.json.JSONObject;

/**
 * App-side representation of a discount record. This also contains a set of model / utility
 * classes for evaluating them.
 */
public class Discount implements Serializable {

    /**
     * A discount for subscribers or supporters of an artist.
     */
    public static final String TYPE_ARTIST_SERVICE = "a";

    /**
     * A code discount.
     */
    public static final String TYPE_CODE = "c";

    /**
     * Type of the discount.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {}

    // The String that gets displayed if it's a subscription discount.
    private static final String SUBS_DISCOUNT_STR = "%1d%% discount for %s";
    // The String that gets displayed for a regular discount.
    private static final String GENERIC_DISCOUNT_STR = "%1d%% discount";

    /**
     * Keep these keys in step with the ones parse reads by hand: discount_id and discount_type.
     */
    @SerializedName("discount_id")
    private long mId;
    @SerializedName("discount_type")
    private @Type String mType;
    private int mPercent;
    private double mPrice;
    private boolean mPinned;

    public Discount() {}

    /**
     * Nothing here checks that type is one of the TYPE_ constants; the Applicator setters enforce
     * that.
     */
    public Discount(long id, @Type String type, int percent, double price, boolean pinned) {
        mId = id;
        mType = type;
        mPercent = percent;
        mPrice = price;
        mPinned = pinned;
    }

    /**
     * Helper used to build up a Discount Applicator
     */
    public static Applicator apply(double originalPrice) {
        // Starts a fluent chain: set the discounts and subscribed band ids, then call finish.
        return new Applicator(originalPrice);
    }

    /**
     * Makes a String for a discount based on the type of a discount. Can be "for ${supporters|
     * subscribers}", or can be for a regular discount.
     */
    public static String makeDiscountString(DiscountedResult discountedResult, boolean isSubscriber) {
        // Returns an empty string, not null, when no discount applied.
        if (!discountedResult.isDiscounted()) {
            return "";
        }

        Discount discount = discountedResult.getAppliedDiscount();
        // The percent comes from the discount record, not from the price difference. With percent
        // 20 and a subscriber this gives "20% discount for subscribers"; %% prints a literal
        // percent sign.
        if (discount != null && discount.getType().equals(TYPE_ARTIST_SERVICE)) {
            return String.format(SUBS_DISCOUNT_STR, discount.getPercent(), isSubscriber ? "subscribers" : "supporters");
        } else {
            return String.format(GENERIC_DISCOUNT_STR, discount.getPercent());
        }
    }

    public static Discount parse(JSONObject value) {
        // Missing keys fall back to defaults: 0 for id and percent, false for pinned, null for
        // type.
        long id = value.optLong("discount_id");
        String type = JsonUtils.optStringOrNull(value, "discount_type");
        int percent = value.optInt("percent");
        // A missing price becomes NaN; any comparison with NaN using < is false, so such a
        // discount never wins in finish.
        double price = value.optDouble("price");
        boolean pinned = JsonUtils.optBooleanValue(value, "pinned");
        return new Discount(id, type, percent, price, pinned);
    }

    public long getId() {
        return mId;
    }

    public int getPercent() {
        return mPercent;
    }

    public double getPrice() {
        return mPrice;
    }

    @Type
    public String getType() {
        return mType;
    }

    public boolean isPinned() {
        return mPinned;
    }

    /**
     * This thing is used to evaluate all of the discounts that are possible, based on these
     * sources:
     *
     * 1. bandSubscriptionDiscount: the band's subscription discount.
     *
     * 2. sellingBandSubscriptionDiscount: the selling band's subscription discount.
     *
     * 3. Subscribed band ids: the list of band ids that the user is subscribed to; a subscription
     * discount only applies if its band is among them.
     *
     * 4. Code Discounts: a discount of the code type, which applies regardless of subscriptions.
     */
    public static class Applicator {

        /**
         * Band ids stay 0 until a discount is set, and finish also requires the discount to be
         * non-null, so a 0 id never matches on its own.
         */
        private long mBandId;
        private Discount mBandDiscount = null;

        private long mSellingBandId;
        private Discount mSellingBandDiscount = null;

        private Discount mCodeDiscount;

        /**
         * Empty by default, so subscription discounts apply only after subscribedBandIds is
         * called.
         */
        private long[] mSubscribedBandIds = new long[0];

        private final double mOriginalPrice;

        public Applicator(double originalPrice) {
            mOriginalPrice = originalPrice;
        }

        /**
         * Adds the band's subscription discount.
         * @param bandId The band to apply the subscription discount to
         * @param discount to apply if we find that they're subscribed
         * @return this Applicator
         */
        public Applicator bandSubscriptionDiscount(long bandId, Discount discount) {
            // Null clears the discount; any other type, including a null type, throws
            // IllegalArgumentException.
            if (discount != null && !TYPE_ARTIST_SERVICE.equals(discount.getType())) {
                throw new IllegalArgumentException("Invalid discount type: " + discount.getType() + " for Applicator.bandSubscriptionDiscount.");
            }
            mBandId = bandId;
            mBandDiscount = discount;
            return this;
        }

        /**
         * Applies a code discount directly.
         * @param discount The code discount to apply
         * @return this Applicator
         */
        public Applicator codeDiscount(Discount discount) {
            // Only TYPE_CODE or a null discount passes.
            if (discount != null && !TYPE_CODE.equals(discount.getType())) {
                throw new IllegalArgumentException("Invalid discount type: " + discount.getType() + " for Applicator.codeDiscount.");
            }
            mCodeDiscount = discount;
            return this;
        }

        /**
         * Synthesize the final discount that is used. Discounts are returned with the lowest price
         * always winning.
         * @return A DiscountedResult object describing what discount made the cut
         */
        public DiscountedResult finish() {
            boolean bandSubscribed = false;
            boolean sellingBandSubscribed = false;

            // A subscription discount counts only when its band id is in the subscribed list;
            // duplicate ids change nothing.
            for (long id : mSubscribedBandIds) {
                if (mBandDiscount != null && id == mBandId) {
                    bandSubscribed = true;
                }

                if (mSellingBandDiscount != null && id == mSellingBandId) {
                    sellingBandSubscribed = true;
                }
            }

            // Insertion order decides ties: band, then selling band, then code.
            List<Discount> discountsToCheck = new ArrayList<>(3);

            if (bandSubscribed)
                discountsToCheck.add(mBandDiscount);
            if (sellingBandSubscribed)
                discountsToCheck.add(mSellingBandDiscount);
            if (mCodeDiscount != null)
                discountsToCheck.add(mCodeDiscount);

            // Get the application winner
            double min = mOriginalPrice;
            // Starting from the original price, a discount must be strictly lower to apply; one
            // equal to the original leaves the result undiscounted.
            Discount minDiscount = null;

            for (Discount discount : discountsToCheck) {
                // Strict < keeps the earliest of equal prices. Example: original 10.0, band 8.0,
                // code 7.5 gives final 7.5 with the code discount.
                if (discount.getPrice() < min) {
                    min = discount.getPrice();
                    minDiscount = discount;
                }
            }
            // With no winner, the final price equals the original and the applied discount is
            // null.
            return new DiscountedResult(mOriginalPrice, min, minDiscount);
        }

        /**
         * Sets the Selling Band's subscription discount.
         * @param bandId id of a selling band
         * @param discount The discount to apply
         * @return this Applicator
         */
        public Applicator sellingBandSubscriptionDiscount(long bandId, Discount discount) {
            if (discount != null && !TYPE_ARTIST_SERVICE.equals(discount.getType())) {
                throw new IllegalArgumentException("Invalid discount type: " + discount.getType() + " for Applicator.sellingBandSubscriptionDiscount.");
            }
            mSellingBandId = bandId;
            mSellingBandDiscount = discount;
            return this;
        }

        /**
         * Sets the Band Ids that this user is subscribed to.
         * @param bandIds The band ids they're subscribed to
         * @return this Applicator
         */
        public Applicator subscribedBandIds(long[] bandIds) {
            // The array is stored as given, not copied, so later changes to it are seen by finish.
            mSubscribedBandIds = bandIds;
            return this;
        }

    }

    /**
     * Describes the result of a discount, what price came out, and whether or not it was discounted
     * at all.
     */
    public static class DiscountedResult {

        // The original price described.
        private final double mOriginalPrice;
        // The final price described by the `mAppliedDiscount`, if non-null.
        private final double mFinalPrice;
        // This is null if the discounts didn't apply.
        private final Discount mAppliedDiscount;

        public DiscountedResult(double originalPrice, double finalPrice, Discount appliedDiscount) {
            mOriginalPrice = originalPrice;
            mFinalPrice = finalPrice;
            mAppliedDiscount = appliedDiscount;
        }

        public Discount getAppliedDiscount() {
            return mAppliedDiscount;
        }

        public double getFinalPrice() {
            return mFinalPrice;
        }

        public double getOriginalPrice() {
            return mOriginalPrice;
        }

        /**
         * True only when some discount won in finish; prices are not compared here.
         */
        public boolean isDiscounted() {
            return mAppliedDiscount != null;
        }
    }
}
