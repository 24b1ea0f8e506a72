/*
 * Carries the outcome of a sanity check, namely whether it passed, its score and an error text,
 * built through the Builder.
 */
package com.ralnonex.tvsdk;

import java.io.Serializable;

public class TVSanityResult implements Serializable {
    private boolean isGood;
    private float score;
    private String error;

    private TVSanityResult(Builder builder) {
        isGood = builder.isGood;
        score = builder.score;
        error = builder.error;
    }

    public boolean isGood() {
        return isGood;
    }

    public float getScore() {
        return score;
    }

    public String getError() {
        return error;
    }

    /**
     * Unset values stay false, 0 and null, so a built result counts as not good until
     * setGood(true) is called.
     */
    public static class Builder {
        private boolean isGood;
        private float score;
        private String error;

        public Builder setGood(boolean good) {
            isGood = good;
            return this;
        }

        public Builder setScore(float score) {
            this.score = score;
            return this;
        }

        public Builder setError(String error) {
            this.error = error;
            return this;
        }

        public TVSanityResult build() {
            return new TVSanityResult(this);
        }
    }
}
