package com.ralnonex.apisdk.data;

/** Stand-in (in-memory) for the TrustVision API client's data class of the same name; see com.ralnonex.apisdk.TVApi. */
public class TVSyncCardInfoRequest {
    private String cardType;
    private TVSyncImage image1;
    private TVSyncImage image2;

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public TVSyncImage getImage1() {
        return image1;
    }

    public void setImage1(TVSyncImage image1) {
        this.image1 = image1;
    }

    public TVSyncImage getImage2() {
        return image2;
    }

    public void setImage2(TVSyncImage image2) {
        this.image2 = image2;
    }
}
