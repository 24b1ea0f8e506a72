/*
 * Base for screens that use the camera. It starts the CameraView on resume and stops it on pause,
 * but only when the host activity reports all permissions granted and a subclass has set
 * mCameraView. It drops pending main-thread callbacks on pause and destroy. It ends detection by
 * wrapping an error in a TVDetectionResult and handing it to the host activity.
 */
package com.ralnonex.tvsdk.internal;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.ralnonex.tvsdk.R;
import com.ralnonex.tvsdk.TVDetectionError;
import com.ralnonex.tvsdk.TVDetectionResult;

abstract class BaseDetectionFragment extends BaseFragment {
    Handler mMainHandler = new Handler(Looper.getMainLooper());
    CameraView mCameraView;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void onResume() {
        super.onResume();

        if (tvActivity.hasAllPermissionsGranted() && mCameraView != null) {
            mCameraView.startCamera();
        }
    }

    public void onPause() {
        super.onPause();

        // Pending runnables posted by subclasses are discarded here, so none of them runs against
        // views or the session after the fragment leaves the foreground.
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

    protected void showCameraError(String message) {
        // The code is fixed as the camera error, and both text arguments come from the same string
        // resource.
        TVDetectionError error = new TVDetectionError(TVDetectionError.DETECTION_ERROR_CAMERA_ERROR, getString(R.string.camera_error), getString(R.string.camera_error));
        finish(new TVDetectionResult(error));
    }

    protected void showFailureDialog(TVDetectionError error) {
        finish(new TVDetectionResult(error));
    }

    private void finish(TVDetectionResult result) {
        tvActivity.finishDetection(result);
    }

}
