/*
 * Aggregates everything one detection run produced: liveness, face comparison and card-info
 * results, card type and action mode, image URLs and ids, cropped card image ids, three sanity
 * checks and an optional error. Values are collected in DetectionResultBuilder and copied into the
 * result by build(), while a second public constructor makes an error-only result. Gson
 * SerializedName annotations give several fields JSON keys that differ from their Java names,
 * while the rest use their field names.
 */
package com.ralnonex.tvsdk;

import com.google.gson.annotations.SerializedName;
import com.ralnonex.tvsdk.TVSDKConfiguration.TVActionMode;
import com.ralnonex.tvsdk.internal.TVCardType;

import java.io.Serializable;

public class TVDetectionResult implements Serializable {
    /**
     * Gson reads and writes this under the key "livenessResult", dropping the m prefix; the same
     * applies to the next three annotated fields.
     */
    @SerializedName("livenessResult")
    private TVLivenessResult mLivenessResult;

    @SerializedName("faceCompareResult")
    private TVCompareFacesResult mFaceCompareResult;

    @SerializedName("cardInfoResult")
    private TVCardInfoResult mCardInfoResult;

    @SerializedName("error")
    private TVDetectionError mError;

    /**
     * Unannotated fields such as this one are keyed by their exact Java names when Gson handles
     * them.
     */
    private TVCardType cardType;

    private TVActionMode actionMode;

    private String selfieImageUrl;
    private String idFrontImageUrl;
    private String idBackImageUrl;

    /**
     * The JSON key says Id where the Java name says Card: "croppedIdFrontImageId" fills
     * croppedCardFrontImageId, and likewise for the back image.
     */
    @SerializedName("croppedIdFrontImageId")
    private String croppedCardFrontImageId;
    @SerializedName("croppedIdBackImageId")
    private String croppedCardBackImageId;


    /**
     * Image ids are separate from the image URLs above; the builder sets each independently, so
     * either may be null while the other is present.
     */
    private String selfieImageId;
    private String idFrontImageId;
    private String idBackImageId;

    /**
     * idTamperingResult reuses the TVSanityResult type; all three are null unless their builder
     * setters were called.
     */
    private TVSanityResult selfieSanityResult;
    private TVSanityResult idSanityResult;
    private TVSanityResult idTamperingResult;

    /**
     * Copies each builder field once; the builder's selfieSanity, idSanity and idTampering feed
     * the matching Result fields here. Setters called on the builder after build() replace only
     * builder fields, so they do not reach a result already built.
     */
    private TVDetectionResult(DetectionResultBuilder builder) {
        mLivenessResult = builder.mLivenessResult;
        mFaceCompareResult = builder.mFaceCompareResult;
        mCardInfoResult = builder.mCardInfoResult;

        this.cardType = builder.cardType;
        this.actionMode = builder.actionMode;
        this.selfieImageUrl = builder.selfieImageUrl;
        this.idFrontImageUrl = builder.idFrontImageUrl;
        this.idBackImageUrl = builder.idBackImageUrl;

        this.idFrontImageId = builder.idFrontImageId;
        this.idBackImageId = builder.idBackImageId;
        this.selfieImageId = builder.selfieImageId;

        this.selfieSanityResult = builder.selfieSanity;
        this.idSanityResult = builder.idSanity;
        this.idTamperingResult = builder.idTampering;

        this.mError = builder.mError;

        croppedCardFrontImageId = builder.croppedCardFrontImageId;
        croppedCardBackImageId = builder.croppedCardBackImageId;
    }

    /**
     * Error-only result: every other field, including cardType, actionMode, image URLs and ids,
     * stays null, so each getter other than getError returns null for it.
     */
    public TVDetectionResult(TVDetectionError error) {
        this.mLivenessResult = null;
        this.mFaceCompareResult = null;
        this.mCardInfoResult = null;
        this.mError = error;
    }

    public TVLivenessResult getLivenessResult() {
        return mLivenessResult;
    }

    public TVCompareFacesResult getFaceCompareResult() {
        return mFaceCompareResult;
    }

    public TVCardInfoResult getCardInfoResult() {
        return mCardInfoResult;
    }

    /**
     * Returns null for builder-made results unless setError was called; a builder-made result can
     * carry both an error and partial results.
     */
    public TVDetectionError getError() {
        return mError;
    }

    public TVCardType getCardType() {
        return cardType;
    }

    public TVActionMode getActionMode() {
        return actionMode;
    }

    public String getSelfieImageUrl() {
        return selfieImageUrl;
    }

    public String getIdFrontImageUrl() {
        return idFrontImageUrl;
    }

    public String getIdBackImageUrl() {
        return idBackImageUrl;
    }


