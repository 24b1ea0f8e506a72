/*
 * Drives a face liveness session from camera frames: each throttled frame is converted to a bitmap
 * and run through the TFLite landmark model, and it must show a single confident face of
 * acceptable size and position before onFaceDetected fires. Outside passive mode, frames are
 * matched one by one against a randomized list of three head gestures plus a closing neutral pose,
 * and mCurrentStepIndex advances on each match. A neutral-looking frame is uploaded at most once
 * per step, and in hybrid mode the collected image ids feed server liveness and face comparison
 * calls. An UploadTaskGroup counts pending requests so that results are combined only after every
 * request has finished.
 */
package com.ralnonex.tvsdk.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.Image;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import com.ralnonex.apisdk.TVApi;
import com.ralnonex.apisdk.data.TVApiError;
import com.ralnonex.apisdk.data.TVCallback;
import com.ralnonex.apisdk.data.TVCompareFaceResponse;
import com.ralnonex.apisdk.data.TVSyncImage;
import com.ralnonex.apisdk.data.TVUploadImageResponse;
import com.ralnonex.apisdk.data.TVVerifyLivenessResponse;
import com.ralnonex.tvsdk.LineF;
import com.ralnonex.tvsdk.R;
import com.ralnonex.tvsdk.TVSDKConfiguration;
import com.ralnonex.tvsdk.TVSDKUtil;
import com.ralnonex.tvsdk.tflite.Classifier;
import com.ralnonex.tvsdk.tflite.Classifier.FaceLandmarkRecogniton;
import com.ralnonex.tvsdk.tflite.TFLiteFaceLandmarkDetectionModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

class LivenessDetector {

    /**
     * Number of distinct gestures drawn from the four directions; it must stay at most 4, since
     * getRandomSteps removes one candidate per draw and nextInt(0) would throw.
     */
    private static final int MAX_STEPS = 3;
    /**
     * Allowed face size as a fraction of the detector input side: with the 128 px input, the
     * larger face dimension must lie between about 51 px (0.4) and 80 px (0.63).
     */
    private static final double FACE_MAX_THRESHOLD = 0.63f;
    private static final double FACE_MIN_THRESHOLD = 0.4f;
    private static final double FACE_DELTA = 0.3;
    private static final boolean BLAZE_FACE_IS_QUANTIZED = false;
    private static final String BLAZE_FACE_MODEL_FILE = "face_detection_front.tflite";
    private static final String BLAZE_FACE_LABELS_FILE = "face_detection_front_labelmap.txt";

    /**
     * Side of the square bitmap the model receives; doDetection resizes the cropped frame to this
     * size and measures face ratios against it.
     */
    private static final int BLAZE_FACE_INPUT_SIZE = 128;
    /**
     * Window length for landmark averaging; with 1, getFace simply returns the latest frame's
     * landmarks.
     */
    private static final int lastFacesCapacity = 1;
    /**
     * Seconds after a step change during which gesture frames are ignored; stillInDelay shows how
     * truncation to whole seconds stretches this.
     */
    private static final int secondsDelayedToStartDetection = 1;

    /**
     * State variables
     */
    private boolean isDetecting = false;
    private boolean isStarted = false;
    private boolean readyForNextStep = true;
    private LivenessDetectorListener mDetectorListener;
    private long previousTime;
    /**
     * Counts pending network requests; it is created in start, so start must run before any upload
     * or final check uses it.
     */
    private UploadTaskGroup uploadNeutralFaceAndCheckGestureLivenessGroup;
    /**
     * Limits neutral-face uploads to one per step; changeToNextStep clears it.
     */
    private boolean alreadyGetNeutralFaceFrameInThisGesture = false;
    /**
     * Image ids of uploaded neutral frames, in the order their uploads succeed; the last one
     * becomes the face-matching pivot.
     */
    private List<String> neutralFaceIds = new ArrayList<>();
    /**
     * Server verdicts stay NOT_CHECKED until a usable response arrives, and
     * checkLivenessAndFaceMatchingResult passes NOT_CHECKED on to the listener.
     */
    private CheckingResult gesturesLiveResult = CheckingResult.NOT_CHECKED;
    private CheckingResult gesturesMatchedResult = CheckingResult.NOT_CHECKED;
    private TVSDKConfiguration mConfiguration;

