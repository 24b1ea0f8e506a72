package com.ralnonex.apisdk;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.ralnonex.apisdk.data.TVApiError;
import com.ralnonex.apisdk.data.TVAuthorization;
import com.ralnonex.apisdk.data.TVCallback;
import com.ralnonex.apisdk.data.TVCardInfoResponse;
import com.ralnonex.apisdk.data.TVCardType;
import com.ralnonex.apisdk.data.TVClientSettings;
import com.ralnonex.apisdk.data.TVCompareFaceResponse;
import com.ralnonex.apisdk.data.TVIDSanityResponse;
import com.ralnonex.apisdk.data.TVIdTamperingResponse;
import com.ralnonex.apisdk.data.TVSanity;
import com.ralnonex.apisdk.data.TVSelfieSanityResponse;
import com.ralnonex.apisdk.data.TVSyncCardInfoRequest;
import com.ralnonex.apisdk.data.TVSyncImage;
import com.ralnonex.apisdk.data.TVTransaction;
import com.ralnonex.apisdk.data.TVUploadImageResponse;
import com.ralnonex.apisdk.data.TVVerifyLivenessResponse;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Stand-in for the maker's TrustVision API client and its server, which cannot be had here.
 * In memory: it asks the authorization provider for each request's authorization and checks its
 * HMAC-SHA256 signature; it keeps uploaded images, transactions and fixed client settings, and answers
 * from what it holds, on the calling thread. An unknown image id is an error. Faces are compared as
 * pictures: both scaled to 16 x 16 in grey, MATCHED when their mean difference is under a tenth of full
 * scale, the score being 1 minus that difference.
 */
public class TVApi {
    public static final String ACCESS_KEY_ID = "com.ralnonex.apisdk.ACCESS_KEY_ID";
    public static final String ACCESS_KEY_SECRET = "com.ralnonex.apisdk.ACCESS_KEY_SECRET";

    // The server's state: it outlives the clients that init and reset make.
    private static final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private static final Map<String, TVTransaction> openTransactions = new ConcurrentHashMap<>();

    // Face compare: the size, in grey cells, that both pictures are scaled to, and the largest mean
    // difference (0 to 1) that still matches.
    private static final int COMPARED_SIZE = 16;
    private static final double MATCH_TOLERANCE = 0.1;

    private static TVApi instance;
    private static IDeviceInfo deviceInfo;
    private static String transactionId;
    private static String channelId;

    private final IAuthorizationProvider authorizationProvider;

    private TVApi(IAuthorizationProvider authorizationProvider) {
        this.authorizationProvider = authorizationProvider;
    }

    public static void init(String endPoint, IAuthorizationProvider authorizationProvider) {
        instance = new TVApi(authorizationProvider);
    }

    /** Forgets the client: until the next init, requests have no authorization. */
    public static void reset() {
        instance = null;
    }

    public static TVApi getInstance() {
        if (instance == null) {
            instance = new TVApi(null);
        }
        return instance;
    }

    /** Each request is answered as it is made: none is left pending to clear. */
    public static void clearRequest() {
    }

    public static IDeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public static void setDeviceInfo(IDeviceInfo info) {
        deviceInfo = info;
    }

    public static String getTransactionId() {
        return transactionId;
    }

    public static void setTransactionId(String id) {
        transactionId = id;
    }

    public static void setChannelId(String id) {
        channelId = id;
    }

    public void getClientSettings(TVCallback<TVClientSettings> callback) {
        answer("GET", "/v1/client_settings", callback, () -> new TVClientSettings(
                Arrays.asList(new TVCardType("vn.national_id", "horizontal", true),
                        new TVCardType("vn.passport", "vertical", false)),
                new TVClientSettings.Settings(
                        Collections.singletonList(TVClientSettings.TVSelfieOption.FRONT),
                        Arrays.asList(TVClientSettings.TVLivenessOption.PASSIVE,
                                TVClientSettings.TVLivenessOption.ACTIVE,
                                TVClientSettings.TVLivenessOption.HYBRID),
                        true, true, true, new ArrayList<>())));
    }

