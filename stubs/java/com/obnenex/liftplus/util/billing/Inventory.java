package com.obnenex.liftplus.util.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN (see IabHelper): the purchases the user owns, by SKU.
 */
public class Inventory {
    private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

    void addPurchase(Purchase purchase) {
        mPurchases.put(purchase.getSku(), purchase);
    }

    /** @return The purchase of the SKU, or null when it is not owned. */
    public Purchase getPurchase(String sku) {
        return mPurchases.get(sku);
    }
}
