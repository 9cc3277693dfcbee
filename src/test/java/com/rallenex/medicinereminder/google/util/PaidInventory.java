package com.rallenex.medicinereminder.google.util;

/**
 * A paid inventory, built by test code alone: the billing stand-in always answers unpaid.
 */
public class PaidInventory {

    public static Inventory of(String sku) {
        Inventory inventory = new Inventory();
        inventory.mPurchaseMap.put(sku, new Purchase(sku));
        return inventory;
    }
}
