/*
 * Holds a liveness check's score, live/not-live flag and request id, set through a Builder; an
 * unset flag is false and an unset score is 0.
 */
package com.ralnonex.tvsdk;

import java.io.Serializable;

public class TVLivenessResult implements Serializable {
    private float score;
    private boolean isLive;
    private String requestId;

    private TVLivenessResult(Builder builder) {
        this.score = builder.score;
        this.isLive = builder.isLive;
        this.requestId = builder.requestId;
    }

    /**
     * Widens the stored float to double, so a score set as 0.1f reads back as about 0.10000000149,
     * not exactly 0.1.
     */
    public double getScore() {
        return score;
    }

    public boolean isLive() {
        return isLive;
    }

    public String getRequestId() {
        return requestId;
    }

    public static class Builder {
        private float score;
        private boolean isLive;
        private String requestId;

        public Builder setScore(float score) {
            this.score = score;
            return this;
        }

        /**
         * The flag defaults to false, so a result built without this call reports not live.
         */
        public Builder setLive(boolean live) {
            isLive = live;
            return this;
        }

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public TVLivenessResult build() {
            return new TVLivenessResult(this);
        }
    }
}
