/*
 * Base for camera-driven detection screens. On resume it starts the subclass's camera view, and on
 * pause it stops it, both only when permissions are granted and the view is set. Pending
 * main-thread work is cleared on pause and destroy. Errors are written into the shared session
 * before the host activity ends the detection flow.
 */
package com.ralnonex.tvsdk.internal;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.ralnonex.tvsdk.R;
import com.ralnonex.tvsdk.TVCaptureError;
import com.ralnonex.tvsdk.TVDetectionResult;

abstract class BaseDetectionFragment extends BaseFragment {
    Handler mMainHandler;
    CameraView mCameraView;

    public BaseDetectionFragment() {
        mMainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (tvActivity.hasAllPermissionsGranted() && mCameraView != null) {
            mCameraView.startCamera();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops delayed main-thread tasks first, so none of them run against a stopped camera.
        mMainHandler.removeCallbacksAndMessages(null);
        if (tvActivity.hasAllPermissionsGranted() && mCameraView != null) {
            mCameraView.stopCamera();
        }
    }

    @Override
    public void onDestroy() {
        mMainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    protected void showCameraError(String error) {
        TVCaptureError tvError = new TVCaptureError(1005, getString(R.string.camera_error));
        TVDetectionResult result = new TVDetectionResult(tvError);

        finish(result);
    }

    protected void showFailureDialog(TVCaptureError error) {
        TVDetectionResult failureResult = new TVDetectionResult(error);
        finish(failureResult);
    }

    private void finish(TVDetectionResult result) {
        // The error is stored on the session before finishDetection runs, so the activity can read
        // it while finishing.
        mSession.error = result.getError();
        tvActivity.finishDetection();
    }
}
