/*
 * Runs the selfie screen. Camera frames are fed to a LivenessDetector, and its listener callbacks
 * update the mask, the prompt and the step UI through mMainHandler. In passive mode the user taps
 * the capture button; in active or hybrid mode the first detected face starts guided steps, and
 * detection success starts capture automatically. startCapture runs a countdown that requests
 * pictures until numOfFrame images have reached mListBitmap through onCapturedImage, then hands a
 * copy to FaceConfirmationFragment. isFinished and isCapturing gate frame analysis, onPause resets
 * everything, and onDestroy releases resources that setupView creates, so setupView must have run
 * first.
 */
package com.ralnonex.tvsdk.internal;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.media.Image;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnonex.tvsdk.R;
import com.ralnonex.tvsdk.TVLivenessResult;
import com.ralnonex.tvsdk.TVSDKConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class FaceDetectorFragment extends BaseDetectionFragment {

    /**
     * Frame count used when a passive liveness step is configured; otherwise MIN_NUMBER_OF_FRAME
     * applies, and each frame adds one second to the capture countdown.
     */
    private final static int MAX_NUMBER_OF_FRAME = 3;
    private static final int MIN_NUMBER_OF_FRAME = 1;
    private final static int TIMEOUT_CAPTURE = 15;

    private ImageView mCameraMaskImageView;/* View represent the face border of the screen */
    private ImageView mCameraBGImageView;/* View represent the background mask of the screen */
    private Button mCaptureButton;
    private TextView mPromptText, mTVCooldown;/* For counting the time */
    private RelativeLayout mLivenessLayout;
    private ImageButton mSwitchCameraButton;

    /**
     * Captured selfies, each tagged "portrait"; filled by onCapturedImage and in hybrid success,
     * cleared by reset, and copied when handed to the confirmation screen.
     */
    private ArrayList<TVSelfieImage> mListBitmap = new ArrayList<>();

    private CameraSide mCameraSide;

    private LivenessDetector mLivenessDetector;
    private CircleProgressBar mCircleProgressBar;

    private CircleProgressBar.CircleProgressBarAnimation mProgressAnimation;
    private SoundPlayer mSoundPlayer;
    private FaceDetectionHelper mLivenessUIHelper;
    /**
     * Latest vertical reading from the sensor listener, read only by the passive-mode face check.
     */
    private boolean isVertical;
    /**
     * isFinished is set once detection succeeds, and isCapturing while the capture countdown runs;
     * either one makes onBufferReady skip frames until reset clears them.
     */
    private boolean isFinished, isCapturing;

    private TVSensorUtils mSensorUtil;

    /**
     * Capture countdown started by startCapture; it is cancelled by reset and before each restart.
     */
    private CountDownTimer mTimer;
    /**
     * Per-step timeout countdown for active and hybrid steps, replaced on every step change.
     */
    private CountDownTimer mLivenessTimer;

    /**
     * Number of pictures a capture waits for, fixed in setupView; it also sets the countdown and
     * animation length.
     */
    private int numOfFrame;
    /**
     * Becomes true on the first face detected in active or hybrid mode, which starts the guided
     * steps; passive mode never sets it.
     */
    private boolean isHandleStart;

    /**
     * Each callback that touches views posts its work to mMainHandler, and the posted code checks
     * isAdded() because the fragment may be detached by the time it runs.
     */
    private final LivenessDetectorListener mFaceDetectorListener = new LivenessDetectorListener() {
        @Override
        public void onDetectionFailed(final String message) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        // Because passive mode never sets isHandleStart, passive failures always
                        // take this red-mask branch; after steps have started, only active or
                        // hybrid modes show the error through the helper.
                        if (!isHandleStart) {
                            mCameraBGImageView.setImageDrawable(getResources().getDrawable(
                                    R.drawable.bg_camera_mask_red));
                            mCameraMaskImageView.setImageDrawable(getResources().getDrawable(
                                    R.drawable.bg_face_border_red));
                            mPromptText.setText(message);
                            mCaptureButton.setEnabled(false);
                        } else if (mConfiguration.getLivenessMode() == TVSDKConfiguration.TVLivenessMode.ACTIVE
                                || mConfiguration.getLivenessMode() == TVSDKConfiguration.TVLivenessMode.HYBRID) {
                            mLivenessUIHelper.setLivenessError(message);
                        }

                    }
                }
            });
        }

        @Override
        public void onMovedToNextStep(final FaceDetectionType type,
                                      final Bitmap bitmap) {
            // Once success has set isFinished, late step changes are dropped so the step UI is not
            // advanced again.
            if (isFinished)
                return;
            // Step changes matter only for guided modes; in passive mode they are ignored.
            if(mConfiguration.getLivenessMode() == TVSDKConfiguration.TVLivenessMode.ACTIVE
                    || mConfiguration.getLivenessMode() == TVSDKConfiguration.TVLivenessMode.HYBRID) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mSoundPlayer.doPlay(R.raw.weldone);
                        stopTimeoutTimer();
                        mLivenessUIHelper.finishCurrentStep(bitmap);
                    }
                });

                // The one-second delay lets the completion sound and step update play first; then
                // the next step's sound, detection type and timeout start together.
                mMainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mSoundPlayer.doPlay(mLivenessUIHelper.getSoundID(type));
                        mLivenessDetector.changeDetectionType(type);
                        // getTimeInterval is in seconds; startTimeoutTimer multiplies it by 1000.
                        startTimeoutTimer(type.getTimeInterval());
                    }
                }, 1000);
            }
        }

        @Override
        public void onDetectionSuccess(
                final Bitmap bitmap,
                LivenessDetector.CheckingResult checkingResult) {
            // bitmaps always holds just the success frame, so the size checks below always pass.
            final List<Bitmap> bitmaps = Collections.singletonList(bitmap);
            // isFinished is set right away, not inside the delayed runnable, so frames stop
            // reaching the detector during the one-second wait.
            isFinished = true;
            mMainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        mPromptText.setText("");
                        if (bitmaps.size() >= 1) {
                            mLivenessUIHelper.finishCurrentStep(bitmaps.get(bitmaps
                                    .size() - 1));
                        }
                        /**
                         * In hybrid mode the detected frames are added to the list
                         * with the key "portrait"
                         */
                        if (mConfiguration.getLivenessMode() == TVSDKConfiguration.TVLivenessMode.HYBRID) {
                            // Hybrid mode records a binary result: score 1.0 and live when the
                            // check PASSED, otherwise score 0.0 and not live.
                            boolean isLive = checkingResult == LivenessDetector.CheckingResult.PASSED;
                            mSession.livenessBuilder = new TVLivenessResult.Builder()
                                    .setScore(isLive ? 1.0f : 0.0f).setLive(isLive);
                            for (Bitmap bm : bitmaps) {
                                mListBitmap.add(new TVSelfieImage("portrait", bm));
                            }
                            if (mListBitmap.size() >= 1) {
                                /**
                                 * Drop the last frame of the list
                                 */
                                mListBitmap.remove(mListBitmap.size() - 1);
                            }
                        }
                        // In guided modes, success starts capture directly, with no button tap.
                        startCapture();
                    }
                }
            }, 1000);

        }

        @Override
        public void onFaceDetected(Bitmap faceBitmap) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isAdded())
                        if (mConfiguration.getLivenessMode() == TVSDKConfiguration.TVLivenessMode.PASSIVE) {
                            /* Detecting in passive mode, we check whether the user holds the phone vertically */
                            if (!isFinished) {
                                // The vertical check applies only when the device has the sensor
                                // and the option is enabled; for example, without a sensor the
                                // capture button is always enabled once a face is seen.
                                if (mSensorUtil.isSensorAvailable()
                                        && mConfiguration.isEnableVerticalChecking()
                                        && !isVertical) {
                                    mCameraBGImageView.setImageDrawable(getResources().getDrawable(
                                            R.drawable.bg_camera_mask_red));
                                    mCameraMaskImageView.setImageDrawable(getResources().getDrawable(
                                            R.drawable.bg_face_border_red));
                                    mPromptText.setText(getString(R.string.keep_phone_vertically));
                                    mCaptureButton.setEnabled(false);
                                } else {
                                    mCaptureButton.setEnabled(true);
                                    mPromptText.setText(getString(R.string.txt_capture_now));
                                    mCameraBGImageView.setImageDrawable(getResources().getDrawable(
                                            R.drawable.bg_camera_mask));
                                    mCameraMaskImageView.setImageDrawable(
                                            getResources().getDrawable(
                                                    R.drawable.bg_face_border_blue));
                                }
                            }
                        } else {
                            /**
                             * Detecting on active or hybrid mode,
                             * the first detected face starts the liveness steps
                             */
                            if (!isHandleStart) {
                                // This first detection plays the cue, marks the start and turns
                                // the mask blue before the steps begin, so later detections take
                                // the error-clearing branch instead.
                                mSoundPlayer.doPlay(R.raw.weldone);
                                isHandleStart = true;
                                mCameraBGImageView.setImageDrawable(getResources().getDrawable(
                                        R.drawable.bg_camera_mask));
                                mCameraMaskImageView.setImageDrawable(getResources().getDrawable(
                                        R.drawable.bg_face_border_blue));
                                startActiveLiveness();
                            } else {
                                /**
                                 * The face is detected again, so clear the liveness error
                                 */
                                mLivenessUIHelper.setLivenessError("");
                            }

                        }
                }
            });
        }

        @Override
        public void onFaceLandmarkDetected(Bitmap faceBitmap, List<PointF> faceLandmark) {

        }
    };

    /**
     * Starting the liveness detecting in active mode or hybrid mode
     */
    private void startActiveLiveness() {
        // The first step's sound is played before the helper starts showing the steps.
        mSoundPlayer.doPlay(mLivenessUIHelper.getSoundID(mLivenessDetector.getFirstDetectionType()));
        mLivenessUIHelper.start();
    }

    /**
     * Time out checking for active mode and hybrid mode
     *
     * @param time time limit to do the detecting
     */
    private void startTimeoutTimer(final long time) {
        // Any running step timer is cancelled first, so only one step countdown updates the view
        // at a time.
        stopTimeoutTimer();
        // A non-positive interval starts no timer and leaves the cooldown text unchanged.
        if (time > 0) {
            mTVCooldown.setText(String.valueOf(0L));
            // Example: time 5 counts 5000 ms in 1000 ms ticks; with 3000 ms left, second is 3 and
            // progress is (5-3)/5*100 = 40.
            mLivenessTimer = new CountDownTimer(time * 1000, 1000) {

                public void onTick(long millisUntilFinished) {
                    long second = millisUntilFinished / 1000;
                    mTVCooldown.setText(String.valueOf(second));
                    // The float cast keeps the ratio from truncating to 0 in integer division.
                    mCircleProgressBar.setProgress((int) (((float) (time - second) / time) * 100));
                }

                // Expiry has no action of its own; the progress bar simply stops updating.
                public void onFinish() {
                }
            };
            mLivenessTimer.start();
        }
    }

    private void stopTimeoutTimer() {
        if (mLivenessTimer != null) {
            mLivenessTimer.cancel();
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_liveness;
    }

    @Override
    protected void bindingView(View view) {
        mCameraMaskImageView = view.findViewById(R.id.camera_mask);
        mCameraBGImageView = view.findViewById(R.id.camera_mask_bg);
        mCameraView = view.findViewById(R.id.camera_view);
        mCaptureButton = view.findViewById(R.id.camera_button);
        mPromptText = view.findViewById(R.id.liveness_layout_promptText);
        mCircleProgressBar = view.findViewById(R.id.liveness_progress);
        mTVCooldown = view.findViewById(R.id.tv_cooldown);
        mLivenessLayout = view.findViewById(R.id.liveness_layout_gesture);
        mSwitchCameraButton = view.findViewById(R.id.btn_flip);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /* force the portrait orientation */
        tvActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This assumes setupView ran, since it creates mSoundPlayer and mSensorUtil.
        stopTimeoutTimer();
        mSoundPlayer.close();
        mSensorUtil.release();
    }

    /**
     * The configuration and listener are attached before start(), and the detector starts as soon
     * as the view is set up.
     */
    private void initFaceDetector() {
        mLivenessDetector = new LivenessDetector(getActivity());
        mLivenessDetector.setConfiguration(mConfiguration);
        mLivenessDetector.setDetectorListener(mFaceDetectorListener);
        mLivenessDetector.start();
    }

    /**
     * Called from onPause, it returns the screen to its pre-detection state: empty list, cleared
     * flags, capture timer cancelled, progress at zero, detector and helper reset, and the blue
     * mask restored.
     */
    private void reset() {
        mListBitmap.clear();
        isHandleStart = false;
        isFinished = false;
        isCapturing = false;
        if (mTimer != null) {
            mTimer.cancel();
        }
        mCircleProgressBar.setProgress(0);

        if (mLivenessDetector != null) {
            mLivenessDetector.reset();
        }

        // The helper exists only after setupView, which creates the detector first, so
        // mLivenessDetector is non-null whenever this branch runs.
        if (mLivenessUIHelper != null) {
            mLivenessUIHelper.reset();
            mLivenessUIHelper.setSteps(mLivenessDetector.allSteps);
        }
        mLivenessLayout.setVisibility(View.INVISIBLE);
        mCameraBGImageView.setImageDrawable(getResources().getDrawable(R.drawable.bg_camera_mask));
        mCameraMaskImageView.setImageDrawable(getResources().getDrawable(R.drawable.bg_face_border_blue));
        // Only non-guided modes get the capture button back; guided modes start capture on success
        // instead.
        if (mConfiguration.getLivenessMode() != TVSDKConfiguration.TVLivenessMode.ACTIVE
                && mConfiguration.getLivenessMode() != TVSDKConfiguration.TVLivenessMode.HYBRID) {
            mCaptureButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void setupView(){
        // initFaceDetector must run before the helper is built, because setSteps below reads
        // mLivenessDetector.allSteps.
        mSoundPlayer = new SoundPlayer(getActivity(), mConfiguration.getEnableSound());
        initFaceDetector();
        mCircleProgressBar.setProgressFormatter(null);

        // Fixed camera options hide the switch button; BOTH shows it and starts on the configured
        // default side.
        switch (mConfiguration.getCameraOption()) {
            case BACK:
                mCameraSide = CameraSide.BACK;
                mSwitchCameraButton.setVisibility(View.INVISIBLE);
                break;
            case FRONT:
                mCameraSide = CameraSide.FRONT;
                mSwitchCameraButton.setVisibility(View.INVISIBLE);
                break;
            case BOTH:
                if (mConfiguration.getDefaultCameraSide() == TVSDKConfiguration.TVDefaultCameraSide.BACK) {
                    mCameraSide = CameraSide.BACK;
                } else {
                    mCameraSide = CameraSide.FRONT;
                }
                mSwitchCameraButton.setVisibility(View.VISIBLE);
                break;
        }

        mCameraView.setStretchToFill(true);
        mCameraView.setCameraSide(mCameraSide);
        // Preview buffers are capped at 640x480 and delivered as YUV_420_888 Images to
        // onBufferReady.
        mCameraView.setCameraMaxBufferWidth(640);
        mCameraView.setCameraMaxBufferHeight(480);
        mCameraView.setImageFormat(ImageFormat.YUV_420_888);
        mCameraView.setBufferListener(new CameraViewEventListener() {
            @Override
            public void onCameraError(String errorMessage) {
                showCameraError(errorMessage);
            }

            @Override
            public void onPreviewReady() {
                mSoundPlayer.doPlay(R.raw.face_mask);
                if (mLivenessDetector != null) {
                    mLivenessDetector.onPreviewReady(mCameraView.getPreviewSize().getWidth(),
                            mCameraView.getPreviewSize().getHeight());
                }
            }

            @Override
            public void onBufferReady(Image image) {
                // Frames are dropped after success or during capture, so detection does not run
                // alongside picture taking.
                if (isFinished || isCapturing) {
                    return;
                }
                try {
                    // The rotation matches the portrait lock set in onCreate: 270 for the front
                    // camera and 90 for the back camera.
                    mLivenessDetector.doDetection(image,
                            mCameraSide == CameraSide.FRONT ? Surface.ROTATION_270 : Surface.ROTATION_90);
                } catch (Exception ex) {
                    // A failing frame is only logged, and the next buffer is still processed.
                    ex.printStackTrace();
                }
            }

            @Override
            public void onCapturedImage(Bitmap bm) {
                // Each asynchronously captured picture is appended here, and startCapture counts
                // the list to decide when to stop requesting more.
                mListBitmap.add(new TVSelfieImage("portrait", bm));
            }
        });
        mCircleProgressBar.setProgress(0);

        mCaptureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding the button keeps a second tap from starting another capture.
                mCaptureButton.setVisibility(View.INVISIBLE);
                startCapture();
            }
        });

        // A passive flow with a liveness step captures 3 frames; any other setup captures 1.
        numOfFrame = mConfiguration.hasLivenessStep()
                && mConfiguration.getLivenessMode() == TVSDKConfiguration.TVLivenessMode.PASSIVE ?
                MAX_NUMBER_OF_FRAME : MIN_NUMBER_OF_FRAME;

        // The animation lasts numOfFrame seconds, for example 3000 ms for three frames.
        mProgressAnimation = new CircleProgressBar.CircleProgressBarAnimation(mCircleProgressBar,
                numOfFrame * 1000);
        mLivenessUIHelper = new FaceDetectionHelper(tvActivity, mLivenessLayout);
        mLivenessUIHelper.setSteps(mLivenessDetector.allSteps);

        // Any other mode leaves the button visibility as the layout defines it.
        switch (mConfiguration.getLivenessMode()) {
            case PASSIVE:
                mCaptureButton.setVisibility(View.VISIBLE);
                break;
            case ACTIVE:
            case HYBRID:
                mCaptureButton.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }

        mSwitchCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mCameraSide is updated before switching, because onBufferReady reads it to
                // choose the frame rotation.
                if (mCameraSide == CameraSide.BACK)
                    mCameraSide = CameraSide.FRONT;
                else mCameraSide = CameraSide.BACK;
                mCameraView.switchMode(mCameraSide);
            }
        });

        mSensorUtil = new TVSensorUtils(getActivity());
        // Only the vertical flag is kept; isFlat is ignored.
        mSensorUtil.setSensorListener(new TVSensorUtils.TVSensorUtilListener() {
            @Override
            public void onDeviceSensorChanged(boolean isFlat, boolean isVertical) {
                FaceDetectorFragment.this.isVertical = isVertical;
            }
        });
    }

    /**
     * isCapturing is set first so that onBufferReady stops detection while pictures are taken.
     */
    private void startCapture() {
        isCapturing = true;
        mCaptureButton.setEnabled(false);

        if (mTimer != null) {
            mTimer.cancel();
        }
        // With numOfFrame 3 this is 3200 ms, so ticks arrive with about 3200, 2200 and 1200 ms
        // left, each requesting a picture, and the timer finishes after the last 200 ms.
        int countDownTime = (numOfFrame * 1000) + 200;/* Extra 200ms for getting images */
        mTVCooldown.setText(String.format(Locale.getDefault(), "%d", numOfFrame));
        mProgressAnimation.setProgress(100);
        mTimer = new CountDownTimer(countDownTime, 1000) {

            public void onTick(long millisUntilFinished) {
                // Picture requests stop once enough images have arrived, but the timer keeps
                // running until onFinish.
                if (mListBitmap.size() >= numOfFrame) {
                    return;
                }

                mCameraView.takePicture();
                Log.e("onTick", " " + millisUntilFinished);
                // Shows whole seconds left; for example, 2200 ms displays 2.
                mTVCooldown.setText(String.format(Locale.getDefault(), "%d",
                        millisUntilFinished / 1000));
            }

            // The confirmation screen opens when the time is up, even if fewer than numOfFrame
            // pictures arrived.
            public void onFinish() {
                mTVCooldown.setText("");
                startConfirmationFragment();
                mCaptureButton.setEnabled(true);
            }
        };
        mTimer.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing wipes all capture and liveness progress, so on return detection starts again
        // from scratch.
        reset();
    }

    /**
     * Moving to the {@link FaceConfirmationFragment}
     * for confirmation
     */
    private void startConfirmationFragment() {
        // The list is copied so that a later reset clearing mListBitmap does not empty the
        // confirmation screen's images.
        FaceConfirmationFragment faceFragment = new FaceConfirmationFragment(new ArrayList<>(mListBitmap));
        // The side is passed along because the confirmation screen needs to know which camera took
        // the pictures.
        faceFragment.setCameraSide(mCameraSide);
        tvActivity.commitAddFragment(faceFragment);
    }
}
