package com.ralnonex.apisdk;

/** Stand-in for the TrustVision API client's interface of the same name; see {@link TVApi}. */
public interface IDeviceInfo {
    String getPlatform();

    String getOSVersion();

    String getSDKVersion();

    String getDeviceModel();
}