    public void setConfiguration(TVSDKConfiguration configuration) {
        this.mConfiguration = configuration;
    }

    /**
     * NOT_CHECKED means a check produced no verdict, either because it never ran or because its
     * response carried no usable result.
     */
    enum CheckingResult {
        PASSED,
        FAILED,
        NOT_CHECKED
    }
    /**
     * isMatch says the frame satisfies the requested step; isNeutral says it is frontal whatever
     * the step, and it decides whether the frame gets uploaded.
     */
    class VerifyFaceResult {
        boolean isMatch = false;
        boolean isNeutral = false;

        VerifyFaceResult (boolean isMatch, boolean isNeutral) {
            this.isMatch = isMatch;
            this.isNeutral = isNeutral;
        }
    }

    /**
     * Other variables
     */
    private int mCurrentStepIndex = -1;
    /**
     * Three gestures followed by NEUTRAL; mCurrentStepIndex runs from -1 before the first step to
     * allSteps.size() after the last.
     */
    List<FaceDetectionType> allSteps;
    private Context mContext;
    private Classifier mDetector;
    /**
     * Set on each step change and read by stillInDelay, so the first changeToNextStep must run
     * before verifyFace does.
     */
    private Date lastDetectedDate;
    /**
     * Sliding window of recent faces whose landmarks getFace averages.
     */
    private LinkedList<FaceLandmarkRecogniton> lastFaces = new LinkedList<>();
    /**
     * Reused for every frame; it is sized by onPreviewReady, and doDetection skips frames until it
     * exists.
     */
    private Bitmap rgbBitmap;

    /**
     * Valid from construction on, since both the constructor and reset fill allSteps.
     */
    public FaceDetectionType getFirstDetectionType() {
        return this.allSteps.get(0);
    }

    /**
     * Returns four steps. For example, draws of indexes 2, 0 and 1 over [UP, DOWN, LEFT, RIGHT]
     * give LEFT, UP and RIGHT, because the list shrinks after each draw, followed by NEUTRAL.
     */
    private List<FaceDetectionType> getRandomSteps() {
        List<FaceDetectionType> allSteps = new ArrayList<>();
        // pick 3 distinct gestures out of up, down, left and right in random order
        List<Integer> stepIds = new ArrayList<>(Arrays.asList(FaceDetectionType.FACE_UP,
                FaceDetectionType.FACE_DOWN, FaceDetectionType.TURN_LEFT, FaceDetectionType.TURN_RIGHT));
        for (int i = 0; i < MAX_STEPS; i++) {
            int randomIndex = new Random().nextInt(stepIds.size());
            int randomStep = stepIds.get(randomIndex);
            allSteps.add(new FaceDetectionType(randomStep));
            stepIds.remove(randomIndex);
        }
        // finish with a neutral face
        allSteps.add(new FaceDetectionType(FaceDetectionType.NEUTRAL));
        return allSteps;
    }

    void setDetectorListener(LivenessDetectorListener listener) {
        this.mDetectorListener = listener;
    }

    /**
     * If the model fails to load, the error is only logged and mDetector stays null.
     */
    LivenessDetector(Context context) {
        mContext = context;
        allSteps = getRandomSteps();
        mCurrentStepIndex = -1;
        try {
            mDetector = TFLiteFaceLandmarkDetectionModel.create(
                    context.getAssets(),
                    BLAZE_FACE_MODEL_FILE,
                    BLAZE_FACE_LABELS_FILE,
                    BLAZE_FACE_INPUT_SIZE,
                    BLAZE_FACE_IS_QUANTIZED);
        } catch (Exception e){
            Log.e("FaceSDK", e.getMessage(), e);
        }
    }

    /**
     * Rewinds to before the first step and creates a fresh upload group; the throttle clock starts
     * now, so the first frame is accepted no sooner than 200 ms later.
     */
    synchronized void start() {
        mCurrentStepIndex = -1;
        previousTime = SystemClock.uptimeMillis();
        uploadNeutralFaceAndCheckGestureLivenessGroup = new UploadTaskGroup();
    }

