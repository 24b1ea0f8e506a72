/*
 * Wraps a full-size camera view set to the back camera with YUV_420_888 frames of at most 1280 by
 * 720, and passes every delivered frame to QRScanner. When a frame yields a result and a listener
 * is set, the result is posted to the main looper, so handleResult runs on the main thread.
 * startCamera and stopCamera only forward to the camera view, and the listener can be replaced at
 * any time.
 */
package com.ralnonex.tvsdk.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.zxing.Result;

/**
 * The camera preview of the QR scanner: each frame goes to {@link QRScanner}; a found code goes to the
 * result handler on the main thread.
 */
class QRScannerView extends FrameLayout {

    interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private final CameraView mCameraView;
    private final QRScanner mScanner = new QRScanner();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private ResultHandler mResultHandler;

    QRScannerView(Context context) {
        super(context);
        mCameraView = new CameraView(context);
        mCameraView.setCameraSide(CameraSide.BACK);
        mCameraView.setImageFormat(ImageFormat.YUV_420_888);
        mCameraView.setCameraMaxBufferWidth(1280);
        mCameraView.setCameraMaxBufferHeight(720);
        mCameraView.setBufferListener(new CameraViewEventListener() {
            @Override
            public void onCameraError(String error) {
            }

            @Override
            public void onPreviewReady() {
            }

            @Override
            public void onBufferReady(Image image) {
                final Result result = mScanner.scanQR(image);
                // Read once, so the handler checked for null is the same one that later runs, even
                // if setDetectedListener changes it in between.
                final ResultHandler handler = mResultHandler;
                if (result != null && handler != null) {
                    // Each frame that decodes posts its own result, so the handler can receive the
                    // same code several times in a row.
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handler.handleResult(result);
                        }
                    });
                }
            }

            @Override
            public void onCapturedImage(Bitmap image) {
            }
        });
        addView(mCameraView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    void setShouldScaleToFill(boolean shouldScaleToFill) {
        mCameraView.setStretchToFill(shouldScaleToFill);
    }

    void setDetectedListener(ResultHandler handler) {
        mResultHandler = handler;
    }

    void startCamera() {
        mCameraView.startCamera();
    }

    void stopCamera() {
        mCameraView.stopCamera();
    }
}
