package com.rallenex.medicinereminder.google.util;

/**
 * A paid inventory, built by test code alone: the billing stand-in always answers unpaid.
 */
public class PaidInventory {

    public static Inventory of(String sku) {
        Purchase purchase = new Purchase();
        purchase.mSku = sku;
        Inventory inventory = new Inventory();
        inventory.mPurchaseMap.put(sku, purchase);
        return inventory;
    }
}
