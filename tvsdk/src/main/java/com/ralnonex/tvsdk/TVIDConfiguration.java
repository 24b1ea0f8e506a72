/*
 * Holds the settings of an ID card capture: the card type and five switches for sound, picking
 * from the photo gallery, tilt checking, sanity checking and tampering detection. Values are
 * collected on the Builder and copied into a serializable object that has getters only.
 * TVSDKConfiguration's ID constructor then copies them field by field.
 */
package com.ralnonex.tvsdk;

import com.ralnonex.tvsdk.internal.TVCardType;

import java.io.Serializable;

public class TVIDConfiguration implements Serializable {
    private TVCardType cardType;
    private boolean enableSound;
    private boolean enablePhotoGalleryPicker;
    private boolean enableTiltChecking;
    private boolean enableIDSanityCheck;
    private boolean enableDetectIdCardTampering;

    /**
     * Copies every builder field, so changing the builder after build() leaves this configuration
     * as it was.
     */
    private TVIDConfiguration(Builder builder) {
        cardType = builder.cardType;
        enableSound = builder.enableSound;
        enablePhotoGalleryPicker = builder.enablePhotoGalleryPicker;
        enableTiltChecking = builder.enableTiltChecking;
        enableIDSanityCheck = builder.enableIDSanityCheck;
        enableDetectIdCardTampering = builder.enableDetectIdCardTampering;
    }

    public TVCardType getCardType() {
        return cardType;
    }

    public boolean isEnableSound() {
        return enableSound;
    }

    public boolean isEnablePhotoGalleryPicker() {
        return enablePhotoGalleryPicker;
    }

    public boolean isEnableTiltChecking() {
        return enableTiltChecking;
    }

    public boolean isEnableIDSanityCheck() {
        return enableIDSanityCheck;
    }

    public boolean isEnableDetectIdCardTampering() {
        return enableDetectIdCardTampering;
    }

    /**
     * Starts with no card type (null) and every switch off; each setter returns the builder so
     * calls can be chained.
     */
    public static class Builder {
        private TVCardType cardType;
        private boolean enableSound;
        private boolean enablePhotoGalleryPicker;
        private boolean enableTiltChecking;
        private boolean enableIDSanityCheck;
        private boolean enableDetectIdCardTampering;

        public Builder setCardType(TVCardType cardType) {
            this.cardType = cardType;
            return this;
        }

        public Builder setEnableSound(boolean enableSound) {
            this.enableSound = enableSound;
            return this;
        }

        public Builder setEnablePhotoGalleryPicker(boolean enablePhotoGalleryPicker) {
            this.enablePhotoGalleryPicker = enablePhotoGalleryPicker;
            return this;
        }

        public Builder setEnableTiltChecking(boolean enableTiltChecking) {
            this.enableTiltChecking = enableTiltChecking;
            return this;
        }

        public Builder setEnableIDSanityCheck(boolean enableIDSanityCheck) {
            this.enableIDSanityCheck = enableIDSanityCheck;
            return this;
        }

        public Builder setEnableDetectIdCardTampering(boolean enableDetectIdCardTampering) {
            this.enableDetectIdCardTampering = enableDetectIdCardTampering;
            return this;
        }

        /**
         * Each call makes a new configuration from the builder's current values, so one builder
         * can produce several variants.
         */
        public TVIDConfiguration build() {
            return new TVIDConfiguration(this);
        }
    }
}
