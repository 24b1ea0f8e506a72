package com.ralnonex.apisdk.data;

/** Stand-in (in-memory) for the TrustVision API client's data class of the same name; see com.ralnonex.apisdk.TVApi. */
public class TVSelfieSanityResponse {
    private final TVSanity sanity;

    public TVSelfieSanityResponse(TVSanity sanity) {
        this.sanity = sanity;
    }

    public TVSanity getSanity() {
        return sanity;
    }
}
