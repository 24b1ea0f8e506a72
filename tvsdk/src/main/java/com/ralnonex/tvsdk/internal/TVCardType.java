/*
 * Converts the API's card type into the SDK's public card type, which holds its id, its
 * orientation and whether a back side must be captured.
 */
package com.ralnonex.tvsdk.internal;

import java.io.Serializable;

/**
 * Serializable, so it can be put in an Intent or Bundle extra.
 */
public class TVCardType implements Serializable {

    public enum TVCardOrientation {
        HORIZONTAL,
        VERTICAL
    }

    private String cardId;
    private TVCardOrientation orientation;
    private boolean requireBackside;

    TVCardType(String cardId, TVCardOrientation orientation, boolean requireBackside) {
        this.cardId = cardId;
        this.orientation = orientation;
        this.requireBackside = requireBackside;
    }

    static TVCardType mapFrom(com.ralnonex.apisdk.data.TVCardType cardType) {
        // Only the text "vertical", in any letter case, gives VERTICAL; any other value, null
        // included, gives HORIZONTAL.
        TVCardOrientation orientation = "vertical".equalsIgnoreCase(cardType.getOrientation())
                ? TVCardOrientation.VERTICAL : TVCardOrientation.HORIZONTAL;
        return new TVCardType(cardType.getId(), orientation, cardType.hasBackSide());
    }

    public String getCardId() {
        return cardId;
    }

    public TVCardOrientation getOrientation() {
        return orientation;
    }

    public boolean isRequireBackside() {
        return requireBackside;
    }
}
