/*
 * Holds the settings of a selfie capture: liveness mode, which cameras may be used and which opens
 * first, and switches for sound, vertical checking and sanity checking. Values are collected on
 * the Builder and copied into a serializable object that has getters only. TVSDKConfiguration's
 * selfie constructor then copies them field by field.
 */
package com.ralnonex.tvsdk;

import com.ralnonex.tvsdk.TVSDKConfiguration.TVCameraOption;
import com.ralnonex.tvsdk.TVSDKConfiguration.TVDefaultCameraSide;
import com.ralnonex.tvsdk.TVSDKConfiguration.TVLivenessMode;

import java.io.Serializable;

public class TVSelfieConfiguration implements Serializable {
    private TVLivenessMode livenessMode;
    private TVCameraOption cameraOption;
    private TVDefaultCameraSide defaultCameraSide;
    private boolean enableSound;
    private boolean enableVerticalChecking;
    private boolean enableSelfieSanityCheck;

    /**
     * Copies the builder's values, so later builder changes do not reach an already built
     * configuration.
     */
    private TVSelfieConfiguration(Builder builder) {
        livenessMode = builder.livenessMode;
        cameraOption = builder.cameraOption;
        defaultCameraSide = builder.defaultCameraSide;
        enableSound = builder.enableSound;
        enableVerticalChecking = builder.enableVerticalChecking;
        enableSelfieSanityCheck = builder.enableSelfieSanityCheck;
    }

    public TVLivenessMode getLivenessMode() {
        return livenessMode;
    }

    public TVCameraOption getCameraOption() {
        return cameraOption;
    }

    public TVDefaultCameraSide getDefaultCameraSide() {
        return defaultCameraSide;
    }

    public boolean isEnableSound() {
        return enableSound;
    }

    public boolean isEnableVerticalChecking() {
        return enableVerticalChecking;
    }

    public boolean isEnableSelfieSanityCheck() {
        return enableSelfieSanityCheck;
    }

    public static class Builder {
        /**
         * TVSDKConfiguration's own liveness default is NONE, but a selfie configuration starts at
         * PASSIVE, so hasLivenessStep is true unless NONE or null is set. Both camera settings
         * default to the front camera, and every switch is off.
         */
        private TVLivenessMode livenessMode = TVLivenessMode.PASSIVE;
        private TVCameraOption cameraOption = TVCameraOption.FRONT;
        private TVDefaultCameraSide defaultCameraSide = TVDefaultCameraSide.FRONT;
        private boolean enableSound;
        private boolean enableVerticalChecking;
        private boolean enableSelfieSanityCheck;

        public Builder setLivenessMode(TVLivenessMode livenessMode) {
            this.livenessMode = livenessMode;
            return this;
        }

        public Builder setCameraOption(TVCameraOption cameraOption) {
            this.cameraOption = cameraOption;
            return this;
        }

        public Builder setDefaultCameraSide(TVDefaultCameraSide defaultCameraSide) {
            this.defaultCameraSide = defaultCameraSide;
            return this;
        }

        public Builder setEnableSound(boolean enableSound) {
            this.enableSound = enableSound;
            return this;
        }

        public Builder setEnableVerticalChecking(boolean enableVerticalChecking) {
            this.enableVerticalChecking = enableVerticalChecking;
            return this;
        }

        public Builder setEnableSelfieSanityCheck(boolean enableSelfieSanityCheck) {
            this.enableSelfieSanityCheck = enableSelfieSanityCheck;
            return this;
        }

        /**
         * Each call makes a fresh configuration, so one builder can produce several.
         */
        public TVSelfieConfiguration build() {
            return new TVSelfieConfiguration(this);
        }
    }
}
