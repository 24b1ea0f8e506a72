/*
 * Public entry point that records an optional language code and hands the configuration and
 * callback to TrustVisionActivity, which reads the code back through getLanguageCode when it is
 * created.
 */
package com.ralnonex.tvsdk.internal;

import android.app.Activity;

import com.ralnonex.tvsdk.TVCapturingCallBack;
import com.ralnonex.tvsdk.TVIDConfiguration;
import com.ralnonex.tvsdk.TVSelfieCapturingCallback;
import com.ralnonex.tvsdk.TVSelfieConfiguration;

public class TrustVisionSDK {
    public static final String TV_CONFIGURATION = "TV_CONFIGURATION";

    /**
     * Shared by every start call; the overloads without a language pass null, which clears any
     * code set by an earlier call so that the device locale is used.
     */
    private static String languageCode = null;

    public static void startIDCapturing(Activity context, TVIDConfiguration config, TVCapturingCallBack callBack) {
        startIDCapturing(context, null, config, callBack);
    }

    public static void startIDCapturing(Activity context, String languageCode, TVIDConfiguration config, TVCapturingCallBack callBack) {
        TrustVisionSDK.languageCode = languageCode;
        TrustVisionActivity.startIDCapturing(context, config, callBack);
    }

    public static void startSelfieCapturing(Activity context, TVSelfieConfiguration config, TVSelfieCapturingCallback callback) {
        startSelfieCapturing(context, null, config, callback);
    }

    public static void startSelfieCapturing(Activity context, String languageCode, TVSelfieConfiguration config, TVSelfieCapturingCallback callback) {
        TrustVisionSDK.languageCode = languageCode;
        TrustVisionActivity.startSelfieCapturing(context, config, callback);
    }

    public static String getLanguageCode() {
        return languageCode;
    }
}
