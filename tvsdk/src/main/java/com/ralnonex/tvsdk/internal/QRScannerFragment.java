/*
 * Shows a QR scanner view with a 30-second countdown. A decoded Result goes to the registered
 * listener and the fragment pops itself off the back stack. When the countdown runs out, an error
 * result goes to the hosting TrustVisionActivity. The camera starts in onResume and stops in
 * onPause, only when the activity reports all permissions granted. The timer starts in
 * onActivityCreated and is cancelled in onDestroy. The host must be a TrustVisionActivity because
 * getActivity is cast to it.
 */
package com.ralnonex.tvsdk.internal;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.Result;
import com.ralnonex.tvsdk.R;
import com.ralnonex.tvsdk.TVDetectionError;
import com.ralnonex.tvsdk.TVDetectionResult;

public class QRScannerFragment extends Fragment
        implements QRScannerView.ResultHandler {

    /**
     * Timeout in seconds; the timer converts it to milliseconds.
     */
    private static final int TIMEOUT_QR = 30;

    private QRScannerView mScannerView;
    private TextView mTimeOutText;
    private TextView mPromptText;
    private CircleProgressBar mCircleProgressBar;
    private CountDownTimer mTimeoutTimer;
    private QRScannerListener mQRListener;

    public QRScannerFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.id_qr_scanner, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        ViewGroup contentFrame = v.findViewById(R.id.scanner_view);

        mScannerView = new QRScannerView(getActivity());

        // The scanner view is built in code and added into the layout's scanner_view container.
        mScannerView.setShouldScaleToFill(true);
        contentFrame.addView(mScannerView);

        mTimeOutText = v.findViewById(R.id.timeout_auto_text);
        mCircleProgressBar = v.findViewById(R.id.timeout_auto_progress_bar);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        startCooldownQRTimer(TIMEOUT_QR);
    }

    private void startCooldownQRTimer(final int time) {
        // Total duration in milliseconds, with one tick per second.
        mTimeoutTimer = new CountDownTimer(time * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, so 29,500 ms left shows as 29.
                long second = millisUntilFinished / 1000;
                mTimeOutText.setText(String.valueOf(second));
                // Progress is the elapsed share as a percentage, for example time 30 and second 29
                // gives (1 / 30) * 100, cast to 3.
                mCircleProgressBar.setProgress((int) (((float) (time - second) / time) * 100));
            }

            @Override
            public void onFinish() {
                // getString and the activity lookup need the fragment to be attached, so a late
                // finish after detaching does nothing.
                if (isAdded()) {
                    finishDetection(new TVDetectionResult(new TVDetectionError(
                            TVDetectionError.DETECTION_ERROR_API_ERROR, getString(R.string.qr_id_error), "")));
                }

            }
        };
        mTimeoutTimer.start();
    }

    private void finishDetection(TVDetectionResult detectionResult) {
        TrustVisionActivity activity = (TrustVisionActivity) getActivity();
        // A detached fragment has no activity, so the result is dropped.
        if (activity == null) return;
        activity.finishDetection(detectionResult);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler is set again on every resume, before the camera starts.
        mScannerView.setDetectedListener(this);
        TrustVisionActivity activity = (TrustVisionActivity) getActivity();
        if (activity.hasAllPermissionsGranted()) {
            mScannerView.startCamera();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mTimeoutTimer != null) {
            // Cancelling stops onFinish from reporting a timeout after the fragment is gone.
            mTimeoutTimer.cancel();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        TrustVisionActivity activity = (TrustVisionActivity) getActivity();
        if (activity.hasAllPermissionsGranted()) {
            mScannerView.stopCamera();
        }
    }

    @Override
    public void handleResult(Result rawResult) {
        // With no listener set, a detected result is ignored and the fragment stays on screen.
        if (mQRListener != null) {
            mQRListener.onDetectedQRResult(rawResult);
            getFragmentManager().popBackStack();
        }
    }

    public void setQRListener(QRScannerListener listener) {
        mQRListener = listener;
    }
}