    public void startTransaction(String sessionToken, String channel, TVCallback<TVTransaction> callback) {
        answer("POST", "/v1/transactions", callback, () -> {
            TVTransaction transaction = new TVTransaction(UUID.randomUUID().toString(), channel);
            openTransactions.put(transaction.getId(), transaction);
            return transaction;
        });
    }

    public void endTransaction(String id, TVCallback<TVTransaction> callback) {
        answer("POST", "/v1/transactions/" + id + "/end", callback, () -> {
            TVTransaction transaction = id == null ? null : openTransactions.remove(id);
            if (transaction == null) {
                throw new ApiException("transaction_not_found", "The transaction is unknown or already ended");
            }
            return transaction;
        });
    }

    public void uploadImage(byte[] data, String label, Map<String, String> metadata,
                            TVCallback<TVUploadImageResponse> callback) {
        answer("POST", "/v1/images", callback, () -> {
            String id = UUID.randomUUID().toString();
            images.put(id, data.clone());
            return new TVUploadImageResponse(id);
        });
    }

    public void downloadImage(String imageId, TVCallback<byte[]> callback) {
        answer("GET", "/v1/images/" + imageId, callback, () -> image(imageId).clone());
    }

    public void syncCompareFaces(TVSyncImage image1, TVSyncImage image2, TVCallback<TVCompareFaceResponse> callback) {
        answer("POST", "/v1/compare_faces_sync", callback, () -> {
            double[] grey1 = greyCells(image(image1.getId()));
            double[] grey2 = greyCells(image(image2.getId()));
            double difference = 0;
            for (int i = 0; i < grey1.length; i++) {
                difference += Math.abs(grey1[i] - grey2[i]) / grey1.length;
            }
            boolean matched = difference < MATCH_TOLERANCE;
            return new TVCompareFaceResponse(Collections.singletonList(new TVCompareFaceResponse.CompareFaces(1 - difference,
                    matched ? TVCompareFaceResponse.MatchResult.MATCHED : TVCompareFaceResponse.MatchResult.UNMATCHED)));
        });
    }

    public void syncVerifyLiveness(List<TVSyncImage> selfies, List<TVSyncImage> videos,
                                   TVCallback<TVVerifyLivenessResponse> callback) {
        answer("POST", "/v1/verify_face_liveness_sync", callback, () -> {
            List<byte[]> seen = new ArrayList<>();
            boolean live = true;
            for (TVSyncImage selfie : selfies) {
                byte[] data = image(selfie.getId());
                for (byte[] other : seen) {
                    live &= !Arrays.equals(data, other);
                }
                seen.add(data);
            }
            return new TVVerifyLivenessResponse(live ? 1 : 0, live);
        });
    }

    public void syncVerifySelfieSanity(TVSyncImage selfie, TVCallback<TVSelfieSanityResponse> callback) {
        answer("POST", "/v1/verify_portrait_sanity_sync", callback,
                () -> new TVSelfieSanityResponse(goodSanity(selfie)));
    }

    public void syncVerifyIDSanity(TVSyncCardInfoRequest request, TVCallback<TVIDSanityResponse> callback) {
        answer("POST", "/v1/verify_id_card_sanity_sync", callback,
                () -> new TVIDSanityResponse(goodSanity(request.getImage1(), request.getImage2())));
    }

    public void syncDetectIdTampering(TVSyncImage image1, TVSyncImage image2, TVCallback<TVIdTamperingResponse> callback) {
        answer("POST", "/v1/detect_id_card_tampering_sync", callback,
                () -> new TVIdTamperingResponse(goodSanity(image1, image2)));
    }

    public void syncReadIdCardInfo(TVSyncCardInfoRequest request, TVCallback<TVCardInfoResponse> callback) {
        answer("POST", "/v1/read_id_card_info_sync", callback, () -> new TVCardInfoResponse(
                cardImage(request.getImage1()), cardImage(request.getImage2()), new ArrayList<>()));
    }

    /** Good for known images; an absent second image (no id) is left out. */
    private TVSanity goodSanity(TVSyncImage... images) {
        for (TVSyncImage image : images) {
            if (image != null && image.getId() != null) {
                image(image.getId());
            }
        }
        return new TVSanity(1, null);
    }

