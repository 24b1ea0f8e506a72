/*
 * Runs the capture flow in one activity. A static start method stores the caller's callback and
 * launches the activity with a configuration; onCreate then takes the step queue from the shared
 * TVAppState and, once the camera permission is granted, doNext takes one step at a time and shows
 * the ID or face fragment for it. When the queue is empty, checkFinish reports the session's error
 * or images to the stored callback and finishes. Each callback is a static field that is cleared
 * after its one report, and finish sends onCanceled only when the flow did not end with a result
 * or an error.
 */
package com.ralnonex.tvsdk.internal;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ralnonex.tvsdk.R;
import com.ralnonex.tvsdk.TVCaptureError;
import com.ralnonex.tvsdk.TVCapturingCallBack;
import com.ralnonex.tvsdk.TVIDConfiguration;
import com.ralnonex.tvsdk.TVSDKConfiguration;
import com.ralnonex.tvsdk.TVSelfieCapturingCallback;
import com.ralnonex.tvsdk.TVSelfieConfiguration;

import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;

public class TrustVisionActivity extends AppCompatActivity {
    private static final String[] CAMERA_PERMISSIONS = {Manifest.permission.CAMERA};
    private static final int REQUEST_CAMERA_PERMISSIONS = 1;
    private static final String CURRENT_STEP = "currentStep";

    public TextView mDebugRIDTextView;

    /**
     * loadConfiguration replaces this with the queue held in TVAppState, so doNext consumes that
     * shared queue.
     */
    protected Queue<TVSDKConfiguration.TVStep> mStepQueue = new LinkedList<>();

    /**
     * The step being shown; its ordinal is saved across recreation so the queue can resume from
     * it.
     */
    private TVSDKConfiguration.TVStep mCurrentStep = null;
    /**
     * These are static, so they outlive any single activity instance; each is set by its start
     * method and nulled once it has been given a result, an error or a cancel.
     */
    private static TVCapturingCallBack idCapturingCallback;
    private static TVSelfieCapturingCallback selfieCapturingCallback;

    protected TVSDKConfiguration mConfiguration;
    private DetectionSession mSession;
    /**
     * Set before a result or error is sent, so that finish does not also send onCanceled.
     */
    private boolean isEndFlow = false;


    public DetectionSession getSession() {
        return mSession;
    }

    public TVSDKConfiguration getConfiguration() {
        return mConfiguration;
    }

    /**
     * Wraps the ID configuration in an SDK configuration and passes it as a serializable extra;
     * only the ID callback is set here, and the selfie callback is left as it was.
     */
    static void startIDCapturing(Context context, TVIDConfiguration idConfig, TVCapturingCallBack callBack) {
        Intent intent = new Intent(context, TrustVisionActivity.class);
        TVSDKConfiguration sdkConfig = new TVSDKConfiguration(idConfig);
        intent.putExtra(TrustVisionSDK.TV_CONFIGURATION, sdkConfig);
        idCapturingCallback = callBack;
        context.startActivity(intent);
    }

