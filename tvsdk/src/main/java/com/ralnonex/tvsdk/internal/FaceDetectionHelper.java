/*
 * Drives the gesture layout through a sequence of liveness steps. setSteps builds one pending
 * indicator for each step and resets; start shows the layout and prompts the first step; each
 * finishCurrentStep swaps the current indicator for the captured face and prompts the next step.
 * mCurrentStep indexes both mSteps and the indicator children, so the two must have the same
 * length, which setSteps sets up.
 */
package com.ralnonex.tvsdk.internal;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnonex.tvsdk.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the active liveness steps inside the gesture layout: the prompt of the current gesture, the
 * detection error, and one indicator a step that shows the face of each step done.
 */
class FaceDetectionHelper {
    private final Activity mActivity;
    private final RelativeLayout mLayout;
    private final TextView mPromptText;
    private final TextView mErrorText;
    private final LinearLayout mStepsLayout;
    /**
     * Starts empty, so calling showCurrentStep before setSteps blanks the prompt instead of
     * indexing past the list.
     */
    private List<FaceDetectionType> mSteps = new ArrayList<>();
    /**
     * The step being prompted; it equals mSteps.size() once every step is done.
     */
    private int mCurrentStep;

    FaceDetectionHelper(Activity activity, RelativeLayout layout) {
        mActivity = activity;
        mLayout = layout;
        mPromptText = layout.findViewById(R.id.liveness_gesture_prompt);
        mErrorText = layout.findViewById(R.id.liveness_gesture_error);
        mStepsLayout = layout.findViewById(R.id.liveness_steps);
    }

    /**
     * Stores the caller's list itself and replaces any earlier indicators with new pending ones.
     */
    void setSteps(List<FaceDetectionType> steps) {
        mSteps = steps;
        mStepsLayout.removeAllViews();
        for (int i = 0; i < steps.size(); i++) {
            ImageView indicator = new ImageView(mActivity);
            indicator.setImageResource(R.drawable.bg_step_pending);
            mStepsLayout.addView(indicator);
        }
        // reset rewinds the cursor and clears both texts but shows no prompt; start must follow to
        // show the first gesture.
        reset();
    }

    void start() {
        mLayout.setVisibility(View.VISIBLE);
        showCurrentStep();
    }

    void finishCurrentStep(Bitmap face) {
        // Calls after the last step are ignored, so the indicator index never goes past the
        // children.
        if (mCurrentStep >= mSteps.size()) {
            return;
        }
        ((ImageView) mStepsLayout.getChildAt(mCurrentStep)).setImageBitmap(face);
        mCurrentStep++;
        // This also clears any error text, and after the last step it blanks the prompt.
        showCurrentStep();
    }

    void setLivenessError(String message) {
        mErrorText.setText(message);
    }

    void reset() {
        mCurrentStep = 0;
        // Every indicator goes back to the pending image, so faces from an earlier run are
        // dropped.
        for (int i = 0; i < mStepsLayout.getChildCount(); i++) {
            ((ImageView) mStepsLayout.getChildAt(i)).setImageResource(R.drawable.bg_step_pending);
        }
        mErrorText.setText("");
        mPromptText.setText("");
    }

    /**
     * Maps a gesture to its guidance sound; any type other than the four turns and tilts gets the
     * look-straight sound, matching the default prompt in showCurrentStep.
     */
    int getSoundID(FaceDetectionType type) {
        switch (type.getType()) {
            case FaceDetectionType.TURN_LEFT:
                return R.raw.turn_left;
            case FaceDetectionType.TURN_RIGHT:
                return R.raw.turn_right;
            case FaceDetectionType.FACE_UP:
                return R.raw.face_up;
            case FaceDetectionType.FACE_DOWN:
                return R.raw.face_down;
            default:
                return R.raw.look_straight;
        }
    }

    private void showCurrentStep() {
        mErrorText.setText("");
        if (mCurrentStep >= mSteps.size()) {
            mPromptText.setText("");
            return;
        }
        switch (mSteps.get(mCurrentStep).getType()) {
            case FaceDetectionType.TURN_LEFT:
                mPromptText.setText(R.string.gesture_turn_left);
                break;
            case FaceDetectionType.TURN_RIGHT:
                mPromptText.setText(R.string.gesture_turn_right);
                break;
            case FaceDetectionType.FACE_UP:
                mPromptText.setText(R.string.gesture_face_up);
                break;
            case FaceDetectionType.FACE_DOWN:
                mPromptText.setText(R.string.gesture_face_down);
                break;
            default:
                mPromptText.setText(R.string.gesture_look_straight);
                break;
        }
    }
}