    /**
     * Must be called with the camera preview size before any frame can be processed.
     */
    void onPreviewReady(int previewWidth, int previewHeight) {
        rgbBitmap = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
    }

    synchronized void changeDetectionType(FaceDetectionType faceDetectionType) {
        readyForNextStep = true;
    }

    /**
     * Returns null before the first step (index -1) and once every step is done.
     */
    FaceDetectionType getCurrentStep() {
        if (mCurrentStepIndex >= 0 && mCurrentStepIndex < allSteps.size()) {
            return allSteps.get(mCurrentStepIndex);
        }
        return null;
    }

    /**
     * Draws a new random step order and clears the collected ids and verdicts; setting
     * previousTime to 0 lets the next frame through the 200 ms throttle immediately.
     */
    synchronized void reset() {
        isDetecting = false;
        isStarted = false;
        readyForNextStep = true;
        mCurrentStepIndex = -1;
        allSteps = getRandomSteps();
        previousTime = 0;
        neutralFaceIds = new ArrayList<>();
        gesturesLiveResult = CheckingResult.NOT_CHECKED;
        gesturesMatchedResult = CheckingResult.NOT_CHECKED;
    }

    synchronized void doDetection(Image imageFrame, int rotation) {
        if (isDetecting) {
            return;
        }

        long currentTime = SystemClock.uptimeMillis();
        // Processes at most one frame per 200 ms; skipped frames do not move previousTime.
        if (currentTime - previousTime < 200) {
            return;
        }
        previousTime = currentTime;

        // Get YUV image stream data
        if (rgbBitmap == null) {
            return;
        }
        rgbBitmap.setPixels(TVSDKUtil.convertYUV(imageFrame), 0, rgbBitmap.getWidth(),0, 0, rgbBitmap.getWidth(), rgbBitmap.getHeight());

        // crop and check
        Bitmap originbitmap =  TVSDKUtil.cropCenterSquare(rgbBitmap);
        Bitmap detectorBitmap = TVSDKUtil.resize(originbitmap, BLAZE_FACE_INPUT_SIZE, BLAZE_FACE_INPUT_SIZE);
        Bitmap returnedBitmap = TVSDKUtil.flipHorizontally(TVSDKUtil.rotateBitmap(rgbBitmap,  -90f));

        // ROTATION_270 rotates by -90 degrees and any other rotation by +90; both branches
        // recompute the bitmaps built above.
        if (rotation == Surface.ROTATION_270) {
            detectorBitmap = TVSDKUtil.rotateBitmap(detectorBitmap,  -90f);
            returnedBitmap = TVSDKUtil.flipHorizontally(TVSDKUtil.rotateBitmap(rgbBitmap,  -90f));
        } else {
            detectorBitmap = TVSDKUtil.rotateBitmap(detectorBitmap,  90f);
            returnedBitmap = TVSDKUtil.flipHorizontally(TVSDKUtil.rotateBitmap(rgbBitmap,  90f));
        }
        if (detectorBitmap == null) {
            isDetecting = false;
            return;
        }

        List<Classifier.FaceLandmarkRecogniton> results = mDetector.detectFaceLandmarks(detectorBitmap);
        long endTime = SystemClock.uptimeMillis() - currentTime;
        Log.e("doDetecion", "time: " + endTime);
        // check condition face
        int originWidth = detectorBitmap.getWidth();
        int originHeight = detectorBitmap.getHeight();

        // A face counts only if its box lies fully inside the detector bitmap and its confidence
        // is above 0.9.
        RectF originRect = new RectF( 0,0, originWidth, originHeight);
        List<Classifier.FaceLandmarkRecogniton> faces = new ArrayList<>();
        for (FaceLandmarkRecogniton item: results) {
            if (originRect.contains(item.getFace().getLocation()) && item.getFace().getConfidence() > 0.9) {
                faces.add(item);
            }
        }
        // Exactly one qualifying face is required; each rejection is reported through
        // onDetectionFailed and ends the frame.
        if (faces.isEmpty()) {
            showErrorMessage(mContext.getString(R.string.face_not_found));
            return;
        } else if (faces.size() > 1) {
            showErrorMessage(mContext.getString(R.string.multiple_face));
            return;
        }

        Classifier.FaceLandmarkRecogniton face = faces.get(0);

        RectF faceRect = face.getFace().getLocation();
        // Example: a 64x70 box in the 128 px input gives max(0.5, 0.547) = 0.547, inside [0.4,
        // 0.63]; a box 90 px wide gives 0.70 and is too large.
        double ratio = Math.max(faceRect.width()/originWidth, faceRect.height()/originHeight);
        boolean faceTooSmall = ratio < FACE_MIN_THRESHOLD;
        boolean faceTooLarge = ratio > FACE_MAX_THRESHOLD;

        // Size is checked before centering, so only the first failing check is reported.
        boolean faceIsCenter = TVSDKUtil.isContainsRect(originRect,faceRect);

        if (faceTooSmall) {
            showErrorMessage(mContext.getString(R.string.face_too_small));
            return;
        }
        if (faceTooLarge) {
            showErrorMessage(mContext.getString(R.string.face_too_large));
            return;
        }
        if (!faceIsCenter) {
            showErrorMessage(mContext.getString(R.string.face_out_of_rect));
            return;
        }
        if (mDetectorListener != null) {
            mDetectorListener.onFaceDetected(returnedBitmap);
        }

        // Passive mode stops after the face checks and tracks no gestures.
        if (mConfiguration.getLivenessMode() == TVSDKConfiguration.TVLivenessMode.PASSIVE) {
            isDetecting = false;
            return;
        }
        // check for detection order
        if (!isStarted) {
            // change to state: started
            isStarted = true;
            changeToNextStep();
            isDetecting = false;
            return;
        }

        // After the final step this is null, so later frames go no further than the face checks
        // and onFaceDetected.
        FaceDetectionType detectionType = getCurrentStep();
        if (detectionType == null) {
            isDetecting = false;
            return;
        }
        VerifyFaceResult result = verifyFace(detectorBitmap, face, detectionType.getType());
        // A frontal frame is uploaded once per step even when it does not match the step, which
        // builds the id pool used by the hybrid checks.
        if (!alreadyGetNeutralFaceFrameInThisGesture && result.isNeutral) {
            alreadyGetNeutralFaceFrameInThisGesture = true;
            uploadFaceImage(returnedBitmap);
        }
        // With no listener, a matching frame neither advances the step nor reports anything.
        if (result.isMatch && mDetectorListener != null) {
            // detect success
            // change current step
            readyForNextStep = false;
            // Advancing here resets the neutral-upload flag and the delay timer before the next
            // frame.
            changeToNextStep();

            // callback
            if (getCurrentStep() != null) {
                // moved to next step
                mDetectorListener.onMovedToNextStep(getCurrentStep(), returnedBitmap);
            } else if (mConfiguration.getLivenessMode() == TVSDKConfiguration.TVLivenessMode.HYBRID) {
                // do liveness and face matching before finished.
                final Bitmap finalReturnedBitmap = returnedBitmap;
                callLivenessAndFaceMatching(new CheckingResultCallback() {
                    public void onResult(CheckingResult result) {
                        mDetectorListener.onDetectionSuccess(finalReturnedBitmap, result);
                    }
                });
            } else {
                // Any other non-passive mode reports PASSED without server checks.
                mDetectorListener.onDetectionSuccess(returnedBitmap, CheckingResult.PASSED);
            }
        }
        isDetecting = false;
    }


