package com.rallenex.medicinereminder.google.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases the user owns, as answered by an inventory query, keyed by SKU.
 */
public class Inventory {

    Map<String, Purchase> mPurchaseMap = new HashMap<>();

    Inventory() {
    }

    /**
     * Returns the purchase of this SKU, or null when the user doesn't own it.
     */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }
}
