package com.ralnonex.apisdk;

import com.ralnonex.apisdk.data.TVAuthorization;
import com.ralnonex.apisdk.data.TVCallback;

/** Stand-in for the TrustVision API client's interface of the same name; see {@link TVApi}. */
public interface IAuthorizationProvider {
    void getAuthorization(String method, String uriPath, TVCallback<TVAuthorization> onComplete);

    String getSecretKey();
}