    /**
     * Each enter is matched by exactly one leave, on success or on error, so the group's count can
     * return to zero and waiting notify callbacks can run; a failed upload adds no id.
     */
    private void uploadFaceImage(Bitmap image){
        this.uploadNeutralFaceAndCheckGestureLivenessGroup.enter();
        TVApiUtils.uploadImage(image, "portrait", null, new TVCallback<TVUploadImageResponse>() {
            @Override
            public void onSuccess(TVUploadImageResponse result) {
                String imageId = result.getImageId();
                if (imageId != null) {
                    neutralFaceIds.add(imageId);
                }
                uploadNeutralFaceAndCheckGestureLivenessGroup.leave();
            }

            @Override
            public void onError(List<TVApiError> errors) {
                uploadNeutralFaceAndCheckGestureLivenessGroup.leave();
            }
        });
    }

    interface CheckingResultCallback {
        public void onResult(CheckingResult result);
    }

    /**
     * Waits for uploads to drain, then picks ids, enters the group once per request before issuing
     * it, and finally registers the result check.
     */
    private void callLivenessAndFaceMatching(CheckingResultCallback callback) {
        this.uploadNeutralFaceAndCheckGestureLivenessGroup.notify(new Runnable() {
            public void run() {
                RandomFrontFaceResult randomImageIdsResult = randomFaceImages();
                // Fewer than two stored ids make randomFaceImages fail, so hybrid mode reports
                // FAILED without contacting the server.
                if (randomImageIdsResult.pivotImageToCheckFaceMatching == null) {
                    callback.onResult(CheckingResult.FAILED);
                    return;
                }
                // verify liveness
                uploadNeutralFaceAndCheckGestureLivenessGroup.enter();
                TVApi.getInstance().syncVerifyLiveness(mapFromId(randomImageIdsResult.imageIdsToCheckLiveness), null, new TVCallback<TVVerifyLivenessResponse>() {
                    @Override
                    public void onSuccess(TVVerifyLivenessResponse result) {
                        gesturesLiveResult = result.getIsLive() ? CheckingResult.PASSED : CheckingResult.FAILED;
                        uploadNeutralFaceAndCheckGestureLivenessGroup.leave();
                    }

                    @Override
                    public void onError(List<TVApiError> errors) {
                        gesturesLiveResult = CheckingResult.FAILED;
                        uploadNeutralFaceAndCheckGestureLivenessGroup.leave();
                    }
                });

                // face matching checking
                for (String imageIdToCheckFaceMatching : randomImageIdsResult.imageIdsToCheckFaceMatching) {
                    uploadNeutralFaceAndCheckGestureLivenessGroup.enter();
                    TVApi.getInstance().syncCompareFaces(
                            TVSyncImage.createById(imageIdToCheckFaceMatching),
                            TVSyncImage.createById(randomImageIdsResult.pivotImageToCheckFaceMatching),
                            new TVCallback<TVCompareFaceResponse>() {
                                @Override
                                public void onSuccess(TVCompareFaceResponse result) {
                                    // A missing or empty comparison list leaves
                                    // gesturesMatchedResult unchanged, so it can end as
                                    // NOT_CHECKED.
                                    if (result.getCompareFaces() != null && result.getCompareFaces().size() > 0) {
                                        gesturesMatchedResult = result.getCompareFaces().get(0).getResult() == TVCompareFaceResponse.MatchResult.MATCHED ? CheckingResult.PASSED : CheckingResult.FAILED;
                                    }
                                    uploadNeutralFaceAndCheckGestureLivenessGroup.leave();
                                }
                                @Override
                                public void onError(List<TVApiError> errors) {
                                    gesturesMatchedResult = CheckingResult.FAILED;
                                    uploadNeutralFaceAndCheckGestureLivenessGroup.leave();
                                }
                            }
                    );
                }

                // Registered after every enter above, so it runs only when those requests have
                // left the group.
                LivenessDetector.this.checkLivenessAndFaceMatchingResult(callback);

            }
        });
    }

