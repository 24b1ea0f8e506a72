package com.ralnonex.apisdk.data;

/** Stand-in (in-memory) for the TrustVision API client's data class of the same name; see com.ralnonex.apisdk.TVApi. */
public class TVSanity {
    private final float score;
    private final TVApiError error;

    public TVSanity(float score, TVApiError error) {
        this.score = score;
        this.error = error;
    }

    public float getScore() {
        return score;
    }

    public TVApiError getError() {
        return error;
    }
}