    static void startSelfieCapturing(Context context, TVSelfieConfiguration config, TVSelfieCapturingCallback callback) {
        Intent intent = new Intent(context, TrustVisionActivity.class);
        TVSDKConfiguration sdkConfig = new TVSDKConfiguration(config);
        intent.putExtra(TrustVisionSDK.TV_CONFIGURATION, sdkConfig);
        selfieCapturingCallback = callback;
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_trustvision);
        // Keeps the screen on during capture, and the decor view flag below hides the status bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setLanguage();

        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);

        // Must run before doNext, which polls the queue that this sets up.
        loadConfiguration(savedInstanceState);

        // the flow starts only once the camera permission is granted
        if (!hasAllPermissionsGranted()) {
            requestCameraPermissions();
        } else {
            doNext();
        }
    }

    /**
     * Changes the locale of the base context's resources to the code given to TrustVisionSDK; with
     * no code, the device locale stays.
     */
    private void setLanguage() {
        String languageToLoad = TrustVisionSDK.getLanguageCode();
        if (languageToLoad == null) {
            return;
        }
        Locale locale = new Locale(languageToLoad);
        Configuration config = getBaseContext().getResources().getConfiguration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // Only the step's ordinal is stored; when no step has started, the key is absent, and
        // loadConfiguration tells that case apart from ordinal 0.
        if (mCurrentStep != null) {
            outState.putInt(CURRENT_STEP, mCurrentStep.ordinal());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Polls the next step and shows its fragment, and the step just taken leaves the queue. With
     * CAPTURE_ID, CAPTURE_SELFIE, the first call shows the ID fragment and leaves one step, the
     * second shows the face fragment, and the third finds none and finishes.
     */
    public void doNext() {
        mCurrentStep = mStepQueue.poll();
        if (mCurrentStep != null) {
            Log.e("doNext", mCurrentStep.name() + ", remaining step: " + mStepQueue.size());
            switch (mCurrentStep) {
                case CAPTURE_ID:
                    startCaptureID(false);
                    return;
                case CAPTURE_BACK_ID:
                    startCaptureID(true);
                    return;
                case CAPTURE_SELFIE:
                    startLivenessDetection();
                    return;

            }
        } else {
            checkFinish();
        }

    }


    /*------------------PERMISSION----------------------*/
    private void requestCameraPermissions() {
        ActivityCompat.requestPermissions(this, CAMERA_PERMISSIONS, REQUEST_CAMERA_PERMISSIONS);
    }

    public boolean hasAllPermissionsGranted() {
        // Only the camera permission is checked, matching the one permission that is requested.
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CAMERA_PERMISSIONS) {
            if (grantResults.length == 0) {
                return; // an interrupted request: no answer yet
            }
            // A single denied entry ends the flow with error 1004 instead of starting it.
            for (int i = 0; i < grantResults.length; i++) {
                int result = grantResults[i];
                if (result != PackageManager.PERMISSION_GRANTED) {
                    TVCaptureError tvCaptureError = new TVCaptureError(1004, "Missing camera permission");
                    finishWithError(tvCaptureError);
                    return;
                }
            }
            // The first step starts only after every requested permission was granted.
            doNext();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    /**
     * Rebuilds state in two cases: an intent that carries a configuration loads a fresh queue into
     * TVAppState, and saved state cuts that queue back to the saved step. In both cases the
     * activity then keeps references to the singleton's own configuration, session and queue.
     */
    private void loadConfiguration(Bundle savedInstanceState) {
        //Load configuration from SDK
        TVSDKConfiguration requestedConfig = (TVSDKConfiguration) getIntent().getSerializableExtra(TrustVisionSDK.TV_CONFIGURATION);
        TVAppState tvAppState = TVAppState.getInstance();
        if (requestedConfig != null) {
            tvAppState.loadConfiguration(requestedConfig);
        }
        if (savedInstanceState != null) {
            // The containsKey check below is needed because getInt returns 0 for a missing key,
            // which would map to the first enum value.
            int stepFromSavedState = savedInstanceState.getInt(CURRENT_STEP);
            // no step saved when none had started: the queue then starts from the first one
            mCurrentStep = savedInstanceState.containsKey(CURRENT_STEP) ? TVSDKConfiguration.TVStep.values()[stepFromSavedState] : null;
            // The queue restarts with the saved step itself, so the next doNext shows that step
            // again from its beginning.
            tvAppState.reloadStepQueue(mCurrentStep);
        }
        mConfiguration = tvAppState.mConfiguration;
        mSession = tvAppState.mSession;
        mStepQueue = tvAppState.mStepQueue;

    }

    /**
     * Reached when the queue is empty; a stored session error takes precedence over any captured
     * images.
     */
    private void checkFinish() {
        if (mSession.error != null) {
            finishWithError(mSession.error);
        } else {
            finishDetection();
        }
    }

    /**
     * Finishes first with isEndFlow set, so finish resets TVAppState but sends no cancel. Then
     * only one callback gets the error, the ID one if both are set.
     */
    private void finishWithError(TVCaptureError error) {
        isEndFlow = true;
        finish();
        if (idCapturingCallback != null) {
            idCapturingCallback.onError(error);
            idCapturingCallback = null;
        } else if (selfieCapturingCallback != null) {
            selfieCapturingCallback.onError(error);
            selfieCapturingCallback = null;
        }
    }

    /**
     * Checks the session error itself, so a direct call never reports success while an error is
     * stored.
     */
    public void finishDetection() {
        if (mSession.error != null) {
            finishWithError(mSession.error);
            return;
        }
        isEndFlow = true;
        if (idCapturingCallback != null) {
            idCapturingCallback.onSuccess(mSession.idImage, mSession.idBackImage);
            idCapturingCallback = null;
        }


        if (selfieCapturingCallback != null) {
            // A missing or empty image list is reported as a cancel, not as a success.
            if (mSession.selfieImages != null && mSession.selfieImages.size() > 0) {
                selfieCapturingCallback.onSuccess(mSession.selfieImages);
            } else {
                selfieCapturingCallback.onCanceled();
            }
            selfieCapturingCallback = null;
        }
        // Runs after the callbacks; since isEndFlow is already true, no cancel follows.
        finish();
    }


    /*-----------------UI Flows-------------------*/
    void commitAddFragment(Fragment fragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        ft.replace(R.id.frame_layout, fragment);
        ft.addToBackStack("");
        ft.commit();
    }

    /**
     * Same replacement without a back stack entry; both step starters use it, so steps do not pile
     * up on the back stack.
     */
    void commitReplaceFragment(Fragment fragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        ft.replace(R.id.frame_layout, fragment);
        ft.commit();
    }

    /**
     * Pops back stack entries one at a time until all those counted at the start are gone;
     * popBackStackImmediate performs each pop at once instead of queueing it.
     */
    void clearFragments() {
        FragmentManager fm = getSupportFragmentManager();
        for (int i = fm.getBackStackEntryCount(); i > 0; --i) {
            fm.popBackStackImmediate();
        }
    }

    private void startCaptureID(boolean isBackSideExpected) {
        //Add capture ID Fragment
        IDDetectorFragment idDetectorFragment = new IDDetectorFragment();
        // Set directly on the new fragment before it is committed.
        idDetectorFragment.isBackSide = isBackSideExpected;
        commitReplaceFragment(idDetectorFragment);
    }

    private void startLivenessDetection() {
        FaceDetectorFragment faceFragment = new FaceDetectorFragment();
        commitReplaceFragment(faceFragment);
    }

    @Override
    public void finish() {
        super.finish();
        // reset app state
        TVAppState.reset();

        if (isEndFlow) {
            // do nothing because the flow comes back to the finishDetection() or finishWithError() function
        } else {
            if (idCapturingCallback != null) {
                idCapturingCallback.onCanceled();
                idCapturingCallback = null;
            }
            if (selfieCapturingCallback != null) {
                selfieCapturingCallback.onCanceled();
                selfieCapturingCallback = null;
            }
        }


    }

}
