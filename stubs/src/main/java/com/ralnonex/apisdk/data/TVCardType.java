package com.ralnonex.apisdk.data;

/** Stand-in (in-memory) for the TrustVision API client's data class of the same name; see com.ralnonex.apisdk.TVApi. */
public class TVCardType {
    private String id;
    private String orientation;
    private boolean hasBackSide;

    public TVCardType(String id, String orientation, boolean hasBackSide) {
        this.id = id;
        this.orientation = orientation;
        this.hasBackSide = hasBackSide;
    }

    public String getId() {
        return id;
    }

    /** "horizontal" or "vertical" */
    public String getOrientation() {
        return orientation;
    }

    public boolean hasBackSide() {
        return hasBackSide;
    }
}