    public TVSanityResult getSelfieSanityResult() {
        return selfieSanityResult;
    }

    public TVSanityResult getIdSanityResult() {
        return idSanityResult;
    }

    public TVSanityResult getIdTamperingResult() {
        return idTamperingResult;
    }

    public String getSelfieImageId() {
        return selfieImageId;
    }

    public String getIdFrontImageId() {
        return idFrontImageId;
    }

    public String getIdBackImageId() {
        return idBackImageId;
    }

    public String getCroppedCardFrontImageId() {
        return croppedCardFrontImageId;
    }

    public String getCroppedCardBackImageId() {
        return croppedCardBackImageId;
    }

    /**
     * Every setter returns the builder for chaining and may be called in any order or repeated,
     * the last value winning; unset fields remain null in the built result.
     */
    public static class DetectionResultBuilder {
        private TVLivenessResult mLivenessResult;
        private TVCompareFacesResult mFaceCompareResult;
        private TVCardInfoResult mCardInfoResult;

        private TVDetectionError mError;

        private TVCardType cardType;

        private TVActionMode actionMode;

        private String selfieImageUrl;
        private String idFrontImageUrl;
        private String idBackImageUrl;

        private String selfieImageId;
        private String idFrontImageId;
        private String idBackImageId;
        private String croppedCardFrontImageId;
        private String croppedCardBackImageId;

        private TVSanityResult selfieSanity;
        private TVSanityResult idSanity;
        private TVSanityResult idTampering;

        public DetectionResultBuilder setFaceCompareResult(TVCompareFacesResult mCompareFacesResult) {
            this.mFaceCompareResult = mCompareFacesResult;
            return this;
        }

        public DetectionResultBuilder setLivenessResult(TVLivenessResult mLivenessResult) {
            this.mLivenessResult = mLivenessResult;
            return this;
        }

        public DetectionResultBuilder setCardInfoResult(TVCardInfoResult mCardInfoResult) {
            this.mCardInfoResult = mCardInfoResult;
            return this;
        }

        public DetectionResultBuilder setError(TVDetectionError mError) {
            this.mError = mError;
            return this;
        }

        public DetectionResultBuilder setCardType(TVCardType cardType) {
            this.cardType = cardType;
            return this;
        }

        public DetectionResultBuilder setActionMode(TVActionMode actionMode) {
            this.actionMode = actionMode;
            return this;
        }

        public DetectionResultBuilder setSelfieImageUrl(String selfieImageUrl) {
            this.selfieImageUrl = selfieImageUrl;
            return this;
        }

        public DetectionResultBuilder setIdFrontImageUrl(String idFrontImageUrl) {
            this.idFrontImageUrl = idFrontImageUrl;
            return this;
        }

        public DetectionResultBuilder setIdBackImageUrl(String idBackImageUrl) {
            this.idBackImageUrl = idBackImageUrl;
            return this;
        }

        /**
         * Stored in selfieSanity, which the result constructor copies into selfieSanityResult.
         */
        public DetectionResultBuilder setSelfieSanityResult(TVSanityResult mSelfieSanityResult) {
            this.selfieSanity = mSelfieSanityResult;
            return this;
        }

        public DetectionResultBuilder setIdSanityResult(TVSanityResult mIdSanityResult) {
            this.idSanity = mIdSanityResult;
            return this;
        }

        public DetectionResultBuilder setIdTamperingResult(TVSanityResult mIdTamperingResult) {
            this.idTampering = mIdTamperingResult;
            return this;
        }

        public DetectionResultBuilder setCroppedCardFrontImageId(String croppedCardFrontImageId) {
            this.croppedCardFrontImageId = croppedCardFrontImageId;
            return this;
        }

        public DetectionResultBuilder setCroppedCardBackImageId(String croppedCardBackImageId) {
            this.croppedCardBackImageId = croppedCardBackImageId;
            return this;
        }

        /**
         * Can be called repeatedly; each call makes a new result from the builder's current
         * values, sharing the same referenced sub-result objects.
         */
        public TVDetectionResult build() {
            return new TVDetectionResult(this);
        }

        /**
         * The three image-id setters sit after build() but work like the others, and build() picks
         * up their values as long as they were set before it is called.
         */
        public DetectionResultBuilder setSelfieImageId(String selfieImageId) {
            this.selfieImageId = selfieImageId;
            return this;
        }

        public DetectionResultBuilder setIdFrontImageId(String idFrontImageId) {
            this.idFrontImageId = idFrontImageId;
            return this;
        }

        public DetectionResultBuilder setIdBackImageId(String idBackImageId) {
            this.idBackImageId = idBackImageId;
            return this;
        }
    }


}