    /** A card image as read: its id as the transformed id and the text of a QR code on it. */
    private TVCardInfoResponse.Image cardImage(TVSyncImage image) {
        if (image == null || image.getId() == null) {
            return null;
        }
        return new TVCardInfoResponse.Image(image.getId(), new TVCardInfoResponse.QR(readQR(image(image.getId()))));
    }

    /** The image's picture, or null when it is no picture. */
    private static BufferedImage picture(byte[] data) {
        try {
            return ImageIO.read(new ByteArrayInputStream(data));
        } catch (IOException e) {
            return null;
        }
    }

    /** The picture scaled to COMPARED_SIZE x COMPARED_SIZE cells, each the mean grey of its pixels (0 to 1). */
    private static double[] greyCells(byte[] data) {
        BufferedImage picture = picture(data);
        if (picture == null) {
            throw new ApiException("image_invalid", "The image is not a picture");
        }
        int width = picture.getWidth();
        int height = picture.getHeight();
        double[] cells = new double[COMPARED_SIZE * COMPARED_SIZE];
        for (int cell = 0; cell < cells.length; cell++) {
            int left = cell % COMPARED_SIZE * width / COMPARED_SIZE;
            int right = Math.max(left + 1, (cell % COMPARED_SIZE + 1) * width / COMPARED_SIZE);
            int top = cell / COMPARED_SIZE * height / COMPARED_SIZE;
            int bottom = Math.max(top + 1, (cell / COMPARED_SIZE + 1) * height / COMPARED_SIZE);
            for (int y = top; y < bottom; y++) {
                for (int x = left; x < right; x++) {
                    int rgb = picture.getRGB(x, y);
                    cells[cell] += (0.299 * (rgb >> 16 & 0xff) + 0.587 * (rgb >> 8 & 0xff) + 0.114 * (rgb & 0xff))
                            / 255 / ((right - left) * (bottom - top));
                }
            }
        }
        return cells;
    }

    private static String readQR(byte[] data) {
        try {
            BufferedImage picture = picture(data);
            if (picture == null) {
                return null;
            }
            int width = picture.getWidth();
            int height = picture.getHeight();
            int[] pixels = picture.getRGB(0, 0, width, height, null, 0, width);
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(width, height, pixels)))).getText();
        } catch (ReaderException e) {
            return null;
        }
    }

    private static byte[] image(String id) {
        byte[] data = id == null ? null : images.get(id);
        if (data == null) {
            throw new ApiException("image_not_found", "Image " + id + " not found");
        }
        return data;
    }

    private interface Work<T> {
        T run();
    }

    private static class ApiException extends RuntimeException {
        final TVApiError error;

        ApiException(String code, String message) {
            super(message);
            error = new TVApiError(code, message);
        }
    }

    private <T> void answer(String method, String path, TVCallback<T> callback, Work<T> work) {
        T result;
        try {
            authorize(method, path);
            result = work.run();
        } catch (ApiException e) {
            callback.onError(Collections.singletonList(e.error));
            return;
        }
        callback.onSuccess(result);
    }

    private void authorize(String method, String path) {
        if (authorizationProvider == null) {
            throw new ApiException("authentication_missing", "No authorization: the client is not initialized");
        }
        TVAuthorization[] authorization = new TVAuthorization[1];
        authorizationProvider.getAuthorization(method, path, new TVCallback<TVAuthorization>() {
            @Override
            public void onSuccess(TVAuthorization data) {
                authorization[0] = data;
            }

            @Override
            public void onError(List<TVApiError> errors) {
            }
        });
        TVAuthorization auth = authorization[0];
        if (auth == null || auth.getApiKeyId() == null
                || !sign(method + "\n" + path + "\n" + auth.getTimestamp(), authorizationProvider.getSecretKey())
                .equals(auth.getSignature())) {
            throw new ApiException("authentication_failed", "The request's signature does not match");
        }
    }

    private static String sign(String text, String secret) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new ApiException("authentication_failed", e.getMessage());
        }
    }
}
