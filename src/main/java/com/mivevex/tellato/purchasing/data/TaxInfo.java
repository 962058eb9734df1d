package com.mivevex.tellato.purchasing.data;

public class TaxInfo {

    /**
     * Both values are as received; neither is computed from the other.
     */
    private float amt;           // How much tax is assessed
    private float rate;          // What the tax rate is

    private TaxInfo() {

    }

    public float getAmt() {
        return amt;
    }

    public float getRate() {
        return rate;
    }

}
