/*
 * Holds a detection outcome made of an error, a card type and an action mode. The public
 * constructor sets only the error and leaves the other two null. The private constructor copies
 * all three from a DetectionResultBuilder, whose chained setters each assign one field and return
 * the same builder.
 */
package com.ralnonex.tvsdk;

import com.ralnonex.tvsdk.internal.TVCardType;

import java.io.Serializable;

public class TVDetectionResult implements Serializable {


    private TVCaptureError mError;
    private TVCardType cardType;
    private TVSDKConfiguration.TVActionMode actionMode;

    public TVDetectionResult(TVCaptureError error) {
        this.mError = error;
    }

    private TVDetectionResult(DetectionResultBuilder detectionResultBuilder) {
        cardType = detectionResultBuilder.cardType;
        actionMode = detectionResultBuilder.actionMode;
        mError = detectionResultBuilder.mError;
    }

    public TVCaptureError getError() {
        return mError;
    }

    public TVCardType getCardType() {
        return cardType;
    }

    public TVSDKConfiguration.TVActionMode getActionMode() {
        return actionMode;
    }

    /**
     * Setters may be called in any order and more than once, and the last value set wins. Fields
     * that are never set stay null.
     */
    public static class DetectionResultBuilder {
        private TVCaptureError mError;
        private TVCardType cardType;
        private TVSDKConfiguration.TVActionMode actionMode;

        public DetectionResultBuilder setError(TVCaptureError error) {
            this.mError = error;
            return this;
        }

        public DetectionResultBuilder setCardType(TVCardType cardType) {
            this.cardType = cardType;
            return this;
        }

        public DetectionResultBuilder setActionMode(TVSDKConfiguration.TVActionMode actionMode) {
            this.actionMode = actionMode;
            return this;
        }

    }
}
