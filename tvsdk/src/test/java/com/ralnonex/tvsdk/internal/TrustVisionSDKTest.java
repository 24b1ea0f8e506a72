/*
 * Exercises the TrustVisionSDK facade through the TVTestBase fixtures: init with and without keys,
 * the client-settings queries before and after init, transactions, face matching and image
 * download. Each test first puts the SDK into the state it needs, usually through initSdk, then
 * calls the facade and checks what reaches a listener or callback. Outcomes are collected either
 * by initListener into initAnswers or through TVTestBase.answer. The Object that answer returns is
 * either the result or a TVDetectionError, so tests cast it to the type they expect. TVAppState's
 * client settings are shared state, and one test overwrites them directly to reach cases that init
 * alone does not give.
 */
package com.ralnonex.tvsdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import com.google.gson.Gson;
import com.ralnonex.apisdk.TVApi;
import com.ralnonex.apisdk.data.TVClientSettings;
import com.ralnonex.tvsdk.R;
import com.ralnonex.tvsdk.TVCompareFacesResult;
import com.ralnonex.tvsdk.TVDetectionError;
import com.ralnonex.tvsdk.TVIDConfiguration;
import com.ralnonex.tvsdk.TVSDKConfiguration.TVCameraOption;
import com.ralnonex.tvsdk.TVSDKConfiguration.TVLivenessMode;
import com.ralnonex.tvsdk.TVSDKUtil;
import com.ralnonex.tvsdk.TVTransactionData;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TrustVisionSDKTest extends TVTestBase {

    /**
     * Holds each init outcome in call order, either the string "success" or the TVDetectionError,
     * so one test can check several init calls together. JUnit creates a fresh instance for each
     * test, so the list starts empty every time.
     */
    private final List<Object> initAnswers = new ArrayList<>();

    private final TrustVisionSDK.TVInitializeListener initListener = new TrustVisionSDK.TVInitializeListener() {
        @Override
        public void onInitSuccess() {
            initAnswers.add("success");
        }

        @Override
        public void onInitError(TVDetectionError error) {
            initAnswers.add(error);
        }
    };

    @Test
    public void initWithKeysSignsRequestsAndLoadsClientSettings() {
        // Keys are passed directly, with the language "vi". The outcome must already be in
        // initAnswers on the next line, because the assertion follows without any waiting.
        TrustVisionSDK.init(host, "http://localhost:8080", "key-id", "key-secret", "vi", initListener);

        assertEquals(Collections.singletonList("success"), initAnswers);
        assertNotNull(TVAppState.getInstance().clientSettings);
        // Starting a capture and launching its screen shows that the language given to init is
        // applied to the SDK's screens, not just stored.
        TrustVisionSDK.startIDCapturing(host, new TVIDConfiguration.Builder()
                .setCardType(cardType("vn.national_id")).build(), callback);
        assertEquals("vi", launch().getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void initWithoutKeysGivesAuthenticationMissing() {
        // An empty secret counts as missing, the same as passing no keys at all in the next call.
        TrustVisionSDK.init(host, "http://localhost:8080", "key-id", "", "en", initListener);
        TrustVisionSDK.init(host, "http://localhost:8080", "en", initListener);
        // The keys go into the app's manifest meta-data under TVApi's names only after the first
        // two failures. The third init, with no keys in the call, must find them there. Setting
        // them earlier would make the second call succeed as well.
        Bundle metaData = new Bundle();
        metaData.putString(TVApi.ACCESS_KEY_ID, "manifest-key-id");
        metaData.putString(TVApi.ACCESS_KEY_SECRET, "manifest-key-secret");
        shadowOf(host.getPackageManager()).getInternalMutablePackageInfo(host.getPackageName())
                .applicationInfo.metaData = metaData;
        TrustVisionSDK.init(host, "http://localhost:8080", "en", initListener);

        // Expected order is two authentication errors carrying the localized message, then one
        // success.
        assertEquals(3, initAnswers.size());
        for (Object answer : initAnswers.subList(0, 2)) {
            assertEquals(TVDetectionError.DETECTION_ERROR_AUTHENTICATION_MISSING, ((TVDetectionError) answer).getErrorCode());
            assertEquals(context().getString(R.string.authentication_missing), ((TVDetectionError) answer).getErrorDescription());
        }
        assertEquals("success", initAnswers.get(2));
    }

    @Test
    public void clientSettingsQueriesMapTheSettingsAndDefaultBeforeInit() {
        // Before init there are no client settings, so each query falls back: no card types, front
        // camera, liveness only NONE, and every sanity and tampering flag off.
        assertTrue(TrustVisionSDK.getCardTypes().isEmpty());
        assertEquals(TVCameraOption.FRONT, TrustVisionSDK.getCameraOption());
        assertEquals(Collections.singletonList(TVLivenessMode.NONE), TrustVisionSDK.getLivenessOptions());
        assertFalse(TrustVisionSDK.isEnableSelfieSanityCheck() || TrustVisionSDK.isEnableIDSanityCheck()
                || TrustVisionSDK.isEnableDetectIdCardTampering());

        initSdk();
        TVCardType nationalId = cardType("vn.national_id");
        TVCardType passport = cardType("vn.passport");
        // Orientation and backside needs come from the settings loaded by init: the national ID is
        // horizontal with a back side, and the passport is vertical without one.
        assertEquals(TVCardType.TVCardOrientation.HORIZONTAL, nationalId.getOrientation());
        assertTrue(nationalId.isRequireBackside());
        assertEquals(TVCardType.TVCardOrientation.VERTICAL, passport.getOrientation());
        assertFalse(passport.isRequireBackside());
        assertEquals(Arrays.asList(TVLivenessMode.PASSIVE, TVLivenessMode.ACTIVE, TVLivenessMode.HYBRID),
                TrustVisionSDK.getLivenessOptions());
        assertTrue(TrustVisionSDK.isEnableSelfieSanityCheck() && TrustVisionSDK.isEnableIDSanityCheck()
                && TrustVisionSDK.isEnableDetectIdCardTampering());

        // Client settings are swapped in directly to reach edge cases. Gson's lenient parsing
        // accepts the unquoted keys and single quotes.
        Gson gson = new Gson();
        TVAppState.getInstance().clientSettings = gson.fromJson(
                "{cardTypes: [], settings: {selfieOptions: ['BACK'], livenessOptions: [null]}}", TVClientSettings.class);
        // A lone 'BACK' selfie option maps to BACK. A liveness list holding only null still yields
        // [NONE]. With no ID sanity setting, that flag stays off.
        assertEquals(TVCameraOption.BACK, TrustVisionSDK.getCameraOption());
        assertEquals(Collections.singletonList(TVLivenessMode.NONE), TrustVisionSDK.getLivenessOptions());
        assertFalse(TrustVisionSDK.isEnableIDSanityCheck());
        TVAppState.getInstance().clientSettings = gson.fromJson(
                "{settings: {selfieOptions: ['FRONT', 'BACK'], livenessOptions: []}}", TVClientSettings.class);
        // FRONT and BACK together map to BOTH. cardTypes is omitted from this JSON and is not
        // queried.
        assertEquals(TVCameraOption.BOTH, TrustVisionSDK.getCameraOption());
    }

    @Test
    public void transactionStartsWithItsChannelAndEndsDeletingTheSavedImages() {
        initSdk();
        TVTransactionData transaction = (TVTransactionData) TVTestBase.<TVTransactionData>answer(
                cb -> TrustVisionSDK.startTransaction("token", "channel-1", cb));
        // The channel passed to startTransaction comes back in the transaction data, and the
        // overload without a channel leaves it null.
        assertEquals("channel-1", transaction.getChannelId());
        assertNull(((TVTransactionData) TVTestBase.<TVTransactionData>answer(
                cb -> TrustVisionSDK.startTransaction(null, cb))).getChannelId());
        // Makes the started transaction the current one in TVApi, since the endTransaction calls
        // below take no transaction id.
        TVApi.setTransactionId(transaction.getTransactionId());
        List<File> saved = new ArrayList<>();
        // The three images saved here are the ones the end of the transaction must delete.
        // saveToInternalStorage returns each file's path.
        for (String name : Arrays.asList("selfie.png", "id.png", "id_back.png")) {
            saved.add(new File(TVSDKUtil.saveToInternalStorage(host, picture(4, 4, Color.RED), name)));
        }

        Object ended = TVTestBase.<String>answer(cb -> TrustVisionSDK.endTransaction(host, cb));
        // Once the first end has cleared the transaction id, a second end fails with an API error
        // instead of repeating the success.
        Object endedAgain = TVTestBase.<String>answer(cb -> TrustVisionSDK.endTransaction(host, cb));

        assertEquals(transaction.getTransactionId(), ended);
        for (File file : saved) {
            assertFalse(file.exists());
        }
        assertNull(TVApi.getTransactionId());
        assertEquals(TVDetectionError.DETECTION_ERROR_API_ERROR, ((TVDetectionError) endedAgain).getErrorCode());
    }

    @Test
    public void faceMatchingComparesTheUploadedImages() {
        initSdk();
        Bitmap picture = picture(40, 40, Color.RED);
        // The left half becomes blue and the right half stays red. A horizontal flip therefore
        // swaps the halves into a different image, while scaling to 120 x 90 keeps the layout but
        // changes size and aspect.
        for (int x = 0; x < 20; x++) {
            for (int y = 0; y < 40; y++) {
                picture.setPixel(x, y, Color.BLUE);
            }
        }
        String face = upload(picture);
        String sameFace = upload(Bitmap.createScaledBitmap(picture, 120, 90, true));
        String otherFace = upload(TVSDKUtil.flipHorizontally(picture));

        // The same callback is reused, so each result is read straight after its call, before the
        // next call replaces it.
        TrustVisionSDK.faceMatching(face, sameFace, callback);
        TVCompareFacesResult matched = callback.result.getFaceCompareResult();
        TrustVisionSDK.faceMatching(face, otherFace, callback);
        TVCompareFacesResult unmatched = callback.result.getFaceCompareResult();
        // An unknown image id comes back as an API error, which is left on the callback and
        // checked below.
        TrustVisionSDK.faceMatching(face, "unknown", callback);

        assertEquals(TVCompareFacesResult.MatchResult.MATCHED, matched.getMatchResult());
        // The scaled copy must score about 1 and the flipped copy about 0.82, each within 0.02.
        assertEquals(1, matched.getScore(), 0.02);
        assertEquals(TVCompareFacesResult.MatchResult.UNMATCHED, unmatched.getMatchResult());
        assertEquals(0.82, unmatched.getScore(), 0.02);
        assertEquals(TVDetectionError.DETECTION_ERROR_API_ERROR, callback.error.getErrorCode());
    }

    @Test
    public void downloadImageGivesTheUploadedBitmapOrTheApiError() {
        initSdk();
        // A 30 x 20 all-green image, so its width, height and one sample pixel show that the
        // download returns the uploaded bitmap.
        String id = upload(picture(30, 20, Color.GREEN));

        Bitmap downloaded = (Bitmap) TVTestBase.<Bitmap>answer(cb -> TrustVisionSDK.downloadImage(id, cb));
        TVDetectionError error = (TVDetectionError) TVTestBase.<Bitmap>answer(cb -> TrustVisionSDK.downloadImage("unknown", cb));

        assertEquals(30, downloaded.getWidth());
        assertEquals(20, downloaded.getHeight());
        assertEquals(Color.GREEN, downloaded.getPixel(5, 5));
        assertEquals(TVDetectionError.DETECTION_ERROR_API_ERROR, error.getErrorCode());
        // The detail code carries the API's own reason alongside the generic API error code.
        assertEquals("image_not_found", error.getDetailErrorCode());
    }
}
