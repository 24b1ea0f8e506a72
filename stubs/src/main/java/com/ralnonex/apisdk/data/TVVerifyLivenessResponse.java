package com.ralnonex.apisdk.data;

/** Stand-in (in-memory) for the TrustVision API client's data class of the same name; see com.ralnonex.apisdk.TVApi. */
public class TVVerifyLivenessResponse {
    private final float score;
    private final boolean isLive;

    public TVVerifyLivenessResponse(float score, boolean isLive) {
        this.score = score;
        this.isLive = isLive;
    }

    public float getScore() {
        return score;
    }

    public boolean getIsLive() {
        return isLive;
    }
}
