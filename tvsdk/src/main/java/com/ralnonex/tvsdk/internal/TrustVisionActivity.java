/*
 * Runs a capture flow as a queue of steps. The static start methods store a caller's callback and
 * launch the activity with a serialized configuration. onCreate loads that configuration into the
 * shared TVAppState, and doNext then polls steps once camera permission is held. ID and selfie
 * steps show fragments, while the card read and face compare steps call the API and record results
 * in the shared DetectionSession. When the queue is empty, checkFinish waits for any card read to
 * end and showResult reports a result or an error through the callback. Any other finish reports a
 * cancel.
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
import android.widget.Toast;

import com.ralnonex.apisdk.TVApi;
import com.ralnonex.apisdk.data.TVApiError;
import com.ralnonex.apisdk.data.TVCallback;
import com.ralnonex.apisdk.data.TVCardInfoResponse;
import com.ralnonex.apisdk.data.TVCompareFaceResponse;
import com.ralnonex.apisdk.data.TVSyncCardInfoRequest;
import com.ralnonex.apisdk.data.TVSyncImage;
import com.ralnonex.tvsdk.FaceSDKConstants;
import com.ralnonex.tvsdk.R;
import com.ralnonex.tvsdk.TVCapturingCallBack;
import com.ralnonex.tvsdk.TVCardInfoResult;
import com.ralnonex.tvsdk.TVCompareFacesResult;
import com.ralnonex.tvsdk.TVDetectionError;
import com.ralnonex.tvsdk.TVDetectionResult;
import com.ralnonex.tvsdk.TVIDConfiguration;
import com.ralnonex.tvsdk.TVSDKConfiguration;
import com.ralnonex.tvsdk.TVSDKUtil;
import com.ralnonex.tvsdk.TVSelfieConfiguration;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;

public class TrustVisionActivity extends AppCompatActivity {

    private static final String[] CAMERA_PERMISSIONS = {Manifest.permission.CAMERA};
    private static final int REQUEST_CAMERA_PERMISSIONS = 1;

    /**
     * Session, configuration and queue are the same objects TVAppState holds, taken in
     * loadConfiguration, so they outlive a recreated activity.
     */
    private DetectionSession mSession;
    protected TVSDKConfiguration mConfiguration;
    protected List<Call> mApiCalls = new ArrayList<>();
    /**
     * This empty queue is replaced by TVAppState's queue in loadConfiguration.
     */
    protected Queue<TVSDKConfiguration.TVStep> mStepQueue = new LinkedList<>();

    public DetectionSession getSession() {
        return mSession;
    }

    public TVSDKConfiguration getConfiguration() {
        return mConfiguration;
    }

    /**
     * The step most recently polled by doNext, saved by ordinal so a recreated activity resumes at
     * it.
     */
    private TVSDKConfiguration.TVStep mCurrentStep = null;
    private static final String CURRENT_STEP = "currentStep";

    /**
     * Static, so only one callback is held at a time and each start call overwrites it. It is
     * nulled after a result or error is delivered, so that one fires once.
     */
    private static TVCapturingCallBack mTVCapturingCallBack;

    static void startIDCapturing(Context context, TVIDConfiguration configuration, TVCapturingCallBack callBack) {

        Intent intent = new Intent(context, TrustVisionActivity.class);
        // The ID configuration is wrapped in a TVSDKConfiguration, which travels as a Serializable
        // extra and is read back with getSerializableExtra.
        intent.putExtra(TrustVisionSDK.TV_CONFIGURATION, new TVSDKConfiguration(configuration));
        mTVCapturingCallBack = callBack;
        context.startActivity(intent);

    }


    static void startSelfieCapturing(Context context, TVSelfieConfiguration configuration, TVCapturingCallBack callBack) {
        Intent intent = new Intent(context, TrustVisionActivity.class);
        intent.putExtra(TrustVisionSDK.TV_CONFIGURATION, new TVSDKConfiguration(configuration));
        mTVCapturingCallBack = callBack;
        context.startActivity(intent);
    }

    static void startTrustVisionSDK(Context context, TVSDKConfiguration configuration, TVCapturingCallBack callBack) {
        Intent intent = new Intent(context, TrustVisionActivity.class);
        intent.putExtra(TrustVisionSDK.TV_CONFIGURATION, configuration);
        mTVCapturingCallBack = callBack;
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trustvision);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setLanguage();
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        // Must come before doNext, which polls the queue this call sets up.
        loadConfiguration(savedInstanceState);

        // Without permission, the flow starts later from onRequestPermissionsResult.
        if (!hasAllPermissionsGranted()) {
            requestCameraPermissions();
        } else {
            doNext();
        }
    }

    /**
     * A null code leaves the current locale; otherwise the base context's resource configuration
     * switches to it for resources loaded afterwards.
     */
    private void setLanguage() {
        String languageCode = TrustVisionSDK.getLanguageCode();
        if (languageCode == null){
            return;
        }
        Locale locale =new Locale(languageCode);
        Configuration config=getBaseContext().getResources().getConfiguration();
        config.locale =locale;
        getBaseContext().getResources().updateConfiguration(config,getBaseContext().getResources().getDisplayMetrics());
    }


    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        if (mCurrentStep != null) {
            // Only the ordinal is stored; loadConfiguration maps it back through TVStep.values().
            outState.putInt(CURRENT_STEP, mCurrentStep.ordinal());
        }
        super.onSaveInstanceState(outState);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Polls the next step and starts it; an empty queue goes to checkFinish instead.
     * READ_CARD_INFO does not wait for its reply: it sends the request and moves straight on, and
     * isReading holds back the final report until the reply arrives. Capture steps return without
     * calling doNext again, so the flow stays on their fragment until doNext is called.
     * FACE_COMPARE calls doNext from its callbacks. Example: with queue [CAPTURE_ID,
     * READ_CARD_INFO, FACE_COMPARE], the first call shows the ID fragment; the next runs the read,
     * then immediately the compare.
     */
    public void doNext() {
        mCurrentStep = mStepQueue.poll();
        if (mCurrentStep != null)
            Log.e("doNext", mCurrentStep.name() + ", remaining step: " + mStepQueue.size());
        if (mCurrentStep == null) {
            checkFinish();
            return;
        }
        switch (mCurrentStep) {
            case CAPTURE_ID:
                startCaptureID(false);
                break;
            case CAPTURE_BACK_ID:
                startCaptureID(true);
                break;
            case CAPTURE_SELFIE:
                startLivenessDetection();
                break;
            case READ_CARD_INFO:
                readCardInfo();
                doNext();
                break;
            case FACE_COMPARE:
                faceCompare();
                break;
            // Steps not listed start nothing and do not advance the queue.
            default:
                break;
        }
    }


    private void requestCameraPermissions() {
        ActivityCompat.requestPermissions(this, CAMERA_PERMISSIONS, REQUEST_CAMERA_PERMISSIONS);
    }

    public boolean hasAllPermissionsGranted() {
        return (PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA));
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the camera request made here is handled; other codes go to the superclass.
        if (requestCode == REQUEST_CAMERA_PERMISSIONS) {
            if (grantResults.length == 0) {
                return; // an interrupted request: no answer yet
            }
            // A single denied permission ends the flow with a missing-permission error; all
            // granted starts the first step.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    TVDetectionError error = new TVDetectionError(TVDetectionError.DETECTION_ERROR_PERMISSION_MISSING, "Missing camera permission", "");
                    finishWithError(error);
                    return;
                }
            }
            doNext();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Get Configuration and initialize step queue.
     * If savedInstanceState != null, reload queue from currentStep
     */
    private void loadConfiguration(Bundle savedInstanceState) {
        // The configuration is read from the intent on every creation. When present, it replaces
        // TVAppState's configuration and gives a fresh full queue. With saved state, the queue is
        // then cut down to start at the saved step.
        TVSDKConfiguration configuration = (TVSDKConfiguration) getIntent().getSerializableExtra(TrustVisionSDK.TV_CONFIGURATION);
        TVAppState tvAppState = TVAppState.getInstance();

        if (configuration != null) {
            tvAppState.loadConfiguration(configuration);
        }
        if (savedInstanceState != null) {
            // getInt returns 0 when the key is absent, so containsKey, not the value, decides
            // whether a step was saved.
            int stepOrdinal = savedInstanceState.getInt(CURRENT_STEP);
            // no step saved when none had started: the queue then starts from the first one
            mCurrentStep = savedInstanceState.containsKey(CURRENT_STEP) ? TVSDKConfiguration.TVStep.values()[stepOrdinal] : null;
            tvAppState.reloadStepQueue(mCurrentStep);
        }
        // References are taken only after TVAppState has been updated, so the activity and
        // TVAppState share the same session and queue.
        this.mConfiguration = tvAppState.mConfiguration;
        this.mSession = tvAppState.mSession;
        this.mStepQueue = tvAppState.mStepQueue;
    }

    /**
     * isReading is set by readCardInfo and cleared in both of its callbacks; checkFinish waits on
     * it. isEndFlow marks that a result or error was delivered, so finish does not also report a
     * cancel.
     */
    private boolean isReading = false;
    private boolean isEndFlow = false;

    private void checkFinish() {
        // A Timer thread checks isReading first after 200 ms, then every 500 ms. On the first
        // check that finds it false, it cancels itself and runs showResult on the UI thread.
        // Example: a card reply at 900 ms is seen at the 1200 ms check.
        final Timer t = new Timer();
        t.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (isReading) {
                    return;
                }
                t.cancel();
                TrustVisionActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showResult();
                    }
                });
            }
        }, 200, 500);
    }

    public TextView mDebugRIDTextView;

    private void showResult() {
        // Each image is written to internal storage under a fixed file name from FaceSDKConstants.
        String selfieImageUrl = TVSDKUtil.saveToInternalStorage(this, mSession.selfieImage, FaceSDKConstants.IMAGE_SELFIE_FILE_NAME);
        String idFrontImageUrl = TVSDKUtil.saveToInternalStorage(this, mSession.idImage, FaceSDKConstants.IMAGE_ID_FRONT_FILE_NAME);
        String idBackImageUrl = TVSDKUtil.saveToInternalStorage(this, mSession.idBackImage, FaceSDKConstants.IMAGE_ID_BACK_FILE_NAME);

        TVDetectionResult.DetectionResultBuilder builder = new TVDetectionResult.DetectionResultBuilder();

        builder.setCardType(mConfiguration.getCardType())
                .setActionMode(mConfiguration.getActionMode())
                .setSelfieImageUrl(selfieImageUrl)
                .setIdFrontImageUrl(idFrontImageUrl)
                .setIdBackImageUrl(idBackImageUrl)
                .setIdFrontImageId(mSession.idImageId)
                .setIdBackImageId(mSession.idBackImageId)
                .setSelfieImageId(mSession.selfieImageId)
                .setCroppedCardFrontImageId(mSession.croppedCardFrontImageId)
                .setCroppedCardBackImageId(mSession.croppedCardBackImageId);
        // Sub-results are built only from builders the flow created, so steps that did not run
        // leave their result unset.
        if (mSession.livenessBuilder != null) {
            builder.setLivenessResult(mSession.livenessBuilder.build());
        }
        if (mSession.compareFacesBuilder != null) {
            builder.setFaceCompareResult(mSession.compareFacesBuilder.build());
        }
        if (mSession.cardInfoBuilder != null) {
            builder.setCardInfoResult(mSession.cardInfoBuilder.build());
        }

        if (mSession.idSanityBuilder != null) {
            builder.setIdSanityResult(mSession.idSanityBuilder.build());
        }

        if (mSession.selfieSanityBuilder != null) {
            builder.setSelfieSanityResult(mSession.selfieSanityBuilder.build());
        }

        if (mSession.idTamperingBuilder != null) {
            builder.setIdTamperingResult(mSession.idTamperingBuilder.build());
        }


        // A recorded session error, such as a failed card read, takes precedence over the
        // assembled result.
        if (mSession.error != null) {
            finishWithError(mSession.error);
        } else {
            finishDetection(builder.build());
        }
    }

    private void finishWithError(TVDetectionError error) {
        // isEndFlow is set before finish so the overridden finish skips onCanceled. Nulling the
        // callback keeps it from firing twice.
        isEndFlow = true;
        finish();
        if (mTVCapturingCallBack != null){
            mTVCapturingCallBack.onError(error);
            mTVCapturingCallBack = null;
        }
    }

    /**
     * Finish workflow with result
     */
    public void finishDetection(TVDetectionResult result) {
        // A result that carries its own error is reported through onError instead of onSuccess.
        if (result.getError() != null) {
            finishWithError(result.getError());
            return;
        }
        isEndFlow = true;
        finish();
        if (mTVCapturingCallBack != null){
            mTVCapturingCallBack.onSuccess(result);
            mTVCapturingCallBack = null;
        }
    }


    /**
     * Replaces the shown fragment and adds the transaction to the back stack, so Back returns to
     * the previous one; commitReplaceFragment does the same without the back stack.
     */
    void commitAddFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        transaction.replace(R.id.frame_layout, fragment);
        transaction.addToBackStack("");
        transaction.commit();
    }

    void commitReplaceFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        transaction.replace(R.id.frame_layout, fragment);
        transaction.commit();
    }

    void clearFragments() {
        FragmentManager fm = getSupportFragmentManager();
        // The count is read once, then each entry is popped immediately until the stack is empty.
        for (int i = fm.getBackStackEntryCount(); i > 0; i--) {
            fm.popBackStackImmediate();
        }
    }


    private void startCaptureID(boolean isBackSide) {
        IDDetectorFragment idDetectorFragment = new IDDetectorFragment();
        idDetectorFragment.isBackSide = isBackSide;
        commitReplaceFragment(idDetectorFragment);
    }

    /**
     * Replace the current fragment with FaceDetectorFragment
     */
    private void startLivenessDetection() {
        FaceDetectorFragment faceFragment = new FaceDetectorFragment();
        commitReplaceFragment(faceFragment);
    }

    private void readCardInfo() {
        // Set before the request so a checkFinish started by the next doNext waits for this reply.
        isReading = true;

        TVSyncCardInfoRequest request = new TVSyncCardInfoRequest();
        request.setCardType(mConfiguration.getCardType().getCardId());

        // When the front ID exists it goes in image1 and the back ID in image2. If only the back
        // ID exists, it goes in image1. With neither, no images are set.
        if (mSession.idImageId != null && mSession.idBackImageId != null) {
            request.setImage1(TVSyncImage.createById(mSession.idImageId));
            request.setImage2(TVSyncImage.createById(mSession.idBackImageId));
        } else if (mSession.idImageId != null) {
            request.setImage1(TVSyncImage.createById(mSession.idImageId));
            request.setImage2(TVSyncImage.createById(mSession.idBackImageId));
        } else if (mSession.idBackImageId != null) {
            request.setImage1(TVSyncImage.createById(mSession.idBackImageId));
            request.setImage2(TVSyncImage.createById(mSession.idImageId));
        }
        // The builder is created before the call so both callbacks and showResult find it
        // non-null.
        mSession.cardInfoBuilder = new TVCardInfoResult.Builder();

        TVApi.getInstance().syncReadIdCardInfo(request, new TVCallback<TVCardInfoResponse>() {
            @Override
            public void onSuccess(TVCardInfoResponse data) {
                // The cropped front ID and raw QR come from image1; the cropped back ID is read
                // only when image2 was returned.
                mSession.croppedCardFrontImageId = data.getImage1().getTransformedImageId();
                mSession.cardInfoBuilder.setRawQR(data.getImage1().getQr().getRaw());
                if (data.getImage2() != null) {
                    mSession.croppedCardBackImageId = data.getImage2().getTransformedImageId();

                }

                // A non-empty list replaces any info already in the builder. Null values become
                // empty strings, so every stored Info has a non-null value.
                if (data.getCardInformation() != null && data.getCardInformation().size() > 0) {
                    mSession.cardInfoBuilder.clearInfo();
                    for (TVCardInfoResponse.Info responseInfo : data.getCardInformation()) {
                        String value = (responseInfo.getValue() == null) ? "" : responseInfo.getValue();
                        TVCardInfoResult.Info info = new TVCardInfoResult.Info(responseInfo.getField(),
                                value);
                        mSession.cardInfoBuilder.addInfo(info);
                    }
                }
                isReading = false;
            }

            @Override
            public void onError(List<TVApiError> errors) {
                Log.e("readCardInfo", "error");
                // Only the first API error is kept; it makes showResult end the flow with an error
                // instead of a result.
                isReading = false;

                //Set error
                mSession.error = new TVDetectionError(errors.get(0));
            }
        });
    }

    /**
     * Error codes are joined with no separator, and a null list shows only the prefix. The toast
     * is posted to the UI thread so the method can be called from any thread.
     */
    private void showErrorsToast(List<TVApiError> errors) {
        final StringBuilder builder = new StringBuilder();
        if (errors != null) {
            for (TVApiError error : errors) {
                builder.append(error.getCode());
            }
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(TrustVisionActivity.this, "ReadCardInfo error " + builder.toString(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void faceCompare() {

        // ScanningFragment is shown while the front ID image is compared with the selfie by their
        // uploaded image ids.
        ScanningFragment scanningFragment = new ScanningFragment();
        commitReplaceFragment(scanningFragment);

        mSession.compareFacesBuilder = new TVCompareFacesResult.Builder();
        TVApi.getInstance().syncCompareFaces(TVSyncImage.createById(mSession.idImageId), TVSyncImage.createById(mSession.selfieImageId), new TVCallback<TVCompareFaceResponse>() {
            @Override
            public void onSuccess(TVCompareFaceResponse data) {
                // Only the first comparison is used; a null or empty list counts as a 0.0 score
                // and UNMATCHED.
                if (data.getCompareFaces() != null && data.getCompareFaces().size() > 0) {
                    TVCompareFaceResponse.CompareFaces compareFaces = data.getCompareFaces().get(0);
                    mSession.compareFacesBuilder.setScore(compareFaces.getScore())
                            .setMatchResult(TVCompareFacesResult.MatchResult.fromName(compareFaces.getResult().name));
                } else {
                    mSession.compareFacesBuilder.setScore(0.0)
                            .setMatchResult(TVCompareFacesResult.MatchResult.UNMATCHED);
                }
                doNext();
            }

            @Override
            public void onError(List<TVApiError> errors) {
                // A failed compare shows a toast and records UNMATCHED with score 0.0, then
                // continues the flow, so it does not end the flow with an error.
                showErrorsToast(errors);
                mSession.compareFacesBuilder.setScore(0.0)
                        .setMatchResult(TVCompareFacesResult.MatchResult.UNMATCHED);
                doNext();
            }
        });
    }


    @Override
    public void finish() {
        super.finish();
        // Shared state is reset on every finish, including after a delivered result. onCanceled
        // fires only when no result or error was delivered, for example when the user leaves the
        // flow.
        TVAppState.reset();
        if (!isEndFlow && mTVCapturingCallBack != null){
            mTVCapturingCallBack.onCanceled();
        }

    }
}