    /**
     * FAILED takes precedence over NOT_CHECKED, which takes precedence over PASSED; for example,
     * liveness PASSED with matching NOT_CHECKED reports NOT_CHECKED.
     */
    private void checkLivenessAndFaceMatchingResult(CheckingResultCallback callback) {
        this.uploadNeutralFaceAndCheckGestureLivenessGroup.notify(new Runnable() {
            public void run() {
                if (gesturesLiveResult == CheckingResult.FAILED || gesturesMatchedResult == CheckingResult.FAILED) {
                    callback.onResult(CheckingResult.FAILED);
                } else if (gesturesLiveResult == CheckingResult.NOT_CHECKED || gesturesMatchedResult == CheckingResult.NOT_CHECKED) {
                    callback.onResult(CheckingResult.NOT_CHECKED);
                } else {
                    callback.onResult(CheckingResult.PASSED);
                }
            }
        });
    }

    /**
     * Ids for liveness, ids to compare, and the reference id; a null pivot signals too few images.
     */
    class RandomFrontFaceResult {
        List<String> imageIdsToCheckLiveness;
        List<String> imageIdsToCheckFaceMatching;
        String pivotImageToCheckFaceMatching;

        RandomFrontFaceResult(List<String> imageIdsToCheckLiveness, List<String> imageIdsToCheckFaceMatching, String pivotImage) {
            this.imageIdsToCheckFaceMatching = imageIdsToCheckFaceMatching;
            this.imageIdsToCheckLiveness = imageIdsToCheckLiveness;
            this.pivotImageToCheckFaceMatching = pivotImage;
        }
    }

