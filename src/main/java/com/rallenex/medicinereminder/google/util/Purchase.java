package com.rallenex.medicinereminder.google.util;

/**
 * A purchase the user owns. Only the product id (SKU) is kept.
 */
public class Purchase {

    String mSku;

    public String getSku() {
        return mSku;
    }
}
