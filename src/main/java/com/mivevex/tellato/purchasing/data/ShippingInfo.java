package com.mivevex.tellato.purchasing.data;

public class ShippingInfo {

    /**
     * Stored as received; base and incr are not combined into it here.
     */
    private float amt;          // shipping for this item
    private float base;         // shipping for the first item
    /**
     * Boxed, so a missing item id is null rather than 0.
     */
    private Long baseItemId;    // item id
    private String desc;        // shipping description
    private String descState;   // shipping state description
    private float incr;         // shipping for additional items
    private String label;       // shipping label
    private String type;        // shipping type

    private ShippingInfo() {

    }

    public float getAmt() {
        return amt;
    }

    public float getBase() {
        return base;
    }

    public Long getBaseItemId() {
        return baseItemId;
    }

    public String getDesc() {
        return desc;
    }

    public String getDescState() {
        return descState;
    }

    public float getIncr() {
        return incr;
    }

    public String getLabel() {
        return label;
    }

    public String getType() {
        return type;
    }

}