    /**
     * The newest id is the pivot; the rest are shuffled, up to two of them plus the pivot go to
     * liveness, and the last shuffled id is compared with the pivot. For example, ids [a,b,c,d]
     * shuffled to [c,a,b] give liveness [c,a,d] and compare b with d. With one id, subList(-1, 0)
     * throws; with none, get(-1) throws; both land in the catch.
     */
    private RandomFrontFaceResult randomFaceImages() {
        try {
            String pivotImageToCheckFaceMatching = neutralFaceIds.get(neutralFaceIds.size() - 1);
            List<String>  firstN1Images = new ArrayList<>(neutralFaceIds.subList(0, neutralFaceIds.size() - 1));
            Collections.shuffle(firstN1Images);
            List<String> imageIdsToCheckLiveness = new ArrayList<>(firstN1Images.subList(0, Math.min(2, firstN1Images.size())));
            imageIdsToCheckLiveness.add(pivotImageToCheckFaceMatching);
            List<String> imageIdsToCheckFaceMatching = new ArrayList<>(firstN1Images.subList(firstN1Images.size()-1, firstN1Images.size()));
            return new RandomFrontFaceResult(imageIdsToCheckLiveness, imageIdsToCheckFaceMatching, pivotImageToCheckFaceMatching);
        } catch(Exception e) {
            return new RandomFrontFaceResult(new ArrayList<>(), new ArrayList<>(), null);
        }
    }

   /**
    * Wraps each id as an image reference for the liveness request.
    */
   private List<TVSyncImage> mapFromId(List<String> imageIds) {
       List<TVSyncImage> syncImages = new ArrayList<>();
        for(String id: imageIds){
            syncImages.add(TVSyncImage.createById(id));
        }
        return syncImages;
   }

    /**
     * Also clears the per-step upload flag and restarts the clock that stillInDelay reads.
     */
    private void changeToNextStep() {
        lastDetectedDate = new Date();
        mCurrentStepIndex += 1;
        alreadyGetNeutralFaceFrameInThisGesture = false;
    }

    /**
     * Keeps only the newest lastFacesCapacity faces, dropping the oldest first.
     */
    private void inputFace(FaceLandmarkRecogniton face){
        if (lastFaces.size() >= lastFacesCapacity) {
            lastFaces.pop();
        }
        lastFaces.add(face);
    }

    /**
     * Averages each of the six landmark slots over the window; a slot that is null in every stored
     * face averages an empty list, and 0f/0 gives NaN coordinates instead of null.
     */
    private FaceLandmarkRecogniton getFace(){
        if (lastFaces.size() < lastFacesCapacity) return null;

        // average face
        PointF avgEyeL = average(pointFArray(0));
        PointF avgEyeR = average(pointFArray(1));
        PointF avgNose = average(pointFArray(2));
        PointF avgLipR = average(pointFArray(3));
        PointF avgEarL = average(pointFArray(4));
        PointF avgEarR = average(pointFArray(5));
        return new FaceLandmarkRecogniton(null, new PointF[] {avgEyeL, avgEyeR, avgNose,avgLipR,avgEarL, avgEarR});

    }

    /**
     * Collects the landmark at one index from every stored face, skipping nulls.
     */
    private List<PointF> pointFArray(int index) {
        List<PointF> points = new ArrayList<>();
        for (FaceLandmarkRecogniton item : lastFaces) {
            PointF point = item.getLandmarks()[index];
            if (point != null) {
                points.add(point);
            }
        }
        return points;
    }

