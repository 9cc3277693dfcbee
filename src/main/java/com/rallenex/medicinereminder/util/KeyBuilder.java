package com.rallenex.medicinereminder.util;

/**
 * Holds the billing public key of the app, which IabHelper uses to check purchase signatures.
 */
public class KeyBuilder {

    /**
     * Replace the placeholder with the app's base64-encoded RSA public key from the Play console.
     */
    private static final String BASE64_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    public static String buildBase64Key() {
        return BASE64_KEY;
    }
}
