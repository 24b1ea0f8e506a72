/*
 * Keeps one process-wide holder for the detection session, the SDK configuration, client settings
 * and a queue of the steps still to run. loadConfiguration fills the queue from the configuration
 * and reloadStepQueue rebuilds it from a given step. reset reads the instance directly, so
 * getInstance must have run first.
 */
package com.ralnonex.tvsdk.internal;

import com.ralnonex.apisdk.TVApi;
import com.ralnonex.apisdk.data.TVClientSettings;
import com.ralnonex.tvsdk.TVSDKConfiguration;

import java.util.LinkedList;
import java.util.Queue;

class TVAppState {

    private static TVAppState instance;

    DetectionSession mSession = new DetectionSession();
    TVSDKConfiguration mConfiguration;
    Queue<TVSDKConfiguration.TVStep> mStepQueue;

    TVClientSettings clientSettings;

    private TVAppState() { }

    static TVAppState getInstance() {
        // The lock is taken only while no instance exists; later calls return without
        // synchronizing.
        if (instance == null) {
            synchronized (TVAppState.class) {
                if (instance == null) {
                    instance = new TVAppState();
                }
            }
        }
        return instance;
    }

    void loadConfiguration(TVSDKConfiguration configuration) {
        mStepQueue = new LinkedList<>();
        mConfiguration = configuration;
        mStepQueue.addAll(mConfiguration.getAllSteps());
    }

    static void reset() {
        instance.mSession = new DetectionSession();
        instance.mConfiguration = null;
        instance.mStepQueue = null;
        TVApi.clearRequest();
    }

    /**
     * Given steps [A, B, C] and current step B, A is polled off and [B, C] remains, so B runs
     * again. A null step keeps the full queue.
     */
    void reloadStepQueue(TVSDKConfiguration.TVStep currentStep) {
        mStepQueue.clear();
        mStepQueue.addAll(mConfiguration.getAllSteps());
        if (currentStep != null) {
            while (mStepQueue.peek() != null) {
                if (mStepQueue.peek() == currentStep) {
                    break;
                }
                mStepQueue.poll();
            }
        }
    }
}
