/*
 * Holds one process-wide state that every TrustVisionActivity instance shares: the configuration,
 * the queue of steps still to run and the detection session. The activity calls loadConfiguration
 * when it starts with a configuration, reloadStepQueue after it is recreated, and reset when it
 * finishes, which swaps in a new session and clears the rest.
 */
package com.ralnonex.tvsdk.internal;

import com.ralnonex.tvsdk.TVSDKConfiguration;

import java.util.LinkedList;
import java.util.Queue;

class TVAppState {
    private static TVAppState instance;
    TVSDKConfiguration mConfiguration;
    Queue<TVSDKConfiguration.TVStep> mStepQueue;
    DetectionSession mSession = new DetectionSession();

    private TVAppState() {

    }

    static TVAppState getInstance() {
        if (instance == null) {
            synchronized (TVAppState.class) {
                if (instance == null) {
                    instance = new TVAppState();
                }
            }
        }
        return instance;
    }

    /**
     * Copies the steps into a new queue, so polling the queue never changes the list the
     * configuration returned.
     */
    void loadConfiguration(TVSDKConfiguration configuration) {
        mStepQueue = new LinkedList<>();
        mConfiguration = configuration;
        mStepQueue.addAll(mConfiguration.getAllSteps());
    }

    static void reset() {
        instance.mSession = new DetectionSession();
        instance.mConfiguration = null;
        instance.mStepQueue = null;
    }

    /**
     * Example: with steps CAPTURE_ID, CAPTURE_BACK_ID, CAPTURE_SELFIE and current CAPTURE_BACK_ID,
     * the queue ends as CAPTURE_BACK_ID, CAPTURE_SELFIE, with the current step included; a step
     * not in the list leaves the queue empty.
     */
    void reloadStepQueue(TVSDKConfiguration.TVStep currentStep) {
        mStepQueue.clear();
        mStepQueue.addAll(mConfiguration.getAllSteps());
        if (currentStep != null) {
            // drop the steps before the current one so the queue resumes from it
            while (mStepQueue.peek() != null) {
                if (mStepQueue.peek() == currentStep) {
                    break;
                } else {
                    mStepQueue.poll();
                }
            }
        }
    }
}
