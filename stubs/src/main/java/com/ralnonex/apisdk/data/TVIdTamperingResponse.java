package com.ralnonex.apisdk.data;

/** Stand-in (in-memory) for the TrustVision API client's data class of the same name; see com.ralnonex.apisdk.TVApi. */
public class TVIdTamperingResponse {
    private final TVSanity sanity;

    public TVIdTamperingResponse(TVSanity sanity) {
        this.sanity = sanity;
    }

    public TVSanity getCardTampering() {
        return sanity;
    }
}
