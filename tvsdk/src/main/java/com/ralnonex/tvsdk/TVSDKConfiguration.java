/*
 * Gathers everything one SDK run needs into a serializable object, made in one of three ways: from
 * an ID configuration (a single card capture), from a selfie configuration (a single selfie
 * capture) or through the Builder with an action mode. Fields the chosen source does not set keep
 * the defaults given below. getAllSteps turns the source, card type and action mode into the
 * ordered list of steps, and the getters expose the rest.
 */
package com.ralnonex.tvsdk;

import com.ralnonex.apisdk.data.TVClientSettings;
import com.ralnonex.tvsdk.internal.TVCardType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TVSDKConfiguration implements Serializable {

    public enum TVStep {
        CAPTURE_ID,
        CAPTURE_BACK_ID,
        CAPTURE_SELFIE,
        READ_CARD_INFO,
        FACE_COMPARE
    }

    public enum TVActionMode {
        FULL,
        READ_CARD_INFO_TWO_SIDE
    }

    public enum TVLivenessMode {
        NONE,
        PASSIVE,
        ACTIVE,
        HYBRID;

        /**
         * Finds the mode whose name equals the option's name; an option with no same-named mode
         * maps to NONE rather than failing.
         */
        public static TVLivenessMode mapFrom(TVClientSettings.TVLivenessOption option) {
            for (TVLivenessMode mode : values()) {
                if (mode.name().equals(option.name())) {
                    return mode;
                }
            }
            return NONE;
        }
    }

    public enum TVCameraOption {
        FRONT,
        BACK,
        BOTH
    }

    public enum TVDefaultCameraSide {
        FRONT,
        BACK
    }

    /** The single step of a configuration made from an ID or a selfie configuration; null for an action mode. */
    private TVStep captureStep;
    private TVActionMode actionMode;
    private TVCardType cardType;
    /**
     * Defaults kept when the source sets nothing else: the ID constructor leaves liveness off and
     * both camera settings on the front camera.
     */
    private TVLivenessMode livenessMode = TVLivenessMode.NONE;
    private TVCameraOption cameraOption = TVCameraOption.FRONT;
    private TVDefaultCameraSide defaultCameraSide = TVDefaultCameraSide.FRONT;
    private boolean enableSound;
    private boolean enablePhotoGalleryPicker;
    private boolean enableTiltChecking;
    private boolean enableVerticalChecking;
    private boolean enableIDSanityCheck;
    private boolean enableSelfieSanityCheck;
    private boolean enableDetectIdCardTampering;

    /**
     * Copies only the ID-related settings; liveness, camera and selfie switches keep their
     * defaults and actionMode stays null, so getAllSteps lists no reading or selfie steps.
     */
    public TVSDKConfiguration(TVIDConfiguration configuration) {
        captureStep = TVStep.CAPTURE_ID;
        cardType = configuration.getCardType();
        enableSound = configuration.isEnableSound();
        enablePhotoGalleryPicker = configuration.isEnablePhotoGalleryPicker();
        enableTiltChecking = configuration.isEnableTiltChecking();
        enableIDSanityCheck = configuration.isEnableIDSanityCheck();
        enableDetectIdCardTampering = configuration.isEnableDetectIdCardTampering();
    }

    /**
     * Copies only the selfie settings; cardType stays null, which getAllSteps never reads here
     * because its selfie branch returns first.
     */
    public TVSDKConfiguration(TVSelfieConfiguration configuration) {
        captureStep = TVStep.CAPTURE_SELFIE;
        livenessMode = configuration.getLivenessMode();
        cameraOption = configuration.getCameraOption();
        defaultCameraSide = configuration.getDefaultCameraSide();
        enableSound = configuration.isEnableSound();
        enableVerticalChecking = configuration.isEnableVerticalChecking();
        enableSelfieSanityCheck = configuration.isEnableSelfieSanityCheck();
    }

    /**
     * Used only by the Builder, which leaves captureStep null so that getAllSteps follows the
     * action mode.
     */
    private TVSDKConfiguration() {
    }

    /**
     * A selfie configuration yields just CAPTURE_SELFIE. Otherwise the ID front comes first, then
     * the back when needed, then card reading and the selfie with face comparison according to the
     * action mode. For example, FULL with a card not needing its back gives CAPTURE_ID,
     * READ_CARD_INFO, CAPTURE_SELFIE, FACE_COMPARE, while READ_CARD_INFO_TWO_SIDE gives
     * CAPTURE_ID, CAPTURE_BACK_ID, READ_CARD_INFO.
     */
    public List<TVStep> getAllSteps() {
        List<TVStep> steps = new ArrayList<>();
        if (captureStep == TVStep.CAPTURE_SELFIE) {
            steps.add(TVStep.CAPTURE_SELFIE);
            return steps;
        }
        steps.add(TVStep.CAPTURE_ID);
        // cardType is dereferenced here, so every non-selfie configuration needs one, and a
        // Builder must call setCardType. The two-side mode asks for the back even when the card
        // type does not.
        if (cardType.isRequireBackside() || actionMode == TVActionMode.READ_CARD_INFO_TWO_SIDE) {
            steps.add(TVStep.CAPTURE_BACK_ID);
        }
        // Both action modes read card info; an ID configuration has no action mode and stops after
        // capture.
        if (actionMode != null) {
            steps.add(TVStep.READ_CARD_INFO);
        }
        if (actionMode == TVActionMode.FULL) {
            steps.add(TVStep.CAPTURE_SELFIE);
            steps.add(TVStep.FACE_COMPARE);
        }
        return steps;
    }

    /**
     * A null mode, which a builder can set, counts as no liveness, the same as NONE.
     */
    public boolean hasLivenessStep() {
        return livenessMode != null && livenessMode != TVLivenessMode.NONE;
    }

    public TVActionMode getActionMode() {
        return actionMode;
    }

    public TVCardType getCardType() {
        return cardType;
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

    public boolean getEnableSound() {
        return enableSound;
    }

    public boolean isEnablePhotoGalleryPicker() {
        return enablePhotoGalleryPicker;
    }

    public boolean isEnableTiltChecking() {
        return enableTiltChecking;
    }

    public boolean isEnableVerticalChecking() {
        return enableVerticalChecking;
    }

    public boolean isEnableIDSanityCheck() {
        return enableIDSanityCheck;
    }

    public boolean isEnableSelfieSanityCheck() {
        return enableSelfieSanityCheck;
    }

    public boolean isEnableDetectIdCardTampering() {
        return enableDetectIdCardTampering;
    }

    /**
     * Writes straight into one configuration made up front; build returns that same object, so
     * setters called after build still change it and repeated builds return the same instance.
     */
    public static class Builder {
        private final TVSDKConfiguration configuration = new TVSDKConfiguration();

        public Builder(TVActionMode actionMode) {
            configuration.actionMode = actionMode;
        }

        public Builder setCardType(TVCardType cardType) {
            configuration.cardType = cardType;
            return this;
        }

        public Builder setLivenessMode(TVLivenessMode livenessMode) {
            configuration.livenessMode = livenessMode;
            return this;
        }

        public Builder setCameraOption(TVCameraOption cameraOption) {
            configuration.cameraOption = cameraOption;
            return this;
        }

        public Builder setDefaultCameraSide(TVDefaultCameraSide defaultCameraSide) {
            configuration.defaultCameraSide = defaultCameraSide;
            return this;
        }

        public Builder setEnableSound(boolean enableSound) {
            configuration.enableSound = enableSound;
            return this;
        }

        public Builder setEnablePhotoGalleryPicker(boolean enablePhotoGalleryPicker) {
            configuration.enablePhotoGalleryPicker = enablePhotoGalleryPicker;
            return this;
        }

        public Builder setEnableTiltChecking(boolean enableTiltChecking) {
            configuration.enableTiltChecking = enableTiltChecking;
            return this;
        }

        public Builder setEnableVerticalChecking(boolean enableVerticalChecking) {
            configuration.enableVerticalChecking = enableVerticalChecking;
            return this;
        }

        public Builder setEnableIDSanityCheck(boolean enableIDSanityCheck) {
            configuration.enableIDSanityCheck = enableIDSanityCheck;
            return this;
        }

        public Builder setEnableSelfieSanityCheck(boolean enableSelfieSanityCheck) {
            configuration.enableSelfieSanityCheck = enableSelfieSanityCheck;
            return this;
        }

        public Builder setEnableDetectIdCardTampering(boolean enableDetectIdCardTampering) {
            configuration.enableDetectIdCardTampering = enableDetectIdCardTampering;
            return this;
        }

        public TVSDKConfiguration build() {
            return configuration;
        }
    }
}
