package com.ralnonex.apisdk.data;

/** Stand-in (in-memory) for the TrustVision API client's data class of the same name; see com.ralnonex.apisdk.TVApi. */
public class TVIDSanityResponse {
    private final TVSanity sanity;

    public TVIDSanityResponse(TVSanity sanity) {
        this.sanity = sanity;
    }

    public TVSanity getSanity() {
        return sanity;
    }
}
