/*
 * Reports either the new transaction's id string or a capture error.
 */
package com.ralnonex.tvsdk;

public interface TVTransactionCallback {

    void onSuccess(String transactionId);

    void onError(TVCaptureError error);
}
