package com.rallenex.medicinereminder.google.util;

/**
 * Outcome of an in-app billing operation: the billing response code and a message. Response 0
 * (BILLING_RESPONSE_RESULT_OK) is success, every other code is a failure.
 */
public class IabResult {

    int mResponse;

    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message + " (response: " + response + ")";
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public String toString() {
        return "IabResult: " + getMessage();
    }
}
