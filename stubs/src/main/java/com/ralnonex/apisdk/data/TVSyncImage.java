package com.ralnonex.apisdk.data;

/** Stand-in (in-memory) for the TrustVision API client's data class of the same name; see com.ralnonex.apisdk.TVApi. */
public class TVSyncImage {
    private String id;

    public static TVSyncImage createById(String id) {
        TVSyncImage image = new TVSyncImage();
        image.id = id;
        return image;
    }

    public String getId() {
        return id;
    }
}
