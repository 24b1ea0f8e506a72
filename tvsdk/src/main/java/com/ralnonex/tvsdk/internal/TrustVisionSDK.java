/*
 * Static entry point for an Android identity-capture SDK. It passes capture flows on to
 * TrustVisionActivity, sets up the TVApi client with HMAC-signed request authorization, and turns
 * TVApi callbacks into the SDK's own result and error types. init must run first: it resets TVApi,
 * stores the language code, installs the authorization provider and fetches client settings into
 * TVAppState. The settings getters read that shared state and return defaults while it is absent.
 * startTransaction stores the transaction and channel ids on TVApi, and endTransaction ends the
 * transaction by that stored id and clears both ids on success.
 */
package com.ralnonex.tvsdk.internal;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.ralnonex.apisdk.IAuthorizationProvider;
import com.ralnonex.apisdk.TVApi;
import com.ralnonex.apisdk.data.TVApiError;
import com.ralnonex.apisdk.data.TVAuthorization;
import com.ralnonex.apisdk.data.TVCallback;
import com.ralnonex.apisdk.data.TVClientSettings;
import com.ralnonex.apisdk.data.TVCompareFaceResponse;
import com.ralnonex.apisdk.data.TVSyncImage;
import com.ralnonex.apisdk.data.TVTransaction;
import com.ralnonex.tvsdk.FaceSDKConstants;
import com.ralnonex.tvsdk.R;
import com.ralnonex.tvsdk.TVCapturingCallBack;
import com.ralnonex.tvsdk.TVCompareFacesResult;
import com.ralnonex.tvsdk.TVDetectionError;
import com.ralnonex.tvsdk.TVDetectionResult;
import com.ralnonex.tvsdk.TVIDConfiguration;
import com.ralnonex.tvsdk.TVSDKCallback;
import com.ralnonex.tvsdk.TVSDKConfiguration;
import com.ralnonex.tvsdk.TVSDKUtil;
import com.ralnonex.tvsdk.TVSelfieConfiguration;
import com.ralnonex.tvsdk.TVTransactionData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class TrustVisionSDK {
    public static final int TV_REQUEST_ID = 101;

    private static final String TAG = TrustVisionSDK.class.getSimpleName();
    public static final String TV_CONFIGURATION = "TV_CONFIGURATION";
    public static final String TV_RESULT = "TV_RESULT";
    /**
     * Set by the keyed init on each call, including calls whose credentials are then rejected;
     * read back through getLanguageCode and null until init runs.
     */
    private static String languageCode = null;

    /**
     * The three capture starters each hand their arguments straight to TrustVisionActivity; no
     * client settings or credentials are checked here.
     */
    public static void startTrustVisionSDK(Activity activity,
                                           TVSDKConfiguration configuration,
                                           TVCapturingCallBack callBack) {
        TrustVisionActivity.startTrustVisionSDK(activity, configuration, callBack);
    }

    public static void startIDCapturing(Activity activity,
                                        TVIDConfiguration configuration,
                                        TVCapturingCallBack callBack) {
        TrustVisionActivity.startIDCapturing(activity, configuration, callBack);
    }

    public static void startSelfieCapturing(Activity activity,
                                            TVSelfieConfiguration configuration,
                                            TVCapturingCallBack callBack) {
        TrustVisionActivity.startSelfieCapturing(activity, configuration, callBack);
    }

    /**
     * Compares two images the server already holds, referenced by id rather than by pixel data.
     * When compareFaces is null or empty, the caller gets a success with an empty
     * TVDetectionResult, not an error.
     */
    public static void faceMatching(String selfieImageId, String idCardImageId, TVCapturingCallBack callBack) {
        TVApi.getInstance().syncCompareFaces(TVSyncImage.createById(selfieImageId), TVSyncImage.createById(idCardImageId), new TVCallback<TVCompareFaceResponse>() {
            @Override
            public void onSuccess(TVCompareFaceResponse data) {
                if (data.getCompareFaces() != null && data.getCompareFaces().size() > 0) {
                    // Only the first comparison is read; any further entries in the list are
                    // ignored.
                    TVCompareFaceResponse.CompareFaces matchingResult = data.getCompareFaces().get(0);
                    TVCompareFacesResult.Builder faceMatchingResultBuilder = new TVCompareFacesResult.Builder()
                            .setScore(matchingResult.getScore())
                            .setMatchResult(TVCompareFacesResult.MatchResult.fromName(matchingResult.getResult().name));
                    TVDetectionResult.DetectionResultBuilder resultBuilder = new TVDetectionResult.DetectionResultBuilder();
                    resultBuilder.setFaceCompareResult(faceMatchingResultBuilder.build());
                    callBack.onSuccess(resultBuilder.build());
                } else {
                    callBack.onSuccess(new TVDetectionResult.DetectionResultBuilder().build());
                }
            }

            @Override
            public void onError(List<TVApiError> errors) {
                // Only the first API error's code and message are passed on, tagged as an API
                // error.
                callBack.onError(new TVDetectionError(TVDetectionError.DETECTION_ERROR_API_ERROR,
                        errors.get(0).getCode(), errors.get(0).getMessage()));
            }
        });
    }

    public static void init(Activity context,
                            String endPoint,
                            @NonNull  String accessKeyId,
                            @NonNull  String accessKeySecret,
                            String languageCode,
                            TVInitializeListener listener) {
        // Runs before the credential check, so even when the keys are rejected below, TVApi has
        // already been reset.
        TVApi.reset();
        TrustVisionSDK.languageCode = languageCode;
        if (initTVApi(endPoint, accessKeyId, accessKeySecret)) {
            // Settings are requested only after initTVApi has installed the signing provider, so
            // this request is itself signed.
            TVApi.getInstance().getClientSettings(new TVCallback<TVClientSettings>() {
                @Override
                public void onSuccess(TVClientSettings data) {
                    // Stored before the UI-thread post, so getters called from onInitSuccess
                    // already see the new settings.
                    TVAppState.getInstance().clientSettings = data;
                    // Both settings outcomes are posted to the activity's UI thread, so the
                    // listener can touch views directly.
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onInitSuccess();
                        }
                    });
                }

                @Override
                public void onError(List<TVApiError> errors) {
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Any settings failure is reported under the authentication-missing
                            // category, whatever the API code was; the first error's code and
                            // message are kept.
                            listener.onInitError(new TVDetectionError(TVDetectionError.DETECTION_ERROR_AUTHENTICATION_MISSING,
                                    errors.get(0).getCode(), errors.get(0).getMessage()));
                        }
                    });
                }
            });
        } else {
            // Unlike the two branches above, this path calls the listener at once on the caller's
            // thread, not through runOnUiThread.
            listener.onInitError(new TVDetectionError(TVDetectionError.DETECTION_ERROR_AUTHENTICATION_MISSING,
                    context.getString(R.string.authentication_missing), ""));
        }
    }

    /**
     * Reads both keys from the application's manifest meta-data under the TVApi key names, then
     * delegates to the keyed init.
     */
    public static void init(Activity context,
                            String endPoint,
                            String languageCode,
                            TVInitializeListener listener) {
        ApplicationInfo ai = null;
        try {
            ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            // Missing entries come back as null, which initTVApi rejects through
            // TextUtils.isEmpty.
            String accessKeyId = bundle.getString(TVApi.ACCESS_KEY_ID);
            String accessKeySecret = bundle.getString(TVApi.ACCESS_KEY_SECRET);
            init(context, endPoint, accessKeyId, accessKeySecret,languageCode, listener);
        } catch (Exception e) {
            listener.onInitError(new TVDetectionError(TVDetectionError.DETECTION_ERROR_AUTHENTICATION_MISSING,
                    context.getString(R.string.authentication_missing), ""));
        }
    }

    public static void startTransaction(@Nullable String sessionToken, @Nullable String channel, TVSDKCallback<TVTransactionData> callback) {
        TVApi.getInstance().startTransaction(sessionToken, channel, new TVCallback<TVTransaction>() {
            @Override
            public void onSuccess(TVTransaction data) {
                // The ids are stored on TVApi before the callback runs, so calls made from the
                // callback, and a later endTransaction, see this transaction.
                TVApi.setTransactionId(data.getId());
                TVApi.setChannelId(data.getChannelId());
                callback.onSuccess(new TVTransactionData(data.getId(), data.getChannelId()));
            }

            @Override
            public void onError(List<TVApiError> errors) {
                TVApiError tvApiError = errors.get(0);
                callback.onError(new TVDetectionError(TVDetectionError.DETECTION_ERROR_API_ERROR, tvApiError.getCode(), tvApiError.getMessage()));
            }
        });
    }

    /**
     * Same flow as the channel overload, but with a null channel.
     */
    public static void startTransaction(@Nullable String sessionToken, TVSDKCallback<TVTransactionData> callback) {
        TVApi.getInstance().startTransaction(sessionToken, null, new TVCallback<TVTransaction>() {
            @Override
            public void onSuccess(TVTransaction data) {
                TVApi.setTransactionId(data.getId());
                TVApi.setChannelId(data.getChannelId());
                callback.onSuccess(new TVTransactionData(data.getId(), data.getChannelId()));
            }

            @Override
            public void onError(List<TVApiError> errors) {
                TVApiError tvApiError = errors.get(0);
                callback.onError(new TVDetectionError(TVDetectionError.DETECTION_ERROR_API_ERROR, tvApiError.getCode(), tvApiError.getMessage()));
            }
        });
    }

    /**
     * Returns an empty list, not null, until client settings have been loaded.
     */
    public static List<TVCardType> getCardTypes() {
        List<TVCardType> tvCardTypes = new ArrayList<>();
        TVClientSettings clientSettings = TVAppState.getInstance().clientSettings;
        if (clientSettings != null) {
            for (com.ralnonex.apisdk.data.TVCardType cardType : clientSettings.getCardTypes()) {
                tvCardTypes.add(TVCardType.mapFrom(cardType));
            }
        }
        return tvCardTypes;
    }

    /**
     * Picks the camera from the server's selfie options. One option that is BACK gives BACK; any
     * other single option gives FRONT; exactly two give BOTH. Missing settings, a null list, an
     * empty list or more than two entries all fall back to FRONT. For example, [BACK] gives BACK,
     * and [FRONT, BACK] gives BOTH.
     */
    public static TVSDKConfiguration.TVCameraOption getCameraOption() {
        TVClientSettings clientSettings = TVAppState.getInstance().clientSettings;
        if (clientSettings != null && clientSettings.getSettings().getSelfieOptions() != null) {
            List<TVClientSettings.TVSelfieOption> selfieOptions = clientSettings.getSettings().getSelfieOptions();
            if (selfieOptions.size() == 1) {
                TVClientSettings.TVSelfieOption option = selfieOptions.get(0);
                if (option == TVClientSettings.TVSelfieOption.BACK) {
                    return TVSDKConfiguration.TVCameraOption.BACK;
                }
            } else if (selfieOptions.size() == 2) {
                return TVSDKConfiguration.TVCameraOption.BOTH;
            }
        }
        return TVSDKConfiguration.TVCameraOption.FRONT;
    }

    /**
     * Null entries are skipped. If nothing is left (no settings, or every entry null), the list
     * holds just NONE, so callers never get an empty list.
     */
    public static List<TVSDKConfiguration.TVLivenessMode> getLivenessOptions() {
        List<TVSDKConfiguration.TVLivenessMode> tvLivenessModes = new ArrayList<>();
        TVClientSettings clientSettings = TVAppState.getInstance().clientSettings;
        if (clientSettings != null) {
            for (TVClientSettings.TVLivenessOption livenessOption : clientSettings.getSettings().getLivenessOptions()) {
                if (livenessOption == null) {
                    continue;
                }
                tvLivenessModes.add(TVSDKConfiguration.TVLivenessMode.mapFrom(livenessOption));
            }
        }
        if (tvLivenessModes.isEmpty()) {
            tvLivenessModes.add(TVSDKConfiguration.TVLivenessMode.NONE);
        }
        return tvLivenessModes;
    }

    /**
     * This flag and the two after it read a single server setting and default to false until
     * settings are loaded.
     */
    public static boolean isEnableSelfieSanityCheck(){
        TVClientSettings clientSettings = TVAppState.getInstance().clientSettings;
        if (clientSettings != null && clientSettings.getSettings() != null){
            return clientSettings.getSettings().isEnableSelfieSanityChecking();
        }
        return false;
    }

    public static boolean isEnableIDSanityCheck(){
        TVClientSettings clientSettings = TVAppState.getInstance().clientSettings;
        if (clientSettings != null && clientSettings.getSettings() != null){
            return clientSettings.getSettings().isEnableIDSanityChecking();
        }
        return false;
    }

    public static boolean isEnableDetectIdCardTampering(){
        TVClientSettings clientSettings = TVAppState.getInstance().clientSettings;
        if (clientSettings != null && clientSettings.getSettings() != null){
            return clientSettings.getSettings().isEnableDetectIdCardTampering();
        }
        return false;
    }

    /**
     * Package-private. Returns null rather than an empty list when settings or their inner
     * settings are absent, so callers must check for null.
     */
    static List<String> zoomIssueDevices(){
        TVClientSettings clientSettings = TVAppState.getInstance().clientSettings;
        if (clientSettings != null && clientSettings.getSettings() != null){
            return clientSettings.getSettings().getZoomIssueDevices();
        }
        return null;
    }

    /**
     * Returns false without touching TVApi unless both the key id and the secret are non-empty;
     * the endpoint itself is not checked.
     */
    private static boolean initTVApi(String endPoint,
                                     String accessKeyId,
                                     String accessKeySecret) {
        if (!TextUtils.isEmpty(accessKeyId) && !TextUtils.isEmpty(accessKeySecret)) {
            // The provider builds a fresh authorization for each request it is asked about: a new
            // timestamp, the key id, and a signature over the method, path and that timestamp. It
            // completes synchronously through onComplete.
            TVApi.init(endPoint, new IAuthorizationProvider() {
                @Override
                public void getAuthorization(String method, String uriPath, TVCallback<TVAuthorization> onComplete) {
                    String timestamp = getTimestamp();
                    TVAuthorization authorization = new TVAuthorization();
                    authorization.setTimestamp(timestamp);
                    authorization.setApiKeyId(accessKeyId);
                    // The same timestamp string goes both into the authorization and into the
                    // signed text, so the two match.
                    authorization.setSignature(createSignature(method, uriPath, accessKeySecret, timestamp));
                    onComplete.onSuccess(authorization);
                }

                @Override
                public String getSecretKey() {
                    return accessKeySecret;
                }
            });
            // Device info is attached only when setup succeeds.
            TVApi.setDeviceInfo(new DeviceInfo());
            return true;
        } else {
            Log.e(TAG, "Missing authentication info");
            return false;
        }
    }

    /**
     * Local images are deleted before the API call and whatever its outcome, so a failed end still
     * clears them.
     */
    public static void endTransaction(Context context, TVSDKCallback<String> callback) {
        TVSDKUtil.deleteImage(context, FaceSDKConstants.IMAGE_SELFIE_FILE_NAME);
        TVSDKUtil.deleteImage(context, FaceSDKConstants.IMAGE_ID_BACK_FILE_NAME);
        TVSDKUtil.deleteImage(context, FaceSDKConstants.IMAGE_ID_FRONT_FILE_NAME);
        // Ends whatever transaction id startTransaction last stored on TVApi.
        TVApi.getInstance().endTransaction(TVApi.getTransactionId(), new TVCallback<TVTransaction>() {
            @Override
            public void onSuccess(TVTransaction data) {
                // The callback runs before the ids are cleared, so it can still read them from
                // TVApi. On error they are kept, so the transaction can be ended again.
                callback.onSuccess(data.getId());
                TVApi.setTransactionId(null);
                TVApi.setChannelId(null);
            }

            @Override
            public void onError(List<TVApiError> errors) {
                TVApiError tvApiError = errors.get(0);
                callback.onError(new TVDetectionError(TVDetectionError.DETECTION_ERROR_API_ERROR, tvApiError.getCode(), tvApiError.getMessage()));
            }
        });
    }

    /**
     * Downloads an image by id and decodes it into a Bitmap.
     */
    public static void downloadImage(String imageId, TVSDKCallback<Bitmap> callback) {
        TVApi.getInstance().downloadImage(imageId, new TVCallback<byte[]>() {
            @Override
            public void onSuccess(byte[] data) {
                try {
                    Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
                    // decodeByteArray returns null for data it cannot decode. That case is turned
                    // into an exception here and reported, like any other decoding failure, as an
                    // internal error.
                    if (b == null) {
                        throw new IllegalArgumentException("Not an image: " + imageId);
                    }
                    callback.onSuccess(b);
                } catch (Exception e) {
                    callback.onError(new TVDetectionError(TVApiError.internalError()));
                }
            }

            @Override
            public void onError(List<TVApiError> errors) {
                TVApiError error = errors.get(0);
                // Here the whole first TVApiError is wrapped, where the other methods copy only
                // its code and message.
                callback.onError(new TVDetectionError(error));
            }
        });
    }

    /**
     * Local time with milliseconds and a zone offset. Locale.US keeps the digits ASCII on any
     * device locale. A new formatter is made on each call because SimpleDateFormat is not
     * thread-safe.
     */
    private static String getTimestamp() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US);
        Date date = new Date();
        return sdf.format(date);
    }

    /**
     * Signs the lines method, uriPath and timestamp, joined by newlines. For example, GET with
     * path /v1/x signs "GET\n/v1/x\n" followed by the timestamp. The HMAC-SHA256 is keyed with the
     * secret's bytes and Base64-encoded without line wrapping. On any exception the error is
     * logged and the initial empty signature is returned.
     */
    private static String createSignature(String method, String uriPath, String accessKeySecret, String timestamp) {
        String signature = "";
        try {
            String signingString = method + "\n" + uriPath + "\n" + timestamp;
            Mac mac = Mac.getInstance("HmacSHA256");
            // getBytes uses the platform default charset, which on Android is UTF-8, for both the
            // key and the signed text.
            SecretKeySpec secret = new SecretKeySpec(accessKeySecret.getBytes(), "HmacSHA256");
            mac.init(secret);
            byte[] digest = mac.doFinal(signingString.getBytes());
            signature = Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return signature;
    }

    public static String getLanguageCode() {
        return languageCode;
    }

    /**
     * The settings-fetch outcomes arrive on the UI thread. Credential or meta-data failures are
     * delivered directly on the thread that called init.
     */
    public interface TVInitializeListener {
        void onInitSuccess();

        void onInitError(TVDetectionError error);
    }
}
