package com.ralnonex.apisdk.data;

import java.util.List;

/** Stand-in (in-memory) for the TrustVision API client's data class of the same name; see com.ralnonex.apisdk.TVApi. */
public interface TVCallback<T> {
    void onSuccess(T data);

    void onError(List<TVApiError> errors);
}