    private PointF average(List<PointF> points) {
        PointF avgPoint = new PointF();
        for (PointF point : points) {
            avgPoint.x += point.x;
            avgPoint.y += point.y;
        }
        avgPoint.x /= points.size();
        avgPoint.y /= points.size();
        return avgPoint;
    }

    /**
     * Integer division truncates to whole seconds, so with a 1 s setting frames are ignored until
     * 2000 ms have passed: 1999 ms gives 1 and is still in delay, while 2000 ms gives 2.
     */
    private boolean stillInDelay() {
        Date currentDate = new Date();
        long diff = currentDate.getTime() - lastDetectedDate.getTime();
        long seconds = diff / 1000;
        return seconds <= secondsDelayedToStartDetection;
    }

    /**
     * Classifies the averaged landmarks for the requested step using one vertical ratio and one
     * horizontal ratio.
     */
    private VerifyFaceResult verifyFace(Bitmap faceBitmap, FaceLandmarkRecogniton faceInputted, int detectionType) {
        // slow down the speed should only happen for turn to left/right and up/down (type != NEUTRAL)
        if (detectionType != FaceDetectionType.NEUTRAL && stillInDelay()) {
            return new VerifyFaceResult(false, false);
        }


        inputFace(faceInputted);
        FaceLandmarkRecogniton face = getFace();
        if (face == null) {
            return new VerifyFaceResult(false, false);
        }

        PointF[] landmarks = face.getLandmarks();
        PointF eyeL = landmarks[0];
        PointF eyeR = landmarks[1];
        PointF nose = landmarks[2];
        PointF lipR = landmarks[3];
        PointF earL = landmarks[4];
        PointF earR = landmarks[5];

        // Landmarks are reported before the null check, so listeners may receive null points.
        mDetectorListener.onFaceLandmarkDetected(faceBitmap, Arrays.asList(landmarks));
        if (eyeL == null || eyeR == null || nose == null || lipR == null) {
            return new VerifyFaceResult(false, false);
        }

        LineF line2Eyes = TVSDKUtil.linefrom2Points(eyeL, eyeR);

        // up down face
        float upDownVal = TVSDKUtil.distance(nose, lipR);
        float upDownpVal = TVSDKUtil.distance(lipR, line2Eyes);
        float upDownCond1 = upDownVal/upDownpVal;

        // left right
        float leftVal = TVSDKUtil.distance(earL, eyeL);
        float rightVal = TVSDKUtil.distance(earR, eyeR);
        float mindis = Math.min(leftVal, rightVal);
        float maxdis = Math.max(leftVal, rightVal);
        float conditionLeftRight = mindis/maxdis;

        // A vertical ratio in (0.7, 0.75] is neither up nor neutral, and a horizontal ratio in
        // (0.45, 0.8] is neither a turn nor neutral; up and down ignore the horizontal ratio.
        boolean isUp = upDownCond1 > 0.75;
        boolean isDown = upDownCond1 < 0.45;
        boolean isRight = leftVal < rightVal && (conditionLeftRight <= 0.45);
        boolean isLeft = rightVal < leftVal && (conditionLeftRight <= 0.45);
        boolean isNeutralFace = upDownCond1 >= 0.45 && upDownCond1 <= 0.7 && conditionLeftRight > 0.8;
        // isNeutral is returned for every step so that doDetection can upload frontal frames
        // during gestures.
        switch (detectionType) {
            case FaceDetectionType.NEUTRAL:
                return new VerifyFaceResult(isNeutralFace, isNeutralFace);
            case FaceDetectionType.FACE_UP:
                return new VerifyFaceResult(isUp, isNeutralFace);
            case FaceDetectionType.FACE_DOWN:
                return new VerifyFaceResult(isDown, isNeutralFace);
            case FaceDetectionType.TURN_LEFT:
                return new VerifyFaceResult(isLeft, isNeutralFace);
            case FaceDetectionType.TURN_RIGHT:
                return new VerifyFaceResult(isRight, isNeutralFace);
            default:
                return new VerifyFaceResult(false, isNeutralFace);
        }
    }

    /**
     * Also clears isDetecting so that the next frame can be processed.
     */
    private void showErrorMessage(String msg) {
        isDetecting = false;
        if (mDetectorListener != null) {
            mDetectorListener.onDetectionFailed(msg);
        }
    }
}
