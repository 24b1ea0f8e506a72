/*
 * Generic callback delivering either a typed result or a TVDetectionError.
 */
package com.ralnonex.tvsdk;

public interface TVSDKCallback<T> {
    void onSuccess(T result);
    void onError(TVDetectionError error);
}
