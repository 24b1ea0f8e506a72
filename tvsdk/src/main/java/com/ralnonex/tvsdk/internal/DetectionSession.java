/*
 * Mutable holder, reached through the host activity, for the results of one detection run. It
 * holds result builders for face comparison, card info, ID sanity and tampering, selfie sanity and
 * liveness, the captured ID and selfie bitmaps with their uploaded image ids, and an error.
 */
package com.ralnonex.tvsdk.internal;

import android.graphics.Bitmap;

import com.ralnonex.tvsdk.TVCardInfoResult;
import com.ralnonex.tvsdk.TVCompareFacesResult;
import com.ralnonex.tvsdk.TVDetectionError;
import com.ralnonex.tvsdk.TVLivenessResult;
import com.ralnonex.tvsdk.TVSanityResult;

class DetectionSession {
    TVCompareFacesResult.Builder compareFacesBuilder;
    TVCardInfoResult.Builder cardInfoBuilder;
    TVSanityResult.Builder idSanityBuilder;
    TVSanityResult.Builder idTamperingBuilder;
    TVSanityResult.Builder selfieSanityBuilder;
    TVLivenessResult.Builder livenessBuilder;
    Bitmap idImage;
    Bitmap idBackImage;
    String croppedCardFrontImageId;
    String croppedCardBackImageId;
    String idImageId;
    String idBackImageId;
    String selfieImageId;
    Bitmap selfieImage;
    TVDetectionError error;
}
