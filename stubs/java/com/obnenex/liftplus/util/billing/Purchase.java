package com.obnenex.liftplus.util.billing;

/**
 * STAND-IN (see IabHelper): one purchase of a SKU.
 */
public class Purchase {
    private final String mSku;

    public Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }
}
