/*
 * Reports the platform name, OS release, SDK version and a display name for the device model to
 * the API client through IDeviceInfo.
 */
package com.ralnonex.tvsdk.internal;

import android.os.Build;

import com.ralnonex.apisdk.IDeviceInfo;
import com.ralnonex.tvsdk.BuildConfig;

import java.util.Locale;

class DeviceInfo implements IDeviceInfo {

    /**
     * Uppercases only the first character and leaves the rest as it is; null or empty input gives
     * an empty string.
     */
    private String capitalize(String str) {
        if (str == null || str.length() == 0) {
            return "";
        }
        char first = str.charAt(0);
        if (Character.isUpperCase(first)) {
            return str;
        } else {
            return Character.toUpperCase(first) + str.substring(1);
        }
    }

    @Override
    public String getPlatform() {
        return "android";
    }

    @Override
    public String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    @Override
    public String getSDKVersion() {
        // Joins the version name and code with a dot, so name 1.2 and code 7 give 1.2.7; Locale.US
        // keeps the digits ASCII.
        return String.format(Locale.US, "%s.%d", BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE);
    }

    @Override
    public String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Skips repeating the maker when the model already begins with it, ignoring case: maker
        // abc with model ABC 10 gives ABC 10, and with model z1 gives Abc z1.
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }
}
