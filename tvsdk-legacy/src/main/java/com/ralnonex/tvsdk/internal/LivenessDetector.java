/*
 * Runs a gesture-based liveness check on camera frames using a TensorFlow Lite face landmark
 * model. doDetection takes at most one frame per 200 ms and converts it from YUV into a reused RGB
 * bitmap. It center-crops and resizes the frame to 128 pixels for the model and requires exactly
 * one confident, suitably sized face. After the first accepted face, the detector steps through
 * three randomly ordered head gestures and then a neutral pose, judging each from landmark
 * distances in verifyFace. It reports failures, progress and success to a
 * LivenessDetectorListener. onPreviewReady must run before frames are processed.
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

import com.ralnonex.tvsdk.LineF;
import com.ralnonex.tvsdk.R;
import com.ralnonex.tvsdk.TVSDKConfiguration;
import com.ralnonex.tvsdk.TVSDKUtil;
import com.ralnonex.tvsdk.tflite.Classifier;
import com.ralnonex.tvsdk.tflite.TFLiteFaceLandmarkDetectionModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

class LivenessDetector {

    /**
     * Number of gestures drawn from the three shuffled ones; at 3, every gesture appears exactly
     * once.
     */
    private static final int MAX_STEPS = 3;

    /**
     * Bounds on the face box's larger side, as a fraction of the 128-pixel model input.
     */
    private static final double FACE_MAX_THRESHOLD = 0.63f;
    private static final double FACE_MIN_THRESHOLD = 0.4f;
    private static final double FACE_DELTA = 0.3;
    private static final boolean BLAZE_FACE_IS_QUANTIZED = false;
    private static final String BLAZE_FACE_MODEL_FILE = "face_detection_front.tflite";
    private static final String BLAZE_FACE_LABELS_FILE = "face_detection_front_labelmap.txt";
    private static final int BLAZE_FACE_INPUT_SIZE = 128;

    /**
     * doDetection returns at once while isDetecting is true; isStarted turns true on the first
     * accepted face, which moves the step index from -1 to 0.
     */
    private boolean isDetecting = false;
    private boolean isStarted = false;
    private boolean readyForNextStep = true;

    private Bitmap rgbBitmap;

    private LivenessDetectorListener mDetectorListener;

    private Context mContext;
    private Classifier mDetector;


    private long previousTime;

    private UploadTaskGroup uploadNeutralFaceAndCheckGestureLivenessGroup;

    /**
     * Limits neutral-pose captures to one per gesture; changeToNextStep clears it.
     */
    private boolean alreadyGetNeutralFaceFrameInThisGesture = false;
    /**
     * Frames judged neutral, at most one per gesture, reported on success in HYBRID mode.
     */
    private List<Bitmap> neutralFaceImages = new ArrayList<>();

    private TVSDKConfiguration mConfiguration;
    /**
     * getRandomSteps always returns four steps, so index 0 exists once the constructor has run.
     */
    public FaceDetectionType getFirstDetectionType() {
        return allSteps.get(0);
    }

    public void setConfiguration(TVSDKConfiguration configuration) {
        this.mConfiguration = configuration;
    }

    /**
     * Holds image ids for the liveness and face-matching checks, together with the pivot image id.
     */
    class RandomFrontFaceResult {

        RandomFrontFaceResult(List<String> imageIdsToCheckLiveness, List<String> imageIdsToCheckFaceMatching, String pivotImageToCheckFaceMatching) {
            this.imageIdsToCheckFaceMatching = imageIdsToCheckFaceMatching;
            this.imageIdsToCheckLiveness = imageIdsToCheckLiveness;
            this.pivotImageToCheckFaceMatching = pivotImageToCheckFaceMatching;
        }

        List<String> imageIdsToCheckFaceMatching;
        List<String> imageIdsToCheckLiveness;
        String pivotImageToCheckFaceMatching;
    }

    /**
     * Each pass picks a random index into the remaining gestures and removes it with remove(int),
     * which removes by position. The list size goes 3, 2, 1, so the result holds up, left and
     * right once each in random order, then NEUTRAL last, four steps in all.
     */
    private List<FaceDetectionType> getRandomSteps() {
        List<FaceDetectionType> allSteps;
        allSteps = new ArrayList<>();
        // Gestures to shuffle: up, left, right
        final List<Integer> stepsToRandom = new ArrayList<>(Arrays.asList(FaceDetectionType.FACE_UP,
                FaceDetectionType.TURN_LEFT, FaceDetectionType.TURN_RIGHT));
        Random rand = new Random();
        for (int i = 0; i < MAX_STEPS; i++) {
            int rndIdx = new Random().nextInt(stepsToRandom.size());
            int randStep = stepsToRandom.get(rndIdx);
            allSteps.add(new FaceDetectionType(randStep));
            stepsToRandom.remove(rndIdx);
        }
        // Last step: look straight ahead
        allSteps.add(new FaceDetectionType(FaceDetectionType.NEUTRAL));
        return allSteps;
    }

    void setDetectorListener(LivenessDetectorListener mDetectorListener) {
        this.mDetectorListener = mDetectorListener;
    }

    /**
     * Draws the step order and loads the model from assets; if loading throws, the error is logged
     * and mDetector stays null.
     */
    LivenessDetector(Context context) {
        this.mContext = context;

        allSteps = getRandomSteps();

        this.mCurrentStepIndex = -1;

        try {
            mDetector = TFLiteFaceLandmarkDetectionModel.create(context.getAssets(), BLAZE_FACE_MODEL_FILE,
                    BLAZE_FACE_LABELS_FILE, BLAZE_FACE_INPUT_SIZE, BLAZE_FACE_IS_QUANTIZED);
        } catch (final Exception e) {
            Log.e("FaceSDK", e.getMessage(), e);
        }
    }


    /**
     * Rewinds the step index and sets previousTime to now, so no frame is accepted until 200 ms
     * later.
     */
    synchronized void start() {
        this.mCurrentStepIndex = -1;
        previousTime = SystemClock.uptimeMillis();
        uploadNeutralFaceAndCheckGestureLivenessGroup = new UploadTaskGroup();
    }

    /**
     * Allocates the ARGB buffer each frame is converted into; its size has to match the frames,
     * and doDetection skips frames until this runs.
     */
    void onPreviewReady(int previewWidth, int previewHeight) {
        this.rgbBitmap = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
    }

    synchronized void changeDetectionType(FaceDetectionType faceDetectionType) {
        readyForNextStep = true;
    }

    List<FaceDetectionType> allSteps;

    private int mCurrentStepIndex = -1;

    /**
     * Returns null before the first step (index -1) and after the last one; doDetection treats the
     * latter as the whole sequence having passed.
     */
    FaceDetectionType getCurrentStep() {
        if (this.mCurrentStepIndex >= 0 && this.mCurrentStepIndex < allSteps.size()) {
            return allSteps.get(mCurrentStepIndex);
        }
        return null;
    }

    /**
     * Draws a fresh step order and clears the neutral images; previousTime 0 lets the next frame
     * through the throttle at once.
     */
    synchronized void reset() {
        isDetecting = false;
        isStarted = false;
        readyForNextStep = true;
        this.mCurrentStepIndex = -1;
        allSteps = getRandomSteps();
        previousTime = 0;
        neutralFaceImages = new ArrayList<>();
    }

    synchronized void doDetection(Image image, int rotation) {
        if (isDetecting) {
            return;
        }

        long currentTime = SystemClock.uptimeMillis();
        // Frames arriving within 200 ms of the last one to pass this check are dropped, and
        // previousTime advances only for frames that pass.
        if (currentTime - previousTime < 200) {
            return;
        }
        previousTime = currentTime;
        if (rgbBitmap == null) {
            return;
        }

        // Writes the converted frame into the reused rgbBitmap with a stride equal to the bitmap
        // width.
        rgbBitmap.setPixels(TVSDKUtil.convertYUV(image), 0/* offset */, rgbBitmap.getWidth() /* stride */, 0, 0, rgbBitmap.getWidth(), rgbBitmap.getHeight());

        // The model sees a centered square scaled to 128 by 128, while listeners receive the full
        // frame, rotated and mirrored.
        Bitmap cropCenterBitmap = TVSDKUtil.cropCenterSquare(rgbBitmap);
        Bitmap detectorBitmap = TVSDKUtil.resize(cropCenterBitmap,
                BLAZE_FACE_INPUT_SIZE,
                BLAZE_FACE_INPUT_SIZE);
        Bitmap returnedBitmap = TVSDKUtil
                .flipHorizontally(TVSDKUtil
                        .rotateBitmap(
                                rgbBitmap, -90));
        // ROTATION_270 turns both images by -90 degrees; any other rotation turns them by 90.
        if (rotation == Surface.ROTATION_270) {
            detectorBitmap = TVSDKUtil.rotateBitmap(detectorBitmap, -90);
            returnedBitmap = TVSDKUtil
                    .flipHorizontally(TVSDKUtil
                            .rotateBitmap(
                                    rgbBitmap, -90));
        } else {
            detectorBitmap = TVSDKUtil.rotateBitmap(detectorBitmap, 90);
            returnedBitmap = TVSDKUtil
                    .flipHorizontally(TVSDKUtil
                            .rotateBitmap(
                                    rgbBitmap, 90));
        }

        if (detectorBitmap == null) {
            isDetecting = false;
            return;
        }

        List<Classifier.FaceLandmarkRecogniton> results = mDetector.detectFaceLandmarks(detectorBitmap);
        long endTime = SystemClock.uptimeMillis() - currentTime;

        Log.e("doDetecion", "time: " + endTime);

        int originWidth = detectorBitmap.getWidth(); // 128
        int originHeight = detectorBitmap.getHeight(); // 128
        RectF originRect = new RectF(0, 0, originWidth, originHeight);

        List<Classifier.FaceLandmarkRecogniton> faces = new ArrayList<>();
        // Keeps detections whose box lies inside the 128-pixel input and whose confidence exceeds
        // 0.9; zero or several survivors end the frame with an error message.
        for (Classifier.FaceLandmarkRecogniton f : results
        ) {
            if (originRect.contains(f.getFace().getLocation())
                    && f.getFace().getConfidence() > 0.9) {
                faces.add(f);
            }
        }

        if (faces.isEmpty()) {
            showErrorMessage(mContext.getString(R.string.face_not_found));
            return;
        } else if (faces.size() > 1) {
            showErrorMessage(mContext.getString(R.string.multiple_face));
            return;
        }

        Classifier.FaceLandmarkRecogniton face = faces.get(0);
        RectF faceRect = face.getFace().getLocation();

        // Size is the box's larger side relative to the input. Example: a 64 by 70 box gives
        // max(0.5, 0.547) = 0.547, inside 0.4 to 0.63, while a 45 by 48 box gives 0.375 and is too
        // small.
        double ratio = Math.max(faceRect.width() / originWidth, faceRect.height() / originHeight);
        boolean faceTooSmall = ratio < FACE_MIN_THRESHOLD;
        boolean faceTooLarge = ratio > FACE_MAX_THRESHOLD;

        boolean faceIsCenter = TVSDKUtil.isContainsRect(originRect, faceRect);

        if (faceTooSmall) {
            showErrorMessage(mContext.getString(R.string.face_too_small));
            return;
        } else if (faceTooLarge) {
            showErrorMessage(mContext.getString(R.string.face_too_large));
            return;
        } else if (!faceIsCenter) {
            showErrorMessage(mContext.getString(R.string.face_out_of_rect));
            return;
        }

        // Every face passing the checks is reported before any gesture logic runs.
        if (mDetectorListener != null) {
            mDetectorListener.onFaceDetected(returnedBitmap);
        }

        // PASSIVE mode stops after reporting the face, so no steps are run.
        if (mConfiguration.getLivenessMode() == TVSDKConfiguration.TVLivenessMode.PASSIVE) {
            isDetecting = false;
            return;
        }

        // The first accepted face only moves the index from -1 to step 0; gestures are checked
        // from the next frame on.
        if (!isStarted) {
            isStarted = true;
            changeToNextStep();
            isDetecting = false;
            return;
        }

        FaceDetectionType currentStep = getCurrentStep();
        if (currentStep != null) {
            VerifyFaceResult result = verifyFace(detectorBitmap, face, getCurrentStep().getType());

            // The first neutral-looking frame during each gesture is kept for the HYBRID result.
            if (!alreadyGetNeutralFaceFrameInThisGesture
                    && result.isNeutral) {
                alreadyGetNeutralFaceFrameInThisGesture = true;
                neutralFaceImages.add(returnedBitmap);
            }

            // On a match the index advances. If a step remains, listeners get it with the current
            // frame. Otherwise the sequence is done: HYBRID reports the saved neutral frames, and
            // other modes report only this final frame.
            if (result.isMatch && mDetectorListener != null) {
                readyForNextStep = false;
                changeToNextStep();
                if (getCurrentStep() != null) {
                    mDetectorListener.onMovedToNextStep(getCurrentStep(), returnedBitmap);
                } else {
                    if (mConfiguration.getLivenessMode() == TVSDKConfiguration.TVLivenessMode.HYBRID) {
                        mDetectorListener.onDetectionSuccess(neutralFaceImages, LivenessDetector.CheckingResult.PASSED);
                    } else {
                        List<Bitmap> returnedBitmaps = new ArrayList<>();
                        returnedBitmaps.add(returnedBitmap);
                        mDetectorListener.onDetectionSuccess(returnedBitmaps, LivenessDetector.CheckingResult.PASSED);
                    }

                }
            }
        }

        isDetecting = false;
    }

    /**
     * Stamps the step start for stillInDelay and allows a new neutral capture for the new step.
     */
    private void changeToNextStep() {
        lastDetectedDate = new Date();
        this.mCurrentStepIndex++;
        this.alreadyGetNeutralFaceFrameInThisGesture = false;
    }

    /**
     * Window of recent faces whose landmarks getFace averages; with a capacity of 1 it holds only
     * the latest face, so the average equals that face's landmarks.
     */
    private LinkedList<Classifier.FaceLandmarkRecogniton> lastFaces = new LinkedList<Classifier.FaceLandmarkRecogniton>();
    private static final int lastFacesCapacity = 1;

    private void inputFace(Classifier.FaceLandmarkRecogniton face) {
        if (lastFaces.size() >= lastFacesCapacity) {
            lastFaces.pop();
        }
        lastFaces.add(face);
    }

    /**
     * Returns null until the window is full, then a face built from the averaged landmarks with no
     * box.
     */
    private Classifier.FaceLandmarkRecogniton getFace() {
        if (lastFaces.size() < lastFacesCapacity) {
            return null;
        }

        // Landmark indices: 0 left pupil, 1 right pupil, 2 nose, 3 lip, 4 left ear, 5 right ear
        PointF leftPupil = average(pointFArray(0));
        PointF rightPupil = average(pointFArray(1));
        PointF nosePupil = average(pointFArray(2));
        PointF lipPupil = average(pointFArray(3));
        PointF leftEar = average(pointFArray(4));
        PointF rightEar = average(pointFArray(5));

        return new Classifier.FaceLandmarkRecogniton(
                null, new PointF[]{leftPupil, rightPupil, nosePupil, lipPupil, leftEar, rightEar});
    }

    private List<PointF> pointFArray(int landmarkIdx) {
        List<PointF> points = new ArrayList<PointF>();
        for (Classifier.FaceLandmarkRecogniton f : lastFaces
        ) {
            PointF p = f.getLandmarks()[landmarkIdx];
            if (p != null) {
                points.add(p);
            }
        }

        return points;
    }

    /**
     * Sums and divides each coordinate; an empty list gives NaN coordinates, because float
     * division by zero does not throw.
     */
    private PointF average(List<PointF> points) {
        PointF avgPoint = new PointF();
        for (PointF p : points) {
            avgPoint.x += p.x;
            avgPoint.y += p.y;
        }

        avgPoint.x /= points.size();
        avgPoint.y /= points.size();

        return avgPoint;
    }

    private Date lastDetectedDate;

    class VerifyFaceResult {
        boolean isMatch = false;
        boolean isNeutral = false;

        VerifyFaceResult(boolean isMatch, boolean isNeutral) {
            this.isMatch = isMatch;
            this.isNeutral = isNeutral;
        }
    }

    private static final int secondsDelayedToStartDetection = 1;

    /**
     * Counts whole seconds since the step began, truncated by integer division, so the delay lasts
     * until 2000 ms: 1999 ms gives 1 and still waits, while 2000 ms gives 2 and does not.
     */
    private boolean stillInDelay() {
        Date now = new Date();
        long seconds =
                (now.getTime() - lastDetectedDate.getTime())
                        / 1000;
        return seconds <= secondsDelayedToStartDetection;
    }

    /**
     * NEUTRAL skips the delay; other gestures return no match for about two seconds after their
     * step starts.
     */
    private VerifyFaceResult verifyFace(Bitmap faceBitmap, Classifier.FaceLandmarkRecogniton faceInputted, int type) {
        if (type != FaceDetectionType.NEUTRAL && stillInDelay()) {
            return new VerifyFaceResult(false, false);
        }

        inputFace(faceInputted);
        Classifier.FaceLandmarkRecogniton faceLandmark = getFace();

        if (faceLandmark == null) {
            return new VerifyFaceResult(false, false);
        }

        PointF[] landmarks = faceLandmark.getLandmarks();
        PointF leftPupil = landmarks[0];
        PointF rightPupil = landmarks[1];
        PointF nose = landmarks[2];
        PointF lip = landmarks[3];
        PointF leftEar = landmarks[4];
        PointF rightEar = landmarks[5];

        // Listeners receive the landmarks before the pupils, nose and lip are checked for null.
        mDetectorListener.onFaceLandmarkDetected(faceBitmap, Arrays.asList(landmarks));

        if (leftPupil == null ||
                rightPupil == null ||
                nose == null ||
                lip == null) {
            return new VerifyFaceResult(false, false);
        }

        LineF line2Eyes = TVSDKUtil.linefrom2Points(leftPupil, rightPupil);
        float lipToNose = TVSDKUtil.distance(nose, lip);
        float lipToEyes = TVSDKUtil.distance(lip, line2Eyes);

        // Vertical measure: lip-to-nose distance over lip-to-eye-line distance. Example: 20 and 40
        // give 0.5, which is neutral. Above 0.75 counts as up and below 0.45 as down, while 0.7 to
        // 0.75 is neither up nor neutral.
        float upAndDownCondition1 = lipToNose / lipToEyes;

        float minY = Math.min(
                TVSDKUtil.distance(leftEar, leftPupil),
                TVSDKUtil.distance(rightEar, rightPupil));
        float maxY = Math.max(
                TVSDKUtil.distance(leftEar, leftPupil),
                TVSDKUtil.distance(rightEar, rightPupil));
        // Horizontal measure: shorter over longer ear-to-pupil distance. Example: 30 and 60 give
        // 0.5, which is neither turned (at most 0.45) nor neutral (above 0.8). A shorter left-side
        // distance counts as right, and a shorter right-side distance as left.
        float condition = minY / maxY;
        boolean isUp = upAndDownCondition1 > 0.75;
        boolean isDown = upAndDownCondition1 < 0.45;
        boolean isRight = TVSDKUtil.distance(leftEar, leftPupil) < TVSDKUtil.distance(rightEar, rightPupil) && condition <= 0.45;
        boolean isLeft = TVSDKUtil.distance(rightEar, rightPupil) < TVSDKUtil.distance(leftEar, leftPupil) && condition <= 0.45;

        boolean isNeutral = upAndDownCondition1 >= 0.45 && upAndDownCondition1 <= 0.7 && condition > 0.8;

        // isMatch answers the requested gesture, while isNeutral is always the neutral test, so
        // neutral frames can be collected during any gesture; an unknown type never matches.
        switch (type) {
            case FaceDetectionType.NEUTRAL: // look straight ahead
                return new VerifyFaceResult(isNeutral, isNeutral);
            case FaceDetectionType.FACE_UP: // turn up
                return new VerifyFaceResult(isUp, isNeutral);
            case FaceDetectionType.FACE_DOWN: // turn down
                return new VerifyFaceResult(isDown, isNeutral);
            case FaceDetectionType.TURN_LEFT: // turn left
                return new VerifyFaceResult(isLeft, isNeutral);
            case FaceDetectionType.TURN_RIGHT: // turn right
                return new VerifyFaceResult(isRight, isNeutral);
        }

        return new VerifyFaceResult(false, isNeutral);
    }

    /**
     * Reports the reason to the listener; the frame ends without changing the step.
     */
    private void showErrorMessage(String message) {
        isDetecting = false;
        if (mDetectorListener != null) {
            mDetectorListener.onDetectionFailed(message);
        }
    }

    /**
     * Outcome passed to onDetectionSuccess, where this class passes only PASSED.
     */
    enum CheckingResult {
        PASSED,
        FAILED,
        NOT_CHECKED
    }

    interface CheckingResultCallback {
        void onResult(CheckingResult result);
    }

}
